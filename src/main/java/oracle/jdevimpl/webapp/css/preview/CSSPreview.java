/*
 * Shows a CSS file, applied as the user style, on an HTML preview page rendered by a web-app
 * layout editor in its own XML context. getEditor builds the preview editor lazily, and
 * updatePreviewContext rebuilds it when the preview page changes. updatePreviewEditor reparses the
 * CSS and refreshes the rendering; the refresh is skipped while the text buffer's change ID is
 * unchanged. _mShown, set by editorShown and cleared by editorHidden, gates every refresh, and the
 * options listener is attached only while the preview is shown. A layout listener restores the
 * scroll position after a refresh.
 */
package oracle.jdevimpl.webapp.css.preview;

import java.awt.Component;
import java.awt.Point;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevViewHostedGui;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.editor.Editor;
import oracle.ide.help.HelpInfo;
import oracle.ide.model.TextNode;
import oracle.ide.model.UpdateMessage;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.IdeHelper;
import oracle.jdevimpl.webapp.css.addin.CSSPreferences;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.MetadataNodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.CSSOptions;
import oracle.jdevimpl.webapp.model.css.SacDocumentBuilder;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.view.layout.LayoutListener;

import org.w3c.css.sac.InputSource;

public class CSSPreview extends Editor
{
  private static final String PREVIEW_FILE = "css-preview.html";
  @SuppressWarnings("oracle.jdeveloper.java.serialization-non-serializable-field")
  private URL m_PreviewFileURL;
  @SuppressWarnings("oracle.jdeveloper.java.serialization-non-serializable-field")
  private JDevXmlContext m_PreviewContext;
  @SuppressWarnings("oracle.jdeveloper.java.serialization-non-serializable-field")
  private oracle.jdevimpl.webapp.editor.Editor m_Editor;
  /**
   * The CSS level namespace the last style sheet was parsed with, compared with the options to
   * decide whether to re-render.
   */
  private String _mPreviewCSSLevel;
  private boolean _mShown;
  /**
   * The text buffer change ID at the last completed refresh. It starts at 0, while getChangeId
   * yields -1 when there is no text node.
   */
  private int _mLastChangeID;

  
  public CSSPreview() {
    super();
    _mPreviewCSSLevel =CSSOptions.getOptions().getEditingMetadata().getNamespace();
  }
  
  @Override
  public Component getGUI()
  {
    return getEditor().getComponent();
  }

  public void open()
  {
    updateSyleSheet();
  }

  public void close()
  {
    // Disposes the preview editor and its context; a later getEditor call builds them again.
    releaseCurrentPreviewContext();
  }

  public HelpInfo getHelpInfo()
  {
    return new HelpInfo("f1_csspreview_html");
  }

  @Override
  public void editorHidden()
  {
    CSSPreferences options = getOptions();
    if (options != null)
      options.removeChangeListener(_mOptionsListener);
    CSSOptions.getOptions().removeChangeListener(_mOptionsListener);
    _mShown = false;
    super.editorHidden();
  }

  @Override
  public void editorShown()
  {
    // Listeners added here are removed in editorHidden. The refresh below runs after _mShown is
    // set because updateSyleSheet does nothing while it is false.
    CSSPreferences options = getOptions();
    if (options != null)
      options.addChangeListener(_mOptionsListener);
    CSSOptions.getOptions().addChangeListener(_mOptionsListener);
    _mShown = true;
    super.editorShown();
    updateSyleSheet();
    checkAndUpdateCSSLevel();
  }

  public void update(Object observed, UpdateMessage change)
  {
    int id = change.getMessageID();

    // The listed lifecycle and structure messages are ignored. Any other message triggers a
    // refresh, which still does nothing if the buffer's change ID has not moved.
    if (id == UpdateMessage.OBJECT_CLOSING ||
        id == UpdateMessage.CHILD_REMOVED ||
        id == UpdateMessage.CHILD_ADDED ||
        id == UpdateMessage.PROPERTY_SET ||
        id == UpdateMessage.OBJECT_RENAMED ||
        id == UpdateMessage.CHILD_RENAMED ||
        id == UpdateMessage.OBJECT_CLOSED ||
        id == UpdateMessage.OBJECT_OPENED ||
        id == UpdateMessage.STRUCTURE_CHANGED ||
        id == UpdateMessage.ATTRIBUTE_CHANGED)
    {
      return;
    }

    updateSyleSheet();
  }

  private oracle.jdevimpl.webapp.editor.Editor getEditor()
  {
    if (m_Editor == null)
      updatePreviewContext();
    return m_Editor;
  }

