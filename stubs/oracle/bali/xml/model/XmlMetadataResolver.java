// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.GlobalNodeTypeKey;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.metadata.XmlMetadataMethods;
import oracle.bali.xml.util.NodeCreator;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Answers what the metadata says about the nodes of a model: their keys, names, icons and
 * editing rules. Each public question looks up the node's key and asks the matching
 * protected ...Impl method, which subclasses override. This plain resolver lets elements
 * hold children and everything be edited.
 */
public class XmlMetadataResolver
{
  private final MetadataEvaluator _evaluator;
  private final AbstractModel _model;

  public XmlMetadataResolver(MetadataEvaluator evaluator, AbstractModel model)
  {
    _evaluator = (evaluator == null) ? new MetadataEvaluator() : evaluator;
    _model = model;
  }

  public MetadataEvaluator getMetadataEvaluator()
  {
    return _evaluator;
  }

  public AbstractModel getModel()
  {
    return _model;
  }

  public XmlContext getContext()
  {
    return (_model == null) ? null : _model.getContext();
  }

  //
  // Keys
  //

  /**
   * The key of the node: the one its model gives it, else its namespace and local name for
   * elements (for attributes, with the owner element's name), a node-type key otherwise.
   */
  public XmlKey getNodeXmlKey(Node node)
  {
    if (node == null)
      return null;
    XmlKey modelKey = (_model == null) ? null : _model.getModelNodeXmlKey(node);
    if (modelKey != null)
      return modelKey;
    switch (node.getNodeType())
    {
      case Node.ELEMENT_NODE:
        return ImmutableXmlKey.createElementKey(node.getNamespaceURI(), DomUtils.getLocalName(node));
      case Node.ATTRIBUTE_NODE:
      {
        Node owner = ((Attr)node).getOwnerElement();
        QualifiedName ownerName = (owner == null) ? null :
          QualifiedName.getQualifiedName(owner.getNamespaceURI(), DomUtils.getLocalName(owner));
        return ImmutableXmlKey.createAttributeKey(ownerName,
                 QualifiedName.getQualifiedName(node.getNamespaceURI(), DomUtils.getLocalName(node)));
      }
      default:
        return GlobalNodeTypeKey.getKey(node.getNodeType());
    }
  }

  public GrammarComponent getGrammarComponent(XmlKey key)
  {
    return (_model == null) ? null : _model.getGrammarComponent(key);
  }

  //
  // Names, icons, help
  //

  public String getShortDisplayName(Node node)
  {
    return getShortDisplayNameImpl(node, getNodeXmlKey(node));
  }

  public String getShortDisplayName(XmlKey key)
  {
    return getShortDisplayNameImpl(null, key);
  }

  public String getMediumDisplayName(Node node)
  {
    return getMediumDisplayNameImpl(node, getNodeXmlKey(node));
  }

  public String getLongDisplayName(Node node)
  {
    return getLongDisplayNameImpl(node, getNodeXmlKey(node));
  }

  public String getHelpTopic(Node node)
  {
    return getHelpTopicImpl(node, getNodeXmlKey(node));
  }

  public Icon getSmallIcon(Node node)
  {
    return getSmallIconImpl(node, getNodeXmlKey(node));
  }

  protected String getShortDisplayNameImpl(Node node, XmlKey key)
  {
    if (node == null)
      return (key == null) ? null : key.getLocalName();
    switch (node.getNodeType())
    {
      case Node.ELEMENT_NODE:
      case Node.ATTRIBUTE_NODE:
        return DomUtils.getLocalName(node);
      default:
        return node.getNodeName();
    }
  }

  protected String getMediumDisplayNameImpl(Node node, XmlKey key)
  {
    return getShortDisplayNameImpl(node, key);
  }

  protected String getLongDisplayNameImpl(Node node, XmlKey key)
  {
    return getMediumDisplayNameImpl(node, key);
  }

  protected String getHelpTopicImpl(Node node, XmlKey key)
  {
    return null;
  }

  /**
   * The location of the node's small icon from the metadata, or null.
   */
  protected String getSmallIconLocationImpl(Node node, XmlKey key)
  {
    return XmlMetadataMethods.getSmallIcon(_evaluator, key, node);
  }

  public Icon getSmallIcon(XmlKey key)
  {
    return getSmallIconImpl(null, key);
  }

