package oracle.jdevimpl.webapp.model.css;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.jdevimpl.webapp.model.css.customlevel.CustomCSS;
import oracle.jdevimpl.webapp.model.css.level2.CSS2;
import oracle.jdevimpl.webapp.model.css.level3.CSS3;

/**
 * The CSS levels known to the designer, by namespace URI, and the level chosen for editing.
 * Add-ins register further levels with addMetadataGetter.
 */
public class CSSOptions
{
  /** Gives the metadata registered for a namespace. */
  public static interface MetadataGetter
  {
    public CSSMetadata getMetadata();

    /** Whether the metadata is a CSS level (as opposed to a profile of one). */
    public boolean isCSSVersion();
  }

  /**
   * Insertion order is kept, so getCSSVersions lists namespaces in registration order.
   */
  private static final Map<String, MetadataGetter> s_Getters = new LinkedHashMap<String, MetadataGetter>();
  private static CSSOptions s_Options;

  private CSSMetadata _mEditingMetadata;
  private final List<ChangeListener> _mListeners = new ArrayList<ChangeListener>();

  /**
   * The metadata of the namespace URI: a registered one, else one of the built-in levels
   * (CSS 2, CSS 3, the designer's own level); null for an unknown namespace.
   */
  public static CSSMetadata findMetadata(String namespace)
  {
    if (namespace == null)
      return null;
    MetadataGetter getter;
    synchronized (s_Getters)
    {
      // Only the map lookup is locked. getMetadata runs outside the lock, so a getter may itself
      // add or remove getters.
      getter = s_Getters.get(namespace);
    }
    // A registered getter wins over the built-in levels, so an add-in can replace the level of a
    // built-in namespace.
    if (getter != null)
      return getter.getMetadata();
    if (CustomCSS.INSTANCE.getNamespace().equals(namespace))
      return CustomCSS.INSTANCE;
    if (CSS2.NAMESPACE.equals(namespace))
      return CSS2.INSTANCE;
    if (CSS3.NAMESPACE.equals(namespace))
      return CSS3.INSTANCE;
    return null;
  }

  public static void addMetadataGetter(String namespace, MetadataGetter getter)
  {
    synchronized (s_Getters)
    {
      // This replaces any getter of the namespace. The namespace keeps its first position in the
      // LinkedHashMap.
      s_Getters.put(namespace, getter);
    }
  }

  public static void removeMetadataGetter(String namespace)
  {
    synchronized (s_Getters)
    {
      s_Getters.remove(namespace);
    }
  }

  /** The namespaces of the registered levels that are CSS versions. */
  public static List<String> getCSSVersions()
  {
    List<String> versions = new ArrayList<String>();
    synchronized (s_Getters)
    {
      // Only registered getters are listed; the built-in levels of findMetadata never appear here.
      for (Map.Entry<String, MetadataGetter> e : s_Getters.entrySet())
      {
        if (e.getValue().isCSSVersion())
          versions.add(e.getKey());
      }
    }
    return versions;
  }

  public static synchronized CSSOptions getOptions()
  {
    if (s_Options == null)
      s_Options = new CSSOptions();
    return s_Options;
  }

  /** The CSS level style edits are checked against; the designer's own level by default. */
  public CSSMetadata getEditingMetadata()
  {
    // A null field reads as CustomCSS, so setEditingMetadata(null) restores the default.
    return _mEditingMetadata != null ? _mEditingMetadata : CustomCSS.INSTANCE;
  }

  public void setEditingMetadata(CSSMetadata metadata)
  {
    // The comparison is by identity, so setting the current object again fires nothing.
    if (metadata == _mEditingMetadata)
      return;
    _mEditingMetadata = metadata;
    fireChange();
  }

  public void addChangeListener(ChangeListener l)
  {
    synchronized (_mListeners)
    {
      // A listener added twice is held once and notified once.
      if (!_mListeners.contains(l))
        _mListeners.add(l);
    }
  }

  public void removeChangeListener(ChangeListener l)
  {
    synchronized (_mListeners)
    {
      _mListeners.remove(l);
    }
  }

  private void fireChange()
  {
    List<ChangeListener> copy;
    synchronized (_mListeners)
    {
      // Listeners are called from a copy outside the lock, so a listener may add or remove
      // listeners while being notified.
      copy = new ArrayList<ChangeListener>(_mListeners);
    }
    ChangeEvent e = new ChangeEvent(this);
    for (ChangeListener l : copy)
      l.stateChanged(e);
  }
}
