/*
 * Limits the read-only feedback scan to writable documents that TemplateUtils reports as template
 * based. For those documents, every element named oraJdevEditableTemplateRegion is returned as a
 * not-shaded node, and all other nodes are left to the base class's shading.
 */
package oracle.jdevimpl.webapp.template;

import java.util.Collection;

import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.extensions.ReadOnlyFeedbackEditorExtension;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

public class TemplateEditorExtension extends ReadOnlyFeedbackEditorExtension {
  
  protected boolean shouldScanDocument(LayoutXmlView m) {
    if (m.isReadOnly()) {
      return false;
    }
    return TemplateUtils.isTemplateBasedDocument(m.getDocument());
  }
  
  protected Collection<ONode> collectNotShadedViewNodes(LayoutXmlView m, OViewDocument od) {
    
    // This collects all Editable regions
    return ModelUtil.getAllElements(od, "oraJdevEditableTemplateRegion"); 
   }

}