  public Icon getSmallIconImpl(Node node, XmlKey nodeKey)
  {
    String location = getSmallIconLocationImpl(node, nodeKey);
    if (location == null)
      return null;
    java.net.URL url = getClass().getResource(location);
    return (url == null) ? null : new ImageIcon(url);
  }

  //
  // Editing rules
  //

  /**
   * True if the node may have children: elements, documents and fragments.
   */
  public boolean allowsChildren(Node node)
  {
    return DomPosition.isContainerNode(node) && allowsChildrenImpl(getNodeXmlKey(node), node);
  }

  protected boolean allowsChildrenImpl(XmlKey key, Node node)
  {
    return true;
  }

  /**
   * True if children can be added to the node now.
   */
  public boolean canAddChild(Node node)
  {
    return allowsChildren(node) && !isImmutable(node);
  }

  public boolean isImmutable(Node node)
  {
    if (node == null)
      return false;
    if (_model != null && _model.isReadOnly())
      return true;
    return isImmutableImpl(getNodeXmlKey(node), node);
  }

  protected boolean isImmutableImpl(XmlKey key, Node node)
  {
    return false;
  }

  public boolean isDeletable(Node node)
  {
    return node != null && node.getNodeType() != Node.DOCUMENT_NODE && !isImmutable(node) &&
           (node.getParentNode() == null || !isImmutable(node.getParentNode()));
  }

  /**
   * True if the value of the node (its text or attribute values) may be edited.
   */
  public boolean isValueModifable(Node node)
  {
    return node != null && !isImmutable(node);
  }

  /**
   * True if nodes of all the keys may be inserted at the position.
   */
  public boolean isValidInsertion(DomPosition position, List<XmlKey> keys)
  {
    if (position == null)
      return false;
    Node container = position.getContainerNode();
    if (container == null)
      return false;
    if (position.hasTextOffset() && DomUtils.isText(container))
      container = container.getParentNode();
    return container != null && canAddChild(container);
  }

  /**
   * True if a node of the key may be inserted under the parent node.
   */
  public boolean isValidInsertion(XmlKey key, Node parent)
  {
    return parent != null && canAddChild(parent);
  }

  /**
   * True if a node of the key may be a child of nodes of the parent key.
   */
  public boolean isValidInsertion(XmlKey parentKey, XmlKey key)
  {
    return parentKey == null || parentKey.getNodeType() == Node.ELEMENT_NODE ||
           parentKey.getNodeType() == Node.DOCUMENT_NODE;
  }

  /**
   * The positions where nodes may be inserted, starting from the given one.
   */
  public Collection getPotentialInsertionPositions(DomPosition position)
  {
    if (position == null || !isValidInsertion(position, Collections.<XmlKey>emptyList()))
      return Collections.EMPTY_LIST;
    return Collections.singletonList(position);
  }

  /**
   * The keys of the nodes that may be created at the position; none are known by default.
   */
  public Collection getCreateableChildrenXmlKeys(DomPosition position)
  {
    Node container = (position == null) ? null : position.getContainerNode();
    return getCreateableChildrenXmlKeysImpl(position, getNodeXmlKey(container));
  }

  public Collection getCreateableChildrenXmlKeys(DomPosition position, XmlKey parentKey)
  {
    return getCreateableChildrenXmlKeysImpl(position, parentKey);
  }

  protected Collection getCreateableChildrenXmlKeysImpl(DomPosition position, XmlKey parentKey)
  {
    return Collections.EMPTY_LIST;
  }

  /**
   * The creator of new nodes of the key: by default one that makes an empty element.
   */
  public NodeCreator getCreationWizard(XmlKey key)
  {
    if (key == null || key.getNodeType() != Node.ELEMENT_NODE)
      return null;
    return NodeCreator.DEFAULT;
  }

  /**
   * The name of the attribute that best describes an element, or null.
   */
  public String getFavoriteProperty(Node node)
  {
    return null;
  }

  /**
   * The value of the favorite property of the node, or null.
   */
  public String getFavoritePropertyValue(Node node)
  {
    String name = getFavoriteProperty(node);
    if (name == null || node.getNodeType() != Node.ELEMENT_NODE)
      return null;
    String v = ((org.w3c.dom.Element)node).getAttribute(name);
    return (v == null || v.length() == 0) ? null : v;
  }

  public boolean isFavoritePropertyFixedAttribute(Node node)
  {
    return false;
  }
}
