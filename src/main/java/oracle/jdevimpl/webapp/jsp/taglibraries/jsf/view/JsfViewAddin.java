/*
 * Wires JSF support into the web page editor once, when the add-in initializes. A JSF insert
 * callback handles drops onto XmlGuiEditor, two editor extensions attach to JspXmlModel, and an
 * auto-binding contributor joins the page properties add-in.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.view;

import javax.ide.util.MetaClass;

import oracle.ide.Addin;
import oracle.ide.AddinManager;
import oracle.jdevimpl.webapp.common.pageproperties.PagePropertiesAddin;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.editor.dnd.XmlGuiDropExtensionRegistry;
import oracle.jdevimpl.webapp.editor.extensions.EditorExtensionsRegistry;
import oracle.jdevimpl.webapp.jsp.JspXmlModel;
import oracle.jdevimpl.webapp.jsp.taglibraries.jsf.JsfInsertCallback;
import oracle.jdevimpl.webapp.jsp.taglibraries.jsf.pageproperties.AutoBindingPagePropertiesContributor;

public class JsfViewAddin implements Addin {
    public JsfViewAddin() {
        super();
    }

    public void initialize() {
        XmlGuiDropExtensionRegistry.registerXmlGuiDropExtension(XmlGuiEditor.class, 
                                                                new JsfInsertCallback());
        
        // Both extensions are named by class-name strings and loaded through this add-in's class
        // loader, so renaming or moving either class means changing the string here too.
        EditorExtensionsRegistry.registerExtension(new MetaClass<EditorExtension>(getClass().getClassLoader(), "oracle.jdevimpl.webapp.jsp.taglibraries.jsf.view.FacetNavigationPolicy"), JspXmlModel.class);
        EditorExtensionsRegistry.registerExtension(new MetaClass<EditorExtension>(getClass().getClassLoader(), "oracle.jdevimpl.webapp.jsp.taglibraries.jsf.view.FacetEditorExtension"), JspXmlModel.class);
        
        // The contributor is added to the PagePropertiesAddin instance that the AddinManager
        // returns, not to a new one.
        PagePropertiesAddin pagePropertiesAddin = (PagePropertiesAddin) AddinManager.getAddinManager().getAddin(PagePropertiesAddin.class);
        pagePropertiesAddin.registerPagePropertiesContributor(new AutoBindingPagePropertiesContributor());

    }

}
