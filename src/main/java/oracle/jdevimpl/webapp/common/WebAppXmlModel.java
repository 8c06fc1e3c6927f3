package oracle.jdevimpl.webapp.common;

import java.util.HashMap;
import java.util.Map;

import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlModel;
import oracle.jdevimpl.webapp.editor.html.table.HtmlTableHandler;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataItemNames;

/**
 * The XML model of a web document (HTML, JSP, ...): the page parsed by the host's XML model, with
 * the web application's content model ({@link WebAppMetadataResolver}) as its metadata resolver.
 * The editors' GUI and view factories are keyed on this class and its subclasses.
 */
public class WebAppXmlModel extends XmlModel
{
  public WebAppXmlModel()
  {
    super();
  }

  /**
   * @return the content model of the document
   */
  public WebAppMetadataResolver getMetadataResolver()
  {
    // The cast holds because createXmlMetadataResolver always returns a WebAppMetadataResolver. A
    // subclass that returns another resolver there makes this throw ClassCastException.
    return (WebAppMetadataResolver)getXmlMetadataResolver();
  }

  protected MetadataEvaluator createMetadataEvaluator()
  {
    return new WebAppMetadataEvaluator();
  }

  /**
   * getMetadataResolver depends on every resolver made here being a WebAppMetadataResolver.
   */
  protected XmlMetadataResolver createXmlMetadataResolver(MetadataEvaluator evaluator)
  {
    return new WebAppMetadataResolver(evaluator, this);
  }

  /**
   * @return the class of device the page is written for (it selects the reference devices the
   *   page can be shown for), or null for none
   */
  public String getDeviceClass()
  {
    return _deviceClass;
  }

  public void setDeviceClass(String deviceClass)
  {
    _deviceClass = deviceClass;
  }

  /**
   * Null means the page has no device class.
   */
  private String _deviceClass;

  /**
   * Metadata evaluator of web documents: it knows implicit objects that metadata items can refer
   * to while a question about a node is answered (for example "owner", the node's owner).
   */
  public static class WebAppMetadataEvaluator extends MetadataEvaluator
  {
    public WebAppMetadataEvaluator()
    {
      super();
      // HTML tables (no namespace or XHTML) are edited on the canvas through the HTML table handler.
      HtmlTableHandler tableHandler = new HtmlTableHandler();
      // The null namespace covers tables in documents without one. Both keys share one handler
      // instance.
      for (String namespace : new String[] { null, "http://www.w3.org/1999/xhtml" })
        setMetadataItem(ImmutableXmlKey.createElementKey(namespace, HtmlMetadataKeys.TABLE_EL_NAME),
                        MetadataItemNames.TABLE_HANDLER, tableHandler);
    }

    public void setImplicitObject(String name, Object value)
    {
      synchronized (_implicitObjects)
      {
        _implicitObjects.put(name, value);
      }
    }

    /**
     * Removing a name that is not set does nothing.
     */
    public void resetImplicitObject(String name)
    {
      synchronized (_implicitObjects)
      {
        _implicitObjects.remove(name);
      }
    }

    /**
     * @return the implicit object of the name, or null
     */
    public Object getImplicitObject(String name)
    {
      synchronized (_implicitObjects)
      {
        return _implicitObjects.get(name);
      }
    }

    /**
     * Every access locks this map, since a HashMap itself is not safe to use from several threads
     * at once.
     */
    private final Map<String, Object> _implicitObjects = new HashMap<String, Object>();
  }
}
