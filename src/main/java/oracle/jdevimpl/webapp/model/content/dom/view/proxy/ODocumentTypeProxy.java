/*
 * A document type proxy over either an ODocumentType or a DOM DocumentType. It reports the fixed
 * name #document-type, dispatches visitors with itself, and reports a last offset of 0 whatever
 * node backs it.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import oracle.jdevimpl.webapp.model.content.dom.ContentVisitor;
import oracle.jdevimpl.webapp.model.content.dom.ODocumentType;

public class ODocumentTypeProxy extends ONodeProxy implements ODocumentType
{
  public ODocumentTypeProxy(ODocumentType documentType)
  {
    super(documentType);
  }
  
  public ODocumentTypeProxy( org.w3c.dom.DocumentType docType )
  {
    super( docType );
  }

  @Override
  public String getName()
  {
    return "#document-type";
  }

  @Override
  public int getLastOffset()
  {
    return( 0 );
  }

  @Override
  public void preAccept( ContentVisitor visitor )
  {
    visitor.preVisit(this);
  }

  @Override
  public void postAccept( ContentVisitor visitor )
  {
    visitor.postVisit(this);
  }

}
