package oracle.jdevimpl.webapp.model.css;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.dom.ODocumentCSS;

import org.w3c.dom.Node;

/**
 * Css Styles Manager.
*/
public abstract class DocumentStylesManager
{
  /** ODocumentCSS */
  private ODocumentCSS _mDocument;

  /** list of CSS stylesheets */
  private ArrayList<OCSSStyleSheet> _mStyles;
  /**
   * Subset of the list of stylesheets that work with the current media, kept in the same order;
   * rebuilt by updateApplicableStyles.
   */
  private List<OCSSStyleSheet> _mValidStyles;

  /** media - "", "screen", "print", "screen,print" */
  private String _mMedia;

  /**
  *   Prefered Styles name.
  */
  private String _mPrefferedStyle;

  /**
  *   Css version targeted for rendering.
  */
  private String _mTargetCSSVersion = "http://xmlns.oracle.com/jdev/webapp/css";



  /**
   * Event types passed to StylesListener.stylesChanged.
   */
  public static final int STYLE_ADDED = 0;
  public static final int STYLE_REMOVED = 1;
  public static final int MEDIA_CHANGED = 2;
  public static final int PREFFERED_STYLE_CHANGED = 3;
  public static final int STYLE_CONTENT_CHANGED = 4;
  public static final int STYLE_CHANGED = 5;

  /** listeners list */
  private Vector _mListeners;

  /**
   * Stylesheet lists are created lazily on first add.
   */
  public DocumentStylesManager (ODocumentCSS document)
  {
    _mListeners = new Vector();
    _mDocument = document;
  }

  /** clear list of CSS StyleSheets */
  public void clear ()
  {
    // The affected list is copied before clearing, so listeners get the removed stylesheets, not
    // an empty list.
    boolean notify = _mStyles != null && _mStyles.size() > 0;
    List<OCSSStyleSheet> affectedStyles = notify ? new ArrayList<OCSSStyleSheet>(_mStyles) : null;

    if (_mStyles != null) _mStyles.clear();
    if (_mValidStyles != null) _mValidStyles.clear();

    if (notify)
    {
      notifyAboutChange (STYLE_REMOVED, affectedStyles);
    }
  }

  /** invalidate all CSS StyleSheets */
  public void reset ()
  {
    // Unlike clear, the stylesheets stay registered; they are only invalidated, and listeners
    // receive STYLE_CHANGED.
    boolean notify = _mStyles != null && _mStyles.size() > 0;
    List<OCSSStyleSheet> affectedStyles = notify ? new ArrayList<OCSSStyleSheet>(_mStyles) : null;

    Iterable<OCSSStyleSheet> styles = getAllStyles();
    for(OCSSStyleSheet style : styles)
    {
      style.invalidate();
    }

    if (notify)
    {
      notifyAboutChange (STYLE_CHANGED, affectedStyles);
    }
  }

  /** set media */
  public void setMedia (String media)
  {
    // Skips the recompute when the value is unchanged; a change between null and non-null always
    // recomputes.
    if (_mMedia == null)
    {
      if (media == null) return;
    } else
    {
      if (media != null && _mMedia.equals (media)) return;
    }

    // A media change enables or disables each stylesheet and rebuilds the valid list.
    _mMedia = media;
    updateApplicableStyles ();
  }

  /** get media */
  public String getMedia ()
  {
    return _mMedia;
  }

  /**
  * Get css version targeted for rendering.
  */
  public String getTargetCSSVersion()
  {
    return _mTargetCSSVersion;
  }

  /**
  * Set css version targeted for rendering.
  */
  public void setTargetCSSVersion(String cssVersion)
  {
    // Null is ignored, so the target version can never be unset.
    if( cssVersion != null ) 
    {
      _mTargetCSSVersion = cssVersion;
    }
  }

  /** 
  * Set preffered stylesheet name. 
  */
  public void setPrefferedStyle(String name)
  {
    // Only stores the name; this method sends no notification and does not recompute the valid
    // stylesheets.
    if (_mPrefferedStyle == null) 
    {
      if (name == null) return;
    } else if (name != null && _mPrefferedStyle.equals (name)) return;

    _mPrefferedStyle = name;
  }

  /**
  * Has alternative stylesheet in document.
  */
  public String[] getAlternativeStyleSheetName()
  {
    return null;
  }

  /** 
  * Get list of all stylesheets used in the document. 
  */
  public Iterable<OCSSStyleSheet> getAllStyles()
  {
    // The internal list is returned rather than a copy, so callers must not modify it.
    return (_mStyles != null && _mStyles.size() != 0) ? 
      _mStyles : Collections.<OCSSStyleSheet>emptyList();
  }

