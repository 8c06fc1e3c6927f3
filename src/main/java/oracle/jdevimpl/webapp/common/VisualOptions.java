/*
 * Stores the visual editor's user options as typed properties in the inherited hash structure
 * `_hash`, which wraps the node passed to the constructor. Each option has a private key string.
 * Each setter writes a boolean or int under its key, and each getter reads it back with a built-in
 * default, so an option that was never set reports that default. `getInstance` attaches the
 * options to the "VisualEditorOptions" node of a `PropertyStorage`, and `getOptions` does this for
 * the IDE preferences and also registers the result as legacy IDE settings data. Colors are kept
 * as packed int RGB values, and two display options can be overridden at read time by
 * `VisualEditorELCustomizations`.
 */
package oracle.jdevimpl.webapp.common;

import java.awt.Color;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.ide.Ide;
import oracle.ide.config.ChangeEventSource;
import oracle.ide.config.IdeSettings;
import oracle.ide.config.Preferences;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;
import oracle.javatools.util.Copyable;
import oracle.javatools.util.Tuple;

/**
 * Every property access goes through `_hash`, so two wrappers built over the same node read and
 * write the same stored values; each `getInstance` call builds a new wrapper.
 */
public class VisualOptions extends ChangeEventSource implements Copyable {

    // Hashtable key

    public static final String KEY_SETTINGS = "VisualEditorOptions";

    // HashStructure property keys
    private static final String autoSync = "autoSync";
    /**
     * These key strings are the names under which values are persisted, so renaming one makes
     * earlier saved values unreachable and its getter falls back to the default.
     */
    private static final String syncExplorer = "syncExplorer";
    private static final String syncCodeEditorSelection = "syncCodeEditorSelection";
    
    /**
     * The four color options are stored as ints produced by `Color.getRGB()`, not as `Color`
     * objects.
     */
    private static final String textSelectionBackground = "textSelectionBackground";
    private static final String textSelectionForeground = "textSelectionForeground";
    private static final String boxSelectionColor = "boxSelectionColor";
    private static final String caretColor = "caretColor";

    private static final String showHeadContent = "showHeadContent";
    private static final String showDesignTimeErrorsInLogWindow = "showDesignTimeErrorsInLogWindow";
    private static final String showUserFriendlyValues = "showUserFriendlyValues";
    private static final String elExprDisplayStyle = "elExprDisplayStyle";
    private static final String rbTextDisplayStyle = "rbTextDisplayStyle";
    /**
     * Unlike the other options, this is a plain instance field outside `_hash`, so it starts as
     * true on every new instance; a value set on one instance returned by `getOptions` is not seen
     * by the next call, which builds a new wrapper.
     */
    private boolean addForm = true;
    private static final String showIncludes = "showIncludes";
    private static final String hideFavoriteAttribute = "hideFavoriteAttribute";
    private static final String autoBindJSFComponents = "autoBindJSFComponents";
    private static final String showComponentIcons = "showComponentIcons";

    private static final String showErrors = "showErrors";
    private static final String showIncomplete = "showIncomplete";
    private static final String showWarnings = "showWarnings";
    private static final String showAdvisory = "showAdvisory";
    private static final String showContextActions = "showContextActions";

    private static final String showBoundComponents = "showBoundComponents";
    private static final String showUnboundComponents = "showUnboundComponents";
    /**
     * The value is a nested hash structure holding the designer sizes.
     */
    private static final String designerSizes = "designerSizes";

    private static final String selectionHint = "selectionHint";
    private static final String dragAndDropHint = "dragAndDropHint";

    /**
     * Padding is stored as an int, and an unset value reads as 0.
     */
    private static final String jspComponentPadding = "jspComponentPadding";

    // Color defaults

