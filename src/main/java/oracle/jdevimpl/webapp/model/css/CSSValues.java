package oracle.jdevimpl.webapp.model.css;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;
import oracle.jdevimpl.webapp.model.css.dom.PropertyDecl;

/**
 * The CSS values of one node (or of one of its pseudo-elements). The cascade stores the winning
 * declaration of each property here; a property's value is its cascaded value, else (for an
 * inherited property, or for "inherit") the value of the parent values, else its initial value.
 * Shorthand declarations are stored as the declarations of their longhands.
 * <p>
 * font-size is given as computed: a relative size (em, ex, %, larger, smaller) comes back in
 * pixels, resolved against the parent's size, so children inherit the computed size.
 */
public class CSSValues
{
  /** Pixel sizes of the font-size keywords xx-small ... xx-large. */
  private static final float[] FONT_SIZES = { 9f, 10f, 13f, 16f, 18f, 24f, 32f };
  /**
   * This array runs parallel to FONT_SIZES: index i of both is the same size. Index 3 (medium, 16
   * px) is the fallback used throughout.
   */
  private static final KeywordValue[] FONT_SIZE_KEYWORDS = {
    KeywordConstants.V_XX_SMALL, KeywordConstants.V_X_SMALL, KeywordConstants.V_SMALL, KeywordConstants.V_MEDIUM,
    KeywordConstants.V_LARGE, KeywordConstants.V_X_LARGE, KeywordConstants.V_XX_LARGE };
  private static final String FONT_SIZE = "font-size";

  private final CSSMetadata _mMetadata;
  private CSSValues _mParent;

  /** The cascaded declarations by property name. */
  private Map<String, PropertyDecl> _mDecls = new LinkedHashMap<String, PropertyDecl>();
  /** Declarations that apply only in a dynamic pseudo-class state, by pseudo-class flags. */
  private Map<Integer, Map<String, PropertyDecl>> _mPseudoClassDecls;
  private Map<CSSMetadata.PseudoElement, CSSValues> _mPseudoElements;
  /** Properties whose value, when not cascaded, is that of another property (mapValue). */
  private Map<String, String> _mMappedValues;
  /** Presentational hints that apply to this node only, not to its children. */
  private Set<String> _mNotInherited;

  /** The values of a root node. */
  public CSSValues(CSSMetadata metadata)
  {
    _mMetadata = metadata;
  }

  /** The values of a node whose parent has the given values. */
  public CSSValues(CSSValues parentValues)
  {
    // parentValues must be non-null. The level is taken from it, so a whole tree shares one level.
    _mMetadata = parentValues.getTargetCSSVersion();
    _mParent = parentValues;
  }

  /** The CSS level the values are computed for. */
  public CSSMetadata getTargetCSSVersion()
  {
    return _mMetadata;
  }

  public CSSValues getParentCSSValues()
  {
    return _mParent;
  }

  public void setParentCSSValues(CSSValues parentValues)
  {
    // Nothing is cached, so a new parent changes inherited values on the next read.
    _mParent = parentValues;
  }

  // ---------------------------------------------------------------------------------------
  // reading
  // ---------------------------------------------------------------------------------------

  /** The value of the named property (cascaded, inherited or initial); null if none. */
  public OCSSValue getCSSProperty(String name)
  {
    return getValue(name, _mMetadata.getPropertyFromName(name));
  }

  public OCSSValue getCSSProperty(Property property)
  {
    return property == null ? null : getValue(property.getName(), property);
  }

  private OCSSValue getValue(String name, Property property)
  {
    // The lookup order is: a declaration on this node, then a mapping from mapValue, then the
    // parent for an inherited property, then the initial value.
    PropertyDecl decl = _mDecls.get(name);
    if (decl != null)
    {
      OCSSValue v = decl.getValue();
      if (v == KeywordConstants.V_INHERIT)
        return getInheritedValue(name, property);
      // Only a value cascaded on this node is resolved to pixels; an inherited font-size comes
      // from the parent's getValue, already in pixels. For example, a 16 px parent with a 1.5em
      // child gives 24 px, and a grandchild with no declaration inherits 24 px, not 1.5em of 24.
      if (v != null)
        return FONT_SIZE.equals(name) ? computeFontSize(v) : v;
      // A declaration with no value yields the initial value. Such declarations are stored for
      // each longhand of a shorthand whose value is not a list.
      return getInitialValue(name, property);
    }
    if (_mMappedValues != null && _mMappedValues.containsKey(name))
      return getCSSProperty(_mMappedValues.get(name));
    if (property != null && property.isInherited())
      return getInheritedValue(name, property);
    return getInitialValue(name, property);
  }

