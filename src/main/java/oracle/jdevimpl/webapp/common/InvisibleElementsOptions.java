/*
 * Holds the visual editor's invisible-element display flags as booleans in a HashStructure stored
 * under KEY_SETTINGS. getInstance wraps that node of a given PropertyStorage. getOptions does the
 * same for the global Preferences and also hands the result to the IDE settings as legacy data.
 * Each getter supplies its own default for an absent flag: anchors, scripts, hidden controls,
 * comments and line breaks default to true, and the rest default to false. hasSameInvisibleOptions
 * compares the flags and ignores sub-options when neither top-level switch is on.
 */
package oracle.jdevimpl.webapp.common;

import oracle.ide.Ide;
import oracle.ide.config.ChangeEventSource;
import oracle.ide.config.IdeSettings;
import oracle.ide.config.Preferences;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;
import oracle.javatools.util.Copyable;

public class InvisibleElementsOptions extends ChangeEventSource implements Copyable 
{
    /**
     * This key names the settings node in preferences and also the legacy data entry that
     * getOptions registers.
     */
    public static final String KEY_SETTINGS="InvisibleElementsEditorOptions";
    /**
     * These are the keys of the individual flags inside the node. The setters qualify them with
     * the class name because their parameters share these names and would otherwise shadow them.
     */
    private static final String showContentOutsideBody="showContentOutsideBody";
    private static final String showInvisibleHtmlElements="showInvisibleHtmlElements";
    private static final String showAnchors="showAnchors";
    private static final String showScripts="showScripts";
    private static final String showHiddenControls="showHiddenControls";
    private static final String showComments="showComments";
    private static final String showLineBreaks="showLineBreaks";
    private static final String showInvisibleJspElements="showInvisibleJspElements";
    private static final String hideTagLibs="hideTagLibs";
    private static final String hidePageDirectives="hidePageDirectives";
    private static final String hideScriptlet="hideScriptlet";
    private static final String hideBeans="hideBeans";
    private static final String hideCustomTags="hideCustomTags";

    public static InvisibleElementsOptions getInstance(PropertyStorage prefs) 
    {
        return new InvisibleElementsOptions(findOrCreate(prefs, KEY_SETTINGS));
    }
    
    /**
     * Each call builds a new wrapper over the global preferences and passes it to putLegacyData
     * again.
     */
    public static InvisibleElementsOptions getOptions()
    {
        Preferences p=Preferences.getPreferences();
        InvisibleElementsOptions options=InvisibleElementsOptions.getInstance(p);
        IdeSettings ideSettings=Ide.getSettings();
        ideSettings.putLegacyData(InvisibleElementsOptions.KEY_SETTINGS,options);
        return options;
    }

    private InvisibleElementsOptions(HashStructure hash)
    {
        super(hash);
    }

    /**
     * Builds options over a new empty hash that is not attached to any preferences. copyTo relies
     * on it when the target is null.
     */
    @Deprecated
    public InvisibleElementsOptions()
    {
        this(HashStructure.newInstance());
    }

    @Override
    public Object copyTo(Object target)
    {
        // A null target gets a new detached instance. A non-null target that is not an
        // InvisibleElementsOptions makes the cast throw ClassCastException.
        InvisibleElementsOptions copy = target != null ? (InvisibleElementsOptions)target : new InvisibleElementsOptions();
        // When copy.equals(this), the copy is skipped and the target is returned as it is.
        if (copy.equals(this))
        {
            return copy;
        }

        return super.copyTo(copy);
    }

    public void setShowInvisibleHtmlElements(boolean show) 
    {
        _hash.putBoolean(showInvisibleHtmlElements, show);
    }

    public boolean getShowInvisibleHtmlElements() 
    {
        return _hash.getBoolean(showInvisibleHtmlElements, false);
    }

    public void setShowAnchors(boolean showAnchors) 
    {
        _hash.putBoolean(InvisibleElementsOptions.showAnchors, showAnchors);
    }

    public boolean getShowAnchors() 
    {
        return _hash.getBoolean(showAnchors, true);
    }

    public void setShowScripts(boolean showScripts) 
    {
        _hash.putBoolean(InvisibleElementsOptions.showScripts, showScripts);
    }

    public boolean getShowScripts() 
    {
        return _hash.getBoolean(showScripts, true);
    }

    public void setShowHiddenControls(boolean showHiddenControls) 
    {
        _hash.putBoolean(InvisibleElementsOptions.showHiddenControls, showHiddenControls);
    }

    public boolean getShowHiddenControls() 
    {
        return _hash.getBoolean(showHiddenControls, true);
    }

    public void setShowComments(boolean showComments) 
    {
        _hash.putBoolean(InvisibleElementsOptions.showComments, showComments);
    }

