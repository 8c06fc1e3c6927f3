/*
 * Holds one rule's declarations in order and lets callers read, set and remove them by name. Reads
 * scan from the last declaration backwards, so the later of two same-named declarations wins.
 * getProperty also looks inside shorthand values for a requested longhand. Every API change goes
 * through changed, which sends the whole serialized text to textChanged unless the loading flag is
 * set. setCssText sets that flag while the SAC builder refills the list, then restores its
 * previous value.
 */
package oracle.jdevimpl.webapp.model.css.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSOptions;
import oracle.jdevimpl.webapp.model.css.Property;
import oracle.jdevimpl.webapp.model.css.PropertyImpl;
import oracle.jdevimpl.webapp.model.css.SacDocumentBuilder;
import oracle.jdevimpl.webapp.model.css.ShorthandProperty;
import oracle.jdevimpl.webapp.model.css.customlevel.CustomCSS;

import org.w3c.css.sac.CSSException;

/**
 * Base of the declaration blocks: keeps the declarations, parses text into them with the
 * metadata of the block's CSS level, and reports changes made through the API to textChanged
 * (not those made while loading).
 */
public abstract class AbstractCSSStyleDeclaration implements OCSSStyleDeclaration
{
  private final OCSSRule _mParentRule;
  /**
   * Kept in source order; duplicate names can occur because addDecl appends without checking.
   */
  private final List<PropertyDecl> _mDecls = new ArrayList<PropertyDecl>();
  private boolean _mLoading;

  protected AbstractCSSStyleDeclaration(OCSSRule parentRule)
  {
    _mParentRule = parentRule;
  }

  public OCSSRule getParentRule()
  {
    return _mParentRule;
  }

  /** The namespace URI of the CSS level whose metadata parses values. */
  protected abstract String getCSSVersion();

  /** Called with the new text after the declarations changed through the API. */
  protected abstract void textChanged(String newText);

  /** The metadata of the block's CSS level (the designer's own level when unknown). */
  public CSSMetadata getMetadata()
  {
    CSSMetadata md = CSSOptions.findMetadata(getCSSVersion());
    // When no metadata is registered for the level, the custom level's metadata is used.
    return md != null ? md : CustomCSS.INSTANCE;
  }

  /** While loading, changes are not reported to textChanged. */
  public void setLoading(boolean loading)
  {
    _mLoading = loading;
  }

  public boolean isLoading()
  {
    return _mLoading;
  }

  public Iterator getDecls()
  {
    // Iterates over a copy, so changing the block during iteration is safe and removing through
    // the iterator leaves the block unchanged.
    return new ArrayList<PropertyDecl>(_mDecls).iterator();
  }

  public int getLength()
  {
    return _mDecls.size();
  }

  public PropertyDecl getDeclaration(String propertyName)
  {
    // Names are compared ignoring case, and declarations with a null name are skipped.
    for (int i = _mDecls.size() - 1; i >= 0; i--)
    {
      PropertyDecl d = _mDecls.get(i);
      if (d.getName() != null && d.getName().equalsIgnoreCase(propertyName))
        return d;
    }
    return null;
  }

  public OCSSValue getProperty(String propertyName)
  {
    for (int i = _mDecls.size() - 1; i >= 0; i--)
    {
      PropertyDecl d = _mDecls.get(i);
      if (d.getName() == null)
        continue;
      if (d.getName().equalsIgnoreCase(propertyName))
        return d.getValue();
      // Because the scan runs backwards, a later shorthand overrides an earlier longhand: in
      // "margin-top: 1px; margin: 2px", margin-top yields margin's part for it.
      OCSSValue part = getPart(d.getProperty(), d.getValue(), propertyName);
      if (part != null)
        return part;
    }
    return null;
  }

  /** The value a shorthand declaration gives the longhand, or null. */
  private static OCSSValue getPart(Property property, OCSSValue value, String longhand)
  {
    // Only shorthand declarations whose value is a list, such as a ShorthandValue, are searched.
    if (!(property instanceof ShorthandProperty) || !(value instanceof OCSSValueList))
      return null;
    PropertyImpl[] longhands = ((ShorthandProperty)property).getLonghands();
    OCSSValueList values = (OCSSValueList)value;
    for (int i = 0; i < longhands.length; i++)
    {
      if (longhands[i].getName().equalsIgnoreCase(longhand))
        return values.getProperty(i);
      // Recurses because a longhand can itself be a shorthand with its own parts.
      OCSSValue part = getPart(longhands[i], values.getProperty(i), longhand);
      if (part != null)
        return part;
    }
    return null;
  }

