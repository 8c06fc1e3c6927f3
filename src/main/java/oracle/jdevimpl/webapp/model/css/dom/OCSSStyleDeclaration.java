package oracle.jdevimpl.webapp.model.css.dom;

import java.util.Iterator;

/**
 * A CSS declaration block: the body of a style rule or an inline style attribute.
 */
public interface OCSSStyleDeclaration
{
  /** The declarations, as PropertyDecl, in source order. */
  public Iterator getDecls();
}