    public static final Color DEFAULT_CARET_COLOR =
        SystemColor.windowText;
    /**
     * The three `SystemColor` defaults take the platform's text colors, while the remaining
     * defaults are fixed RGB values.
     */
    public static final Color DEFAULT_TEXT_SELECTION_BG_COLOR =
        SystemColor.textHighlight;
    public static final Color DEFAULT_TEXT_SELECTION_FG_COLOR =
        SystemColor.textHighlightText;
    public static final Color DEFAULT_BOX_SELECTION_COLOR =
        new Color(249, 132, 54);
    /**
     * Besides its own use, this color is the final stop (position 1.0) of the label gradient
     * below.
     */
    public static final Color DEFAULT_BOX_HIGHLIGHT_COLOR =
        new Color(240, 193, 85);
    public static final Color DEFAULT_BOX_HIGHLIGHT_BORDER_COLOR =
        new Color(255, 144, 0);
    public static final Color DEFAULT_CARET_HIGHLIGHT_COLOR =
        new Color(215, 114, 47);

    /**
     * Set of (Color,position) tuples defining gradient for Component Box label,
     * where position is a float between 0 and 1 that identifies when in the
     * gradient the Color key Color should be applied.
     */
    public static final List<Tuple<Color,Float>> DEFAULT_BOX_LABEL_COLOR_GRADIENT;

    static {
        // Stops are added in increasing position order from 0.0 to 1.0, so each color takes effect
        // at the given fraction of the gradient's length.
        List<Tuple<Color,Float>> colorGradient = new ArrayList<Tuple<Color, Float>>();
        colorGradient.add(new Tuple<Color,Float>(Color.white, 0.0f));
        colorGradient.add(new Tuple<Color,Float>(new Color(239, 223, 206), 0.22f));
        colorGradient.add(new Tuple<Color,Float>(new Color(239, 211, 165), 0.47f));
        colorGradient.add(new Tuple<Color,Float>(new Color(247, 190, 107), 0.72f));
        // `DEFAULT_BOX_HIGHLIGHT_COLOR` is declared above this block, so by Java's textual
        // static-initialization order it is already set when this line runs.
        colorGradient.add(new Tuple<Color,Float>(DEFAULT_BOX_HIGHLIGHT_COLOR, 1.0f));

        // Wrapping the list as unmodifiable stops callers from changing the shared default through
        // the public field; `add` or `set` on it throws `UnsupportedOperationException`.
        DEFAULT_BOX_LABEL_COLOR_GRADIENT =
            Collections.unmodifiableList(colorGradient);
    }

    public static final Color DEFAULT_BOX_LABEL_ARC_EFFECT_COLOR =
        new Color(255, 242, 61);

    private static final float shadowOpacity = 0.40f;
    /**
     * Alpha comes from the opacity fraction: 255.0 × 0.40 = 102.0, cast to 102, giving a partly
     * transparent shadow.
     */
    public static final Color DEFAULT_BOX_LABEL_SHADOW_COLOR = new Color(245, 170, 52, (int)(255.0f * shadowOpacity));
    public static final Color DEFAULT_DROP_OUTLINE_COLOR = new Color(153, 204, 255);
    public static final Color DEFAULT_DROP_CARET_COLOR = new Color(0,0,255);

    // Amount of transparency to apply to readonly regions in source mode, as a percent.
    public static final float DEFAULT_RO_REGION_TRANSPARENCY = 35.0F;
    public static final Color DEFAULT_RO_REGION_OUTLINE_COLOR = new Color(255,191,0);

    // EL expressions Display Style
    public static final int EL_EXPR_DISPLAY_STYLE_FULL = 0;
    public static final int EL_EXPR_DISPLAY_STYLE_ABBR = 1;
    public static final int EL_EXPR_DISPLAY_STYLE_NONE = 2;
    public static final int EL_EXPR_DISPLAY_STYLE_DUMMY_DATA = 3;
    

    // ResourceBundle text Display Style
    @Deprecated
    public static final int RB_TEXT_DISPLAY_STYLE_TRANSLATABLE_VALUE = 0;
    @Deprecated
    public static final int RB_TEXT_DISPLAY_STYLE_EXPRESSION_LANGUAGE = 1;
    
    /**
     * Binds this instance to the given hash, which becomes `_hash`, so every getter and setter
     * works directly on that structure.
     */
    private VisualOptions(HashStructure hash) {
        super(hash);
    }

    /**
     * @deprecated Callers should use {@link VisualOptions#getInstance} instead.
     */
    @Deprecated
    public VisualOptions() {
        // Uses a fresh empty structure that is not part of any `PropertyStorage`, so values set
        // here stay on this instance.
        this(HashStructure.newInstance());
    }

