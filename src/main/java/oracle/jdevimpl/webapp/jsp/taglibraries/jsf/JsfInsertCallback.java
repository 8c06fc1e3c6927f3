package oracle.jdevimpl.webapp.jsp.taglibraries.jsf;

import java.awt.Point;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.dnd.XmlGuiDropExtension;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.DropCaret;

import org.w3c.dom.Node;

/**
 * Helper class that determines the proper drop location for dropping
 * visual components inside a f:view tag.
 */
public class JsfInsertCallback implements XmlGuiDropExtension {

  /**
   * Both the view-tag lookup and the drop redirection depend on this namespace and local name; a
   * page whose f:view uses a different URI is treated as having no view.
   */
  private static final QualifiedName VIEW_TAG_NAME =
    QualifiedName.getQualifiedName("http://java.sun.com/jsf/core", "view"); //NOT LOCALIZABLE

  /**
   * Built once and shared, so every lookup searches with the same element key.
   */
  private static final XmlKey VIEW_TAG_KEY = 
    ImmutableXmlKey.createElementKey(VIEW_TAG_NAME);

  /**
   * Holds no state; each method works only on its arguments.
   */
  public JsfInsertCallback() {}

  /**
   * Simply returns false. No custom drop caret is required.
   * @param xmlGui The <code>XmlGui</code> object that serves as drop target.
   * @param dataInfo Transfer meta data of the data that will be dropped.
   * @param dropTransferable <code>Transferable</code> object the provides
   * the data that will be dropped.
   * @return False.
   */
  public boolean hasCustomDropCaret(XmlGui xmlGui,
                                    TransferDataInfo dataInfo,
                                    ExtendedTransferable dropTransferable) {
    // Drops use the standard caret; the preferred-location hooks below do the only redirection.
    return false;
  }

  /**
   * Simply returns null. No custom drop caret is required.
   * @param xmlGui The <code>XmlGui</code> object that serves as drop target.
   * @param dataInfo Transfer meta data of the data that will be dropped.
   * @param dropTransferable <code>Transferable</code> object the provides
   * the data that will be dropped.
   * @return Null.
   */
  public DropCaret getCustomDropCaret(XmlGui xmlGui,
                                      TransferDataInfo dataInfo,
                                      ExtendedTransferable dropTransferable) {
    // Never called for a custom caret, because hasCustomDropCaret always returns false.
    return null;
  }

  /**
   * Returns true if the page has a f:view tag, the specified drop location
   * is outside of it and the dragged data contains at least one
   * <code>XmlKey</code> of a UI component.
   * @param xmlGui The <code>XmlGui</code> object that serves as drop target.
   * @param dropLocation <code>DomPosition</code> identifying the drop location.
   * @param dataInfo Transfer meta data of the data that will be dropped.
   * @param dropTransferable <code>Transferable</code> object the provides
   * the data that will be dropped.
   * @return True if f:view should be preferred as drop location.
   */
  public boolean hasPrefferedDropLocation(XmlGui         xmlGui,
                                          DomPosition    dropLocation,
                                          TransferDataInfo    dataInfo, 
                                          ExtendedTransferable dropTransferable) {
    
    // only support if dragged transferable contains XmlKey
    Collection keys = (Collection)dataInfo.getMetadata(
      XmlTransferUtils.KEY_XMLKEY_LIST);
    
    // When the metadata has no key list but the flavor is a single XmlKey, the transfer itself is
    // read to get that key.
    if ((keys == null) && XmlTransferUtils.FLAVOR_XMLKEY.equals(
            dataInfo.getDataFlavor())) {
      try {
        // NO_SIDE_EFFECTS is requested because this runs while the drop is only being evaluated,
        // not performed.
        XmlKey key = (XmlKey)dataInfo.getData(FetchMode.NO_SIDE_EFFECTS, true);
        if (key != null) {
          // Wrapping the key as a one-element list lets both paths share the same collection
          // check.
          keys = (Collection)Collections.singletonList(key);  
        }
      } catch (IOException e) {
        // If the data cannot be read, the drop stays where the user put it instead of being
        // redirected.
        return false;
      }
    }

    // Covers a missing key list, an unsupported flavor, and a null key.
    if (keys == null) {
      return false;
    }
    
    // The base model is passed, so the search for f:view runs over the whole document and not just
    // the visible view.
    return hasPrefferedImportLocation(xmlGui.getView().getBaseModel(),
                                      dropLocation, keys);
  }

  /**
   * Returns a modified <code>DomPosition</code> that identifies what we
   * consider a proper location for dropped content inside the drop target.
   * @param xmlGui The <code>XmlGui</code> object that serves as drop target.
   * @param dropPoint Visual drop location specified in GUI coordinates.
   * @param dropLocation <code>DomPosition</code> identifying the conventional
   * drop location (based on visual GUI location).
   * @param dataInfo Transfer meta data of the data that will be dropped.
   * @param dropTransferable <code>Transferable</code> object the provides
   * the data that will be dropped.
   * @return A proper DomPosition inside f:view.
   */
  public DomPosition getPrefferedDropLocation(XmlGui         xmlGui,
                                              Point          dropPoint, 
                                              DomPosition    dropLocation,
                                              TransferDataInfo    dataInfo, 
                                              ExtendedTransferable dropTransferable) {

    return 
      getPrefferedImportLocation(xmlGui.getView().getBaseModel(), dropLocation);
  }


