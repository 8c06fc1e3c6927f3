package oracle.jdevimpl.webapp.model.css.dom;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.model.producer.UrlResourceProducer;

import org.w3c.dom.Node;

/**
 * A style sheet: its rules, media, title, the CSS level (namespace URI) its values are parsed
 * with, the namespace its element selectors address, and the resource it is read from.
 */
public class OCSSStyleSheet
{
  private final Node _mOwnerNode;
  private final String _mTitle;
  private final String _mCSSVersion;
  private ResourceProducer _mResourceProducer;
  private String _mHref;
  private String _mMedia;
  private String _mTargetNamespace;
  private boolean _mDisabled;
  private final List<OCSSRule> _mRules = new ArrayList<OCSSRule>();

  public OCSSStyleSheet(String title, String cssVersion, ResourceProducer resourceProducer)
  {
    // A sheet read from a resource has no owner node.
    _mOwnerNode = null;
    _mTitle = title;
    _mCSSVersion = cssVersion;
    _mResourceProducer = resourceProducer;
  }

  public OCSSStyleSheet(String title, String cssVersion, URL url)
  {
    // A null URL leaves both the resource producer and the href null.
    this(title, cssVersion, url == null ? null : (ResourceProducer)new UrlResourceProducer(url));
    if (url != null)
      _mHref = url.toExternalForm();
  }

  /** A style sheet of a document, given by its owner element (link or style). */
  public OCSSStyleSheet(Node ownerNode, String title, String cssVersion)
  {
    // The resource producer and href stay null here; setHref and setResourceProducer can supply
    // them later.
    _mOwnerNode = ownerNode;
    _mTitle = title;
    _mCSSVersion = cssVersion;
  }

  /** An empty sheet built in code, with no resource behind it. */
  public static OCSSStyleSheet createScratchStyleSheet(String title, String cssVersion)
  {
    // The cast picks the ResourceProducer constructor, since a bare null would match the URL
    // constructor too and not compile.
    return new OCSSStyleSheet(title, cssVersion, (ResourceProducer)null);
  }

  public Node getOwnerNode()
  {
    return _mOwnerNode;
  }

  public String getTitle()
  {
    return _mTitle;
  }

  public String getType()
  {
    return "text/css";
  }

  public String getHref()
  {
    return _mHref;
  }

  public void setHref(String href)
  {
    _mHref = href;
  }

  /** The namespace URI of the CSS level the sheet's values are parsed with. */
  public String getTargetCSSVersion()
  {
    return _mCSSVersion;
  }

  public String getTargetNamespace()
  {
    return _mTargetNamespace;
  }

  public void setTargetNamespace(String namespace)
  {
    _mTargetNamespace = namespace;
  }

  public String getMedia()
  {
    return _mMedia;
  }

  public void setMedia(String media)
  {
    _mMedia = media;
  }

  /** Whether the sheet applies to the medium (a sheet without media applies to all). */
  public boolean worksWith(String medium)
  {
    return OCSSRule.mediaWorksWith(_mMedia, medium);
  }

  public boolean getDisabled()
  {
    return _mDisabled;
  }

  public void setDisabled(boolean disabled)
  {
    _mDisabled = disabled;
  }

  /** The resource the sheet is read from, and relative URIs in it resolve against. */
  public ResourceProducer getResourceProducer()
  {
    return _mResourceProducer;
  }

  protected void setResourceProducer(ResourceProducer resourceProducer)
  {
    _mResourceProducer = resourceProducer;
  }

  public Iterable<OCSSRule> getRules()
  {
    // Returns a copy taken under the lock, so callers can iterate while other threads add or
    // remove rules, and changes to the copy never reach the sheet.
    synchronized (_mRules)
    {
      return new ArrayList<OCSSRule>(_mRules);
    }
  }

  public void addRule(OCSSRule rule)
  {
    synchronized (_mRules)
    {
      _mRules.add(rule);
    }
  }

  public void removeRule(OCSSRule rule)
  {
    synchronized (_mRules)
    {
      _mRules.remove(rule);
    }
  }

  /** Replaces the rules by those of the other sheet. */
  public void copyRules(OCSSStyleSheet source)
  {
    // The source's rules are gathered before this sheet's lock is taken, so the locks of two
    // sheets are never held together. A sheet copied onto itself keeps its rules, because the
    // snapshot exists before the clear.
    List<OCSSRule> rules = new ArrayList<OCSSRule>();
    for (OCSSRule r : source.getRules())
      rules.add(r);
    synchronized (_mRules)
    {
      _mRules.clear();
      // The rule objects are shared, not copied: both sheets then hold the same instances.
      _mRules.addAll(rules);
    }
  }

  /** Drops the rules, so the sheet is read again where it can be. */
  public void invalidate()
  {
    synchronized (_mRules)
    {
      _mRules.clear();
    }
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Iterates a snapshot, so the lock is not held while each rule builds its text.
    for (OCSSRule r : getRules())
      sb.append(r.getCssText()).append('\n');
    return sb.toString();
  }

}