    public static VisualOptions getInstance(PropertyStorage prefs) {
        // `findOrCreate` supplies the `KEY_SETTINGS` node in the given storage, which means
        // options written through the result land in that storage.
        return new VisualOptions(findOrCreate(prefs, KEY_SETTINGS));
    }

    public Object copyTo(Object o) {
        // With a null argument the copy goes into a new detached instance. A non-null argument
        // must be a `VisualOptions`, or the cast throws `ClassCastException`.
        VisualOptions aCopy = (o != null ? (VisualOptions)o : new VisualOptions(HashStructure.newInstance()));
        copyToImpl(aCopy);
        return aCopy;
    }

    protected final void copyToImpl(VisualOptions aCopy) {
        // Skips the copy when the target is equal to this instance by `equals`; otherwise
        // `super.copyTo` copies the inherited state.
        boolean same = this.equals(aCopy);
        if (same == true) {
            return;
        }
        super.copyTo(aCopy);
    }
    //***************************************************************************
    //* AutoSync option settings
    //***************************************************************************
    public void setAutoSync(boolean enabled) {
        _hash.putBoolean(autoSync, enabled);
    }

    public boolean getAutoSync() {
        // The three sync options read as true when unset.
        return _hash.getBoolean(autoSync, true);
    }

    public void setSyncExplorer(boolean enabled) {
        _hash.putBoolean(syncExplorer, enabled);
    }

    public boolean getSyncExplorer() {
        return _hash.getBoolean(syncExplorer, true);
    }

    public void setSyncCodeEditorSelection(boolean enabled) {
        _hash.putBoolean(syncCodeEditorSelection, enabled);
    }

    public boolean getSyncCodeEditorSelection() {
        return _hash.getBoolean(syncCodeEditorSelection, true);
    }

    public void setJspComponentPadding(int padding) {
        _hash.putInt(jspComponentPadding, padding);
    }

    public int getJspComponentPadding() {
        return _hash.getInt(jspComponentPadding, 0);
    }

    //***************************************************************************
    //* Visual Editor Selection Options
    //***************************************************************************

    public void setTextSelectionBackgroundColor(int color) {
        _hash.putInt(textSelectionBackground, color);
    }

    public int getTextSelectionBackgroundColor() {

        // An unset color reads as the default's packed RGB int. For example,
        // `DEFAULT_BOX_SELECTION_COLOR` gives `new Color(249, 132, 54).getRGB()`.
        return _hash.getInt(textSelectionBackground,
                            DEFAULT_TEXT_SELECTION_BG_COLOR.getRGB());
    }

    public void setTextSelectionForegroundColor(int color) {
        _hash.putInt(textSelectionForeground, color);
    }

    public int getTextSelectionForegroundColor() {
        return _hash.getInt(textSelectionForeground,
                            DEFAULT_TEXT_SELECTION_FG_COLOR.getRGB());
    }

    public void setBoxSelectionColor(int color) {
        _hash.putInt(boxSelectionColor, color);
    }

    public int getBoxSelectionColor() {
        return _hash.getInt(boxSelectionColor,
                            DEFAULT_BOX_SELECTION_COLOR.getRGB());
    }

    public void setCaretColor(int color) {
        _hash.putInt(caretColor, color);
    }

    public int getCaretColor() {
        return _hash.getInt(caretColor, DEFAULT_CARET_COLOR.getRGB());
    }

    public boolean getSelectionHint() {
        return _hash.getBoolean(selectionHint, true);
    }
    
    public void setSelectionHint(boolean selectionHint) {
        _hash.putBoolean(VisualOptions.selectionHint, selectionHint);
    }
    
    public boolean getDragAndDropHint() {
        // Unlike the selection hint, this drag-and-drop hint reads as false when unset.
        return _hash.getBoolean(dragAndDropHint, false);
    }
    
    public void setDragAndDropHint(boolean dragAndDropHint) {
        _hash.putBoolean(VisualOptions.dragAndDropHint, dragAndDropHint);
    }
    
