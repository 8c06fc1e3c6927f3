// The start: does the host IDE's part at start-up and no more (stand-in for the host's launcher;
// not the host's code). Opens the main window, initializes the add-ins in the host's order, opens
// the project of the working directory and in it the page named on the command line, in the
// editor registered for its node type, and shows that editor's GUI in the window. Everything after
// that runs through the add-ins' own classes.
package oracle.ideimpl;

import java.io.File;
import java.net.URL;

import javax.ide.menu.ItemFactory;
import javax.swing.SwingUtilities;

import oracle.ide.AddinManager;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.controller.ToolbarManager;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;

public final class Launcher
{
    /**
     * The add-ins in the order the host loads them: the document types first, then the editors
     * (BaseEditorAddin before the editors that look it up), the design-time engine and the add-ins
     * that register with it.
     */
    static final String[] ADDINS = {
        "oracle.jdevimpl.webapp.html.HtmlAddin",
        "oracle.jdevimpl.webapp.jsp.JspAddin",
        "oracle.jdevimpl.webapp.template.addin.TemplateAddin",
        "oracle.jdevimpl.webapp.editor.BaseEditorAddin",
        "oracle.jdevimpl.webapp.editor.html.HtmlEditorAddin",
        "oracle.jdevimpl.webapp.editor.jsp.JspEditorAddin",
        "oracle.jdevimpl.webapp.design.DTEManagerImpl",
        "oracle.jdevimpl.webapp.common.pageproperties.PagePropertiesAddin",
        "oracle.jdevimpl.webapp.css.preview.CSSPreviewAddin",
        "oracle.jdevimpl.webapp.jsp.taglibraries.jstl.JstlDTEAddin",
        "oracle.jdevimpl.webapp.jsp.taglibraries.jsf.JsfDTEAddin",
        "oracle.jdevimpl.webapp.jsp.taglibraries.jsf.view.JsfViewAddin",
        "oracle.jdevimpl.webapp.jsp.taglibraries.struts.StrutsDTEAddin",
        "oracle.jdevimpl.webapp.jsp.dtparams.DTParamsAddin",
        "oracle.jdevimpl.webapp.faces.backingfile.BackingFileSupportAddin",
        "oracle.jdevimpl.webapp.template.addin.HtmlTemplateEditorAddin",
        "oracle.jdevimpl.webapp.template.addin.JspTemplateEditorAddin",
    };

    /**
     * The item factories the add-ins' manifests declare for the views' toolbars, by item path:
     * the factory is asked for the item when a view installs that toolbar (the reload button in the
     * Page section of the HTML and JSP design toolbars).
     */
    static final String[][] ITEM_FACTORIES = {
        { "Designer.Html.Toolbar/Page/refresh",
          "oracle.jdevimpl.webapp.editor.extensions.ReloadButtonExtension" },
        { "Designer.Jsp.Toolbar/Page/refresh",
          "oracle.jdevimpl.webapp.editor.extensions.ReloadButtonExtension" },
    };

    /**
     * The editors the add-ins' manifests declare, by the suffix of the files they open: the node
     * class made for such files and the editor registered for it (the CSS preview of style sheets).
     */
    static final String[][] EDITORS = {
        { ".css", "oracle.ide.model.CSSNode", "oracle.jdevimpl.webapp.css.preview.CSSPreview" },
    };

    private Launcher()
    {
    }

    /** Initializes every add-in once, in order, then tells the IDE listeners that all are loaded. */
    public static void loadAddins()
    {
        AddinManager manager = AddinManager.getAddinManager();
        for (String name : ADDINS)
        {
            try
            {
                manager.getAddin(Class.forName(name));
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException("Add-in not found: " + name, e);
            }
        }
        for (String[] itemFactory : ITEM_FACTORIES)
        {
            try
            {
                ToolbarManager.getToolbarManager().registerItemFactory(itemFactory[0],
                    (ItemFactory)Class.forName(itemFactory[1]).getDeclaredConstructor().newInstance());
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException("Item factory not made: " + itemFactory[1], e);
            }
        }
        for (String[] editor : EDITORS)
        {
            try
            {
                Class<? extends Node> nodeClass = Class.forName(editor[1]).asSubclass(Node.class);
                NodeFactory.registerSuffix(editor[0], nodeClass);
                EditorManager.getEditorManager().registerPreferredLayoutListener(nodeClass,
                    Class.forName(editor[2]), null, null);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException("Editor not found: " + editor[2], e);
            }
        }
        Ide.fireAddinsLoaded();
    }

    /** Opens the page in the editor registered for its node type, as the host's editor manager does. */
    public static Editor openPage(File page) throws InstantiationException, IllegalAccessException
    {
        URL url = URLFactory.newFileURL(page.getAbsolutePath());
        Node node = NodeFactory.findOrCreate(url);
        if (node == null)
        {
            throw new IllegalArgumentException("No node type for " + page);
        }
        Editor editor = EditorManager.getEditorManager().openDefaultEditorInFrame(new Context(node));
        if (editor == null)
        {
            throw new IllegalArgumentException("No editor registered for " + node.getClass().getName());
        }
        return editor;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: Launcher <page.html|page.jsp|sheet.css>");
            System.exit(2);
        }
        final File page = new File(args[0]);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                IdeMainWindow window = Ide.getMainWindow();
                loadAddins();
                // the page opens in the project of the working directory, <dir>/<dir name>.jpr,
                // as the host opens a page inside its project
                File dir = new File(System.getProperty("user.dir"));
                Ide.setActiveProject(new Project(URLFactory.newFileURL(new File(dir, dir.getName() + ".jpr"))));
                try
                {
                    openPage(page);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException(e);
                }
                window.setTitle(page.getName());
                window.setSize(1024, 768);
                window.setVisible(true);
            }
        });
    }
}
