/*
 * Records one pending change to a view model as a tagged record. The type field holds one of nine
 * short codes, and each constructor sets it along with only the fields that kind of change needs;
 * all other fields keep Java defaults. Constructors come in two parallel sets: one takes the
 * project's ONode/ODocument types and the other takes org.w3c.dom Node/Document, and they fill
 * separate fields. Consumers must read type first and then only the fields that its constructor
 * filled.
 */
package oracle.jdevimpl.webapp.design.view;

import oracle.jdevimpl.webapp.model.content.dom.ODocument;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.events.OAttributeEvent;
import oracle.jdevimpl.webapp.model.events.OTextEvent;
import oracle.jdevimpl.webapp.util.ObjectArray;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class ViewModelMutation {

  /**
   * These are the possible values of type; each constructor assigns exactly one of them.
   */
  static final short ATTRIBUTE_CHANGED = 1;
  static final short TEXT_CHANGED = 2;
  static final short REBUILD_TREE = 3;
  static final short GET_EVENTS= 4;
  static final short HANDLE_NODE_REMOVED = 5;
  static final short HANDLE_NODE_INSERTED = 6;
  static final short FIRE_EVENTS = 7;
  static final short RUN_FIXER = 8;
  static final short APPLY_INVISIBLE_JSP_ELEMENTS = 9;



  /**
   * Decides which of the fields below carry data for this instance.
   */
  int type;
  OAttributeEvent attributeEvent;
  OTextEvent textEvent;
  /**
   * Set only by the no-argument REBUILD_TREE constructor, and always to false there.
   */
  boolean rebuildTree;
  short nodeEvent;

  /**
   * Filled only by the HANDLE_NODE_INSERTED constructors and left at 0 otherwise.
   */
  int sourceIndex;
  ObjectArray events;

  ONode fixRootNode;
  ONode applyRootNode;

  ONode sourceNode;
  ONode parent;

  ODocument sourceDocument;
  OViewDocument viewDocument;

  ViewModelMutation(OAttributeEvent attributeEvent) {
    this.type = ViewModelMutation.ATTRIBUTE_CHANGED;
    this.attributeEvent = attributeEvent;
  }

  /**
   * Unlike the one-argument form, it also stores the owner as sourceDomNode, which
   * getSourceDomNode returns.
   */
  ViewModelMutation(OAttributeEvent attributeEvent,
                    Node ownerNode) {
    this.type = ViewModelMutation.ATTRIBUTE_CHANGED;
    this.attributeEvent = attributeEvent;
    this.sourceDomNode=ownerNode;
  }

  ViewModelMutation(OTextEvent textEvent) {
    this.type = ViewModelMutation.TEXT_CHANGED;
    this.textEvent = textEvent;
  }


  ViewModelMutation() {
    this.type = ViewModelMutation.REBUILD_TREE;
    rebuildTree = false;
  }

  ViewModelMutation(ONode sourceNode, short nodeEvent) {
    this.type = ViewModelMutation.GET_EVENTS;
    this.sourceNode = sourceNode;
    this.nodeEvent = nodeEvent;
  }

  /**
   * The owning document is captured here, at construction time, instead of being looked up later
   * from the node.
   */
  ViewModelMutation(ONode sourceNode) {
    this.type = ViewModelMutation.HANDLE_NODE_REMOVED;
    this.sourceNode = sourceNode;
    sourceDocument=sourceNode.getDocument();
  }

  /**
   * The parent and document are captured here, so they reflect the node's position when the
   * mutation was created.
   */
  ViewModelMutation(ONode sourceNode, int sourceIndex) {
    this.type = ViewModelMutation.HANDLE_NODE_INSERTED;
    this.sourceNode = sourceNode;
    this.sourceIndex = sourceIndex;
    this.sourceDocument=sourceNode.getDocument();
    this.parent=sourceNode.getParent();
  }

  ViewModelMutation(ObjectArray events) {
    this.type = ViewModelMutation.FIRE_EVENTS;
    this.events = events;
  }

  /**
   * fixRootNode must not be null, because its document is read here.
   */
  ViewModelMutation(boolean runFixer, ONode fixRootNode) {
    this.type = ViewModelMutation.RUN_FIXER;
    this.fixRootNode = fixRootNode;
    this.sourceDocument=fixRootNode.getDocument();
  }

  public ONode getSourceNode() {
    return sourceNode;
  }

/**
 * Stores both the view document and the root, and leaves sourceDocument unset.
 */
ViewModelMutation(OViewDocument viewDocument, ONode applyRootNode) {
  this.type = APPLY_INVISIBLE_JSP_ELEMENTS;
  this.viewDocument = viewDocument;
  this.applyRootNode = applyRootNode;
}

  Node fixDomRootNode;
  Node applyDomRootNode;

  Node sourceDomNode;
  Node domParent;

Document sourceDomDocument;


  /**
   * This DOM variant fills sourceDomNode, so getSourceNode returns null for it.
   */
  ViewModelMutation(Node _sourceDomNode, short nodeEvent) {
    this.type = ViewModelMutation.GET_EVENTS;
    this.sourceDomNode = _sourceDomNode;
    this.nodeEvent = nodeEvent;
  }

  ViewModelMutation(Node _sourceDomNode) {
    this.type = ViewModelMutation.HANDLE_NODE_REMOVED;
    this.sourceDomNode = _sourceDomNode;
    sourceDomDocument=_sourceDomNode.getOwnerDocument();
  }

  /**
   * Mirrors the ONode insertion constructor, capturing the owner document and parent node at
   * construction.
   */
  ViewModelMutation(Node _sourceDomNode, int sourceIndex) {
    this.type = ViewModelMutation.HANDLE_NODE_INSERTED;
    this.sourceDomNode = _sourceDomNode;
    this.sourceIndex = sourceIndex;
    this.sourceDomDocument=_sourceDomNode.getOwnerDocument();
    this.domParent=_sourceDomNode.getParentNode();
  }

  /**
   * fixRootNode must not be null, because its owner document is read here.
   */
  ViewModelMutation(boolean runFixer, Node fixRootNode) {
    this.type = ViewModelMutation.RUN_FIXER;
    this.fixDomRootNode = fixRootNode;
    this.sourceDomDocument=fixRootNode.getOwnerDocument();
  }


  ViewModelMutation(OViewDocument viewDocument, Node applyRootNode) {
    this.type = APPLY_INVISIBLE_JSP_ELEMENTS;
    this.viewDocument = viewDocument;
    this.applyDomRootNode = applyRootNode;
  }


  public Node getSourceDomNode() {
    return sourceDomNode;
  }


}