    //***************************************************************************
    //* Other options
    //***************************************************************************

    public void setShowHeadContent(boolean enabled) {
        _hash.putBoolean(showHeadContent, enabled);
    }

    public boolean getShowHeadContent() {
        return _hash.getBoolean(showHeadContent, false);
    }

    public void setShowDesignTimeErrorsInLogWindow(boolean enabled) {
        _hash.putBoolean(showDesignTimeErrorsInLogWindow, enabled);
    }

    public boolean getShowDesignTimeErrorsInLogWindow() {
        // The one-element array only supplies the fallback, so an unset value reads as false.
        boolean[] defaultValue = {false};
        return _hash.getBoolean(showDesignTimeErrorsInLogWindow,
                                defaultValue[0]);
    }

    public void setShowUserFriendlyValues(boolean enabled) {
        _hash.putBoolean(showUserFriendlyValues, enabled);
    }

    public boolean getShowUserFriendlyValues() {
        // A non-null value from `VisualEditorELCustomizations` takes precedence. While it is
        // present, the stored value is ignored, so `setShowUserFriendlyValues` still writes but
        // has no visible effect.
        Boolean shapedValue =
            VisualEditorELCustomizations.getVisualEditorELCustomizations().isResolveUserExpressions();
        if (shapedValue != null) {
            return shapedValue;
        }
        // Only when no customization value exists does the stored flag apply, and it reads as true
        // when unset.
        return _hash.getBoolean(showUserFriendlyValues, true);
    }

    public void setElExprDisplayStyle(int style) {
        _hash.putInt(elExprDisplayStyle, style);
    }

    public int getElExprDisplayStyle() {
        // As with user-friendly values, a non-null customization value is returned as-is in place
        // of the stored style. For example, a customization of 0 yields 0 even if style 2 was
        // stored.
        Integer shapedValue =
            VisualEditorELCustomizations.getVisualEditorELCustomizations().getFallbackValueType();
        if (shapedValue != null) {
            return shapedValue;
        }
        return _hash.getInt(elExprDisplayStyle,
                            EL_EXPR_DISPLAY_STYLE_ABBR);
    }

    @Deprecated
    public void setRBTextDisplayStyle(int rbTextDisplayStyle) {
        _hash.putInt(VisualOptions.rbTextDisplayStyle, rbTextDisplayStyle);
    }
    
    @Deprecated
    public int getRBTextDisplayStyle() {
        // An unset value reads as `RB_TEXT_DISPLAY_STYLE_TRANSLATABLE_VALUE` (0).
        return _hash.getInt(VisualOptions.rbTextDisplayStyle,
                                RB_TEXT_DISPLAY_STYLE_TRANSLATABLE_VALUE);
    }

    //***************************************************************************
    //* Helpers
    //***************************************************************************

    /**
     * Gets the options via the Ide.
     */
    public static VisualOptions getOptions() {
        // Each call builds a new wrapper over the preferences node, so per-instance state such as
        // `addForm` is not carried between calls.
        Preferences preferences = Preferences.getPreferences();
        VisualOptions options = VisualOptions.getInstance(preferences);
        IdeSettings ideSettings = Ide.getSettings();
        // Registers the wrapper under `KEY_SETTINGS` in the IDE settings on every call, before
        // returning it.
        ideSettings.putLegacyData(VisualOptions.KEY_SETTINGS, options);
        return options;
    }

    @Deprecated
    public void setAddForm(boolean addForm) {
        this.addForm = addForm;
    }

    @Deprecated
    public boolean getAddForm() {
        return addForm;
    }

    public void setShowIncludes(boolean showIncludes) {
        _hash.putBoolean(VisualOptions.showIncludes, showIncludes);
    }

    public boolean getShowIncludes() {
        // `showIncludes`, `hideFavoriteAttribute`, `showComponentIcons`, the warning, advisory and
        // incomplete flags, and both bound and unbound component flags read as false when unset.
        return _hash.getBoolean(showIncludes, false);
    }

    public void setHideFavoriteAttribute(boolean enabled) {
        _hash.putBoolean(VisualOptions.hideFavoriteAttribute, enabled);
    }