  private OCSSValue getInheritedValue(String name, Property property)
  {
    return _mParent != null ? _mParent.getValueForChildren(name, property) : getInitialValue(name, property);
  }

  /** The value children inherit: this node's value, unless it was set for this node alone. */
  private OCSSValue getValueForChildren(String name, Property property)
  {
    // A value set for this node alone is skipped, and the lookup continues at this node's parent.
    if (_mNotInherited != null && _mNotInherited.contains(name))
      return getInheritedValue(name, property);
    return getValue(name, property);
  }

  private OCSSValue getInitialValue(String name, Property property)
  {
    if (property == null)
      return null;
    OCSSValue initial = property.getInitialValue();
    // Any name of the form border-...-color with no initial value falls back to this node's color,
    // "border-color" included.
    if (initial == null && name.startsWith("border-") && name.endsWith("-color"))
    {
      // the border colours take the value of color
      return getCSSProperty("color");
    }
    return initial;
  }

  /**
   * The value cascaded for the property on this node itself (not inherited, not initial); null
   * when no declaration set it.
   */
  public OCSSValue getSpecifiedCSSProperty(String name)
  {
    PropertyDecl decl = _mDecls.get(name);
    return decl == null ? null : decl.getValue();
  }

  public OCSSValue getSpecifiedCSSProperty(Property property)
  {
    return property == null ? null : getSpecifiedCSSProperty(property.getName());
  }

  /** Whether a declaration set the property on this node. */
  public boolean isSpecified(String name)
  {
    return _mDecls.containsKey(name);
  }

  /** The declarations cascaded for the given pseudo-class flags (0: the plain state). */
  public Set<PropertyDecl> getSpecifiedDeclarations(int pseudoFlags)
  {
    // The key is the exact combined flag value. With flags 1 and 2, the map for 3 holds only the
    // declarations given for flags 3.
    Map<String, PropertyDecl> decls = pseudoFlags == 0 ? _mDecls :
      (_mPseudoClassDecls == null ? null : _mPseudoClassDecls.get(pseudoFlags));
    // This always returns a new set, empty when nothing was cascaded, so callers may change it.
    return decls == null ? new HashSet<PropertyDecl>() : new HashSet<PropertyDecl>(decls.values());
  }

  // ---------------------------------------------------------------------------------------
  // the cascade
  // ---------------------------------------------------------------------------------------

  public void setCSSProperty(PropertyDecl decl)
  {
    setCSSProperty(decl, 0);
  }

  /**
   * Sets the declaration as the cascaded value of its property (of its longhands for a
   * shorthand), unless an !important declaration of the property is set already and this one
   * is not. Declarations for a dynamic pseudo-class state (pseudoFlags != 0) are kept apart.
   */
  public void setCSSProperty(PropertyDecl decl, int pseudoFlags)
  {
    if (decl == null || decl.getProperty() == null)
      return;
    Map<String, PropertyDecl> target = _mDecls;
    if (pseudoFlags != 0)
    {
      if (_mPseudoClassDecls == null)
        _mPseudoClassDecls = new HashMap<Integer, Map<String, PropertyDecl>>();
      target = _mPseudoClassDecls.get(pseudoFlags);
      if (target == null)
      {
        target = new LinkedHashMap<String, PropertyDecl>();
        _mPseudoClassDecls.put(pseudoFlags, target);
      }
    }
    set(target, decl.getProperty(), decl.getValue(), decl.isImportant(), decl);
  }

