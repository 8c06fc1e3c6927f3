/*
 * Decides whether a document node matches a single CSS pseudo-class selector, either a standard
 * one such as :link or a non-standard one such as :proxy or :top-generated. The constructor
 * resolves the requested name, and every pseudo-class name the class knows, to integer flags from
 * one CSSMetadata. The matching methods then compare the requested flag against those fields in a
 * fixed order, and the first equal field chooses the test. match handles ONode content, including
 * node flags and generated content, while matchNode handles plain DOM nodes and tests only the
 * standard pseudo-classes. toString turns the flag back into selector text.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.ide.util.TriStateBoolean;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CascadingContext;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Node;

/**
 * Condition for matching pseudo-class
 * selectors like :link, :active, :hover, :focus etc.
 */
class SacPseudoClassCondition extends AbstractSacAttributeCondition
{
  /**
   * Every flag field is resolved from the same cssLevel as the requested name, so the comparisons
   * in match only make sense within one metadata set.
   */
  SacPseudoClassCondition(final String pseudoClass, final CSSMetadata cssLevel) throws CSSException
  {
    super(Condition.SAC_PSEUDO_CLASS_CONDITION, null, null, true, pseudoClass);

    final CSSMetadata.PseudoClass pc = cssLevel.findPseudoClass(pseudoClass);
    // An unknown name stops selector construction with SAC_NOT_SUPPORTED_ERR instead of producing
    // a condition that never matches.
    if (pc == null)
      throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR, "Unknown pseudo class: " + pseudoClass, null);

    // _pseudoClassId is the value all later tests compare against. The name is kept as well so
    // toString can print pseudo-classes that have no dedicated branch.
    _pseudoClassId = pc.getFlag();
    _pseudoClassValue = pseudoClass;

    // A name this metadata does not define keeps -1, so its branch is never chosen unless the
    // requested flag is itself -1.
    CSSMetadata.PseudoClass pseudoClass2 = cssLevel.findPseudoClass("link");
    _linkFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();
    pseudoClass2 = cssLevel.findPseudoClass("visited");
    _visitedFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();
    pseudoClass2 = cssLevel.findPseudoClass("active");
    _activeFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();
    pseudoClass2 = cssLevel.findPseudoClass("focus");
    _focusFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();
    pseudoClass2 = cssLevel.findPseudoClass("hover");
    _hoverFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();
    
    pseudoClass2 = cssLevel.findPseudoClass("faded");
    _fadedFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();
    
    pseudoClass2 = cssLevel.findPseudoClass("proxy");
    _proxyFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("generated");
    _generatedFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("top-generated");
    _topGeneratedFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("first-top-generated");
    _firstTopGeneratedFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("last-top-generated");
    _lastTopGeneratedFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("source-subtree");
    _sourceSubtree = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("composing-text");
    _composingTextFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("converted-composed-text");
    _convertedComposingTextFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("one-pixel-highlight");
    _onePixelComposingTextFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("two-pixel-highlight");
    _twoPixelComposingTextFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("dotted-highlight");
    _dottedComposingTextFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("dashed-highlight");
    _dashedComposingTextFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("gray-highlight");
    _grayComposingTextFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("editable-container");
    _editableContainerFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("alias");
    _aliasFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("rtl");
    _rtlFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("target");
    _targetFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("enabled");
    _enabledFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("disabled");
    _disabledFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("checked");
    _checkedFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();

