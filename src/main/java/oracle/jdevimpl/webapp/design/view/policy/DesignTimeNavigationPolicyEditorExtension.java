/*
 * Installs a default design-time navigation policy on the editor's position manager, then keeps a
 * second group of policies matched to the namespaces the page uses. initExtension registers the
 * default policy and a namespace listener, then seeds the namespaces from the project's JSP
 * libraries or, without a project or library manager, from the document's non-HTML namespaces.
 * Each namespace change rebuilds the whole group: old policies are removed, then one instance of
 * each registered policy class is added, plus the Faces policy for Faces namespaces.
 * releaseExtension detaches the listener.
 */
package oracle.jdevimpl.webapp.design.view.policy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.bali.xml.model.SetChangeEvent;
import oracle.bali.xml.model.SetChangeListener;
import oracle.ide.model.Project;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.faces.metadata.FacesJspTagMapper;
import oracle.jdevimpl.webapp.jsp.libraries.LocalJspLibraryManager;
import oracle.jdevimpl.webapp.jsp.metadata.JspProjectMetadataRegistry;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.policy.PositionNavigationPolicy;

/**
 * Adds DesignTimePositionNavigationPolicys to the editor's position manager for each
 * namespace that has DesignTimePositionNavigationPolicys registered with the DesignTimeEngine
 */
public class DesignTimeNavigationPolicyEditorExtension implements EditorExtension {
  /**
   * m_Editor must be set first, because getUsedJspNamespaces and setNamespaces both read it.
   */
  public void initExtension(Editor editor) {
    m_Editor = editor;
    m_DTNavigationPolicy = new DefaultDesignTimeNavigationPolicy();
    m_DTNavigationPolicy.setEditor(m_Editor);
    m_Editor.getViewManager().getPositionManager().addPolicy(m_DTNavigationPolicy);
    m_Editor.getXmlViewContext().getXmlView().getBaseModel().addNamespacesChangeListener(m_NSChangeListener);
    setNamespaces(getUsedJspNamespaces());
  }
  
  public void releaseExtension(Editor editor) {
    m_Editor.getXmlViewContext().getXmlView().getBaseModel().removeNamespacesChangeListener(m_NSChangeListener);
  }
  
  /**
   * With a project and library manager, this returns the URI of every library the manager knows,
   * whether or not the page references it; the document scan is used only when either is missing.
   */
  private Collection<String> getUsedJspNamespaces() {
    Project prj = m_Editor.getXmlViewContext().getXmlContext().getProject();
    if (prj != null) {
        LocalJspLibraryManager jspLibManager = LocalJspLibraryManager.getManager(prj);
        if (jspLibManager != null) {
            Collection<JspLibrary> libs = jspLibManager.getAllLibraries();
            List<String> libNamespaces = new ArrayList<String>(libs.size());
            for (JspLibrary lib: libs) {
                libNamespaces.add(lib.getURI());
            }
            return libNamespaces;
        }
    }
    return XmlDomUtils.getNonHtmlNamespacesInDocument(m_Editor.getXmlViewContext().getXmlView());
  }
  
  private void setNamespaces(Collection<String> namespaces) {
    // Clearing both sets and removing old policies first makes this a full replacement, so
    // policies for namespaces no longer present do not stay in the position manager.
    m_Namespaces.clear();
    
    for(PositionNavigationPolicy policy: m_NamespacePolicies) {
      m_Editor.getViewManager().getPositionManager().removePolicy(policy);
    }
    
    m_NamespacePolicies.clear();
    
    m_Namespaces.addAll(namespaces);
    
    //gather the set of PositionNavigationPolicy classes
    //I'm using this technique because there could be more than one PTNP class per namespace
    try {
      // A set lets a class registered under several namespaces be instantiated once, e.g.
      // namespaces A and B both naming class P yield one P.
      Set<Class> navigationPolicyClasses = new HashSet<Class>();
      for(String namespace: m_Namespaces) {
        navigationPolicyClasses.addAll(getNavigationPolicyClasses(namespace));
      }
      
      //Now create an instance of each and add it to the editor
      for(Class policyClass: navigationPolicyClasses) {
        // Needs an accessible no-argument constructor; any failure here or in class lookup ends
        // the loop, keeping policies already added and skipping the rest.
        PositionNavigationPolicy policy = (PositionNavigationPolicy)policyClass.newInstance();
        // Only design-time policies get the editor, which their getEditor calls depend on.
        if (policy instanceof DesignTimePositionNavigationPolicy) {
          ((DesignTimePositionNavigationPolicy)policy).setEditor(m_Editor);
        }
        m_NamespacePolicies.add(policy);
        m_Editor.getViewManager().getPositionManager().addPolicy(policy);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * With a project the Faces tag mapper decides; otherwise the view's metadata resolver is assumed
   * to be a WebAppMetadataResolver.
   */
  private boolean isFacesNamespace(String namespace) {
    Project prj = m_Editor.getXmlViewContext().getXmlContext().getProject();
    if (prj != null) {
        FacesJspTagMapper mapper = (FacesJspTagMapper)JspProjectMetadataRegistry.getRegistry().getFacesJspTagMapper(m_Editor.getXmlViewContext().getXmlContext().createContext());
        return mapper.isFacesTagLib(namespace); 
    } 
    else {
         return ((WebAppMetadataResolver)m_Editor.getXmlViewContext().getXmlView().getXmlMetadataResolver()).isFacesNamespace(namespace);
    }
  }
  
  private Set<Class> getNavigationPolicyClasses(String namespace) throws Exception {
    HashSet<Class> navigationPolicyClasses = new HashSet<Class>();
    Set<String> navigationPolicies = DesignTimeEngine.getInstance().getRegisteredNavigatonPolicies(namespace);
    // Registered names whose class is not a PositionNavigationPolicy are silently skipped; a name
    // that cannot be loaded throws.
    if (navigationPolicies != null) {
      for(String navigationPolicy: navigationPolicies) {
        Class navigationPolicyClass = Class.forName(navigationPolicy);
        if (PositionNavigationPolicy.class.isAssignableFrom(navigationPolicyClass)) {
          navigationPolicyClasses.add(navigationPolicyClass);
        }
      }
    }
    
    if (isFacesNamespace(namespace)) {
      navigationPolicyClasses.add(FacesDesignTimeNavigationPolicy.class);
    }
    return (navigationPolicyClasses);
  }
  
  private Set<PositionNavigationPolicy> m_NamespacePolicies = new HashSet<PositionNavigationPolicy>();
  private Set<String> m_Namespaces = new HashSet<String>();
  private DefaultDesignTimeNavigationPolicy m_DTNavigationPolicy;
  private Editor m_Editor;
  /**
   * The event's removals and additions are applied to a copy, since setNamespaces clears
   * m_Namespaces before reading its argument and passing the live set would empty it.
   */
  private SetChangeListener m_NSChangeListener = new SetChangeListener() {
    public void setChanged(SetChangeEvent e) {
      Set<String> namespaces = new HashSet<String>(m_Namespaces);
      namespaces.removeAll(e.getRemovedObjects());
      namespaces.addAll(e.getAddedObjects());
      setNamespaces(namespaces);
    }
  };
}
