// Stand-in for the host IDE's XML add-in (oracle.bali.xml.addin); not the host's code.
package oracle.bali.xml.addin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.ide.Context;
import oracle.ide.controls.ProgressTrackedTask;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.ide.model.UpdateMessage;

/**
 * A text document whose XML context holds its parsed model. The context is created on first
 * request (the node's text parsed by {@link #createXmlModel()}, the context made by
 * {@link #createXmlContext}, then the setup hooks run) and observers are told with
 * {@link #XML_CONTEXT_CREATED}. Creation can be paused: requests made meanwhile are queued and
 * served when it is resumed.
 */
public class XMLSourceNode extends TextNode
{
  /** Update message id sent to the node's observers when its XML context is created. */
  public static final int XML_CONTEXT_CREATED = 0x584D4C01;

  public XMLSourceNode()
  {
  }

  public XMLSourceNode(URL url)
  {
    super(url);
  }

  /** The XML context of the context's node, created if needed; null if it is no XML source. */
  public static JDevXmlContext getXmlContext(Context context)
  {
    Node node = (context == null) ? null : context.getNode();
    if (!(node instanceof XMLSourceNode))
      return null;
    return ((XMLSourceNode)node).getOrCreateXmlContext(context);
  }

  /**
   * The XML context, created now unless creation is paused; the task runs once the context
   * exists (at once if it does already). Returns null while the context is not there yet.
   */
  public JDevXmlContext getXmlContext(Context context, ProgressTrackedTask task, long timeout,
                                      TimeUnit unit)
  {
    synchronized (this)
    {
      if (_xmlContext == null && _pauseCount > 0)
      {
        _pendingContext = context;
        if (task != null)
          _pendingTasks.add(task);
        return null;
      }
    }
    JDevXmlContext xmlContext = getOrCreateXmlContext(context);
    if (task != null)
      task.run();
    return xmlContext;
  }

  /** Key of a project's settings naming the resource bundle its documents' texts go to. */
  public static final String BUNDLE_ID_SETTING = "oracle.ide.resourcebundle.bundleId";

  /**
   * The id of the resource bundle the document's texts go to: the one its project's settings
   * name, or null.
   */
  public String getBundleId()
  {
    JDevXmlContext context;
    synchronized (this)
    {
      context = _xmlContext;
    }
    Project project = (context == null) ? null : context.getProject();
    return (project == null) ? null : project.getProperties().getString(BUNDLE_ID_SETTING);
  }

  public synchronized boolean hasXmlContext()
  {
    return _xmlContext != null;
  }

  /** Holds the creation of the XML context until resumed. */
  public synchronized void pauseXmlContextCreation()
  {
    _pauseCount++;
  }

  /** Ends a pause; when none is left the queued requests are served on the event thread. */
  public void resumeXmlContextCreation()
  {
    final List<ProgressTrackedTask> tasks;
    final Context context;
    synchronized (this)
    {
      if (_pauseCount == 0)
        return;
      _pauseCount--;
      if (_pauseCount > 0 || _pendingTasks.isEmpty())
        return;
      tasks = new ArrayList<ProgressTrackedTask>(_pendingTasks);
      _pendingTasks.clear();
      context = _pendingContext;
      _pendingContext = null;
    }
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        getOrCreateXmlContext(context);
        for (ProgressTrackedTask task : tasks)
          task.run();
      }
    });
  }

  /** Writes the model's document when the XML context exists (its edits are the text), else the text. */
  @Override
  protected void saveImpl(OutputStream out) throws IOException
  {
    JDevXmlContext xmlContext;
    synchronized (this)
    {
      xmlContext = _xmlContext;
    }
    if (xmlContext == null || xmlContext.getModel() == null)
    {
      super.saveImpl(out);
      return;
    }
    Writer w = new OutputStreamWriter(out, getSaveEncoding());
    w.write(xmlContext.getModel().getText());
    w.flush();
  }

  /** The node's text parsed into a new model. */
  protected XmlModel createXmlModel()
  {
    XmlModel model = new XmlModel();
    model.setURL(getURL());
    model.setText(getText());
    return model;
  }

  /** The XML context over the model. */
  protected JDevXmlContext createXmlContext(XmlModel model)
  {
    return new JDevXmlContext(this, model);
  }

  private JDevXmlContext getOrCreateXmlContext(Context context)
  {
    JDevXmlContext created;
    synchronized (this)
    {
      if (_xmlContext != null)
      {
        _xmlContext.setIdeContext(context);
        return _xmlContext;
      }
      created = createXmlContext(createXmlModel());
      created.setIdeContext(context);
      _xmlContext = created;
    }
    created.runSetupHooks();
    notifyObservers(this, new UpdateMessage(XML_CONTEXT_CREATED, this));
    return created;
  }

  private JDevXmlContext _xmlContext;
  private int _pauseCount;
  private Context _pendingContext;
  private final List<ProgressTrackedTask> _pendingTasks = new ArrayList<ProgressTrackedTask>();
}
