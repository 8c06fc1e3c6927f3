package oracle.jdevimpl.webapp.common.pageproperties;

import oracle.ide.Context;

/**
 * <code>PagePropertiesContributor</code> represents a contributor that contributes
 * to the page-properties dialog.
 */
public abstract class PagePropertiesContributor {
  /**
   * Creates a contribution using the given context.
   * @param p_Context the context to create a contribution for.
   * @return the newly created contribution, or <code>null</code> if the contributor can not contribute.
   */
  public abstract PagePropertiesContribution createContextContribution(Context p_Context);
}
