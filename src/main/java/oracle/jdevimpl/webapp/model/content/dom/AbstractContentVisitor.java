/*
 * Gives every ContentVisitor callback an empty body, so a subclass overrides only the node kinds
 * it handles and silently skips the rest. Each content type has a pair: preVisit runs before a
 * node's children and postVisit after them.
 */
package oracle.jdevimpl.webapp.model.content.dom;

public abstract class AbstractContentVisitor implements ContentVisitor
{
  
  public void preVisit(OProcessingInstruction content)
  {
  }

  public void postVisit(OProcessingInstruction content)
  {
  }

  public void preVisit(OAttribute content)
  {
  }

  public void postVisit(OAttribute content)
  {
  }

  /**
   * Override this to act on an element before its children are visited.
   */
  public void preVisit(OElement content)
  {
  }

  public void postVisit(OElement content)
  {
  }


  public void preVisit(OTextContent content)
  {
  }

  public void postVisit(OTextContent content)
  {
  }


  public void preVisit(OCommentContent content)
  {
  }

  public void postVisit(OCommentContent content)
  {
  }


  public void preVisit(ODocument content)
  {
  }

  public void postVisit(ODocument content)
  {
  }

  public void preVisit(ODocumentType content)
  {
  }

  public void postVisit(ODocumentType content)
  {
  }
	
}
