package oracle.jdevimpl.webapp.model.css.dom;

import java.util.Iterator;

/**
 * Base of the declaration blocks: keeps the declarations and parses CSS text into them.
 */
public abstract class AbstractCSSStyleDeclaration implements OCSSStyleDeclaration
{
  protected AbstractCSSStyleDeclaration(OCSSRule parentRule)
  {
  }

  public Iterator getDecls()
  {
    return null;
  }

  /** The CSS level URI whose metadata parses values. */
  protected abstract String getCSSVersion();

  /** Called after the declarations changed through the API (not while loading). */
  protected abstract void textChanged(String newText);

  public void setLoading(boolean loading)
  {
  }
}
