// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.ide.controller.Command;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.jdeveloper.faces.model.application.Application;
import oracle.jdeveloper.faces.model.converter.Converter;
import oracle.jdeveloper.faces.model.factory.Factory;
import oracle.jdeveloper.faces.model.lifecycle.LifeCycle;
import oracle.jdeveloper.faces.model.managedBean.ManagedBean;
import oracle.jdeveloper.faces.model.renderer.RenderKit;
import oracle.jdeveloper.faces.model.validator.Validator;
import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One faces-config.xml file, read with the JDK's parser. While listeners are attached the file is
 * checked every two seconds; when it changed it is read again and the listeners are told, once
 * per kind of element that differs. Managed beans added, removed or changed inside a transaction
 * are written to the file on the outermost commit.
 */
public class JDevFacesConfig implements FacesConfig
{
    private static final String[][] KINDS =
    {
        { "application", String.valueOf(FacesConfigEvent.APPLICATION_CHANGED) },
        { "factory", String.valueOf(FacesConfigEvent.FACTORY_CHANGED) },
        { "lifecycle", String.valueOf(FacesConfigEvent.LIFECYCLE_CHANGED) },
        { "navigation-rule", String.valueOf(FacesConfigEvent.NAVIGATION_RULE_CHANGED) },
        { "referenced-bean", String.valueOf(FacesConfigEvent.REFERENCED_BEAN_CHANGED) },
        { "component", String.valueOf(FacesConfigEvent.COMPONENT_CHANGED) },
        { "converter", String.valueOf(FacesConfigEvent.CONVERTER_CHANGED) },
        { "validator", String.valueOf(FacesConfigEvent.VALIDATOR_CHANGED) },
        { "render-kit", String.valueOf(FacesConfigEvent.RENDER_KIT_CHANGED) },
        { "managed-bean", String.valueOf(FacesConfigEvent.MANAGED_BEAN_CHANGED) },
    };

    private static final List<WeakReference<JDevFacesConfig>> s_watched =
        new CopyOnWriteArrayList<WeakReference<JDevFacesConfig>>();
    private static Timer s_timer;

    private final URL _url;
    private final Project _project;
    private final List<FacesConfigListener> _listeners = new CopyOnWriteArrayList<FacesConfigListener>();

    private Document _document;
    private long _stamp = -1;
    private Map<String, String> _signatures = Collections.emptyMap();
    private List<Application> _applications = new ArrayList<Application>();
    private List<Factory> _factories = new ArrayList<Factory>();
    private List<LifeCycle> _lifeCycles = new ArrayList<LifeCycle>();
    private List<RenderKit> _renderKits = new ArrayList<RenderKit>();
    private List<Converter> _converters = new ArrayList<Converter>();
    private List<Validator> _validators = new ArrayList<Validator>();
    private List<ManagedBean> _managedBeans = new ArrayList<ManagedBean>();

    private int _transactionDepth;
    private List<ManagedBean> _savedBeans;
    private List<String[]> _savedBeanValues;

    public JDevFacesConfig(URL url, Project project)
    {
        _url = url;
        _project = project;
        try
        {
            read();
        }
        catch (IOException e)
        {
            // an unreadable file reads as an empty configuration
        }
    }

    public URL getOwningUrl()
    {
        return _url;
    }

    public Project getProject()
    {
        return _project;
    }

    /** The XML context of the file's node, for editing it. */
    public JDevXmlContext getJDevXmlContext()
    {
        Context context;
        try
        {
            context = new Context(NodeFactory.findOrCreate(_url));
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot open " + _url, e);
        }
        context.setProject(_project);
        return JDevXmlContext.getXmlContext(context);
    }

    // ---- reading ----

    private synchronized void read() throws IOException
    {
        _stamp = lastModified();
        _document = XmlElements.parse(_url);
        Element root = _document.getDocumentElement();
        List<Application> applications = new ArrayList<Application>();
        for (Element e : XmlElements.children(root, "application"))
            applications.add(new Application(e));
        List<Factory> factories = new ArrayList<Factory>();
        for (Element e : XmlElements.children(root, "factory"))
            factories.add(new Factory(e));
        List<LifeCycle> lifeCycles = new ArrayList<LifeCycle>();
        for (Element e : XmlElements.children(root, "lifecycle"))
            lifeCycles.add(new LifeCycle(e));
        List<RenderKit> renderKits = new ArrayList<RenderKit>();
        for (Element e : XmlElements.children(root, "render-kit"))
            renderKits.add(new RenderKit(e));
        List<Converter> converters = new ArrayList<Converter>();
        for (Element e : XmlElements.children(root, "converter"))
            converters.add(new Converter(e));
        List<Validator> validators = new ArrayList<Validator>();
        for (Element e : XmlElements.children(root, "validator"))
            validators.add(new Validator(e));
        List<ManagedBean> beans = new ArrayList<ManagedBean>();
        for (Element e : XmlElements.children(root, "managed-bean"))
            beans.add(new ManagedBean(e));
        _applications = applications;
        _factories = factories;
        _lifeCycles = lifeCycles;
        _renderKits = renderKits;
        _converters = converters;
        _validators = validators;
        _managedBeans = beans;
        _signatures = signatures(root);
    }

