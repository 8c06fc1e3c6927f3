/*
 * Gives each project one shared subject that passes change messages from the project's web.xml
 * node on to any number of observers, and reads the servlet version that descriptor declares.
 * getObserver caches one instance per project in a weak map. attach and detach keep the observer
 * list and, through _updateNodeObservation, keep one inner listener on the node only while that
 * list is non-empty. Node updates reach that listener, and notifyObservers passes them on with
 * this object as the observed one. getWebAppVersion reads and parses the file again on each call.
 */
package oracle.jdevimpl.webapp.util;

import java.io.InputStream;

import java.lang.ref.WeakReference;

import java.net.URL;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.ide.model.Observer;
import oracle.ide.model.Project;
import oracle.ide.model.Subject;
import oracle.ide.model.UpdateMessage;
import oracle.jdeveloper.xml.j2ee.war.WebAppNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import org.xml.sax.InputSource;

/**
 * Watches a project's deployment descriptor (web.xml): its observers are told of every change of
 * the descriptor's node, with this observer as the observed object. One observer per project.
 */
public class WebAppNodeObserver implements Subject
{
  /**
   * Weak keys let a dropped project's entry go; weak values let an unheld instance be collected,
   * after which getObserver makes a fresh one with no observers.
   */
  private static final Map<Project, WeakReference<WebAppNodeObserver>> s_Observers =
    new WeakHashMap<Project, WeakReference<WebAppNodeObserver>>();

  private final Project _mProject;
  private final List<Observer> _mObservers = new ArrayList<Observer>();
  private WebAppNode _mObservedNode;

  /**
   * Swaps the node for this object as the observed one, so observers see one subject even when the
   * underlying node changes.
   */
  private final Observer _mNodeObserver = new Observer()
  {
    public void update(Object observed, UpdateMessage change)
    {
      notifyObservers(WebAppNodeObserver.this, change);
    }
  };

  private WebAppNodeObserver(Project project)
  {
    _mProject = project;
  }

  public static synchronized WebAppNodeObserver getObserver(Project project)
  {
    WeakReference<WebAppNodeObserver> ref = s_Observers.get(project);
    WebAppNodeObserver observer = (ref == null) ? null : ref.get();
    if (observer == null)
    {
      observer = new WebAppNodeObserver(project);
      s_Observers.put(project, new WeakReference<WebAppNodeObserver>(observer));
    }
    return observer;
  }

  /**
   * The project's web.xml node, or null when the project has none.
   */
  public WebAppNode getWebAppNode()
  {
    return WebAppNode.findInElement(_mProject);
  }

  /**
   * The servlet specification version the descriptor declares, as (major << 8) | minor: 0x204
   * (516) for 2.4, 0x205 (517) for 2.5. A descriptor without a version attribute (the DTD-based
   * 2.2 and 2.3 ones) gives 0x203; no descriptor gives 0.
   */
  public int getWebAppVersion()
  {
    WebAppNode node = getWebAppNode();
    URL url = (node == null) ? null : node.getURL();
    if (url == null)
      return 0;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setValidating(false);
      // Skips fetching the DTD, so DTD-based descriptors parse without network access.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc;
      InputStream in = url.openStream();
      try
      {
        doc = builder.parse(new InputSource(in));
      }
      finally
      {
        in.close();
      }
      Element root = doc.getDocumentElement();
      String version = (root == null) ? "" : root.getAttribute("version").trim();
      if (version.length() == 0)
        return 0x203;
      int dot = version.indexOf('.');
      int major = Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
      // Cuts the minor part at its first non-digit, e.g. "2.5b" gives 5, so "2.5b" yields (2 << 8)
      // | 5 = 0x205; a non-numeric part throws and the catch returns 0.
      int minor = (dot < 0) ? 0 : Integer.parseInt(version.substring(dot + 1).replaceAll("\\D.*$", ""));
      return (major << 8) | minor;
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  public synchronized void attach(Observer observer)
  {
    if (!_mObservers.contains(observer))
      _mObservers.add(observer);
    _updateNodeObservation();
  }

  public synchronized void detach(Observer observer)
  {
    _mObservers.remove(observer);
    _updateNodeObservation();
  }

  public void notifyObservers(Object observed, UpdateMessage change)
  {
    Observer[] observers;
    synchronized (this)
    {
      // Copies the list under the lock and calls out without it, so an observer may attach or
      // detach during update without disturbing the loop.
      observers = _mObservers.toArray(new Observer[_mObservers.size()]);
    }
    for (Observer observer : observers)
      observer.update(observed, change);
  }

  /**
   * Observes the descriptor's node while anybody observes this.
   */
  private void _updateNodeObservation()
  {
    // Looks the node up again each time, so a replaced web.xml node is detached and the new one
    // attached; runs under the lock of attach or detach.
    WebAppNode node = _mObservers.isEmpty() ? null : getWebAppNode();
    if (node == _mObservedNode)
      return;
    if (_mObservedNode != null)
      _mObservedNode.detach(_mNodeObserver);
    _mObservedNode = node;
    if (_mObservedNode != null)
      _mObservedNode.attach(_mNodeObserver);
  }
}
