package oracle.jdevimpl.webapp.model.css.sacimpl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.javatools.parser.css.CSSBundle;
import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.model.content.MetadataKeyProviderCache;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentSelector;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.ElementSelector;
import org.w3c.dom.Node;

/**
 * Simple selector for an element name, the universal selector, or a pseudo-element, matched
 * against both the ONode model and plain DOM nodes.
 */
class SacElementSelector extends SacSimpleSelector implements ElementSelector {

  private final short type;
  private final String name;
  private final String nsURI;
  private final String nsPfx;
  private final int nsID;
  private final CSSMetadata.PseudoElement pseudo;
  private String nodeUri;
  private Object nodeId;
  private CSSMetadata CSSLevel = null;

  /**
   * Create an <code>SacElementSelector</code>.
   * @param nsURI The namespace URI of this selector. May be null.
   * @param localName The local name of this selector. May be null.
   */
  SacElementSelector(String nsURI, String localName) {
    // The name is interned because equalsImpl compares names with == rather than equals.
    name = (localName != null) ? localName.intern() : null;
    this.nsURI = nsURI;
    nsPfx = null;
    nsID = NamespaceManager.getInstance().getNamespaceId(this.nsURI);
    // With no name and no known namespace id this is the universal selector "*"; a namespace alone
    // still makes it an element selector.
    type = (name == null && nsID == 0) ? SAC_ANY_NODE_SELECTOR : SAC_ELEMENT_NODE_SELECTOR;
    pseudo = null;
    // nodeUri is set only for a known namespace; match() uses it once to look up a metadata key
    // and then clears it.
    if (nsID != 0) {
      nodeUri = this.nsURI;
    }
  }

  /**
   * Create an <code>SacElementSelector</code>.
   * @param nsPfx The namespace prefix of this selector. May be null.
   * @param nsURI The namespace URI of this selector. May be null.
   * @param localName The local name of this selector. May be null.
   */
  SacElementSelector(String nsPfx, String nsURI, String localName) {
    name = (localName != null) ? localName.intern() : null;
    this.nsURI = nsURI;
    this.nsPfx = nsPfx;
    nsID = NamespaceManager.getInstance().getNamespaceId(this.nsURI);
    type = (name == null && nsID == 0) ? SAC_ANY_NODE_SELECTOR : SAC_ELEMENT_NODE_SELECTOR;
    pseudo = null;
    if (nsID != 0) {
      nodeUri = this.nsURI;
    }
  }