  private void updateSyleSheet()
  {
    if (!_mShown)
      return;
    // The ID is recorded only by a refresh that found a view document, so a failed refresh is
    // retried on the next call.
    if (getChangeId() == _mLastChangeID)
      return;
    // The scroll position is saved before re-rendering, and the layout listener puts it back once
    // the new layout finishes.
    scrollPos = getEditor().getViewManager().getScroller().getScrollPosition(null);
    getEditor().getViewManager().getLayout().addLayoutListener(listener);
    updatePreviewEditor();
  }
  
  private void checkAndUpdateCSSLevel() {
    // Re-renders only when the options' CSS level differs from the level the current style sheet
    // was parsed with.
    if (_mShown && !ModelUtil.areEqual(_mPreviewCSSLevel, CSSOptions.getOptions()
                                                        .getEditingMetadata().getNamespace()))
      updatePreviewEditor();
  }

  private void updatePreviewEditor()
  {
    // getStyleSheet must run first because it updates _mPreviewCSSLevel, which the target CSS
    // version below then uses.
    getEditor().getViewManager().setUserStyle(getStyleSheet());

    // put everything together
    OViewDocument viewDoc = getEditor().getViewDocument();
    if (viewDoc != null)
    {
      viewDoc.getStylesManager().setTargetCSSVersion(_mPreviewCSSLevel );
      getEditor().updateShownContent(true);
      getEditor().setEnabled(true);
      _mLastChangeID = getChangeId();
    }
  }

  private TextNode getTextNode()
  {
    Context context = getContext();
    if (context == null)
      return null;
    // The context's node is cast to TextNode without a check, so the preview must be opened on a
    // text node.
    TextNode cssNode = (TextNode) context.getNode();
    return cssNode;
  }

  private int getChangeId()
  {
    TextNode textNode = getTextNode();
    if (textNode != null)
    {
      // The buffer is acquired only to read its change ID and is released at once.
      int changeId = textNode.acquireTextBuffer().getChangeId();
      textNode.releaseTextBuffer();
      return changeId;
    }
    return -1;
  }
  
