package oracle.jdevimpl.webapp.view;

import oracle.jdevimpl.webapp.model.content.EditPosition;

/**
 * ToolTip source interface implemented by objects that can provide 
 * tool tips.
 */
public interface ToolTipSource
{
  /**
   * The position comes together with the point that was hit.
   */
  String getToolTipText(EditPosition pos, int x, int y);
}