    pseudoClass2 = cssLevel.findPseudoClass("indeterminate");
    _indeterminateFlag = pseudoClass2 == null ? -1 : pseudoClass2.getFlag();
  }

  @Override
  protected boolean match(final ONode content, final CascadingContext<ONode> cascadingContext)
  {
    // :link matches only content of type 1 named A, compared without case, that carries an href
    // attribute. The attribute's presence is enough, whatever its value.
    if (_pseudoClassId == _linkFlag)
    {
      if (content.getOContentType() != 1 ||
          !content.getContentInfo().getName().equalsIgnoreCase("A"))
        return false;

      return content.getAttributeValue("href") != null;
    }
    
    // The four dynamic pseudo-classes :visited, :active, :hover and :focus always answer false for
    // ONode content.
    if (_pseudoClassId == _visitedFlag)
    {
      // TODO: Browsers implement maintaining of visited links, and display appropriate styling. Need more research before implementing.
      return false;
    }
    
    if (_pseudoClassId == _activeFlag)
    {
      // TODO: Browsers implement maintaining of focus hightlights, and display appropriate styling. Need more research before implementing.
      return false;
    }
    
    if (_pseudoClassId == _hoverFlag)
    {
      // TODO: Browsers implement maintaining of current hover highlights, and display appropriate styling. Need more research before implementing.
      return false;
    }
    
    if (_pseudoClassId == _focusFlag)
    {
      // TODO: Browsers implement maintaining of focus hightlights, and display appropriate styling. Need more research before implementing.
      return false;
    }
    
    // :faded matches an element whose class list contains one fixed marker class. The cast to
    // OElement relies on content type 1 being an element, and a null class array counts as no
    // match.
    if (_pseudoClassId == _fadedFlag)
    {
      if (content.getOContentType() == 1)
      {
        final String[] classes = ((OElement)content).getClasses();
        if (classes != null)
          for (final String styleClass : classes)
            if ("_oracleJdevWebAppEditorDisabled".equals(styleClass))
              return true;
      }
      
      return false;
    }
    
    // The proxy, generated and composing-text tests each read one per-node flag by a fixed index.
    // The generated flag, 4, is also the first gate in isTopGenerated.
    if (_pseudoClassId == _proxyFlag)
      return content.getFlag((short) 2);

    if (_pseudoClassId == _generatedFlag)
      return content.getFlag((short) 4);

    // The three top-generated variants share isTopGenerated and differ only in the sibling check:
    // UNDEF skips it, TRUE checks the previous sibling and FALSE checks the next one.
    if (_pseudoClassId == _topGeneratedFlag)
      return isTopGenerated(content, TriStateBoolean.UNDEF);
    if (_pseudoClassId == _firstTopGeneratedFlag)
      return isTopGenerated(content, TriStateBoolean.TRUE);
    if (_pseudoClassId == _lastTopGeneratedFlag)
      return isTopGenerated(content, TriStateBoolean.FALSE);

    // Delegates to ModelQueryUtils, so the result depends on the subtree below content, not on
    // content's own flags.
    if (_pseudoClassId == _sourceSubtree)
      return ModelQueryUtils.isSubtreeGeneratedBySingleNode(content);
    
    if (_pseudoClassId == _composingTextFlag)
      return content.getFlag((short) 6);
    
    if (_pseudoClassId == _convertedComposingTextFlag)
      return content.getFlag((short) 7);
    
    if (_pseudoClassId == _onePixelComposingTextFlag)
      return content.getFlag((short) 8);

    if (_pseudoClassId == _twoPixelComposingTextFlag)
      return content.getFlag((short) 9);

    if (_pseudoClassId == _dottedComposingTextFlag)
      return content.getFlag((short) 10);

    if (_pseudoClassId == _dashedComposingTextFlag)
      return content.getFlag((short) 11);

    if (_pseudoClassId == _grayComposingTextFlag)
      return content.getFlag((short) 12);

    if (_pseudoClassId == _editableContainerFlag)
    {
      // The answer comes from the cascading context rather than from the node, so the same node
      // can match in one context and not in another.
      return cascadingContext.canAddChild(content);
    }
    
    // These remaining pseudo-classes answer false here. So does any flag not caught by an earlier
    // branch.
    if (_pseudoClassId == _aliasFlag)
    {
      // TODO: Implement
      return false;
    }
    
    if (_pseudoClassId == _rtlFlag)
    {
      // TODO: Implement
      return false;
    }
    
    if (_pseudoClassId == _targetFlag)
    {
      // TODO: Implement
      return false;
    }
    
    if (_pseudoClassId == _enabledFlag)
    {
      // TODO: Implement
      return false;
    }
    
    if (_pseudoClassId == _disabledFlag)
    {
      // TODO: Implement
      return false;
    }
    
    if (_pseudoClassId == _checkedFlag)
    {
      // TODO: Implement
      return false;
    }
    
    if (_pseudoClassId == _indeterminateFlag)
    {
      // TODO: Implement
      return false;
    }
    
    // TODO: log
    return false;
  }

  /**
   * Mirrors match for plain DOM nodes but tests only the standard pseudo-classes; node flags,
   * class markers and generated-content checks have no DOM counterpart here.
   */
  @Override
  protected boolean matchNode(final Node node, final CascadingContext<Node> cascadingContext)
  {
    if (_pseudoClassId == _linkFlag)
    {
      if (node.getNodeType() != Node.ELEMENT_NODE ||
          !node.getNodeName().equalsIgnoreCase("A"))
        return false;

      // href is looked up with a null namespace, so a namespaced href attribute does not make the
      // node a link.
      return node.getAttributes().getNamedItemNS(null, "href") != null;
    }
    
    // Unlike in the ONode path, :visited reports a match for every DOM node that reaches this
    // branch.
    if (_pseudoClassId == _visitedFlag)
    {
      // TODO: Browsers implement maintaining of visited links, and display appropriate styling. Need more research before implementing.
      return true;
    }
    
    if (_pseudoClassId == _activeFlag)
    {
      // TODO: Browsers implement maintaining of focus hightlights, and display appropriate styling. Need more research before implementing.
      return false;
    }
    
    if (_pseudoClassId == _hoverFlag)
    {
      // TODO: Browsers implement maintaining of current hover highlights, and display appropriate styling. Need more research before implementing.
      return false;
    }
    
    if (_pseudoClassId == _focusFlag)
    {
      // TODO: Browsers implement maintaining of focus hightlights, and display appropriate styling. Need more research before implementing.
      return false;
    }
    
    // Only the names listed here answer false. Anything not tested, for example :proxy or :faded,
    // falls through to the final return true.
    if (_pseudoClassId == _targetFlag)
    {
      // TODO: Implement
      return false;
    }
    
    if (_pseudoClassId == _enabledFlag)
    {
      // TODO: Implement
      return false;
    }
    
    if (_pseudoClassId == _disabledFlag)
    {
      // TODO: Implement
      return false;
    }
    
    if (_pseudoClassId == _checkedFlag)
    {
      // TODO: Implement
      return false;
    }
    
    if (_pseudoClassId == _indeterminateFlag)
    {
      // TODO: Implement
      return false;
    }
    
    // TODO: log
    return true;
  }

  /**
   * Matches generated content (node flag 4) that begins the output of its source node; content
   * whose parent came from the same source node is rejected. Example: parent P comes from source
   * X, and children C1, C2 and C3 all come from source S. Each child matches top-generated, but
   * only C1 matches first-top-generated and only C3 matches last-top-generated, because C2 has
   * same-source siblings on both sides.
   */
  private static final boolean isTopGenerated(final ONode content, final TriStateBoolean firstInSequence)
  {
    if (!content.getFlag((short) 4))
      return false;
    final Node contentSrcNode = content.getSourceNode();
    final ONode parent = content.getParent();
    if (parent != null)
    {
      // This is an identity comparison of source nodes. Content that shares its parent's source is
      // an inner part of that source's generated output.
      if (parent.getSourceNode() == contentSrcNode)
        return false;

      // let's see if this is the first item in a sequence
      if (firstInSequence.isTrue())
      {
        // For the first-in-sequence test, a previous sibling from the same source node means
        // content is not the first piece generated from it.
        final ONode prev = content.previous();
        if (prev != null &&
            prev.getSourceNode() == contentSrcNode)
          return false;
      }
      else if (firstInSequence.isFalse())
      {
        // This is the mirror check for last-in-sequence, made against the next sibling.
        final ONode next = content.next();
        if (next != null &&
            next.getSourceNode() == contentSrcNode)
          return false;
      }
    }
    
    // Once the generated flag is set, content with no parent passes every variant, since no parent
    // or sibling is compared.
    return true;
  }

  /**
   * Only some flags have a fixed string here. Others, such as :faded or :first-top-generated, fall
   * back to the stored name.
   */
  @Override
  public String toString()
  {
    if (_pseudoClassId == _linkFlag)
      return ":link";
    if (_pseudoClassId == _visitedFlag)
      return ":visited";
    if (_pseudoClassId == _activeFlag)
      return ":active";
    if (_pseudoClassId == _hoverFlag)
      return ":hover";
    if (_pseudoClassId == _focusFlag)
      return ":focus";
    if (_pseudoClassId == _proxyFlag)
      return ":proxy";
    if (_pseudoClassId == _generatedFlag)
      return ":generated";
    if (_pseudoClassId == _topGeneratedFlag)
      return ":top-generated";
    if (_pseudoClassId == _sourceSubtree)
      return ":source-subtree";
    if (_pseudoClassId == _composingTextFlag)
      return ":composing-text";
    if (_pseudoClassId == _aliasFlag)
      return ":alias";
    if (_pseudoClassId == _rtlFlag)
      return ":rtl";
    if (_pseudoClassId == _targetFlag)
      return ":target";
    if (_pseudoClassId == _enabledFlag)
      return ":enabled";
    if (_pseudoClassId == _disabledFlag)
      return ":disabled";
    if (_pseudoClassId == _checkedFlag)
      return ":checked";
    if (_pseudoClassId == _indeterminateFlag)
      return ":indeterminate";

    // The stored name is the constructor argument, which the constructor already checked against
    // the metadata. ":<ERROR>" is printed only when that name is null or empty.
    if (_pseudoClassValue != null && _pseudoClassValue.length() > 0)
      return ":" + _pseudoClassValue;

    return ":<ERROR>";
  }

  /**
   * Flag of the requested pseudo-class, as returned by CSSMetadata.PseudoClass.getFlag.
   */
  private int _pseudoClassId;
  private String _pseudoClassValue;
  
  /**
   * Each flag field defaults to -1, the same value the constructor stores when the metadata lacks
   * that name.
   */
  private int _linkFlag = -1;
  private int _visitedFlag = -1;
  private int _activeFlag = -1;
  private int _focusFlag = -1;
  private int _hoverFlag = -1;
  private int _fadedFlag = -1;

  private int _proxyFlag = -1;
  private int _generatedFlag = -1;
  private int _topGeneratedFlag = -1;
  private int _firstTopGeneratedFlag = -1;
  private int _lastTopGeneratedFlag = -1;
  private int _sourceSubtree = -1;

  private int _composingTextFlag = -1;
  private int _convertedComposingTextFlag = -1;
  private int _onePixelComposingTextFlag = -1;
  private int _twoPixelComposingTextFlag = -1;
  private int _dottedComposingTextFlag = -1;
  private int _dashedComposingTextFlag = -1;
  private int _grayComposingTextFlag = -1;

  private int _editableContainerFlag = -1;
  private int _aliasFlag = -1;
  private int _rtlFlag = -1;
  private int _targetFlag = -1;
  private int _enabledFlag = -1;
  private int _disabledFlag = -1;
  private int _checkedFlag = -1;
  private int _indeterminateFlag = -1;
}
