// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

/**
 * Creates the views of a context's model. Registered with XmlContext.registerViewFactory.
 */
public class XmlViewFactory
{
  public XmlViewFactory()
  {
  }

  /**
   * The view for the usage; this default gives a plain view of the model.
   */
  public XmlView createView(XmlModel model, XmlUsage usage)
  {
    return new XmlView();
  }
}