    /** Reads the file again if it changed since it was read, and tells the listeners what changed. */
    public void refresh()
    {
        List<Integer> changes = new ArrayList<Integer>();
        synchronized (this)
        {
            if (_transactionDepth > 0 || lastModified() == _stamp)
                return;
            Map<String, String> before = _signatures;
            try
            {
                read();
            }
            catch (IOException e)
            {
                return;
            }
            for (String[] kind : KINDS)
            {
                if (!String.valueOf(before.get(kind[0])).equals(String.valueOf(_signatures.get(kind[0]))))
                    changes.add(Integer.valueOf(kind[1]));
            }
        }
        for (Integer type : changes)
            fireChanged(type.intValue());
    }

    private long lastModified()
    {
        if (!"file".equals(_url.getProtocol()))
            return 0;
        try
        {
            return new File(_url.toURI()).lastModified();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private static Map<String, String> signatures(Element root)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (String[] kind : KINDS)
        {
            StringBuilder sb = new StringBuilder();
            for (Element e : XmlElements.children(root, kind[0]))
                sb.append(serialize(e)).append('\n');
            map.put(kind[0], sb.toString());
        }
        return map;
    }

    private static String serialize(Node node)
    {
        try
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        }
        catch (Exception e)
        {
            return node.getTextContent();
        }
    }

    // ---- the elements ----

    public synchronized List<Application> getApplications()
    {
        return _applications;
    }

    public synchronized List<Factory> getFactories()
    {
        return _factories;
    }

    public synchronized List<LifeCycle> getLifeCycles()
    {
        return _lifeCycles;
    }

    public synchronized List<RenderKit> getRenderKits()
    {
        return _renderKits;
    }

    public synchronized List<Converter> getConverters()
    {
        return _converters;
    }

    public synchronized List<Validator> getValidators()
    {
        return _validators;
    }

    public synchronized List<ManagedBean> getManagedBeans()
    {
        return _managedBeans;
    }

    // ---- transactions ----

    public synchronized void startTransaction(String name)
    {
        if (_transactionDepth++ == 0)
        {
            _savedBeans = new ArrayList<ManagedBean>(_managedBeans);
            _savedBeanValues = new ArrayList<String[]>();
            for (ManagedBean b : _managedBeans)
                _savedBeanValues.add(values(b));
        }
    }

    public void commitTransaction()
    {
        synchronized (this)
        {
            if (_transactionDepth == 0 || --_transactionDepth > 0)
                return;
            boolean changed = _managedBeans.size() != _savedBeans.size();
            for (int i = 0; !changed && i < _managedBeans.size(); i++)
            {
                changed = _managedBeans.get(i) != _savedBeans.get(i)
                    || !java.util.Arrays.equals(values(_managedBeans.get(i)), _savedBeanValues.get(i));
            }
            _savedBeans = null;
            _savedBeanValues = null;
            if (!changed)
                return;
            try
            {
                byte[] before = Files.readAllBytes(new File(_url.toURI()).toPath());
                writeManagedBeans();
                read();
                // inside an IDE transaction the change is also part of the IDE's undoable step
                if (CommandProcessor.getInstance().isInTransaction())
                    CommandProcessor.getInstance().invoke(
                        new FileCommand(before, Files.readAllBytes(new File(_url.toURI()).toPath())));
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Cannot write " + _url + ": " + e.getMessage(), e);
            }
        }
        fireChanged(FacesConfigEvent.MANAGED_BEAN_CHANGED);
    }

    /** A committed change: undo puts back the file's text before it, doit the text after it. */
    private final class FileCommand extends Command
    {
        private final byte[] _before;
        private final byte[] _after;
        private boolean _applied = true;

        FileCommand(byte[] before, byte[] after)
        {
            super(0, 0, "faces-config");
            _before = before;
            _after = after;
        }

        public int doit() throws Exception
        {
            if (!_applied)
                restore(_after);
            _applied = true;
            return OK;
        }

        public int undo() throws Exception
        {
            if (_applied)
                restore(_before);
            _applied = false;
            return OK;
        }

        private void restore(byte[] text) throws Exception
        {
            synchronized (JDevFacesConfig.this)
            {
                Files.write(new File(_url.toURI()).toPath(), text);
                read();
            }
            fireChanged(FacesConfigEvent.MANAGED_BEAN_CHANGED);
        }
    }

