// Stand-in for the host IDE's editor framework (oracle.ide.editor); not the host's code.
package oracle.ide.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.ContextMenu;
import oracle.ide.model.Node;

/**
 * Opens editors. Each node class has a preferred layout: the editor class registered for it (or
 * for its nearest registered superclass). Opening an editor on a context makes that editor, gives
 * it the context and takes it through open, shown and activate; the listeners are told of each
 * step.
 */
public class EditorManager
{
    private static final EditorManager INSTANCE = new EditorManager();

    private final Map<Class<?>, Class<?>> _preferredEditors = new LinkedHashMap<Class<?>, Class<?>>();
    private final List<EditorListener> _listeners = new ArrayList<EditorListener>();
    private final List<Editor> _editors = new ArrayList<Editor>();
    private final ContextMenu _contextMenu = new ContextMenu();
    private Editor _currentEditor;
    private JPanel _frame;
    private Editor _frameEditor;

    protected EditorManager()
    {
    }

    public static EditorManager getEditorManager()
    {
        return INSTANCE;
    }

    /**
     * Makes editorClass the preferred editor for nodes of nodeClass. The layout name and its
     * listener only matter to the host's layout chooser, which is not part of this stand-in.
     */
    public synchronized void registerPreferredLayoutListener(Class nodeClass, Class editorClass,
                                                             String layoutName, Object listener)
    {
        _preferredEditors.put(nodeClass, editorClass);
    }

    /** The editor class registered for that node class or its nearest superclass, or null. */
    public synchronized Class<?> getPreferredEditorClass(Class<?> nodeClass)
    {
        for (Class<?> c = nodeClass; c != null; c = c.getSuperclass())
        {
            Class<?> editorClass = _preferredEditors.get(c);
            if (editorClass != null)
            {
                return editorClass;
            }
        }
        return null;
    }

    /**
     * Opens the preferred editor on the context's node: an editor of that class already open on
     * the same node is activated again, else a new one is made. Null if no editor is registered.
     */
    public Editor openEditor(Context context)
    {
        Node node = context == null ? null : context.getNode();
        if (node == null)
        {
            return null;
        }
        Class<?> editorClass = getPreferredEditorClass(node.getClass());
        if (editorClass == null)
        {
            return null;
        }
        Editor editor = findEditor(editorClass, node);
        if (editor == null)
        {
            try
            {
                // the node is opened (loaded) for its editor, so it can be saved from it
                node.open();
                editor = (Editor)editorClass.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException("Cannot make editor " + editorClass.getName(), e);
            }
            catch (java.io.IOException e)
            {
                throw new IllegalStateException("Cannot open " + node.getURL(), e);
            }
            editor.setContext(new Context(context));
            synchronized (this)
            {
                _editors.add(editor);
            }
            node.attach(editor);
            editor.open();
            for (EditorListener l : listeners())
            {
                l.editorOpened(editor);
            }
            editor.editorShown();
        }
        setCurrentEditor(editor);
        return editor;
    }

    /**
     * Opens the preferred editor and shows it in the main window: its toolbar (once it has one)
     * above its GUI, which the frame scrolls if it is a Scrollable.
     */
    public Editor openDefaultEditorInFrame(Context context)
    {
        Editor editor = openEditor(context);
        if (editor != null)
        {
            showInFrame(editor);
        }
        return editor;
    }

