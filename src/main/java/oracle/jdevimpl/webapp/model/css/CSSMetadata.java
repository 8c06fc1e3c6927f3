package oracle.jdevimpl.webapp.model.css;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;

/**
 * A CSS level: its properties (by name), named colours, pseudo-classes (each with a bit flag) and
 * pseudo-elements. A level is identified by its namespace URI. Subclasses register their
 * properties in initProperties, which the constructor calls.
 */
public abstract class CSSMetadata implements KeywordConstants
{
  private final String _mNamespace;
  /**
   * Insertion order is kept, so getProperties lists properties in registration order. A
   * re-registered name keeps its first position.
   */
  private final Map<String, PropertyImpl> _mProperties = new LinkedHashMap<String, PropertyImpl>();
  private final Map<String, Color> _mColors = new LinkedHashMap<String, Color>();
  private final Map<String, PseudoClass> _mPseudoClasses = new LinkedHashMap<String, PseudoClass>();
  private final Map<String, PseudoElement> _mPseudoElements = new LinkedHashMap<String, PseudoElement>();

  protected CSSMetadata(String namespace)
  {
    _mNamespace = namespace;
    // initProperties runs inside this constructor, before a subclass's own field initializers, so
    // overrides must not rely on subclass fields. Properties are registered before their infos.
    initProperties();
    initPropertiesInfos();
  }

  /** The namespace URI naming this level. */
  public String getNamespace()
  {
    return _mNamespace;
  }

  /** The display name of the level. */
  public abstract String getName();

  /** The CSS level number (2, 3). */
  public abstract int getLevel();

  /** Hidden levels are not offered to the user. */
  public boolean isHidden()
  {
    return false;
  }

  /** Registers the properties of the level; subclasses call super first. */
  protected void initProperties()
  {
  }

  /** Registers descriptive information of the properties; none by default. */
  protected void initPropertiesInfos()
  {
  }

  /**
   * Adds the property, replacing a property of the same name registered earlier.
   */
  protected void registerProperty(PropertyImpl property)
  {
    // The property is stored under getName() exactly as given. The fallback in getPropertyFromName
    // lowercases the query, so a name with uppercase letters is found only by its exact spelling.
    _mProperties.put(property.getName(), property);
  }

  /** The property of the name (case-insensitive), or null. */
  public Property getPropertyFromName(String name)
  {
    if (name == null)
      return null;
    // The exact match is tried first; only on a miss is the name trimmed and lowercased, so "
    // Color " finds "color".
    PropertyImpl p = _mProperties.get(name);
    if (p == null)
      p = _mProperties.get(name.trim().toLowerCase(Locale.ENGLISH));
    return p;
  }

  public Collection<PropertyImpl> getProperties()
  {
    return Collections.unmodifiableCollection(_mProperties.values());
  }

  protected void registerColor(Color color, String name)
  {
    // Keys are lowercased here and getColor trims and lowercases the query, so colour lookups
    // ignore case.
    _mColors.put(name.toLowerCase(Locale.ENGLISH), color);
  }

  /** The named colour (case-insensitive), or null. */
  public Color getColor(String name)
  {
    return name == null ? null : _mColors.get(name.trim().toLowerCase(Locale.ENGLISH));
  }

  public Collection<String> getColorNames()
  {
    return Collections.unmodifiableCollection(_mColors.keySet());
  }

  /**
   * The pseudo-class of the name, registered with the next free bit flag if new.
   */
  protected PseudoClass findOrCreatePseudoClass(String name)
  {
    String key = name.toLowerCase(Locale.ENGLISH);
    PseudoClass pc = _mPseudoClasses.get(key);
    if (pc == null)
    {
      // Flags are powers of two in order of first use: the third new pseudo-class gets 1 << 2 = 4,
      // so a set of states fits in one int. Java takes an int shift count modulo 32, so only the
      // first 32 get distinct flags.
      pc = new PseudoClass(key, 1 << _mPseudoClasses.size());
      _mPseudoClasses.put(key, pc);
    }
    return pc;
  }

  public PseudoClass findPseudoClass(String name)
  {
    return name == null ? null : _mPseudoClasses.get(name.toLowerCase(Locale.ENGLISH));
  }

  protected void registerPseudoElement(PseudoElement pseudoElement)
  {
    _mPseudoElements.put(pseudoElement.getName(), pseudoElement);
  }

  public PseudoElement findPseudoElement(String name)
  {
    return name == null ? null : _mPseudoElements.get(name.toLowerCase(Locale.ENGLISH));
  }

  public List<PseudoElement> getPseudoElements()
  {
    // This returns a copy, so the caller may change the list without touching the level.
    return new ArrayList<PseudoElement>(_mPseudoElements.values());
  }

  public String toString()
  {
    return getName();
  }

  /** A pseudo-class known to a CSS level, with its bit flag. */
  public static class PseudoClass
  {
    private final String _mName;
    private final int _mFlag;

    PseudoClass(String name, int flag)
    {
      _mName = name;
      _mFlag = flag;
    }

    public String getName()
    {
      return _mName;
    }

    public int getFlag()
    {
      return _mFlag;
    }

    public String toString()
    {
      return ":" + _mName;
    }
  }

  /** A pseudo-element (:before, :after, :first-line, :first-letter). */
  public static class PseudoElement
  {
    private final String _mName;

    public PseudoElement(String name)
    {
      // The name is lowercased here, so the lowercased lookup in findPseudoElement matches
      // whatever case the name was given in.
      _mName = name.toLowerCase(Locale.ENGLISH);
    }

    public String getName()
    {
      return _mName;
    }

    public String toString()
    {
      return ":" + _mName;
    }
  }
}
