/*
 * Element base class that keeps three cached views of its attributes in step with the stored
 * values: the ID, the class tokens and the parsed inline style. setAttribute and removeAttribute
 * update or clear the matching cache first and then pass the call to GenericNode, which does the
 * actual storage. The style declaration is parsed lazily and then reused until the style attribute
 * changes. An ID is cached only when the grammar types the attribute as XML Schema ID and the
 * value passes validation.
 */
package oracle.jdevimpl.webapp.model.content.dom;

import java.util.StringTokenizer;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.SimpleType;
import oracle.jdeveloper.xml.dtd.grammar.GrammarFactory;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclarationImpl;

import org.w3c.css.sac.CSSException;

/**
 * A generic implementation of an Element
 *
 */
public abstract class GenericElement extends GenericNode implements OElement {
    /**
     * Cached ID; stays null when the ID-typed attribute's value fails grammar validation, even
     * though the attribute itself is still stored.
     */
    private String _mId;
    /**
     * Whitespace-separated tokens of the class attribute, or null when it was never set or has
     * been removed; an empty value gives a zero-length array.
     */
    private String[] _mClasses;
    /**
     * Parsed inline style, built lazily by getStyleDeclaration() and reset to null whenever the
     * style attribute is set or removed.
     */
    private OCSSStyleDeclaration _mStyleDeclaration;

  //
  // Constants
  //

  private static final String STYLE_ATTR_NAME = "style";
  private static final String CLASS_ATTR_NAME = "class";
  
  public short getOContentType() {
    return ELEMENT_CONTENT;
  }

    public OCSSStyleDeclaration getStyleDeclaration() {
        if (_mStyleDeclaration == null)
            _mStyleDeclaration = getStyleDeclaration(STYLE_ATTR_NAME);
        return _mStyleDeclaration;
    }

    /**
     * Parses the named attribute's current value into a new declaration tied to this element and
     * that attribute name. CSS syntax errors are swallowed, so the caller still gets a declaration
     * object. Unlike the no-argument form, the result is not cached.
     */
    public OCSSStyleDeclaration getStyleDeclaration(String attributeName) {
        String style = getAttributeValue(attributeName);
        OCSSStyleDeclarationImpl styleDeclarationImpl =
            new OCSSStyleDeclarationImpl(this, attributeName);
        try {
            styleDeclarationImpl.setCssText(style);
        } catch (CSSException parseExc) {
            // Ignore parse exceptions.
        }

        return styleDeclarationImpl;
    }


    public String getID() {
        return _mId;
    }
  
    public String[] getClasses() {
        return _mClasses;
    }
  
  /**
   * Exact, case-sensitive token match: with class="a b" the array is [a, b], so "b" is found and
   * "B" is not.
   */
  public boolean isClassDefined(String className) {
    if (_mClasses == null) return false;
    for (int i=0; i < _mClasses.length; i++) {
      if (_mClasses[i].compareTo(className) == 0) return true;
    }
    return false;
  }

    /**
     * Offsets count child slots, so the last offset equals the child count, which is 0 for a
     * childless element.
     */
    public int getLastOffset() {
        return getChildCount();
    }

    /**
     * Updates the cached ID, class tokens or style before handing the value to GenericNode for
     * storage, so the caches and the stored attribute change together. ID detection goes by
     * grammar type, while class and style are matched by name, ignoring case and namespace.
     */
    public void setAttribute(String attributeNamespace, String attributeName,
                             String attributeValue) {
        if (isIDAttribute(attributeNamespace, attributeName)) {
            _mId = attributeValue;
            
            if (_mId != null) {
                // Validate this ID against the XML schema
                // to determine it's validity
                try {
                    // Validates the value against a built-in grammar type; a GrammarException
                    // drops only the cached ID, and the attribute is still stored below.
                    SimpleType idType = GrammarFactory.getBuiltInType(0);
                    idType.validateValue(_mId);
                }
                catch (GrammarException validateException) {
                    // Do not keep this ID if it is not valid
                    _mId = null;
                }
            }
        }
        else if (CLASS_ATTR_NAME.equalsIgnoreCase(attributeName)) {
            // StringTokenizer splits on default whitespace, so "  nav   main " yields [nav, main];
            // countTokens sizes the array before any token is consumed.
            StringTokenizer tokenizer = new StringTokenizer(attributeValue);
            _mClasses = new String[tokenizer.countTokens()];
            for (int i=0; i<_mClasses.length; i++)
                _mClasses[i] = tokenizer.nextToken();
        }
        else if (STYLE_ATTR_NAME.equalsIgnoreCase(attributeName)) {
            // Only invalidates the cache; the declaration is reparsed from the stored value on the
            // next getStyleDeclaration() call.
            _mStyleDeclaration = null;
        }
        
        super.setAttribute(attributeNamespace, attributeName, attributeValue);
    }

    public void removeAttribute(String attributeNamespace,String attributeName) {
        // Clears the same cache that setAttribute would have filled, then lets GenericNode remove
        // the stored attribute and fire its event.
        if (isIDAttribute(attributeNamespace, attributeName))
            _mId = null;
        else if (CLASS_ATTR_NAME.equalsIgnoreCase(attributeName))
            _mClasses = null;
        else if (STYLE_ATTR_NAME.equalsIgnoreCase(attributeName))
            _mStyleDeclaration = null;
      
        super.removeAttribute(attributeNamespace, attributeName);
    }

    public void preAccept(ContentVisitor visitor) {
        visitor.preVisit(this);
    }

    public void postAccept(ContentVisitor visitor) {
        visitor.postVisit(this);
    }

    /**
     * True only when the grammar declares the attribute with the XML Schema ID type. The name is
     * resolved through getAttrQName, so namespace defaulting and case folding apply. With no
     * grammar, or no declaration for the attribute, the result is false.
     */
    private boolean isIDAttribute(String attributeNamespace,
                                  String attributeName) {
        QualifiedName qName = getAttrQName(attributeNamespace, attributeName);
        AttributeDef attribute = getAttributeDef(qName);
        if (attribute == null) {
            return false;
        } else {
            SimpleType type = attribute.getType();
            if ("http://www.w3.org/2001/XMLSchema".equals(type.getTargetNamespace()) &&
                "ID".equalsIgnoreCase(type.getName())) {
                return true;
            } else {
                return false;
            }
        }
    }
  
}