  private void set(Map<String, PropertyDecl> target, Property property, OCSSValue value, boolean important, PropertyDecl decl)
  {
    if (property instanceof ShorthandProperty)
    {
      PropertyImpl[] longhands = ((ShorthandProperty)property).getLonghands();
      OCSSValueList values = value instanceof OCSSValueList ? (OCSSValueList)value : null;
      for (int i = 0; i < longhands.length; i++)
      {
        // "inherit" on a shorthand is passed to every longhand. Otherwise longhand i takes list
        // item i, or null when the value is not a list, which reads back as the initial value.
        OCSSValue v = value == KeywordConstants.V_INHERIT ? value : (values != null ? values.getProperty(i) : null);
        set(target, longhands[i], v, important, null);
      }
      return;
    }
    PropertyDecl existing = target.get(property.getName());
    // An !important declaration is kept against a later normal one. Otherwise the later call wins,
    // so declarations must be applied in ascending cascade order.
    if (existing != null && existing.isImportant() && !important)
      return;
    // Each longhand of a shorthand gets its own new PropertyDecl, carrying the shorthand's
    // importance.
    target.put(property.getName(), decl != null ? decl : new PropertyDecl(property, value, important));
    // A new declaration makes the property inheritable again, even one set earlier by a hint with
    // inherit false.
    if (_mNotInherited != null)
      _mNotInherited.remove(property.getName());
  }

  /** An HTML presentation attribute turned into a declaration; inherited like any value. */
  public void setPresentationalHint(PropertyDecl decl)
  {
    setPresentationalHint(decl, true);
  }

  /**
   * An HTML presentation attribute turned into a declaration. When inherit is false the value
   * holds for this node only: children inherit what they would without it.
   */
  public void setPresentationalHint(PropertyDecl decl, boolean inherit)
  {
    setCSSProperty(decl);
    // This must follow setCSSProperty, which would otherwise remove the mark just added.
    if (!inherit && decl != null && decl.getProperty() != null)
    {
      if (_mNotInherited == null)
        _mNotInherited = new HashSet<String>();
      _mNotInherited.add(decl.getProperty().getName());
    }
  }

  /**
   * Unless a declaration sets target, its value is that of source (HTML's hr takes its border
   * colours from color).
   */
  public void mapValue(Property source, Property target)
  {
    if (_mMappedValues == null)
      _mMappedValues = new HashMap<String, String>();
    // The map is keyed by target, so a second mapping to the same target replaces the first.
    _mMappedValues.put(target.getName(), source.getName());
  }

  /** The values of the pseudo-element, created (inheriting from these values) if missing. */
  public CSSValues getPseudoElementValues(CSSMetadata.PseudoElement pseudoElement)
  {
    if (_mPseudoElements == null)
      _mPseudoElements = new HashMap<CSSMetadata.PseudoElement, CSSValues>();
    CSSValues values = _mPseudoElements.get(pseudoElement);
    if (values == null)
    {
      // The new values take this node as parent and inherit from it.
      values = new CSSValues(this);
      _mPseudoElements.put(pseudoElement, values);
    }
    return values;
  }

  /** The values of the pseudo-element, or null when no rule set any. */
  public CSSValues findPseudoElementValues(CSSMetadata.PseudoElement pseudoElement)
  {
    return _mPseudoElements == null ? null : _mPseudoElements.get(pseudoElement);
  }

  /** Drops every cascaded value (the parent stays). */
  public void clear()
  {
    _mDecls.clear();
    // The maps are dropped, not emptied, so getPseudoElementValues builds fresh pseudo-element
    // values afterwards. The level and the parent stay.
    _mPseudoClassDecls = null;
    _mPseudoElements = null;
    _mMappedValues = null;
    _mNotInherited = null;
  }

