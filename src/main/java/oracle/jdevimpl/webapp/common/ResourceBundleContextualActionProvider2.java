package oracle.jdevimpl.webapp.common;

import java.util.Collections;
import java.util.List;

import javax.swing.Action;

import oracle.bali.xml.util.ContextualActionProvider2;

/**
 * Gives the contextual actions that put a text into a resource bundle. The text resources of a
 * page are offered only where the page's project has resource bundles to put them in; the plain
 * HTML editor has none, so it gives no action.
 */
public class ResourceBundleContextualActionProvider2 implements ContextualActionProvider2
{
  public ResourceBundleContextualActionProvider2()
  {
  }

  public List<Action> getContextualActions(Param param)
  {
    // The shared immutable empty list; callers must not add to it.
    return Collections.emptyList();
  }
}