  /**
  * Get list of only applicable stylesheets for the document. 
  */
  public Iterable<OCSSStyleSheet> getValidStyles()
  {
    return (_mValidStyles != null && _mValidStyles.size() != 0) ? 
      _mValidStyles : Collections.<OCSSStyleSheet>emptyList();
  }

  /** add listener */
  public void addStylesListener (StylesListener listener)
  {
    synchronized (_mListeners)
    {
      if (!_mListeners.contains (listener))
      {
        _mListeners.add (listener);        
      }
    }  
  }

  /** remove listener */
  public void removeStylesListener (StylesListener listener)
  {
    synchronized (_mListeners)
    {
      _mListeners.remove (listener);
    }
  }
  
  /**
   * Add css stylesheet defined in given node to document context. 
   *
   * @param node node with attached stylesheet
   */
  public abstract boolean addStyleSheetFromNode (OElement node);

  /** 
   * Remove css stylesheet defined in given node from document context. 
   *
   * @param node node with attached stylesheet
   */
  public abstract boolean removeStyleSheetFromNode (OElement node);

  public abstract boolean addStyleSheetFromNode (Node node);

  public abstract boolean removeStyleSheetFromNode (Node node);

  /** add stylesheet to document */
  protected void addStyleSheet (OCSSStyleSheet stylesheet)
  {
    // The valid list is rebuilt before notification, so listeners see current state.
    getStylesList ().add (stylesheet);
    updateApplicableStyles ();
    notifyAboutChange (STYLE_ADDED, stylesheet);
  }

  /** remove stylesheet from document */
  protected void removeStyleSheet (OCSSStyleSheet stylesheet)
  {
    getStylesList ().remove (stylesheet);
    updateApplicableStyles ();
    notifyAboutChange (STYLE_REMOVED, stylesheet);
  }

  /** get ODocumentCSS */
  protected ODocumentCSS getODocumentCSS ()
  {
    return _mDocument;
  }

  private void updateApplicableStyles ()
  {
    List<OCSSStyleSheet> validStyles = getValidStylesList ();
    // Cleared first so that an empty stylesheet list leaves an empty valid list.
    validStyles.clear ();
    if (_mStyles == null || _mStyles.size () == 0) return;

    int size = _mStyles.size ();
    for (int i = 0; i < size; i++)
    {
      OCSSStyleSheet docStyle = (OCSSStyleSheet) _mStyles.get (i);
      boolean valid = docStyle.worksWith (_mMedia);
      
      // stylesheets not matching the current media are disabled
      docStyle.setDisabled(!valid);      
            
      if (valid)
        validStyles.add (docStyle);
    }
  }

  private List<OCSSStyleSheet> getStylesList ()
  {
    if (_mStyles == null) _mStyles = new ArrayList<OCSSStyleSheet> ();
    return _mStyles;
  }

  private List<OCSSStyleSheet> getValidStylesList ()
  {
    if (_mValidStyles == null) _mValidStyles = new LinkedList<OCSSStyleSheet> ();
    return _mValidStyles;
  }

  /** notify listeners about change in styles holded by this manager */
  protected void notifyAboutChange (int type, OCSSStyleSheet affectedStyle)
  {
    notifyAboutChange(type, Collections.singletonList(affectedStyle));
  }

  /**
   * Notify listeners about change in styles holded by this manager. 
   *
   * @param   type  type of change
   * @param   affectedStyles list of affected styles
   */
  protected void notifyAboutChange(int type, 
                                   Iterable<OCSSStyleSheet> affectedStyles)
  {
    // Listeners are copied under the lock and then called outside it, so a listener may add or
    // remove listeners without deadlock or concurrent modification.
    Vector clone = null;
    int i = 0;
    synchronized (_mListeners)
    {
      if (_mListeners == null) return;

      clone = (Vector)_mListeners.clone ();
    }

    for (; i < clone.size (); i++) 
    {
      // A failing listener is logged and does not stop delivery to the others.
      try 
      {
        ((StylesListener)clone.get (i)).stylesChanged (type, 
                                                       affectedStyles);
      } catch (Exception e) 
      {
        e.printStackTrace ();
      }
    }
  }

  //////////////////////////////////////////////////////////////////
  //
  //    INNERS
  //
  //////////////////////////////////////////////////////////////////

  /** 
   * Listeners for css stylesheets holded by CSS engine.
   */
  public static interface StylesListener
  {
    public void stylesChanged(int type, Iterable<OCSSStyleSheet> affectedStyles);
  }
}