  @SuppressWarnings("oracle.jdeveloper.java.nested-assignment")
  private OCSSStyleSheet getStyleSheet()
  {
    TextNode cssNode = getTextNode();
    if (cssNode == null)
      return null;

    OCSSStyleSheet styleSheet = null;

    Reader reader = null;
    try
    {
      // Retrieve the file contents
      reader = cssNode.getReader();

      // Create a new SAC filled CSS style sheet
      InputSource source = new InputSource(reader);
      // Parses with the current options' CSS level and records it, so checkAndUpdateCSSLevel sees
      // no difference until the options change again.
      String previewCSSLevel = CSSOptions.getOptions().getEditingMetadata().getNamespace();
      styleSheet = new OCSSStyleSheet(cssNode.getShortLabel(),previewCSSLevel,cssNode.getURL());
      SacDocumentBuilder.INSTANCE.buildStyleSheet(styleSheet, source);
      _mPreviewCSSLevel = previewCSSLevel;
      getEditor().getViewManager().setCSSLevel(_mPreviewCSSLevel);
    }
    catch (IOException ioException)
    {
      // A read failure yields a null style sheet, which updatePreviewEditor passes on as the user
      // style.
      styleSheet = null;
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException ioException)
        {
          ioException.printStackTrace();
        }
      }
    }
    return styleSheet;
  }

  private void optionsUpdated(CSSPreferences options)
  {
    if (_mShown)
    {
      // Check if the preview file has changed since last update
      URL previewURL = getPreviewFileURL();
      // Only a change of preview page rebuilds the context; other preference changes leave it as
      // it is.
      if ((m_PreviewFileURL == null) || (!m_PreviewFileURL.equals(previewURL)))
        updatePreviewContext();
    }
  }

  private void releaseCurrentPreviewContext()
  {
    if (m_Editor != null)
    {
      m_Editor.dispose();
      m_Editor = null;
    }
    if (m_PreviewContext != null)
    {
      m_PreviewContext.dispose();
      m_PreviewContext = null;
    }
  }

  private void updatePreviewContext()
  {
    // The old component is taken before release so that its enclosing scroll pane can be found and
    // given the new component.
    Component oldGUI = (m_Editor == null) ? null : m_Editor.getComponent();
    
    // Release the current context if any
    releaseCurrentPreviewContext();

    // Use the new preview file URL
    m_PreviewFileURL = getPreviewFileURL();
    // The preview URL combines the page URL with the CSS file's URL through
    // CSSPreviewURLFileSystemHelper.
    URL previewURL = CSSPreviewURLFileSystemHelper.newPreviewURL(m_PreviewFileURL, getTextNode().getURL());

    // Create a new XmlContext including a new gui
    CSSPreviewNode previewNode = new CSSPreviewNode(previewURL);
    m_PreviewContext = IdeHelper.getXmlContext(previewNode, getContext());
    XmlGui newEditor = m_PreviewContext.getGui(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
    if (newEditor != null)
    {
      m_Editor = (oracle.jdevimpl.webapp.editor.Editor) newEditor;
      // The owning view is what IdeController.getXmlGuiIfActive compares with the IDE's current
      // view.
      if (m_Editor instanceof JDevViewHostedGui)
        ((JDevViewHostedGui)m_Editor).setOwningJDevView(this);
      // Rebuild the view
      XmlView view = m_PreviewContext.getView(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
      // The rebuild and the first refresh run under the view's read lock, which finally releases
      // even if they throw.
      view.acquireReadLock();
      try
      {
        OViewDocument viewDoc = m_Editor.getViewDocument();
        viewDoc.rebuild();

        // Use CSS
        viewDoc.getStylesManager().setTargetCSSVersion(_mPreviewCSSLevel);
        updatePreviewEditor();
      }
      finally
      {
        view.releaseReadLock();
      }
    }
    // Replace the content of the editor scroll pane
    JScrollPane jScrollPane = findScrollPane(oldGUI);
    // When the old component was in no scroll pane, as on the first build, nothing is swapped here
    // and getGUI supplies the new component instead.
    if(jScrollPane != null) {
      if (m_Editor != null)
        jScrollPane.setViewportView(m_Editor.getComponent());
      else
        jScrollPane.setViewportView(null);
    }
  }

  private LayoutListener listener = new LayoutListener(){

    @Override
    public void layoutStarted() {
    }
    @Override
    public void layoutFinished(boolean interrupted) {
      // An interrupted layout keeps the listener registered, so the scroll position is restored
      // after the next finished layout.
      if (!interrupted){
        if (scrollPos != null) {
          getEditor().getViewManager().getScroller().setScrollPosition(scrollPos.x, scrollPos.y);
          scrollPos = null;
        }
        getEditor().getViewManager().getLayout().removeLayoutListener(listener);
      }
    }
  };
  
  private Point scrollPos;
  
  private ChangeListener _mOptionsListener = new ChangeListener()
  {
    @Override
    public void stateChanged(ChangeEvent changeEvent)
    {
      // Check the new options
      Object obj = changeEvent.getSource();
      // A CSSPreferences change may swap the preview page; a CSSOptions change may change the CSS
      // level.
      if (obj instanceof CSSPreferences)
      {
        CSSPreferences options = (CSSPreferences) obj;
        optionsUpdated(options);
      }
      else if (obj instanceof CSSOptions ) {
        checkAndUpdateCSSLevel();
      }
    }
  };
  
  private static ONode getNodeToShow(OViewDocument doc) {
    NodeIterator iter = doc.createNodeIterator(doc, new MetadataNodeFilter(HtmlMetadataKeys.BODY_EL));
    ONode bodyNode = (ONode) iter.nextNode();
    iter.detach();
    if (bodyNode != null) {
      return bodyNode;
    }
    iter = doc.createNodeIterator(doc, new MetadataNodeFilter(HtmlMetadataKeys.HTML_EL));
    ONode htmlNode = (ONode) iter.nextNode();
    iter.detach();
    if (htmlNode != null) {
      return htmlNode;
    }
    return doc;
  }
  
  private static URL getPreviewFileURL()
  {
    URL documentURL = null;
    // A custom page is used only when it is enabled, its location is non-empty and it is a
    // readable regular file. For example, an enabled custom page whose file is missing falls back
    // to the bundled css-preview.html beside this class.
    CSSPreferences cssPreferences = getOptions();
    if (cssPreferences != null)
    {
      if (cssPreferences.isUseCustomPreviewPage())
      {
        // Use a custom preview file
        String customFileLocation = cssPreferences.getCustomPreviewPageLocation();
        if (ModelUtil.hasLength(customFileLocation))
        {
          URL customURL = URLFactory.newFileURL(customFileLocation);
          if ((customURL != null) && URLFileSystem.canRead(customURL)
              && URLFileSystem.isRegularFile(customURL))
          {
            documentURL = customURL;
          }
        }
      }
      else
      {
        // A custom preview file should not be used
        documentURL = CSSPreview.class.getResource(PREVIEW_FILE);
      }
    }

    // Use the default preview file URL if any error occured
    if (documentURL == null)
    {
      documentURL = CSSPreview.class.getResource(PREVIEW_FILE);
    }
    return documentURL;
  }

  private static CSSPreferences getOptions()
  {
    return CSSPreferences.getPreferences();
  }
  
  private static JScrollPane findScrollPane( Component comp) {
    // Walks up the parent chain from comp and returns null when comp is null or no ancestor is a
    // JScrollPane.
    while (comp != null) {
      if (comp instanceof JScrollPane) {
        return (JScrollPane)comp;
      }
      comp = comp.getParent();
    }
    return null;
  }
}