    public boolean getShowComments() 
    {
        return _hash.getBoolean(showComments, true);
    }

    public void setShowLineBreaks(boolean showLineBreaks) 
    {
        _hash.putBoolean(InvisibleElementsOptions.showLineBreaks, showLineBreaks);
    }

    public boolean getShowLineBreaks() 
    {
        return _hash.getBoolean(showLineBreaks, true);
    }

    public void setShowContentOutsideBody(boolean showContentOutsideBody) 
    {
        _hash.putBoolean(InvisibleElementsOptions.showContentOutsideBody, showContentOutsideBody);
    }

    public boolean getShowContentOutsideBody() 
    {
        return _hash.getBoolean(showContentOutsideBody, false);
    }

    public void setShowInvisibleJspElements(boolean show) 
    {
        _hash.putBoolean(showInvisibleJspElements, show);
    }

    public boolean getShowInvisibleJspElements() 
    {
        return _hash.getBoolean(showInvisibleJspElements, false);
    }

    public void setHideTagLibs(boolean hideTagLibs) 
    {
        _hash.putBoolean(InvisibleElementsOptions.hideTagLibs, hideTagLibs);
    }

    public boolean getHideTagLibs() 
    {
        return _hash.getBoolean(hideTagLibs, false);
    }

    public void setHidePageDirectives(boolean hidePageDirectives) 
    {
        _hash.putBoolean(InvisibleElementsOptions.hidePageDirectives, hidePageDirectives);
    }

    public boolean getHidePageDirectives() 
    {
        return _hash.getBoolean(hidePageDirectives, false);
    }

    public void setHideScriptlet(boolean hideScriptlet) 
    {
        _hash.putBoolean(InvisibleElementsOptions.hideScriptlet, hideScriptlet);
    }

    public boolean getHideScriptlet() 
    {
        return _hash.getBoolean(hideScriptlet, false);
    }

    public void setHideBeans(boolean hideBeans) 
    {
        _hash.putBoolean(InvisibleElementsOptions.hideBeans, hideBeans);
    }

    public boolean getHideBeans() 
    {
        return _hash.getBoolean(hideBeans, false);
    }

    public void setHideCustomTags(boolean hideCustomTags) 
    {
        _hash.putBoolean(InvisibleElementsOptions.hideCustomTags, hideCustomTags);
    }

    public boolean getHideCustomTags() 
    {
        return _hash.getBoolean(hideCustomTags, false);
    }

    /**
     * Returns true if the invisible elements settings object has the same
     * invisible element options.
     * @param other Object to compare to
     * @return true if the objects have the same invisible element options.
     */
    public boolean hasSameInvisibleOptions(
            InvisibleElementsOptions other)
    {
        // Uses the lenient mode, in which sub-options only count when a top-level switch is on.
        return hasSameInvisibleOptions(other, false);
    }

    /**
     * In exact mode all twelve flags checked below must match. showContentOutsideBody is compared
     * in neither mode.
     */
    protected boolean hasSameInvisibleOptions(
            InvisibleElementsOptions other,
            boolean exact)
    {
        // A null argument never matches.
        if (other == null)
          return false;

        // The top-level show jsp and show html values must match.
        if( (!exact) &&
              ((getShowInvisibleJspElements() != other.getShowInvisibleJspElements()) ||
              (getShowInvisibleHtmlElements() != other.getShowInvisibleHtmlElements()) ))
        {
          return false;
        }
        
        // We only care about sub-options if their parent is turned on.
        if ((!exact) && 
            !getShowInvisibleJspElements() && !getShowInvisibleHtmlElements())
        {
          // For example, two objects with both switches off but different showAnchors values are
          // the same here, while exact mode would find them different.
          return true;
        }
        
        // In lenient mode this is reached only when at least one switch is on. Every sub-option is
        // then compared, including those under a switch that is off.
        return
            ((getShowInvisibleHtmlElements() == other.getShowInvisibleHtmlElements()) &&
            (getShowAnchors() == other.getShowAnchors()) &&
            (getShowComments() == other.getShowComments()) &&
            (getShowHiddenControls() == other.getShowHiddenControls()) &&
            (getShowLineBreaks() == other.getShowLineBreaks()) &&
            (getShowScripts() == other.getShowScripts()) &&
            (getShowInvisibleJspElements() == other.getShowInvisibleJspElements()) &&
            (getHideBeans() == other.getHideBeans()) &&
            (getHideScriptlet() == other.getHideScriptlet()) &&
            (getHideTagLibs() == other.getHideTagLibs()) &&
            (getHidePageDirectives() == other.getHidePageDirectives()) &&
            (getHideCustomTags() == other.getHideCustomTags()));
    }
}