    private void showInFrame(Editor editor)
    {
        if (GraphicsEnvironment.isHeadless())
        {
            return;
        }
        Container content = Ide.getMainWindow().getContentPane();
        if (_frame == null || _frameEditor != editor)
        {
            if (_frame != null)
            {
                content.remove(_frame);
            }
            _frame = new JPanel(new BorderLayout());
            _frameEditor = editor;
            content.add(_frame, BorderLayout.CENTER);
        }
        _frame.removeAll();
        Component toolbar = editor.getToolbar();
        if (toolbar != null)
        {
            _frame.add(toolbar, BorderLayout.NORTH);
        }
        Component gui = editor.getGUI();
        if (gui instanceof Scrollable)
        {
            // the scroll pane the GUI is in stays when the GUI is shown again
            JScrollPane scrollPane = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, gui);
            if (scrollPane == null)
            {
                // Its vertical bar is always there, so the width the GUI lays out at stays as the
                // GUI grows taller. Below a short GUI the viewport shows the GUI's background; once
                // laid out, it validates the GUI, which lays out again when the extent has changed.
                scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                             JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                scrollPane.setViewport(new JViewport()
                {
                    public Color getBackground()
                    {
                        return getView() != null ? getView().getBackground() : super.getBackground();
                    }

                    protected void validateTree()
                    {
                        super.validateTree();
                        if (getView() != null)
                        {
                            getView().validate();
                        }
                    }
                });
                scrollPane.setViewportView(gui);
            }
            gui = scrollPane;
        }
        if (gui != null)
        {
            _frame.add(gui, BorderLayout.CENTER);
        }
        content.validate();
        content.repaint();
    }

    /** Makes the editor of that entry the current one. */
    public void activateEditor(EditorInfo info)
    {
        if (info != null && info._getEditor() != null)
        {
            setCurrentEditor(info._getEditor());
        }
    }

    /** Closes an open editor and takes its frame out of the window. */
    public void closeEditor(Editor editor)
    {
        synchronized (this)
        {
            if (!_editors.remove(editor))
            {
                return;
            }
        }
        if (_currentEditor == editor)
        {
            editor.deactivate();
            for (EditorListener l : listeners())
            {
                l.editorDeactivated(editor);
            }
            _currentEditor = null;
        }
        if (_frameEditor == editor)
        {
            // the closed editor's frame leaves the window
            Ide.getMainWindow().getContentPane().remove(_frame);
            _frame = null;
            _frameEditor = null;
        }
        editor.editorHidden();
        editor.close();
        Node node = editor.getContext() == null ? null : editor.getContext().getNode();
        if (node != null)
        {
            node.detach(editor);
        }
        for (EditorListener l : listeners())
        {
            l.editorClosed(editor);
        }
    }

    public Editor getCurrentEditor()
    {
        return _currentEditor;
    }

    /** The open editors. */
    public synchronized List<EditorInfo> getAllEditors()
    {
        List<EditorInfo> infos = new ArrayList<EditorInfo>();
        for (Editor e : _editors)
        {
            infos.add(new EditorInfo(e));
        }
        return infos;
    }

    /** The context menu the editors share. */
    public ContextMenu getContextMenu()
    {
        return _contextMenu;
    }

    public void addEditorListener(EditorListener l)
    {
        synchronized (_listeners)
        {
            _listeners.add(l);
        }
    }

    public void removeEditorListener(EditorListener l)
    {
        synchronized (_listeners)
        {
            _listeners.remove(l);
        }
    }

    private synchronized Editor findEditor(Class<?> editorClass, Node node)
    {
        for (Editor e : _editors)
        {
            if (e.getClass() == editorClass && e.getContext() != null && e.getContext().getNode() == node)
            {
                return e;
            }
        }
        return null;
    }

    private void setCurrentEditor(Editor editor)
    {
        Editor old = _currentEditor;
        if (old == editor)
        {
            return;
        }
        if (old != null)
        {
            old.deactivate();
            for (EditorListener l : listeners())
            {
                l.editorDeactivated(old);
            }
        }
        _currentEditor = editor;
        if (!GraphicsEnvironment.isHeadless())
        {
            Ide.getMainWindow().setLastActiveView(editor);
        }
        editor.activate();
        for (EditorListener l : listeners())
        {
            l.editorActivated(editor);
        }
        if (_frameEditor == editor)
        {
            showInFrame(editor);
        }
    }

    private List<EditorListener> listeners()
    {
        synchronized (_listeners)
        {
            return new ArrayList<EditorListener>(_listeners);
        }
    }
}
