package oracle.jdevimpl.webapp.model.content;

import java.util.HashMap;
import java.util.Map;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.jdevimpl.webapp.model.content.dom.OContentInfo;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Manages interned names and ids of element and attribute
 * names/namespaces.
 */
public class ContentInfoManager {
  
  public interface NodeContentInfo extends OContentInfo {
  };
  public interface AttributeContentInfo extends OContentInfo {
  };
  
  /**
   * Strings are interned, so names from different sources share one instance.
   */
  abstract static class ContentInfo implements OContentInfo {
    private String _mNamespaceUri;
    private String _mLocalName;
    /**
     * -99 marks the namespace id as not looked up yet; it is fetched once on first use.
     */
    private int _mNamespaceId = -99;//invalid
    protected ContentInfo(String namespace, String localName) {
      _mNamespaceUri = namespace == null ? null : namespace.intern();
      _mLocalName = localName == null ? null : localName.intern();
    }
    public String getName() {
      return _mLocalName;
    }
    public int getNamespaceId() {
      if (_mNamespaceId == -99) 
        _mNamespaceId = NamespaceManager.getInstance().
          getNamespaceId(getNamespaceUri());
      return _mNamespaceId;
    }
    public String getNamespaceUri() {
      return _mNamespaceUri;
    }
  }
  static class AttrContentInfo extends ContentInfo implements AttributeContentInfo {
    AttrContentInfo(String namespace, String localName) {
      super(namespace,localName);
    }
  }
  static class ElContentInfo extends ContentInfo implements NodeContentInfo {
    ElContentInfo(String namespace, String localName) {
      super(namespace,localName);
    }
  }
  
  private static ContentInfoManager _sMyInstance;
  /**
   * Lazy singleton with no locking; two threads racing here could each create an instance.
   */
  public static ContentInfoManager getInstance() {
    if (_sMyInstance == null) 
      _sMyInstance = new ContentInfoManager();
    return _sMyInstance;
  }
  
  private ContentInfoManager() {
  }
  
  private Map<QualifiedName, NodeContentInfo> elementInfos = 
    new HashMap<QualifiedName, NodeContentInfo>();
  
  private Map<QualifiedName, AttributeContentInfo> attributeInfos = 
    new HashMap<QualifiedName, AttributeContentInfo>();
  
  
  /**
   * Get info about a namespace/localName
   *  combination. 
   *   
   * @param namespace
   * @param localName
   * @return The requested NodeContentInfo.
   */
  public NodeContentInfo getNodeContentInfo(String namespace, String localName) 
  {
    QualifiedName key = getKey(namespace,localName);
    // Infos are cached per key and never removed, so the same name always yields the same info
    // object.
    NodeContentInfo info = elementInfos.get(key);
    if (info == null) {
      info = new ElContentInfo(namespace,localName);
      elementInfos.put(key,info);
    }
    return info;
  }
  
  /**
   * Retrieves info about an attribute.
   *  
   * @param parent The parent of the attribute.
   * @param namespace The namespace of the attribute.
   * @param localName The local name of the attribute.
   * @return The requested AttributeContentInfo.
   */
  public AttributeContentInfo getAttributeContentInfo(ONode parent, 
                                                      String namespace, 
                                                      String localName) {
    
    // The parent is ignored; attribute info depends only on namespace and name.
    return getAttributeContentInfo(namespace, localName);
    
  }
  
  /**
   * Retrieves info about an attribute.
   *  
   * @param namespace The namespace of the attribute.
   * @param localName The local name of the attribute.
   * @return The requested AttributeContentInfo.
   */
  public AttributeContentInfo getAttributeContentInfo(String namespace, 
                                                      String localName) {
    
    QualifiedName key = getKey(namespace,localName);
    AttributeContentInfo info = attributeInfos.get(key);
    if (info == null) {
      info = new AttrContentInfo(namespace, localName);
      attributeInfos.put(key,info);
    }
    return info;
    
  }


  public AttributeContentInfo getAttributeContentInfo(QualifiedName qName) {
    // This key is the QualifiedName as given, without the '#' and empty-name mapping that the
    // string overload applies.
    QualifiedName key = getKey(qName);
    AttributeContentInfo info = attributeInfos.get(key);
    if (info == null) {
      info = new AttrContentInfo(qName.getNamespace(),qName.getName());
      attributeInfos.put(key,info);
    }
    return info;
  }
  
  /**
   * Get an internal key for a namespace and name.
   * Names starting with '#' are turned into the form: _name
   * @param namespace
   * @param name
   * @return The key.
   */
  private static final QualifiedName getKey(String namespace,String name) 
  {
    // Null and empty names share the key "null-name", as does a bare "#".
    if (name == null || name.equals("")) 
    {
      name = "null-name";
    } 
    else if (name.startsWith("#")) 
    {
      if (name.length() == 1) 
      {
        name = "null-name";
      } 
      else 
      {
        // For example, "#text" becomes "_text".
        name = "_" + name.substring(1);
      }
    }
    return QualifiedName.getQualifiedName(namespace,name);
  }

  private static final QualifiedName getKey(QualifiedName qName)
  {
     return qName;
  }
  
}