  /** A copy with the same parent; its pseudo-element values are copied too. */
  public CSSValues copy()
  {
    CSSValues c = new CSSValues(_mMetadata);
    c._mParent = _mParent;
    // The maps are copied, but the PropertyDecl objects are shared with this instance.
    c._mDecls = new LinkedHashMap<String, PropertyDecl>(_mDecls);
    if (_mPseudoClassDecls != null)
    {
      c._mPseudoClassDecls = new HashMap<Integer, Map<String, PropertyDecl>>();
      for (Map.Entry<Integer, Map<String, PropertyDecl>> e : _mPseudoClassDecls.entrySet())
        c._mPseudoClassDecls.put(e.getKey(), new LinkedHashMap<String, PropertyDecl>(e.getValue()));
    }
    if (_mPseudoElements != null)
    {
      c._mPseudoElements = new HashMap<CSSMetadata.PseudoElement, CSSValues>();
      for (Map.Entry<CSSMetadata.PseudoElement, CSSValues> e : _mPseudoElements.entrySet())
      {
        CSSValues pe = e.getValue().copy();
        // Each pseudo-element copy is re-parented to the new copy, so it inherits from the copy
        // rather than from this node.
        pe._mParent = c;
        c._mPseudoElements.put(e.getKey(), pe);
      }
    }
    if (_mMappedValues != null)
      c._mMappedValues = new HashMap<String, String>(_mMappedValues);
    if (_mNotInherited != null)
      c._mNotInherited = new HashSet<String>(_mNotInherited);
    return c;
  }

  // ---------------------------------------------------------------------------------------
  // font-size
  // ---------------------------------------------------------------------------------------

  /** The size in pixels of a font-size keyword, or -1. */
  public static float getFontSizeInPixels(KeywordValue keyword)
  {
    for (int i = 0; i < FONT_SIZE_KEYWORDS.length; i++)
    {
      // Keywords are compared by identity with the size constants. Any other keyword, "inherit"
      // included, gives -1.
      if (FONT_SIZE_KEYWORDS[i] == keyword)
        return FONT_SIZES[i];
    }
    return -1f;
  }

  /** The names of the absolute font-size keywords, smallest first. */
  public static String[] getAbsoluteFontSizeNames()
  {
    String[] names = new String[FONT_SIZE_KEYWORDS.length];
    for (int i = 0; i < names.length; i++)
      names[i] = FONT_SIZE_KEYWORDS[i].getCssText();
    return names;
  }

  /** The computed font size of these values, in pixels. */
  public float getFontSizeInPixels()
  {
    OCSSValue v = getCSSProperty(FONT_SIZE);
    if (v instanceof KeywordValue)
    {
      float px = getFontSizeInPixels((KeywordValue)v);
      // A keyword that is not a size (-1) reads as medium, 16 px.
      return px > 0 ? px : FONT_SIZES[3];
    }
    if (v instanceof OCSSPrimitiveValue)
      return ((OCSSPrimitiveValue)v).getFloatValue(OCSSPrimitiveValue.CSS_DEVICE_PX);
    return FONT_SIZES[3];
  }

  /** The specified font-size of this node, with relative sizes resolved against the parent's. */
  private OCSSValue computeFontSize(OCSSValue v)
  {
    if (v == KeywordConstants.V_LARGER || v == KeywordConstants.V_SMALLER)
    {
      float parent = parentFontSize();
      // A 16 px parent gives 19.2 px for larger and about 13.33 px for smaller.
      return px(v == KeywordConstants.V_LARGER ? parent * 1.2f : parent / 1.2f);
    }
    if (v instanceof OCSSPrimitiveValue)
    {
      OCSSPrimitiveValue pv = (OCSSPrimitiveValue)v;
      switch (pv.getPrimitiveType())
      {
        case OCSSPrimitiveValue.CSS_EMS:
          return px(pv.getFloatValue() * parentFontSize());
        case OCSSPrimitiveValue.CSS_EXS:
          // One ex is taken as half the parent's size, so 2ex under a 16 px parent is 16 px.
          return px(pv.getFloatValue() * parentFontSize() / 2f);
        case OCSSPrimitiveValue.CSS_PERCENTAGE:
          // 150% under a 16 px parent is 24 px.
          return px(pv.getFloatValue() * parentFontSize() / 100f);
        default:
          break;
      }
    }
    return v;
  }

  private float parentFontSize()
  {
    // The parent's size is itself computed, so relative sizes compound up to the root, where
    // medium (16 px) is the base.
    return _mParent != null ? _mParent.getFontSizeInPixels() : FONT_SIZES[3];
  }

  private static OCSSValue px(float f)
  {
    return new OCSSPrimitiveValue(f, OCSSPrimitiveValue.CSS_PX);
  }

  public String toString()
  {
    return "CSSValues" + _mDecls.values();
  }
}
