/*
 * A comment node: it reuses TextContent storage but is named "#comment", reports content type 3
 * and sends visitors to the comment callbacks.
 */
package oracle.jdevimpl.webapp.model.content.dom;

public class CommentContent extends TextContent
  implements OCommentContent
{

  public CommentContent()
  {
    _mName = "#comment";
  }


  public short getOContentType()
  {
    // MetadataUtils maps type 3 to the comment key.
    return 3;
  }


  public void preAccept(ContentVisitor visitor)
  {
    visitor.preVisit(this);
  }

  public void postAccept(ContentVisitor visitor)
  {
    visitor.postVisit(this);
  }

}