  public String getPropertyValue(String propertyName)
  {
    OCSSValue v = getProperty(propertyName);
    // An absent property gives "" rather than null.
    return v == null ? "" : v.getCssText();
  }

  public String getPropertyPriority(String propertyName)
  {
    PropertyDecl d = getDeclaration(propertyName);
    // The priority comes only from a declaration of that exact name, never from a shorthand.
    return d == null ? "" : d.getPriority();
  }

  public void setProperty(String propertyName, String value, String priority) throws CSSException
  {
    CSSMetadata md = getMetadata();
    Property p = md.getPropertyFromName(propertyName);
    // Unknown names are rejected before any parsing.
    if (p == null)
      throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR, "Unknown CSS property: " + propertyName, null);
    OCSSValue v = p.parseValue(value, md);
    // Only "important", in any case, sets the priority; null or any other text gives normal
    // priority.
    setDecl(new PropertyDecl(p, v, "important".equalsIgnoreCase(priority)));
  }

  public String removeProperty(String propertyName)
  {
    // The old value is read first and may come from a shorthand part, although remove deletes only
    // declarations with exactly this name.
    String old = getPropertyValue(propertyName);
    if (remove(propertyName))
      changed();
    return old;
  }

  public void removeDeclaration(String propertyName)
  {
    if (remove(propertyName))
      changed();
  }

  private boolean remove(String propertyName)
  {
    boolean removed = false;
    for (Iterator<PropertyDecl> it = _mDecls.iterator(); it.hasNext();)
    {
      PropertyDecl d = it.next();
      // Every declaration with the name is removed, not just the last.
      if (d.getName() != null && d.getName().equalsIgnoreCase(propertyName))
      {
        it.remove();
        removed = true;
      }
    }
    return removed;
  }

  public void setDecl(PropertyDecl decl)
  {
    String name = decl.getName();
    int at = -1;
    for (int i = 0; i < _mDecls.size(); i++)
    {
      PropertyDecl d = _mDecls.get(i);
      if (d.getName() != null && d.getName().equalsIgnoreCase(name))
      {
        // The first match is replaced in place and keeps its position; later matches are removed,
        // and i-- makes up for the shift after each removal.
        if (at == -1)
        {
          at = i;
          _mDecls.set(i, decl);
        }
        else
        {
          _mDecls.remove(i--);
        }
      }
    }
    // With no match, the declaration is appended at the end.
    if (at == -1)
      _mDecls.add(decl);
    changed();
  }

  public void addDecl(PropertyDecl decl)
  {
    // Unlike setDecl, this keeps any existing declaration of the same name.
    _mDecls.add(decl);
    changed();
  }

  /** Removes every declaration. */
  public void clear()
  {
    _mDecls.clear();
    changed();
  }

  public String getCssText()
  {
    StringBuilder sb = new StringBuilder();
    for (PropertyDecl d : _mDecls)
    {
      String s = d.toString();
      // Declarations whose text is empty are left out, and the rest are joined with "; ".
      if (s.length() == 0)
        continue;
      if (sb.length() > 0)
        sb.append("; ");
      sb.append(s);
    }
    return sb.toString();
  }

  public void setCssText(String cssText) throws CSSException
  {
    // The previous flag is restored in finally, so a failed parse still restores it and a nested
    // load stays in loading mode; setCssText itself never reports to textChanged.
    boolean loading = _mLoading;
    setLoading(true);
    try
    {
      _mDecls.clear();
      // Null or blank text leaves the block empty without calling the builder.
      if (cssText != null && cssText.trim().length() > 0)
        SacDocumentBuilder.INSTANCE.buildStyleDeclaration(this, cssText);
    }
    finally
    {
      setLoading(loading);
    }
  }

  private void changed()
  {
    if (!_mLoading)
      textChanged(getCssText());
  }

  public String toString()
  {
    return getCssText();
  }
}
