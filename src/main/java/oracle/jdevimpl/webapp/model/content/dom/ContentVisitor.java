package oracle.jdevimpl.webapp.model.content.dom;

/**
 * ContentVisitor is interface that must be implemented by the class that wants
 * to visit the content tree.
 * <p>
 * For each type of content (i.e. &lt;text&gt;, &lt;element&gt;, &lt;comment&gt;, etc.) two
 * methods are defined: <code>preVisit</code> and <code>postVisit</code>. While preVisit is invoked
 * directly before a content's children (or the next sibling if a content
 * does not have children) is invoked, postVisit is invoked after all children (if any)
 * have been visited.
 * </p>
 * 
 */
public interface ContentVisitor
{
  /**
   * Each node class calls its own overload from preAccept and postAccept. For a node without
   * children, preVisit and postVisit run back to back.
   */
  public void preVisit(OProcessingInstruction content);
  public void postVisit(OProcessingInstruction content);
  public void preVisit(OAttribute content);
  public void postVisit(OAttribute content);
  public void preVisit(OElement content);
  public void postVisit(OElement content);
  public void preVisit(OTextContent content);
  public void postVisit(OTextContent content);
  public void preVisit(OCommentContent content);
  public void postVisit(OCommentContent content);
  public void preVisit(ODocument content);
  public void postVisit(ODocument content);
  public void preVisit(ODocumentType content);
  public void postVisit(ODocumentType content);
	
}
