/*
 * Decides whether an attribute change on one element can be absorbed without a layout refresh of
 * the JSP design view. handleAttributeChanges, called through the AttributeChangeSyncTask base
 * with the changed element and a map keyed by changed attribute name, builds a metadata key for
 * each attribute and asks the web app metadata resolver whether it is marked as ignorable for
 * layout refresh. The task claims the change only when every changed attribute is so marked.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.util.Map;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.DerivedXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.AttributeChangeSyncTask;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.DomProxyViewDocument;

import org.w3c.dom.Element;

/**
 * Sync task for efficient refresh of the JSP design view when a change
 * involves only those attributes that the metadata marks as ignorable
 * for a layout refresh.
 */
public final class IgnorableAttributesSyncTask
  extends AttributeChangeSyncTask
{

  public IgnorableAttributesSyncTask()
  {
    super();
  }

  @Override
  protected boolean handleAttributeChanges(
    Element changedElement,
    final Map<QualifiedName,String> changedAttrs,
    DomProxyViewDocument viewDocument
  )
  {
    WebAppMetadataResolver resolver =
      viewDocument.getContext().getXmlView().getWebAppMetadataResolver();
    if ( !changedAttrs.isEmpty() )
    {
      // The first attribute not marked ignorable returns false, so a single such attribute among
      // several ignorable ones still sends the whole change to the normal refresh.
      for (QualifiedName attrName : changedAttrs.keySet())
      {
        XmlKey elementKey = resolver.getModel().getNodeXmlKey(changedElement);
        XmlKey attrKey = 
          DerivedXmlKey.createAttributeKey(resolver.getContext().getGrammarResolver(),
                                           elementKey,
                                           attrName);
        if (!resolver.isLayoutRefreshIgnoreAttribute(attrKey))
          return false;
      }

      return true;
    }
    else
    {
      // An empty change map is not claimed.
      return false;
    }
  }
}
