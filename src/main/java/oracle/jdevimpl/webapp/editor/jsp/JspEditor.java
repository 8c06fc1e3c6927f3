/*
 * Extends the HTML visual editor for JSP pages with design-time web app handling and component
 * padding. On open it registers a listener with the project's local JSP library manager, which
 * restarts the design-time web app when libraries change. On close it removes that listener and
 * clears the per-document attributes held in the design-time web app. Rebuilding the view document
 * first clears that web app's resource cache. A user-aid style sheet, imported into the base user
 * style, gives top-generated nodes minimum margins equal to the configured padding. Changing the
 * padding option invalidates that sheet and redraws it.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;

import oracle.bali.xml.share.PropertyChange;
import oracle.ide.Context;
import oracle.ide.help.HelpInfo;
import oracle.ide.model.Project;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdeveloper.jsp.libraries.JspLibraryChangeEvent;
import oracle.jdeveloper.jsp.libraries.JspLibraryListener;
import oracle.jdevimpl.webapp.IdeHelper;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.editor.html.HtmlEditor;
import oracle.jdevimpl.webapp.jsp.JspArb;
import oracle.jdevimpl.webapp.jsp.libraries.LocalJspLibraryManager;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.css.CSSOptions;
import oracle.jdevimpl.webapp.model.css.ContentSelector;
import oracle.jdevimpl.webapp.model.css.Property;
import oracle.jdevimpl.webapp.model.css.dom.DefaultOCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.dom.PropertyDecl;
import oracle.jdevimpl.webapp.model.css.sacext.ExtendedConditionFactory;
import oracle.jdevimpl.webapp.model.css.sacimpl.SacConditionFactory;
import oracle.jdevimpl.webapp.model.css.sacimpl.SacSelectorFactory;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.SelectorFactory;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.css.CSSPrimitiveValue;

public class JspEditor extends HtmlEditor
{
    
    /**
     * Help info shared by all editor instances, created lazily on the first call to getHelpInfo.
     */
    private static HelpInfo _sJspHelpInfo = null;
    /**
     * Padding in pixels last read from the visual options by addUserAidStyleSheet;
     * editorOptionsChanged compares against it to decide whether to rebuild the user style sheet,
     * and 0 means no user-aid sheet is added.
     */
    private int m_JspComponentPadding;

    @Override
    protected void updateContextImpl(Context ideContext)
    {
        // When async mode is off the IDE is blocked with a wait cursor for the length of the
        // update.
        boolean blockJDevInput = !asyncModeEnabled();
        if (blockJDevInput) IdeHelper.showWaitCursor( 0 );
	    
	// The finally block hides the wait cursor even when the superclass update throws, so it is not
	// left showing.
	try
	{
            super.updateContextImpl( ideContext );
	}
	finally
	{
            if (blockJDevInput) IdeHelper.hideWaitCursor( true );
	}
    }

        /**
         * Kept in a field so that openImpl and closeImpl add and remove the same listener object,
         * which removal needs.
         */
        private JspLibraryListener _mlibraryListener = new JspLibraryListener()
        {
            public void changed(final JspLibraryChangeEvent event)
            {
                // Event types 1, 2, 4 and 5 always restart the design-time web app, type 3
                // restarts it only under the check below, and any other type is ignored.
                switch (event.getEventType())
                {
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        DesignTimeUtil.restartWebApp(getContext().getProject());
                        break;
                    case 3:
                        // Restart only when a library used in this document changes its run-in-editor setting.
                        boolean forceRefresh = false;
                        if (event.containsPropertyChange("runInEditor")) {
                            JspLibrary library = event.getLibrary();
                            Collection<String> namespaces = getNamespacesInDocument();
                            Map changes = event.getPropertyChanges();
                            // The loop stops at the first runInEditor change once the library's
                            // URI is found among the document's non-HTML namespaces.
                            Iterator iter = changes.keySet().iterator();
                            while (iter.hasNext()) {
                                PropertyChange change = (PropertyChange)changes.get(iter.next());
                                if (change.getPropertyName().equals("runInEditor")) {
                                    if (namespaces.contains(library.getURI())) {
                                        forceRefresh = true;
                                        break;
                                    }
                                }
                            }
                            if (forceRefresh) {
                                DesignTimeUtil.restartWebApp(getContext().getProject());
                            }                            
                        }
                }
            }
        };

        @Override
    protected void openImpl(boolean xmlContextAvailable)
    {
        super.openImpl(xmlContextAvailable);

        LocalJspLibraryManager jlm = null;

        // The listener is registered only with an XML context and a known project; closeImpl
        // applies the same conditions when removing it.
        if (xmlContextAvailable) {
            Project prj = getContext().getProject();
            if (prj != null) {
                jlm = LocalJspLibraryManager.getManager(prj);
                jlm.addJspLibraryListener(_mlibraryListener);
            }
        }
    }

    @Override
    protected void closeImpl(boolean xmlContextAvailable)
    {
        LocalJspLibraryManager jlm = null;

        if (xmlContextAvailable) {
            Project prj = getContext().getProject();
            if (prj != null) {
                jlm = LocalJspLibraryManager.getManager(prj);
                jlm.removeJspLibraryListener(_mlibraryListener);
            }
            if (prj != null) {
                DesignTimeWebApp designTimeWebApp = DesignTimeUtil.getDesignTimeWebApp(prj);
                // When the document closes, the URL associated with the document is removed
                //   from the DesignTimeWebApp.
                String key = getContext().getNode().getURL().toExternalForm();
                // The request URI stored under the document URL must be read before that attribute
                // is removed, since it prefixes three more keys, e.g. /page.jsp gives
                // /page.jsp:OVIEWDOCUMENT, /page.jsp:ENCODING and /page.jsp:PATHINFO.
                String requestURI = (String) designTimeWebApp.getAttribute(key);
                designTimeWebApp.removeAttribute(key);
                key = requestURI + ":OVIEWDOCUMENT";
                designTimeWebApp.removeAttribute(key);
                key = requestURI + ":ENCODING";
                designTimeWebApp.removeAttribute(key);
                key = requestURI + ":PATHINFO";
                designTimeWebApp.removeAttribute(key);
            }

        }

        // The superclass close runs last, after the listener and attributes have been cleared.
        super.closeImpl(xmlContextAvailable);
    }

    /**
     * Gets the object's tab icon.
     *
     * @return tab icon
     */
    public Icon getTabIcon()
    {
        return JspArb.getIcon(11);
    }

    /**
     * Gets the help topic associated with the JSP Editor.
     * By default the associated help topic is <i>"f1_jspdesignview_html"</i>.
     * Override this method to provide a different help topic.
     *
     * @return help info
     * @see HelpInfo
     */
    public HelpInfo getHelpInfo()
    {
        // Later calls, from any editor, return the same HelpInfo object.
        if (_sJspHelpInfo == null)
        {
            _sJspHelpInfo = new HelpInfo("f1_jspdesignview_html");
        }
        return _sJspHelpInfo;
    }


    /**
     * Rebuilds the view document after clearing the design-time resource cache.
     *
     * @param resetEditor <code>true</code> to reset the document, <code>false</code> otherwise
     * @return the result of the rebuild
     */
    public boolean rebuildViewDocument(boolean resetEditor)
    {
        // Clear cached design-time resources before rebuilding.
        Project prj = getContext().getProject();
        // Without a project there is no design-time cache to clear, so the rebuild proceeds
        // directly.
        if (prj != null)
        {
            DesignTimeWebApp designTimeWebApp = DesignTimeUtil.getDesignTimeWebApp(prj);
            designTimeWebApp.clearResourceCache();
        }
        return super.rebuildViewDocument(resetEditor);
    }


    @Override
    protected void editorOptionsChanged(VisualOptions options)
    {
        super.editorOptionsChanged(options);
        // Only a padding different from the value last applied forces the user style sheet to be
        // rebuilt, and the display is refreshed only if the editor is shown.
        if (m_JspComponentPadding != options.getJspComponentPadding())
        {
            invalidateUserStyleSheet();
            if (isEditorShown()) updateDisplay(true);
        }
    }


    @Override
    protected void updateUserStyleSheet(OCSSStyleSheet baseUserStyle)
    {
        super.updateUserStyleSheet(baseUserStyle);
        // The user-aid sheet is added after the superclass has built the base user style.
        addUserAidStyleSheet(baseUserStyle);
    }

    private Collection<String> getNamespacesInDocument()
    {
        // The library listener checks a changed library's URI against this collection.
        return XmlDomUtils.getNonHtmlNamespacesInDocument(getCurrentXmlView());
    }

    //
    // Produces a user style to insert some empty padding around places
    // where JSP components are laid out.
    //
    private void addUserAidStyleSheet(OCSSStyleSheet baseUserStyle)
    {
        // Caches the current padding; when no options are available the previously cached value is
        // used.
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
            m_JspComponentPadding = options.getJspComponentPadding();
        }
        // A padding of 0 adds no sheet at all.
        if (m_JspComponentPadding != 0)
        {
            String targetCSSVersion = getTargetCSSVersion();

            OCSSStyleSheet userAid = OCSSStyleSheet.createScratchStyleSheet("JSP editing user aid", targetCSSVersion);
            userAid.setTargetNamespace("http://www.oracle.com/ns/jdev/unknown");
            
            SelectorFactory sacSelectorFactory = SacSelectorFactory.getFactory(targetCSSVersion);
            ExtendedConditionFactory sacConditionFactory = SacConditionFactory.getFactory(targetCSSVersion);
            
            // Together with the universal selector this matches any node in the top-generated
            // pseudo-class, i.e. *:top-generated.
            AttributeCondition topGeneratedCondition = sacConditionFactory.
                createPseudoClassCondition(null, "top-generated");
            SimpleSelector universalSelector = sacSelectorFactory.createAnyNodeSelector();
            ContentSelector ourSelector = (ContentSelector)sacSelectorFactory.
                createConditionalSelector(universalSelector, topGeneratedCondition);

            
            DefaultOCSSStyleDeclaration declaration = new DefaultOCSSStyleDeclaration(targetCSSVersion);

            // One pixel value is shared by all declarations, e.g. a padding of 4 gives 4px for
            // each margin.
            OCSSPrimitiveValue paddingPixels = new OCSSPrimitiveValue(m_JspComponentPadding, CSSPrimitiveValue.CSS_PX);
            
            // Each property is looked up in the CSS metadata for the target version and skipped
            // when not found, so the rule may hold fewer than three declarations.
            Property marginLeftProperty = CSSOptions.findMetadata(targetCSSVersion).getPropertyFromName("-jdev-min-left-margin");
            if (marginLeftProperty != null)
            {
                PropertyDecl marginLeft =  new PropertyDecl(marginLeftProperty, paddingPixels, true);

                declaration.addDecl(marginLeft);
            }

            Property marginRightProperty = CSSOptions.findMetadata(targetCSSVersion).getPropertyFromName("-jdev-min-right-margin");
            if (marginRightProperty != null)
            {
                PropertyDecl marginRight =  new PropertyDecl(marginRightProperty, paddingPixels, true);

                declaration.addDecl(marginRight);
            }

            Property tableRowMarginProperty = CSSOptions.findMetadata(targetCSSVersion).getPropertyFromName("-jdev-table-row-margin");
            if (tableRowMarginProperty != null)
            {
                PropertyDecl tableRowMargin =  new PropertyDecl(tableRowMarginProperty, paddingPixels, true);

                declaration.addDecl(tableRowMargin);
            }
            
            // Importing the sheet into the base user style is what makes this rule apply.
            OCSSStyleRule styleRule = new OCSSStyleRule(userAid, ourSelector, declaration);
            userAid.addRule(styleRule);
            addStyleSheetImport(baseUserStyle, userAid);
            
        }
    }

}
