/*
 * Drives an HTML visual editor built on an XML-context GUI, adding a toolbar as the fixed top
 * margin, a breadcrumbs bar as the fixed bottom margin and, when head content is enabled, a header
 * GUI as the scrollable top margin. Option listeners are attached in openImpl and detached in
 * closeImpl, while the key-map listener and input maps are installed the first time the editor
 * component is built. The view reads its user style sheet through a source object: option and
 * device changes only mark the sheet stale, and getCurrentUserStyle rebuilds it when next asked.
 * Margin swaps are announced with firePropertyChangeEvent so the hosting container can replace
 * components.
 */
package oracle.jdevimpl.webapp.editor.html;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;

import javax.accessibility.Accessible;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.bali.xml.gui.GuiXmlContextUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevViewHostedGui;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.gui.swing.ComponentXmlGui;
import oracle.bali.xml.model.XmlUsage;
import oracle.ide.Ide;
import oracle.ide.help.HelpInfo;
import oracle.ide.keyboard.KeyStrokeOptions;
import oracle.ide.keyboard.MultiInputMap;
import oracle.ide.model.TextNode;
import oracle.ide.model.UpdateMessage;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.AccessibleUtils;
import oracle.jdeveloper.webapp.breadcrumbs.WebAppBreadcrumbsGui;
import oracle.jdeveloper.webapp.designer.DeviceRegistry;
import oracle.jdevimpl.webapp.common.InvisibleElementsOptions;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.InvisibleElementsUtil;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.editor.jsp.JspEditorArb;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSManager;
import oracle.jdevimpl.webapp.model.css.dom.OCSSImportRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSImportRuleImpl;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheetSource;
import oracle.jdevimpl.webapp.util.Debug;

import org.w3c.css.sac.CSSException;

/**
 * Holds the editable user style sheet, the cached device sheet and the flags that defer work until
 * the editor is displayed or the sheet is requested.
 */
