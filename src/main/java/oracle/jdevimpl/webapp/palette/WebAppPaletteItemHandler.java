package oracle.jdevimpl.webapp.palette;

import java.util.Collections;

import oracle.bali.xml.addin.palette.XMLPaletteItemHandler;
import oracle.bali.xml.addin.palette.XMLPaletteManager;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.gui.jdev.palette.VisualEditorItemHandler;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.editor.Editor;
import oracle.jdevimpl.webapp.common.ImportDataCallbackRegistry;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;

/**
 * Palette item handler for web application visual editors.
 */
public class WebAppPaletteItemHandler extends VisualEditorItemHandler
{
  static public XMLPaletteItemHandler getInstance() 
  {
    // Returns the shared handler; the same instance is always returned, created once when the
    // class is initialized.
    return _sInstance;
  }

  /**
   * Registers the singleton WebAppPaletteItemHandler with the specified
   * editor class.
   */
  static public void registerItemHandler(Class editorClass) 
  {
    XMLPaletteManager.registerItemHandler(getInstance(), editorClass);
  }

  /**
   * Constructor
   */
  protected WebAppPaletteItemHandler() 
  {
    super();
  }

  /**
   * Chooses where a palette item goes from the view's selection: the caret first, then the range,
   * then a single selected node. Returns null when there is no view or nothing usable is selected.
   */
  protected DomPosition getInsertionPosition(
    Context context, 
    Editor ide, 
    XmlContext xmlContext,
    XmlModel xmlModel, 
    XmlView xmlView, 
    XmlKey entryKey)
  {
    // get insertion pos from the active model's selection
    DomPosition result = null;
    if (xmlView != null)
    {
      // The selection and DOM are read under the view's read lock, and the finally block always
      // releases it, even if analysis throws.
      xmlView.acquireReadLock();
      try
      {
        XmlDomUtils.SelectionState state = 
          XmlDomUtils.analyzeSelection(xmlView.getSelection());

        // check caret position
        result = state.cursor;

        // check range
        if (result == null && state.range != null)
          result = state.reversedRange ? 
            state.range.getStart() : state.range.getEnd();

        // as for a selected node below: an entry that the element holding the caret (range end)
        // cannot hold stays there when an import data callback of the model will make it valid,
        // else goes after that element when its parent can hold it, else nowhere
        if (result != null && xmlView.getXmlMetadataResolver() instanceof WebAppMetadataResolver)
        {
          Node at = XmlDomUtils.flatten(result).node;
          if (at.getNodeType() == Node.TEXT_NODE)
            at = at.getParentNode();
          Node valid = ((WebAppMetadataResolver)xmlView.getXmlMetadataResolver()).getValidParent(at, Collections.singletonList(entryKey));
          if (valid != at && !ImportDataCallbackRegistry.willMakeInsertValid(xmlView, Collections.singletonList(entryKey), at))
            result = (valid != null && valid == at.getParentNode()) ? DomPositionFactory.after(at) : null;
        }

        // check nodes
        if (result == null && state.nodes != null && state.nodes.size() == 1)
        {
          Node nodeSel = (Node)state.nodes.get(0);
          if (nodeSel != null)
          {
            if (xmlView.getXmlMetadataResolver() instanceof WebAppMetadataResolver)
            {
              WebAppMetadataResolver mdResolver = (WebAppMetadataResolver)xmlView.getXmlMetadataResolver();
              // Asks the resolver which ancestor may legally hold an entry with this key.
              Node node = mdResolver.getValidParent(nodeSel, Collections.singletonList(entryKey));
              if (node != null)
              {
                // If the node itself can hold the entry, insert inside it; if its parent can, or
                // an import data callback of the model will make it valid there, insert after it
                // as a sibling. Any other valid ancestor leaves the result null.
                if (node == nodeSel)
                  result = DomPositionFactory.createInsideOrAfterPosition(nodeSel);
                else if (node == nodeSel.getParentNode() || ImportDataCallbackRegistry.willMakeInsertValid(xmlView, Collections.singletonList(entryKey), nodeSel.getParentNode()))
                  result = DomPositionFactory.after(nodeSel);
              }
              else if (nodeSel.getNodeType() == Node.DOCUMENT_NODE)
                result = DomPositionFactory.inside(nodeSel);
              else
                result = DomPositionFactory.after(nodeSel);
            }
            else 
              result = DomPositionFactory.createInsideOrAfterPosition(nodeSel);
          }
        }              
      }
      finally
      {
        xmlView.releaseReadLock();
      }
    }
    return result;
  }

  private static final XMLPaletteItemHandler _sInstance = 
    new WebAppPaletteItemHandler();
}
