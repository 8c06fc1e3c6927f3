// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.jdev.palette;

import java.util.Collections;

import oracle.bali.xml.addin.palette.XMLPaletteItemHandler;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.editor.Editor;
import oracle.ide.view.View;
import oracle.jdevimpl.webapp.common.ImportDataCallbackRegistry;

import org.w3c.dom.Element;

/**
 * Inserts palette items into a visual editor's document: a new element of the item's key at
 * the position {@link #getInsertionPosition} chooses, or where the model's import data callbacks
 * move it, in the editor's active view.
 */
public class VisualEditorItemHandler extends XMLPaletteItemHandler
{
  protected VisualEditorItemHandler()
  {
  }

  public boolean insertItem(Context context, XmlKey entryKey)
  {
    JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
    if (xmlContext == null || entryKey == null || entryKey.getLocalName() == null)
      return false;
    View view = context.getView();
    Editor editor = (view instanceof Editor) ? (Editor)view : null;
    XmlModel model = xmlContext.getModel();
    XmlView xmlView = xmlContext.getActiveView();
    if (xmlView == null)
      return false;
    DomPosition position;
    Element element;
    xmlView.acquireReadLock();
    try
    {
      position = getInsertionPosition(context, editor, xmlContext, model, xmlView, entryKey);
      if (position == null)
        return false;
      element = xmlView.getDocument().createElementNS(entryKey.getNamespace(), entryKey.getLocalName());
      // the model's import data callbacks may move the insertion to a better position
      position = ImportDataCallbackRegistry.updateInsertionPosition(
        xmlView, DomUtils.collectionToNodeList(Collections.singletonList(element)), position);
    }
    finally
    {
      xmlView.releaseReadLock();
    }
    try
    {
      return xmlView.insertNode(element, position, true) != null;
    }
    catch (XmlCommitException e)
    {
      return false;
    }
  }

  /** Where the item goes: the view's cursor, or null if there is none. */
  protected DomPosition getInsertionPosition(Context context, Editor ide, XmlContext xmlContext,
                                             XmlModel xmlModel, XmlView xmlView, XmlKey entryKey)
  {
    return xmlView.getSelection().getCursorLocation();
  }
}
