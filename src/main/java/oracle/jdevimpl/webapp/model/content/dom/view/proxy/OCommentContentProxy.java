/*
 * A comment proxy that reuses the text proxy for its data and is built from either an
 * OCommentContent or a DOM Comment. It reports the fixed name #comment and dispatches visitors
 * with itself as a comment.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import oracle.jdevimpl.webapp.model.content.dom.ContentVisitor;
import oracle.jdevimpl.webapp.model.content.dom.OCommentContent;

public class OCommentContentProxy extends OTextContentProxy implements OCommentContent
{
  public OCommentContentProxy( OCommentContent commentContent )
  {
    super( commentContent );
  }

  public OCommentContentProxy( org.w3c.dom.Comment comment )
  {
    super( comment );
  }

  @Override
  public String getName()
  {
    return( "#comment" );
  }

  @Override
  public void preAccept( ContentVisitor visitor )
  {
    visitor.preVisit( this );
  }

  @Override
  public void postAccept( ContentVisitor visitor )
  {
    visitor.postVisit( this );
  }
}
