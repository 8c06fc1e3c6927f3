/*
 * Answers selection queries about view nodes by delegating to an optional fallback resolver set
 * through setDefaultResolver. With no fallback set, nothing counts as fully selected and the
 * selection range is null.
 */
package oracle.jdevimpl.webapp.model.content.dom.view;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.util.NumberRange;

public abstract class ViewSelectionResolver
{
  private ViewSelectionResolver m_DefaultResover;

  public ViewSelectionResolver()
  {
  }

  public boolean isContentFullySelected( ONode viewNode )
  {
    return ( m_DefaultResover == null ) ? false : m_DefaultResover.isContentFullySelected( viewNode );
  }

  public NumberRange getSelection( ONode viewNode )
  {
    return ( m_DefaultResover == null ) ? null : m_DefaultResover.getSelection( viewNode );
  }

  /**
   * This is not delegated: the base answers false even when a fallback resolver is set, so only an
   * override can allow selection inside generated nodes.
   */
  public boolean canSelectInsideGeneratedNode( ONode viewNode )
  {
    return false;
  }

  public void setDefaultResolver( ViewSelectionResolver vsr )
  {
    m_DefaultResover = vsr;
  }
}
