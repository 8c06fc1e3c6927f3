// Stand-in for the host IDE's DOM change records (oracle.bali.xml.dom.changes); not the host's code.
package oracle.bali.xml.dom.changes;

/**
 * Visits the kinds of DomChange.
 */
public interface DomChangeHandler
{
  void handleAttrAddedChange(AttrAddedChange change);

  void handleAttrRemovedChange(AttrRemovedChange change);

  void handleAttrValueChange(AttrValueChange change);

  void handleNodeInsertedChange(NodeInsertedChange change);

  void handleNodeRemovedChange(NodeRemovedChange change);

  void handleNodeValueChange(NodeValueChange change);
}