    public boolean getHideFavoriteAttribute() {
        return _hash.getBoolean(VisualOptions.hideFavoriteAttribute, false);
    }

    public void setAutoBindJSFComponents(boolean enabled) {
        _hash.putBoolean(VisualOptions.autoBindJSFComponents, enabled);
    }

    public boolean getAutoBindJSFComponents() {
        // Auto-binding, error display and context actions read as true when unset.
        return _hash.getBoolean(VisualOptions.autoBindJSFComponents, true);
    }

    public boolean getShowComponentIcons() {
        return _hash.getBoolean(VisualOptions.showComponentIcons, false);
    }

    public void setShowComponentIcons(boolean showComponentIcons) {
        _hash.putBoolean(VisualOptions.showComponentIcons, showComponentIcons);
    }

    public boolean getShowErrors() {
        return _hash.getBoolean(VisualOptions.showErrors, true);
    }

    public void setShowErrors(boolean showErrors) {
        _hash.putBoolean(VisualOptions.showErrors, showErrors);
    }

    public boolean getShowIncomplete() {
        return _hash.getBoolean(VisualOptions.showIncomplete, false);
    }

    public void setShowIncomplete(boolean showIncomplete) {
        _hash.putBoolean(VisualOptions.showIncomplete, showIncomplete);
    }

    public boolean getShowWarnings() {
        return _hash.getBoolean(VisualOptions.showWarnings, false);
    }

    public void setShowWarnings(boolean showWarnings) {
        _hash.putBoolean(VisualOptions.showWarnings, showWarnings);
    }

    public boolean getShowAdvisory() {
        return _hash.getBoolean(VisualOptions.showAdvisory, false);
    }

    public void setShowAdvisory(boolean showAdvisory) {
        _hash.putBoolean(VisualOptions.showAdvisory, showAdvisory);
    }

    public boolean getShowContextActions() {
        return _hash.getBoolean(VisualOptions.showContextActions, true);
    }

    public void setShowContextActions(boolean showContextActions) {
        _hash.putBoolean(VisualOptions.showContextActions, showContextActions);
    }

    public boolean getShowBoundComponents() {
        return _hash.getBoolean(VisualOptions.showBoundComponents, false);
    }

    public void setShowBoundComponents(boolean showBoundComponents) {
        _hash.putBoolean(VisualOptions.showBoundComponents, showBoundComponents);
    }

    public boolean getShowUnboundComponents() {
        return _hash.getBoolean(VisualOptions.showUnboundComponents, false);
    }

    public void setShowUnboundComponents(boolean showUnboundComponents) {
        _hash.putBoolean(VisualOptions.showUnboundComponents, showUnboundComponents);
    }

    /**
     * Returns sizes backed by the stored designer sizes hash, so changes are
     * kept in sync with the PropertyStorage.
     */
    public DesignerSizes getDesignerSizes() {
        // Creates the nested structure on first access, so even a read adds an empty
        // `designerSizes` node to the stored options.
        HashStructure hash = _hash.getOrCreateHashStructure(VisualOptions.designerSizes);
        DesignerSizes sizes = new DesignerSizes(hash);
        return sizes;
    }

    public void setDesignerSizes(DesignerSizes sizes) {
        // Passing null removes the nested structure, so the next `getDesignerSizes` call starts
        // from a new empty node.
        if (sizes == null) {
            _hash.remove(VisualOptions.designerSizes);
        } else {
            // Copy the hash
            HashStructure hash = _hash.getOrCreateHashStructure(VisualOptions.designerSizes);
            DesignerSizes copy = new DesignerSizes(hash);
            sizes.copyTo(copy);
        }
    }
    
    private static final String DATA_KEY =
            "oracle.jdevimpl.webapp.common.VisualEditorOptions";

    /**
     * Reads as true when unset, so the toolbar is shown until the user turns it off.
     */
    private static final String SHOW_TOOLBAR = "showToolbar";
    
    public boolean getShowToolbar() {
        return _hash.getBoolean(SHOW_TOOLBAR, true);
    }
    
    public void setShowToolbar(boolean showToolbar) {
        _hash.putBoolean(SHOW_TOOLBAR, showToolbar);
    }
}