public class HtmlEditor extends AbstractWebAppEditor {
    /**
     * Shared by all instances and created on the first getHelpInfo call.
     */
    private static HelpInfo _sHtmlHelpInfo;
    /**
     * Cached editor component; while it is null, getXmlGuiComponent still has to install the input
     * maps and key listener, and closeImpl resets it so a reopened editor repeats that setup.
     */
    private Component _mGUI;
    // our editable stylesheet
    private final OCSSStyleSheet _mBaseUserStyle = OCSSStyleSheet.createScratchStyleSheet("user-editing-style-sheet",
                                                                                          getTargetCSSVersion());
    /**
     * Starts true so the first request through the user style source builds the sheet; cleared
     * only in getCurrentUserStyle after a rebuild.
     */
    private boolean _mUserStyleSheetChanged = true;
    /**
     * Device style sheet loaded on demand; referenceDeviceChanged clears it so the next rebuild
     * reloads it.
     */
    private OCSSStyleSheet _mDeviceStyle;
    /**
     * Taken from VisualOptions on open and changed only through showHeading, which compares
     * against it to skip redundant margin events.
     */
    private boolean _mShowingHeading;
    // editor options
    private InvisibleElementsOptions _mPrevOptions;
    /**
     * Set when invisible-element options change while the editor is not shown, so the next
     * updateDisplay applies them.
     */
    private boolean _mInvisibleElementsChanged;
    // listeners for options
    private ChangeListener _mOptionsListener = new ChangeListener() {
            // One listener serves both option types, and the event source's class picks the
            // handler; sources of any other type are ignored.
            public void stateChanged(ChangeEvent e) {
                Object obj = e.getSource();
                if (obj instanceof VisualOptions) {
                    VisualOptions options = (VisualOptions)obj;
                    editorOptionsChanged(options);
                } else if (obj instanceof InvisibleElementsOptions) {
                    InvisibleElementsOptions options = (InvisibleElementsOptions)obj;
                    invisibleElementsOptionsChanged(options);
                }
            }
        };
    private ChangeListener _mKeyMapListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Rebuilds the input map whenever keystroke options change, so new key bindings
                // reach the editor without reopening it.
                MultiInputMap imap = EditorKeys.getInputMap(true);
                JComponent jComp = (JComponent)getGUI();
                // The condition 1 is JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, the same
                // condition used when the map is first installed.
                jComp.setInputMap(1, imap);
            }
        };

    /**
     * Enables 'asynchronous' mode for the HTML editor.
     */
    protected boolean asyncModeEnabled() {
        return Debug.ENABLE_QUICK_START;
    }

    /**
     * Listeners are registered only when an XML context exists; the initial heading flag comes
     * from the global VisualOptions.
     */
    protected void openImpl(boolean xmlContextAvailable) {
        super.openImpl(xmlContextAvailable);
        VisualOptions options;
        if (xmlContextAvailable) {
            options = VisualOptions.getOptions();
            if (options != null) {
                _mShowingHeading = options.getShowHeadContent();
                options.addChangeListener(_mOptionsListener);
            }
            InvisibleElementsOptions invisibleElementsOptions = InvisibleElementsOptions.getOptions();
            if (invisibleElementsOptions != null) {
                invisibleElementsOptions.addChangeListener(_mOptionsListener);
            }
        }
    }

    /**
     * Detaches every listener, then disposes the header and breadcrumbs GUIs only if they already
     * exist (false means do not create). Both happen before the superclass closes the context the
     * GUIs were looked up from.
     */
    protected void closeImpl(boolean xmlContextAvailable) {
        KeyStrokeOptions kso =
            (KeyStrokeOptions)Ide.getSettings().getKeyStrokeOptions();
        if (kso != null)
            kso.removeChangeListener(_mKeyMapListener);
        VisualOptions options = VisualOptions.getOptions();
        if (options != null) {
            options.removeChangeListener(_mOptionsListener);
        }
        InvisibleElementsOptions invisibleElementsOptions =
            InvisibleElementsOptions.getOptions();
        if (invisibleElementsOptions != null) {
            invisibleElementsOptions.removeChangeListener(_mOptionsListener);
        }                               
        XmlGui headingGui = getCurrentHeaderGui(false);
        if (headingGui != null) {
            headingGui.dispose();
        }
        XmlGui hierarchyBarGui = getCurrentBreadcrumbsGui(false);
        if (hierarchyBarGui != null) {
            hierarchyBarGui.dispose();
        }
        // Forces the next getXmlGuiComponent call to redo the accessibility, key-map and
        // action-map setup.
        _mGUI = null;
        super.closeImpl(xmlContextAvailable);
    }

    public Component getXmlGuiComponent() {

        // Setup runs once per open: the first call caches the superclass component, names it for
        // accessibility, subscribes to keystroke changes and installs the editor input map and the
        // IDE action map.
        if (_mGUI == null) {
            Component editorComponent = super.getXmlGuiComponent();
            _mGUI = editorComponent;
            if (_mGUI != null) {
                updateAccessableContext();
                KeyStrokeOptions kso =
                    (KeyStrokeOptions)Ide.getSettings().getKeyStrokeOptions();
                kso.addChangeListener(_mKeyMapListener);
                InputMap imap = EditorKeys.getInputMap();
                ActionMap actionMap = Ide.getIdeActionMap();
                JComponent jComp = (JComponent)_mGUI;
                jComp.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, imap);
                jComp.setActionMap(actionMap);
            }
        }

        // Returns the superclass result again rather than the cached field, so callers see
        // whatever component the superclass currently supplies.
        return super.getXmlGuiComponent();

    }

    public Component getFixedTopMargin() {
        // The toolbar is reported as the fixed top margin; switchEditorGUI fires a change when it
        // is replaced.
        return getToolbar();
    }

    public Component getFixedBottomMargin() {
        // Creates the breadcrumbs GUI on first request, so the bottom margin is never left empty
        // while a context exists.
        return getCurrentBreadcrumbsComponent(true);
    }

    public Component getScrollableTopMargin() {
        // Returns the header only while head content is shown; otherwise the superclass margin
        // applies.
        if (_mShowingHeading) {
            return getCurrentHeaderComponent(true);
        }
        return super.getScrollableTopMargin();
    }


    public Icon getTabIcon() {
        return HtmlArb.getIcon(9);
    }

    public HelpInfo getHelpInfo() {
        // Lazily created and kept in a static field, so every HTML editor shares one HelpInfo.
        if (_sHtmlHelpInfo == null)
            _sHtmlHelpInfo = new HelpInfo("f1_jspdesignview_html");
        return _sHtmlHelpInfo;
    }

    public void update(Object observed, UpdateMessage change) {
        super.update(observed, change);
        // A rename changes the file name embedded in the accessible title, so the title is
        // recomputed.
        if (change.getMessageID() == UpdateMessage.OBJECT_RENAMED) {
            updateAccessableContext();
        }
    }

    protected void hiddenImpl(boolean xmlContextAvailable) {
        super.hiddenImpl(xmlContextAvailable);
        // Passes false so that hiding never creates a header that was not yet built.
        XmlGui headerGui = getCurrentHeaderGui(false);
        if (headerGui != null) {
            headerGui.hidden();
        }
    }

    protected void shownImpl(boolean xmlContextAvailable) {
        super.shownImpl(xmlContextAvailable);
        // The header is created only when head content is shown, while the breadcrumbs GUI below
        // is always created.
        XmlGui headerGui = getCurrentHeaderGui(_mShowingHeading);
        if (headerGui != null) {
            headerGui.shown();
        }
        XmlGui hierarchyBarGui = getCurrentBreadcrumbsGui(true);
        if (hierarchyBarGui != null) {
            hierarchyBarGui.shown();
        }
    }

    /**
     * The old breadcrumbs component must be read before the superclass swaps contexts, and the new
     * one (created if needed) after it. Outside async mode both stay null and no event is fired.
     */
    protected void handleXmlContextChange(JDevXmlContext oldXmlContext,
                                          JDevXmlContext newXmlContext) {
        // in async mode, tell the container that the breadcrumbs component was replaced
        Component oldBreadcrumbsGUI = null;

        XmlGui oldBreadcrumbs = getBreadcrumbsGui(oldXmlContext, false);
        if (asyncModeEnabled() && oldBreadcrumbs instanceof ComponentXmlGui) {
            oldBreadcrumbsGUI = ((ComponentXmlGui)oldBreadcrumbs).getComponent();
        }
        super.handleXmlContextChange(oldXmlContext, newXmlContext);

        Component newBreadcrumbsGUI = null;
        XmlGui newBreadcrumbs = getBreadcrumbsGui(newXmlContext, true);
        if (asyncModeEnabled() && newBreadcrumbs instanceof ComponentXmlGui) {
            newBreadcrumbsGUI = ((ComponentXmlGui)newBreadcrumbs).getComponent();
        }       
        if (asyncModeEnabled()) {
            // Lets the container swap the bottom margin from the old context's breadcrumbs to the
            // new one's.
            firePropertyChangeEvent("fixed_bottom_margin", oldBreadcrumbsGUI,
                                    newBreadcrumbsGUI);
        }
    }

    protected void switchEditorGUI( Component newEditorGUI ) {
        // The toolbar is captured before and after the superclass switch so the container can
        // replace the top-margin component.
        Component oldToolbar = getFixedTopMargin();
        super.switchEditorGUI( newEditorGUI );
        Component newToolbar = getFixedTopMargin();
        firePropertyChangeEvent("fixed_top_margin", oldToolbar, newToolbar);
    }

    // similar to switchEditorGui,
    protected void showHeading(boolean show) {
        // Returning early when nothing changed prevents duplicate scrollable_top_margin events.
        if (_mShowingHeading == show) {
            return;
        }
        _mShowingHeading = show;
        XmlGui gui = getCurrentHeaderGui(show);
        // If the header is not a component-based GUI, the flag still changes but the container
        // gets no event. On show, the GUI is marked shown before the container adds it; on hide,
        // the container removes it before the GUI is hidden.
        if (gui instanceof ComponentXmlGui) {
            if (show) {
                gui.shown();
                firePropertyChangeEvent("scrollable_top_margin", null,
                                        ((ComponentXmlGui)gui).getComponent());
            } else {
                firePropertyChangeEvent("scrollable_top_margin",
                                        ((ComponentXmlGui)gui).getComponent(),
                                        null);
                gui.hidden();
            }
        }
    }

    protected Component getCurrentBreadcrumbsComponent(boolean createIfNecessary) {
        JDevXmlContext xmlContext = getCurrentXmlContext();
        return getBreadcrumbsComponent(xmlContext, createIfNecessary);
    }

    protected XmlGui getCurrentBreadcrumbsGui(boolean createIfNecessary) {
        JDevXmlContext xmlContext = getCurrentXmlContext();
        return getBreadcrumbsGui(xmlContext, createIfNecessary);
    }

    protected Component getBreadcrumbsComponent(JDevXmlContext xmlContext,
                                                boolean createIfNecessary) {
        XmlGui gui = getBreadcrumbsGui(xmlContext, createIfNecessary);
        if (gui instanceof ComponentXmlGui) {
            return ((ComponentXmlGui)gui).getComponent();
        }
        return null;

    }

    protected XmlGui getBreadcrumbsGui(JDevXmlContext context,
                                       boolean createIfNecessary) {
        XmlGui gui = getGui(context, WebAppBreadcrumbsGui.WEBAPP_BREADCRUMBS_USAGE,
                            createIfNecessary);
        return gui;

    }

    protected Component getCurrentHeaderComponent(boolean createIfNecessary) {
        XmlGui gui = getCurrentHeaderGui(createIfNecessary);
        if (gui instanceof ComponentXmlGui) {
            ((ComponentXmlGui)gui).getComponent().setVisible(_mShowingHeading);
            return ((ComponentXmlGui)gui).getComponent();
        }
        return null;
    }

    protected XmlGui getCurrentHeaderGui(boolean createIfNecessary) {
        JDevXmlContext xmlContext = getCurrentXmlContext();
        return getHeaderGui(xmlContext, createIfNecessary);
    }

    protected XmlGui getHeaderGui(JDevXmlContext context,
                                  boolean createIfNecessary) {
        return getGui(context, WEBAPP_HEAD_EDITOR, createIfNecessary);
    }

    /**
     * Every GUI looked up here that is hosted by a JDev view is told that this editor owns it.
     */
    private XmlGui getGui(JDevXmlContext xmlContext, XmlUsage usage,
                          boolean createIfNecessary) {
        XmlGui gui =
            GuiXmlContextUtils.getGui(xmlContext, usage, createIfNecessary);
        if (gui instanceof JDevViewHostedGui) {
            ((JDevViewHostedGui)gui).setOwningJDevView(this);
        }
        return gui;
    }

    /**
     * Uses the current XML GUI as the editor; the reference device size becomes the view
     * dimension, and any non-Dimension value, including a missing one, clears it.
     */
    protected Editor createEditor() {
        Editor editor = null;
        XmlGui newGui = getCurrentXmlGui();
        if (newGui instanceof Editor) {
            editor = (Editor)newGui;
        }
        assert (editor != null) : "No GUI created for " + getXmlUsage();
        Object deviceSize =
                getReferenceDeviceProperties().get(DeviceRegistry.KEY_DEVICE_SIZE);
        if (deviceSize instanceof Dimension) {
            editor.getViewManager().setViewDimension((Dimension)deviceSize);
        } else {
            editor.getViewManager().setViewDimension(null);
        }
        // The view gets a source, not a sheet, so it always reads the current, lazily rebuilt user
        // style.
        editor.getViewManager().setUserStyleSource(getCurrentUserStyleSource());
        return editor;
    }

    /**
     * Sets the accessible name from a formatted message containing the node's file name. It does
     * nothing before the component exists or without a node.
     */
    protected void updateAccessableContext(TextNode node) {
        if ((node != null) && (_mGUI != null)) {
            String title =
                JspEditorArb.format(5,
                                    URLFileSystem.getFileName(node.getURL()));
            if (_mGUI instanceof Accessible) {
                AccessibleUtils.updateAccessibleName((Accessible)_mGUI, title, true);
            }
        }
    }

    protected void updateAccessableContext() {
        updateAccessableContext(getTextNode());
    }


    protected ONode getNodeToShow() {
        // The layout view decides which node of the view document is displayed.
        return getLayoutView().getNodeToShow(getViewDocument());
    }

    /**
     * Nothing is refreshed when justSync is true, no option or style flag is set and the node to
     * show is unchanged. Any one of those differing, or justSync being false, triggers a full
     * refresh of the shown content.
     */
    protected void updateDisplay(boolean justSync) {
        ONode displayedNode = getEditor().getViewManager().getShownContent();
        // a node that is no longer attached to its document is treated as not shown
        if (displayedNode != null &&
            (displayedNode.getDocument() == null ||
             ((displayedNode != displayedNode.getDocument()) &&
              (displayedNode.getParent() == null))
            )) {
            displayedNode = null;
        }

        ONode nodeToDisplay = getNodeToShow();


        if (_mInvisibleElementsChanged ||
            _mUserStyleSheetChanged ||
            (nodeToDisplay != displayedNode) ||
            !justSync) {

            // updateOnInvisibleOptionChange reads _mUserStyleSheetChanged to decide whether to
            // rebuild the user style sheet; the flag stays set until the user style source has
            // rebuilt the sheet when the view asks for it (getCurrentUserStyle).
            if (_mUserStyleSheetChanged || _mInvisibleElementsChanged) {
                updateOnInvisibleOptionChange(_mPrevOptions,
                                              InvisibleElementsOptions.getOptions());
            }
            // Cleared here because the deferred invisible-options change has now been applied.
            _mInvisibleElementsChanged = false;
            getEditor().updateShownContent(true);

        }
    }


    // listen for changes to the options
    protected void editorOptionsChanged(VisualOptions options) {
        // Only the head-content setting is acted on among the visual options.
        showHeading(options.getShowHeadContent());
    }

    protected void invisibleElementsOptionsChanged(InvisibleElementsOptions options) {
        showInvisible(options);
    }

    // process the show invisible checkbox
    private void showInvisible(InvisibleElementsOptions options) {
        // A change is needed when the invisible options differ from the saved baseline, or when
        // only the show-content-outside-body setting flipped, which the HTML comparison in
        // htmlOptionsChanged does not cover.
        boolean needChange =
            !((InvisibleElementsOptions)options).hasSameInvisibleOptions(_mPrevOptions) ||
            (_mPrevOptions != null &&
             (_mPrevOptions.getShowContentOutsideBody() !=
              ((InvisibleElementsOptions)options).getShowContentOutsideBody()));
        if (needChange) {
            // When shown, the change is applied at once; otherwise it is recorded for
            // updateDisplay and the editor is disabled until then.
            if (isEditorShown()) {
                updateOnInvisibleOptionChange(_mPrevOptions, options);
                _mInvisibleElementsChanged = false;
                getEditor().updateShownContent(true);
            } else {
                _mInvisibleElementsChanged = true;
                disable();
            }
        } else {
            _mInvisibleElementsChanged = false;
        }

    }

    // do stuff to the editor based on new/old element options...
    protected void updateOnInvisibleOptionChange(InvisibleElementsOptions prevOptions,
                                                 InvisibleElementsOptions newOptions) {


        // The sheet is marked stale and a fresh source is handed to the view only when a rebuild
        // is already pending or an HTML-related option changed.
        if (_mUserStyleSheetChanged ||
            htmlOptionsChanged(prevOptions, newOptions)) {
            invalidateUserStyleSheet();
            getEditor().getViewManager().setUserStyleSource(getCurrentUserStyleSource());
        }
        // Stores what copyTo(null) returns as the baseline for the next comparison.
        _mPrevOptions = (InvisibleElementsOptions)newOptions.copyTo(null);
    }

    private boolean htmlOptionsChanged(InvisibleElementsOptions prevOptions,
                                       InvisibleElementsOptions newOptions) {
        // A missing side counts as changed, forcing a rebuild, for example on the very first
        // comparison.
        if (prevOptions == null || newOptions == null) {
            return true;
        }
        // Compares six flags: invisible HTML elements, anchors, comments, hidden controls, line
        // breaks and scripts.
        return prevOptions.getShowInvisibleHtmlElements() !=
               newOptions.getShowInvisibleHtmlElements() ||
               prevOptions.getShowAnchors() != newOptions.getShowAnchors() ||
               prevOptions.getShowComments() != newOptions.getShowComments() ||
               prevOptions.getShowHiddenControls() !=
               newOptions.getShowHiddenControls() ||
               prevOptions.getShowLineBreaks() != newOptions.getShowLineBreaks() ||
               prevOptions.getShowScripts() != newOptions.getShowScripts();
    }

    //==================================================================
    //                      USER STYLE SHEET
    //==================================================================


    private OCSSStyleSheetSource getCurrentUserStyleSource() {
        // Each getStyleSheet call delegates to getCurrentUserStyle, so a stale sheet is rebuilt at
        // the moment the view reads it.
        return new OCSSStyleSheetSource() {
            public OCSSStyleSheet getStyleSheet() {
                return getCurrentUserStyle();
            }
        };
    }

    // - update the editable user style sheet based on options as they change
    // - return the editable user style sheet
    private OCSSStyleSheet getCurrentUserStyle() {
        InvisibleElementsOptions options = InvisibleElementsOptions.getOptions();
        // Seeds the comparison baseline on first use, so later option changes have something to
        // compare against.
        if (options != null && _mPrevOptions == null) {
            _mPrevOptions = (InvisibleElementsOptions)options.copyTo(null);
        }
        // Rebuilds at most once per invalidation; the same sheet object is returned every time and
        // refilled in place.
        if (_mUserStyleSheetChanged) {
            updateUserStyleSheet(_mBaseUserStyle);
            _mUserStyleSheetChanged = false;
        }
        return _mBaseUserStyle;
    }


    // -- update user style sheet based on currently defined options  -
    // Sequence is
    // - editing style specific to this XmlGui
    // - ReferenceDevice style
    // - Invisible Elements style

    protected void updateUserStyleSheet(OCSSStyleSheet baseUserStyle) {

        // The sheet is emptied first, then refilled in order: GUI editing style, device style,
        // invisible-element style.
        baseUserStyle.invalidate();

        XmlGui gui = getCurrentXmlGui();
        // flag to test rendering without style sheets
        if (gui instanceof XmlGuiEditor && !Debug.DISABLE_EDITOR_STYLE_SHEETS) {
            ((XmlGuiEditor)gui).updateUserStyleSheet(baseUserStyle);

        }
        // support for device style sheets
        if (hasDeviceStyleSheet()) {
            OCSSStyleSheet deviceStyle = getDeviceStyleSheet();
            if (deviceStyle != null) {
                addStyleSheetImport(baseUserStyle, deviceStyle);
            }
        }

        // A CSS error while inserting invisible-element rules is printed, and the sheet keeps the
        // rules already added.
        try {
            InvisibleElementsOptions options = InvisibleElementsOptions.getOptions();
            InvisibleElementsUtil.insertInvisibleStyle(getTargetCSSVersion(), options,
                                                       baseUserStyle);
        } catch (CSSException de) {
            de.printStackTrace();
        }
    }

    protected void invalidateUserStyleSheet() {
        // Only marks the sheet stale; the rebuild happens on the next getCurrentUserStyle call.
        _mUserStyleSheetChanged = true;
    }


    // imports the style sheet loaded from the given location into the base style sheet
    protected boolean addStyleSheetImport(OCSSStyleSheet baseStyleSheet,
                                          URL importedStyleLocation,
                                          String importedStyleName) {
        // Returns false when loading yields no sheet, leaving the base sheet unchanged; otherwise
        // the loaded sheet is imported.
        OCSSStyleSheet styleToImport =
            CSSManager.loadStyle(importedStyleName, importedStyleLocation,
                                 getTargetCSSVersion());
        if (styleToImport == null) {
            return false;
        }
        return addStyleSheetImport(baseStyleSheet, styleToImport);
    }

    protected static boolean addStyleSheetImport(OCSSStyleSheet baseStyleSheet,
                                                 OCSSStyleSheet styleToImport) {
        // The import is limited to the screen medium and appended after any existing rules; this
        // overload always returns true.
        OCSSImportRule importRule =
            new OCSSImportRuleImpl(baseStyleSheet, styleToImport);
        importRule.setMedia("screen");
        baseStyleSheet.addRule(importRule);
        return true;
    }

    // ensure the style sheet gets in sync with change in preference
    protected void referenceDeviceChanged() {
        // The view dimension follows the new device size, or is cleared when the size is not a
        // Dimension.
        Object deviceSize =
            getReferenceDeviceProperties().get(DeviceRegistry.KEY_DEVICE_SIZE);

        if (deviceSize instanceof Dimension) {
            getEditor().getViewManager().setViewDimension((Dimension)deviceSize);
        } else {
            getEditor().getViewManager().setViewDimension(null);
        }
        // If the new device has a sheet, the cache is dropped and the display refreshed. Without
        // one, a refresh happens only if a previous device sheet was cached, which removes its
        // rules; otherwise nothing changes.
        if (hasDeviceStyleSheet()) {
            _mDeviceStyle = null;
            invalidateUserStyleSheet();
            // The stale flag set just before makes updateDisplay refresh even though justSync is
            // true.
            updateDisplay(true);
        } else {
            if (_mDeviceStyle != null) {
                _mDeviceStyle = null;
                invalidateUserStyleSheet();
                updateDisplay(true);
            }
        }
    }

    private boolean hasDeviceStyleSheet() {
        Object deviceUserStyle =
            getReferenceDeviceProperties().get(DeviceRegistry.KEY_DEVICE_STYLE_SHEET);
        // Only a URL or String location counts; any other value, or none, means the device has no
        // sheet.
        if (deviceUserStyle instanceof URL || deviceUserStyle instanceof String) {
            return true;
        }
        return false;
    }

    // tests for String or URL must have already been made
    private OCSSStyleSheet getDeviceStyleSheet() {
        // Loads the sheet under the device class name, using the overload that matches the
        // location's type. If loading yields null, the cache stays empty and the next call tries
        // again.
        if (_mDeviceStyle == null) {
            String name =
                (String)getReferenceDeviceProperties().get(DeviceRegistry.KEY_DEVICE_CLASS_NAME);
            Object deviceUserStyle =
                getReferenceDeviceProperties().get(DeviceRegistry.KEY_DEVICE_STYLE_SHEET);
            if (deviceUserStyle instanceof URL) {
                _mDeviceStyle =
                        CSSManager.loadStyle(name, (URL)deviceUserStyle, getTargetCSSVersion());
            } else if (deviceUserStyle instanceof String) {
                _mDeviceStyle =
                        CSSManager.loadStyle(name, (String)deviceUserStyle, getTargetCSSVersion());
            }
        }
        return _mDeviceStyle;
    }


}
