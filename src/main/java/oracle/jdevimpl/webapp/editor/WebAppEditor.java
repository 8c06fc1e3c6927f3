package oracle.jdevimpl.webapp.editor;

import oracle.bali.xml.gui.jdev.AsynchronousXmlVisualEditor;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlUsage;
import oracle.ide.controller.Controller;

/**
 * An XML editor class for JSP pages in JDeveloper.
 */
public abstract class WebAppEditor extends AsynchronousXmlVisualEditor
{
    /**
     * Usage passed to the superclass by the constructor.
     */
    public static final XmlUsage WEBAPP_LAYOUT_EDITOR = new XmlUsage("WEBAPP_LAYOUT_EDITOR");
    public static final XmlUsage WEBAPP_HEAD_EDITOR = new XmlUsage("WEBAPP_HEAD_EDITOR");

    /**
     * Attribute names for the user agent and reference device settings.
     */
    public static final String ATTRIBUTE_USER_AGENT = "user_agent";
    public static final String ATTRIBUTE_REFERENCE_DEVICE = "reference_device";
    public static final String ATTRIBUTE_REF_DEVICE_PROPERTIES = "reference_device_properties";

    /**
     * Constructor.
     */
    protected WebAppEditor()
    {
        // Every web app editor is created with the layout editor usage.
        super(WEBAPP_LAYOUT_EDITOR);
    }

    public abstract Controller getToolbarController();
    protected abstract String getToolbarId();

    public abstract Editor getEditor();

    public abstract LayoutXmlViewContext getLayoutXmlViewContext();

    public abstract LayoutXmlView getLayoutView();

    public abstract JDevXmlContext getXmlContext();

    /**
     * Rebuilds the view document if a rebuild is really necessary.
     *
     * @param showWaitCursor whether to show a wait cursor while rebuilding.
     * @return a flag whether the document is rebuild.
     */
    public abstract boolean rebuildViewDocument(boolean showWaitCursor);

    /**
     * Shows the text in the editor's feedback area; clearFeedbackText removes it.
     */
    public abstract void updateFeedbackText(String text);

    public abstract void clearFeedbackText();

    public abstract void setReferenceDevice(String deviceName);

    /**
     * Marks the given objects as the secondary selection.
     */
    public abstract void setSecondarySelection(Object[] targetObj);
}
