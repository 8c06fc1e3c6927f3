package oracle.jdevimpl.webapp.model.css.dom;

import java.util.Iterator;

import org.w3c.css.sac.CSSException;

/**
 * A CSS declaration block: the body of a style rule or the declarations of a style attribute.
 * Changing it through setProperty, removeProperty or setDecl writes the changed text back where
 * the block came from (the attribute of an inline style).
 */
public interface OCSSStyleDeclaration
{
  /** The declarations (PropertyDecl), in source order. */
  public Iterator getDecls();

  public int getLength();

  /** The last declaration of the property, or null. */
  public PropertyDecl getDeclaration(String propertyName);

  /**
   * The declared value of the property, or null. A longhand set through a shorthand
   * (margin-left by margin) gives its part of the shorthand's value.
   */
  public OCSSValue getProperty(String propertyName);

  /** The text of the declared value, "" when the property is not declared. */
  public String getPropertyValue(String propertyName);

  /** "important" or "". */
  public String getPropertyPriority(String propertyName);

  /**
   * Declares the property with the value text, replacing a declaration of it.
   * @param priority "important" for an !important declaration; null or "" otherwise
   * @throws CSSException when the property is unknown or the value invalid
   */
  public void setProperty(String propertyName, String value, String priority) throws CSSException;

  /** Removes the declarations of the property; returns the old value text or "". */
  public String removeProperty(String propertyName);

  /** Removes the declarations of the property. */
  public void removeDeclaration(String propertyName);

  /** Sets the declaration, replacing one of the same property. */
  public void setDecl(PropertyDecl decl);

  /** Appends the declaration. */
  public void addDecl(PropertyDecl decl);

  public String getCssText();

  /**
   * Replaces the declarations by those the text gives. Invalid declarations are skipped.
   */
  public void setCssText(String cssText) throws CSSException;

  /**
   * The declared value of the property in the block. With forUpdate, a shared value (a
   * keyword) is first replaced in its declaration by a value of its own, so the value returned
   * can be changed with setCssText.
   */
  public static OCSSValue getProperty(OCSSStyleDeclaration declaration, String propertyName, boolean forUpdate)
  {
    PropertyDecl decl = declaration.getDeclaration(propertyName);
    if (decl == null)
      return null;
    OCSSValue value = decl.getValue();
    if (forUpdate && !(value instanceof OCSSPrimitiveValue))
    {
      value = new OCSSPrimitiveValue(value == null ? "" : value.getCssText(), OCSSPrimitiveValue.CSS_IDENT);
      decl.setValue(value);
    }
    return value;
  }
}