    public synchronized void rollbackTransaction()
    {
        if (_transactionDepth == 0)
            return;
        _transactionDepth = 0;
        for (int i = 0; i < _savedBeans.size(); i++)
        {
            ManagedBean b = _savedBeans.get(i);
            String[] v = _savedBeanValues.get(i);
            b.setManagedBeanName(v[0]);
            b.setManagedBeanClass(v[1]);
            b.setManagedBeanScope(v[2]);
            b.setDescription(v[3]);
        }
        _managedBeans.clear();
        _managedBeans.addAll(_savedBeans);
        _savedBeans = null;
        _savedBeanValues = null;
    }

    private static String[] values(ManagedBean b)
    {
        return new String[] { b.getManagedBeanName(), b.getManagedBeanClass(), b.getManagedBeanScope(),
                              b.getDescription() };
    }

    /** Brings the managed-bean elements in line with the bean list and saves the file. */
    private void writeManagedBeans() throws IOException
    {
        Element root = _document.getDocumentElement();
        List<Element> kept = new ArrayList<Element>();
        for (ManagedBean bean : _managedBeans)
        {
            Element e = bean.getElement();
            if (e == null || e.getOwnerDocument() != _document)
            {
                e = _document.createElementNS(root.getNamespaceURI(), prefixed(root, "managed-bean"));
                root.appendChild(e);
            }
            setChildText(e, "description", bean.getDescription(), 0);
            setChildText(e, "managed-bean-name", bean.getManagedBeanName(), -1);
            setChildText(e, "managed-bean-class", bean.getManagedBeanClass(), -1);
            setChildText(e, "managed-bean-scope", bean.getManagedBeanScope(), -1);
            kept.add(e);
        }
        for (Element e : XmlElements.children(root, "managed-bean"))
        {
            if (!kept.contains(e))
                root.removeChild(e);
        }
        if (!"file".equals(_url.getProtocol()))
            throw new IOException("not a file");
        try
        {
            _document.setXmlStandalone(true);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.transform(new DOMSource(_document), new StreamResult(new File(_url.toURI())));
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static String prefixed(Element root, String localName)
    {
        return root.getPrefix() != null ? root.getPrefix() + ":" + localName : localName;
    }

    /**
     * Sets the text of the named child, creating it (first when at is 0, else after the children
     * already in order) or removing it when the text is null.
     */
    private static void setChildText(Element parent, String localName, String text, int at)
    {
        Element child = XmlElements.child(parent, localName);
        if (text == null)
        {
            if (child != null)
                parent.removeChild(child);
            return;
        }
        if (child == null)
        {
            child = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), prefixed(parent, localName));
            Node before = null;
            if (at == 0)
                before = parent.getFirstChild();
            else
            {
                for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
                {
                    String name = n.getNodeType() == Node.ELEMENT_NODE ? XmlElements.name(n) : null;
                    if ("managed-property".equals(name) || "map-entries".equals(name) || "list-entries".equals(name))
                    {
                        before = n;
                        break;
                    }
                }
            }
            parent.insertBefore(child, before);
        }
        if (!text.equals(child.getTextContent()))
            child.setTextContent(text);
    }

    // ---- listeners ----

    public void addFacesConfigListener(FacesConfigListener listener)
    {
        if (!_listeners.contains(listener))
            _listeners.add(listener);
        watch(this);
    }

    public void removeFacesConfigListener(FacesConfigListener listener)
    {
        _listeners.remove(listener);
    }

    /** Tells the listeners that this configuration is gone. */
    public void destroy()
    {
        FacesConfigEvent event = new FacesConfigEvent(this, FacesConfigEvent.CONFIG_REPLACED);
        for (FacesConfigListener l : _listeners)
            l.facesConfigDestroyed(event);
        _listeners.clear();
    }

    protected void fireChanged(int changeType)
    {
        FacesConfigEvent event = new FacesConfigEvent(this, changeType);
        for (FacesConfigListener l : _listeners)
            l.facesConfigChanged(event);
    }

    private static synchronized void watch(JDevFacesConfig config)
    {
        for (WeakReference<JDevFacesConfig> ref : s_watched)
        {
            if (ref.get() == config)
                return;
        }
        s_watched.add(new WeakReference<JDevFacesConfig>(config));
        if (s_timer == null)
        {
            s_timer = new Timer("FacesConfigWatcher", true);
            s_timer.schedule(new TimerTask()
            {
                public void run()
                {
                    for (Iterator<WeakReference<JDevFacesConfig>> it = s_watched.iterator(); it.hasNext(); )
                    {
                        WeakReference<JDevFacesConfig> ref = it.next();
                        JDevFacesConfig c = ref.get();
                        if (c == null)
                            s_watched.remove(ref);
                        else if (!c._listeners.isEmpty())
                            c.refresh();
                    }
                }
            }, 2000, 2000);
        }
    }
}