  /**
   * Create an <code>SacElementSelector</code>.
   * @param pseudoElName The name of the pseudo-element. May not be null.
   */
  SacElementSelector(String pseudoElName, CSSMetadata cssLevel) {
    name = pseudoElName.intern();
    nsURI = "http://www.vendor.example/ns/unknown";
    nsID = 0;
    nsPfx = null;
    // An unknown pseudo-element name is rejected here, so pseudo is never null for this selector
    // type.
    this.pseudo = cssLevel.findPseudoElement(pseudoElName);
    if (this.pseudo == null) {
      throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR,
                             MessageFormat.format(ResourceBundle.getBundle(CSSBundle.class.getName(),
                                                                           Locale.getDefault())
                                 .getString("MSG_UNKNOWN_PSEUDO_ELEMENT"),
                                                  pseudoElName), null);
    }
    // Kept only so toString can choose the level 3 "::" form.
    CSSLevel = cssLevel;
    type = SAC_PSEUDO_ELEMENT_SELECTOR;
  }

  public final String getNamespaceURI() {
    return nsURI;
  }

  @Override
  public final String getNamespacePrefix() {
    return nsPfx;
  }

  public final String getLocalName() {
    return name;
  }

  @Override
  public final short getSelectorType() {
    return type;
  }

  @Override
  public final boolean match(ONode content, CSSValues currentlyMatchedValues,
                             CascadingContext<ONode> context) {
    switch (getSelectorType()) {
    case SAC_ANY_NODE_SELECTOR:
      // content types: 1 = element, 0 = document
      int type = content.getOContentType();
      // Document nodes count as matching "*" as well as elements.
      return type == 1 || type == 0;
    case SAC_PSEUDO_ELEMENT_SELECTOR:
      return false;//pseudo-elements aren't supported
    default:
      // The namespace check applies only to elements; other content falls through to the name
      // comparison.
      if (nsID != 0) {
        if (content.getOContentType() == 1) {
          int contentNS = content.getContentInfo()
              .getNamespaceId();
          if (contentNS != nsID) {
            return false;
          }
        }
      }

      if (name != null) {
        //This is to check the document of the loaded page simply by Metadata key
        if (nodeUri != null) {
          // The metadata key is resolved lazily on the first match and cached in nodeId; clearing
          // nodeUri prevents the lookup from running again, even when it returned null.
          nodeId =
              MetadataUtils.getNodeId(nodeUri, name);
          //Need to be executed only once for every element selector
          nodeUri = null;
        }
        if (nodeId != null && content.getOContentType() == 1) {
          // With a metadata key, elements match by key identity instead of by name.
          return nodeId.equals(MetadataKeyProviderCache.getContentMetadataKey(content));
        } else {
          //Metadata not found for element , compare only names using css content model
          String contentName = content.getContentInfo().getName();
          // Without a key, names compare ignoring case, so "DIV" matches "div".
          return name.compareToIgnoreCase(contentName) == 0;
        }
      } else {
        return true;
      }
    }
  }

  @Override
  public final boolean match(Node node, CSSValues currentlyMatchedValues,
                             CascadingContext<Node> context) {
    switch (getSelectorType()) {
    case SAC_ANY_NODE_SELECTOR:
      short type = node.getNodeType();
      return type == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE;
    case SAC_PSEUDO_ELEMENT_SELECTOR:
      return false;//pseudo-elements aren't supported
    default:
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (nsID != 0) {
          String nodeNS = node.getNamespaceURI();
          // Namespace URIs are compared as strings here, whereas the ONode path compares namespace
          // ids.
          if (ModelUtil.areDifferent(nsURI, nodeNS)) {
            return false;
          }
        }
      }

      if (name != null) {
        //This is to check the document of the loaded page simply by Metadata key
        if (nodeUri != null) {
          // Same one-time lookup as the ONode path, but through the metadata package's element
          // key.
          nodeId =
              oracle.jdevimpl.webapp.metadata.MetadataUtils.getElementMetadataKey(nodeUri, name);
          //Need to be executed only once for every element selector
          nodeUri = null;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE && nodeId != null) {
          return nodeId.equals(MetadataKeyProviderCache.getContentMetadataKey(node));
        } else {
          String contentName = node.getNodeName();
          return name.compareToIgnoreCase(contentName) == 0;
        }
      } else {
        return true;
      }
    }
  }

  @Override
  public final Object getElementId() {
    if (pseudo != null) {
      return null;
    }

    if (name == null)
      return null;

    // Lower-cased so the id agrees with the case-insensitive name match.
    return name.toLowerCase();
  }

  @Override
  public final CSSMetadata.PseudoElement getPseudoElement() {
    return pseudo;
  }

  @Override
  public final String toString() {
    switch (getSelectorType()) {
    case SAC_ANY_NODE_SELECTOR:
      return "*";
    case SAC_PSEUDO_ELEMENT_SELECTOR:
      // Level 3 and above print "::name"; assuming pseudo.toString() gives ":name", earlier levels
      // print ":name".
      if (CSSLevel != null && CSSLevel.getLevel() >= 3)
        return ":" + pseudo.toString();
      else
        return pseudo.toString();
    default:
      if (nsPfx != null && nsPfx.length() > 0) {
        return nsPfx + "|" + name;
      } else {
        return name;
      }
    }
  }

  @Override
  protected int getHashCode() {
    // Selectors with no name all hash to the same constant.
    return
    (name == null) ? ElementSelector.class.hashCode() : name.hashCode();
  }

  @Override
  protected final boolean equalsImpl(ContentSelector selector) {
    SacElementSelector otherSelector = (SacElementSelector)selector;
    // Interned names make == a string-equality test; namespace and type are not compared, so "*"
    // equals any other unnamed selector.
    return (name == otherSelector.name);
  }

  @Override
  int calculateSpecificity() {
    // Element names count 1 and "*" and pseudo-elements count 0, per CSS specificity.
    switch (getSelectorType()) {
    case SAC_ANY_NODE_SELECTOR:
      return 0;
    case SAC_PSEUDO_ELEMENT_SELECTOR:
      return 0;
    default:
      return 1;
    }
  }
}