  /**
   * Detects whether a set of <code>XmlKey</code>s should be 
   * imported into the f:view instead of the specified location. These tests are
   * performed:
   * 1) There must be a f:view element in the document.
   * 2) The container node of the specified DOM location must not be
   * inside the f:view element.
   * 3) At least one of the keys must be a key of a UI component.
   * @param model <code>BaseModel</code> which represents teh view
   * @param location Proposed DOM location of the drop.
   * @param keys <code>Collection</code> of <code>XmlKey</code>s identifying 
   * elements that can be imported at the specified location.
   * @return A value of <code>true</code> if an appropriate import location
   *         is found.
   */
  private boolean hasPrefferedImportLocation(AbstractModel model, 
                                             DomPosition    location,
                                             Collection     keys) {

    // Held while the DOM is searched and the resolver is queried, so the document cannot change in
    // between; the finally block always releases it, even on an early return.
    model.acquireReadLock();
    try {
      Node facesViewNode = null;
      // If the page has more than one f:view, only the first found is used.
      Iterator viewNodes = XmlDomUtils.findXmlKeyNodes(model, 
                                                       VIEW_TAG_KEY);
      
      if (viewNodes.hasNext()) {
        facesViewNode = (Node)viewNodes.next();
      }
      
      // check if there already is a f:view
      if ((facesViewNode != null) &&
          // if the context node of the current document location is not
          // inside the current f:view, we prefer to use f:view as import
          // location
          !DomUtils.isNodeOrDescendant(location.getContainerNode(), 
                                       facesViewNode)) {
      
        // The resolver may sit on the model or on its base model; the one on the model itself is
        // checked first.
        WebAppMetadataResolver metadataResolver = null;

        if (model.getXmlMetadataResolver() instanceof WebAppMetadataResolver) {
          metadataResolver = (WebAppMetadataResolver)model.getXmlMetadataResolver();
        } else {
          if (model.getBaseModel().getXmlMetadataResolver() 
              instanceof WebAppMetadataResolver) {
            metadataResolver = 
                (WebAppMetadataResolver)model.getBaseModel().getXmlMetadataResolver();
          } else {
            // Without a WebAppMetadataResolver the keys cannot be classified, so no redirection
            // happens.
            return false;
          }
        }
      
        // One UI component among the keys is enough to redirect the whole drop; keys that are not
        // UI components never trigger it on their own.
        Iterator keysIter = keys.iterator();
        while (keysIter.hasNext()) {
          if (metadataResolver.isFacesUIComponent((XmlKey)keysIter.next())) {
            return true;
          }
        }
      }
    } finally {
      model.releaseReadLock();
    }
    
    // Also reached when the page has no f:view or the drop is already inside it.
    return false;
  }

  /**
   * Returns a modified <code>DomPosition</code> that identifies what we
   * consider a proper location for dropped content.
   * The strategy is to select the first
   * child of an already existing <code>f:view</code> tag if the user has drop 
   * the node into the view area that is depicted above the actual
   * <code>f:view</code> tag. Otherwise the method will return the last
   * child inside the <code>f:view</code>.
   * @param model <code>BaseModel</code> which represents the view.
   * @param location Original drop location as <code>DomPosition</code>.
   * @return A modified drop location, or null if there is no f:view.
   */
  private DomPosition getPrefferedImportLocation(AbstractModel model, 
                                                 DomPosition    location) {
    // The lock covers both the search and the position building, so the child nodes read here
    // cannot change before the position is returned.
    model.acquireReadLock();
    try {
      
      Node facesViewNode = null;
      Iterator viewNodes =
        XmlDomUtils.findXmlKeyNodes(model, VIEW_TAG_KEY);
      
      // Callers get null when the page has no f:view; hasPrefferedDropLocation returns true only
      // when one exists.
      if (viewNodes.hasNext()) {
        facesViewNode = (Node)viewNodes.next();
      } else {
        return null;
      }

      // Used both as the ordering boundary and as the fallback for an empty f:view.
      DomPosition insideView = DomPositionFactory.inside(facesViewNode);

      // check for case when the user expects the drop location to be in
      // the visual view page but before the actual start of the f:view element,
      // so return the first child location of f:view
      if ((location.compare(model.getTreeTraversal(), insideView) < 0) &&
          (facesViewNode.getFirstChild() != null)) {
          // bias 1: position at the first child
          return DomPositionFactory.createDomPosition(facesViewNode.getFirstChild(),
                                                      1);
       } else {
         // we have no childs at all so return we can only return the location 
         // inside f:view
         if (facesViewNode.getLastChild() == null) {
           // An empty f:view has no child to anchor a bias to, so the position inside the element
           // itself is returned.
           return insideView;
         }
 
         // otherwise return the position after the last child (bias 2)
         return DomPositionFactory.createDomPosition(facesViewNode.getLastChild(),
                                                     2);  
       }
    } finally {
        model.releaseReadLock();
    }
  }
}
