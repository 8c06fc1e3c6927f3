package oracle.jdevimpl.webapp.fixer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.jdevimpl.webapp.grammar.GrammarQueryUtil;
import oracle.jdevimpl.webapp.grammar.GrammarUtils;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataExceptions;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.model.content.dom.GenericNode;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.util.ObjectArray;
import oracle.xml.util.XMLUtil;

import org.w3c.dom.Node;

/**
 * The ModelLevelFixer does auto insert of missing container elements while
 * nodes are added to the view model.  Missing containers are synthesized and
 * the current node is reparented below them.
 */
public class ModelLevelFixer
  extends AbstractFixer
{

  private OViewDocument _mViewDocument;
  private ONode _mParent;
  private ONode _mCurrent;
  private boolean _mBodyInserted = false;

  /**
   * Creates a fixer for the given view document.
   * @param document the view document whose nodes are fixed.
   */
  public ModelLevelFixer( OViewDocument document )
  {
    // The grammar context comes from the document's XML context, so the fixer is tied to this one
    // view document.
    super( document.getContext().getXmlContext() );
    _mViewDocument  = document;
    // Starts at the document level, content type 0, which the code uses to select the top-level
    // fixing path.
    setParent( document );  // We start at level-0, the document level;
    // Has to be set to the node being added before each insert. insertFixedNode does nothing
    // unless that node is a child of _mParent.
    setCurrent( null);
  }

  public void setParent(ONode parent) {
    _mParent = parent;
  }

  public void setCurrent( ONode current) {
    _mCurrent = current;
  }

  @Override
  public void insertMissingContainerElements( String prefix,
                                              String namespace,
                                              String localname,
                                              String qname)
    throws Exception
  {
    // Only HTML-namespace elements are fixed; any other element is left as it is.
    if (!NamespaceManager.getInstance().isHtmlNamespace(namespace, getGrammarResolver())) {
      return;
    }

    ElementDef tagCurrent = GrammarUtils.getElementDef(getGrammarResolver(), namespace, localname);
    // A tr parent may only take td or th. Any other HTML child, or a child with no grammar
    // definition, is handled here and never reaches the general logic below.
    if (_mParent != null &&
      NamespaceManager.getInstance().isHtmlNamespace(_mParent.getContentInfo().getNamespaceUri(), getGrammarResolver()) &&
      _mParent.getName().equalsIgnoreCase(HtmlMetadataKeys.TR_EL_NAME))
    {
      if (tagCurrent == null ||
          (
           NamespaceManager.getInstance().isHtmlNamespace(tagCurrent.getQualifiedName().getNamespace(),
                                                          getGrammarResolver()) && 
           !tagCurrent.getName().equalsIgnoreCase(HtmlMetadataKeys.TD_EL_NAME) && 
           !tagCurrent.getName().equalsIgnoreCase(HtmlMetadataKeys.TH_EL_NAME)) )
      {
        // check for existing fix
        if (tagCurrent != null) {
          if (!exsistingFixWorks(tagCurrent)) {
            insertFixedNode(HtmlMetadataKeys.TD_EL_NAME);
          }
        }
        // Returns even when nothing was inserted. This covers tagCurrent being null and the case
        // where an existing fix was applied.
        return;
      }
    }

    if (tagCurrent == null) {
      return;
    }
    
    // We have to ensure that we handle lower level html model objects as well ....
    if( handleTopLevelFixingUseCase( prefix, namespace, localname, qname, tagCurrent))
      return;

    boolean contiguousHTMLNamespace = true;
    // Climbs until it reaches an HTML ancestor that is not a fixer exception for this child, or
    // the document level (content type 0). Passing any non-HTML ancestor clears
    // contiguousHTMLNamespace.
    while (_mParent != null && _mParent.getOContentType() != 0) {
      if(!NamespaceManager.getInstance().isHtmlNamespace(_mParent.getContentInfo().getNamespaceUri(), getGrammarResolver()))
        contiguousHTMLNamespace = false;
      else {
        if (!isFixerException(_mParent.getName(),localname))
          break;
      }
      _mParent = _mParent.getParent();
    }

    if (_mParent != null && _mParent.getOContentType() != 0) {
      // check for possible auto-inserted HTML elements that fail a simple parent to child check
      // these really turn into auto-close logic
      // remember that _mParent is now equal to the first-level parent instead of the originating
      // parent which may possibly be out of scope

      // Locate and determine scope-level parent within appropriate body or form
      ElementDef ancestorElementDef =
        oracle.jdevimpl.webapp.model.content.GrammarUtils.getElementDef( getGrammarResolver(), (OElement)_mParent );
      if( ancestorElementDef == null) {
        // No grammar information for the ancestor, so there is nothing to fix
        return;
      }
      
      if (NamespaceManager.getInstance().isHtmlNamespace(_mParent.getContentInfo().getNamespaceUri(), getGrammarResolver())) {
        if (GrammarQueryUtil.canBeParent(getGrammarResolver(), ancestorElementDef, tagCurrent)) {
          return;
        }        
        
        // Our next step is to leverage the grammar supplied ComplexType associated with ancestorElementDef
        // we'll handle a select group of Variety parents and leverage the Grammar handler first in those cases
        ComplexType complexType = GrammarUtils.getContentType( ancestorElementDef);
        if (complexType != null) {
          switch (complexType.getVariety()) {
            // Varieties 5 and 6 were already covered by the canBeParent check just above, so no
            // fix is needed.
            case 5: case 6: 
              return; // we can stop as this has been handled by the parent == child check
            default:
              String matchingWildCard = _mParent.getContentInfo().getNamespaceUri();
              if (GrammarUtils.isMatchingWildcard(ancestorElementDef, matchingWildCard)) {
                return;
              }
              break;
          }
        }

        // This use case comes only into play if we are really pretty flat versus a real HIERARCHY
        // check about adding the appropriate end tag for contiguous html 
        if (contiguousHTMLNamespace) {
          // Compares identity of ElementDef instances: the child is the same element type as the
          // ancestor.
          if (ancestorElementDef == tagCurrent) {
            if (GrammarUtils.isStartTagRequired(getGrammarResolver(), _mParent.getContentInfo().getNamespaceUri(), _mParent.getName()) &&
                !GrammarUtils.isEndTagRequired(getGrammarResolver(), _mParent.getContentInfo().getNamespaceUri(), _mParent.getName())) 
            {
              // Don't auto close if this fix works ..
              return;
            }
          } else {
            if (GrammarUtils.isStartTagRequired(getGrammarResolver(), _mParent.getContentInfo().getNamespaceUri(), _mParent.getName()) &&
                !GrammarUtils.isEndTagRequired(getGrammarResolver(), _mParent.getContentInfo().getNamespaceUri(), _mParent.getName()) && 
                    GrammarQueryUtil.canBeParent(getGrammarResolver(), ancestorElementDef, tagCurrent) ) {
              return;
            }
          }
        }
        
        //this exception is required for <html> below a <tbody>,<thead> or <tfoot> and then the 
        //insertion of <span> or <div> will cause problems later in the code.  
        if (_mBodyInserted && 
            _mParent.getQualifiedName().equalsIgnoreCase(HtmlMetadataKeys.HTML_EL_NAME) && 
            (qname.equalsIgnoreCase(HtmlMetadataKeys.SPAN_EL_NAME) || qname.equalsIgnoreCase(HtmlMetadataKeys.DIV_EL_NAME))){
          // skip the metadata exception check
        } else if (metadataException(prefix, _mParent.getName().toUpperCase(), prefix, localname.toUpperCase())) {
          return;
        }

        // Now this is really the default fall through to perform 
        // the traditional test from parent to child 
        
        if (!GrammarQueryUtil.canBeAncestor(getGrammarResolver(), ancestorElementDef, tagCurrent)) {
          return;
        }

        // this exception is for the condition of an inline element appearing at a level that only allows block elements
        if (NamespaceManager.getInstance().isHtmlNamespace(ancestorElementDef.getTargetNamespace(), getGrammarResolver()) && 
            NamespaceManager.getInstance().isHtmlNamespace(tagCurrent.getTargetNamespace(), getGrammarResolver()) &&
            !blocks.contains( ancestorElementDef.getName().toLowerCase()) &&
             blocks.contains( tagCurrent.getName().toLowerCase())) 
        {
          return;
        }

        boolean canContainBlockElement = canContainBlockElement( ancestorElementDef); 
        boolean isBlockElement = blocks.contains(tagCurrent.getName().toLowerCase());

        if(!canContainBlockElement && isBlockElement)
          return;

        if (metadataNegation(ancestorElementDef.getName(), localname.toUpperCase())) {
          return;
        }
        
        // Don't force close a P tag
        if (ancestorElementDef.getName().equals(HtmlMetadataKeys.P_EL_NAME)) {
           return;
        }

        // Check if we have an existing fix that applies before inserting a new fix
        if (exsistingFixWorks(tagCurrent)) {
          return;
        }

    // Uses the climbed-to ancestor as the insertion parent. _mParent now points there and no
    // longer at the originating parent.
    insertMissingNestedContainerElements(getGrammarResolver().getGrammarForNamespace(namespace),
                                         prefix,
                                         tagCurrent,
                                         getGrammarResolver().getGrammarForNamespace(_mParent.getContentInfo().getNamespaceUri()),
                                         ancestorElementDef,
                                         contiguousHTMLNamespace);
      }
    } else if (_mParent != null) {
      // We support 2 other use cases
      //  1) A Current field of HTML
      //  2) A Parent field set to something other than an Html Namespaced element (a current value).
      if( exsistingFixWorks( tagCurrent))
        return;
      // This runs after exsistingFixWorks has already failed, so handleTopLevelFixingUseCase
      // repeats that check only if the document-level branch inside it is reached.
      if( handleTopLevelFixingUseCase( prefix, namespace, localname, qname, tagCurrent))
        return;
    }
  }

  /**
   * No-op, no exceptions exist for this class.
   * @return always false
   */
  @Override
  public boolean metadataException(String parentPrefix, String parentLocalName, String childPrefix, String childLocalName)
  {
    // We don't have any exceptions for this class.
    return false;
  }

  public void applyAttributesToInsertedElement(ONode node) {
      // Inspect exceptions for this node to see if we have a list
      // of attributes that we should apply to this node ..
      HashMap attrMap = (HashMap)MetadataExceptions.fixerMetadataExceptionsAttributes.get(node.getName().toUpperCase());
      // Attributes are applied only to node names that have an entry in the exception table,
      // looked up by upper-cased name.
      if( attrMap != null) {
        Iterator iter = attrMap.entrySet().iterator();
        while( iter.hasNext()) {
          Map.Entry entry = (Map.Entry)iter.next();
          String lclname = (String)entry.getKey();
          String value = (String)entry.getValue();
          // Strip any prefix from the attribute name
          String localname = XMLUtil.getLocalName( lclname);
          node.setAttribute( localname, value);
        }
      }
  }

  /**
   * Overload the insertion point to add in special use cases. One such example
   * is that FORM elements may not be nested below other FORM elements at the model/design level.
   * If we attempt to insert a form element that would look to violate such a rule
   *  we'll just back out without causing violence to the model.
   * @param grammar xml grammar
   * @param prefix prefix of the current element
   * @param tag element def for current element
   * @param ancestorGrammar xml grammar for ancestor
   * @param ancestorElementDef element def for ancestor
   * @param contiguousHTMLNamespace whether only html elements lie between ancestor and current element
   * @return the inserted element defs, or an empty array if a nested FORM would be created
   * @throws Exception
   */
  @Override
  public ObjectArray insertMissingNestedContainerElements( Grammar grammar,
                                                           String prefix,
                                                           ElementDef tag,
                                                           Grammar ancestorGrammar,
                                                           ElementDef ancestorElementDef,
                                                           boolean contiguousHTMLNamespace)
    throws Exception
  {
    ObjectArray insertedElements = new ObjectArray();
    // First call the super to execute the standard logic.
    insertedElements = super.insertMissingNestedContainerElements( grammar,
                                                                   prefix,
                                                                   tag,
                                                                   ancestorGrammar,
                                                                   ancestorElementDef,
                                                                   contiguousHTMLNamespace);
    // Scan backwards through the elements to insert; a FORM below an existing FORM aborts the fix.
    ElementDef insertedTag;
    // Walking from the last element back to the first inserts the outermost container first; each
    // insertFixedNode call moves _mParent down to the new node, so the next, inner container lands
    // inside it.
    for( int i = insertedElements.size() - 1; i >= 0; i--) {
      insertedTag = (ElementDef)insertedElements.elementAt( i);
      if (insertedTag.getName().equalsIgnoreCase(HtmlMetadataKeys.FORM_EL_NAME)) {
        ONode lParent = _mParent;
        while (lParent != null) {
          if (lParent.getQualifiedName().equalsIgnoreCase(HtmlMetadataKeys.FORM_EL_NAME)) {
            // An empty result means nothing more is inserted. Containers already created during
            // this loop stay in the model, since the check runs one element at a time.
            return new ObjectArray();
          }
          lParent = lParent.getParent();
        }
      }
      insertFixedNode( insertedTag.getName());
    }
    return insertedElements;
  }

  private void insertFixedNode( String insertedTag)
  {
      // The new node is created in the document's content namespace, whatever namespace the
      // current element came from.
      ONode node = _mViewDocument.createNode( _mViewDocument.getContentNamespace(), insertedTag);

      ((GenericNode)node).setFlag((short) 3);
      ((GenericNode)node).setFlag((short) 4);

      // Gather the source DOM node that is associated with the parent.
      Node sourceNode = _mParent.getSourceNode();
      ((GenericNode)node).setFixedDomNodeSource(sourceNode);

      // Insert the element in the Parent.
      int currentPos = _mParent.indexOf(_mCurrent);
      if (currentPos != -1) {
        if (node.getQualifiedName().equalsIgnoreCase(HtmlMetadataKeys.BODY_EL_NAME)) {
          // This flag stays true for the life of the fixer and later disables the metadata
          // exception check for span and div below html.
          _mBodyInserted = true;
        }
        applyAttributesToInsertedElement(node);
        // The wrapper goes in before the current node is moved, so currentPos is still correct
        // when it is used as the insertion index.
        insertChildAt( _mParent, node, currentPos);
        // Reparent the current element below the new node.
        appendChildTo( node, _mCurrent);
        // Register with the current viewDocument if the source node has no view node yet.
        if (null == _mViewDocument.getViewNodesFromSourceNode(sourceNode)) {
          // The synthetic node shares the parent's source DOM node. It becomes the view node for
          // that source node only when no view node is registered yet, so an existing mapping is
          // never replaced.
          _mViewDocument.mapSourceNodeToViewNode(sourceNode, node);
        }
        // Nested inserts and later exsistingFixWorks calls work against the newly inserted
        // container from here on.
        _mParent = node;
      }
  }

  /**
   * Test to see if there is an existing fix that works.
   */
  private boolean exsistingFixWorks(ElementDef elementDef)
  {
    // step 1. See if we can finds a fix left-backsibling.
    int pos = _mParent.indexOf(_mCurrent);
    // Step 1 runs only when the current node has a left neighbour. The search then descends only
    // through the first child of each synthetic node and never backtracks.
    if (pos > 0) {
      ONode backSibling = getPreviousSibling(pos);

      while (backSibling != null) {
        // Flag 3 is one of the two flags insertFixedNode sets on every node it synthesizes. The
        // search stops at the first sibling that is not synthetic.
        if (!backSibling.getFlag((short) 3)) {
          // We did not locate a synthetic element so we need to space out.
          break;
        }
        // We have a flag set and a fixer tag appended already - we need to recurse
        // and test it.  This is just a simple left hand recursion with no back tracking
        if (elementDef == null ||
            oracle.jdevimpl.webapp.model.content.GrammarUtils.canBeParent(getGrammarResolver(), backSibling, elementDef) ||
                isFixerException(backSibling.getName(), elementDef.getName())) {
          // shift any sibling nodes that stumbled on to their correct home
          appendNodes(backSibling, pos);
          // Back off of the parent <-> child relationship before we bind with the new parent.
          removeChild( _mParent, _mCurrent);
          // And we have a fix just apply the appropriate node - we don't need to
          // fully iterate to the last child recursively since we are at the model
          // level we just need to apply to current what is at backsibling.
          appendChildTo( backSibling, _mCurrent);
          return true; // we if find a fix we are done
        }
        // We have a flag and it is a candidate but does not fit.  We need to backup and cursor and test
        // the first position.
        if( backSibling.getChildCount() > 0)
          backSibling = backSibling.getChildAt( 0);
        else
          backSibling = null;
      }
    }

    // step 2. See if we can find a fix right-backsibling
    pos = _mParent.indexOf(_mCurrent);
    // Step 2 runs only when the current node is first and has at least one sibling. In that case
    // the current node is inserted at index 0 of a synthetic node that follows it.
    if (pos == 0 && _mParent.getChildCount() > 1) {
      // If we are position 0 and have a next sibling then we can see if a good fix has been capped on the
      // back side.  (A good catch)
      ONode backSibling = getNextSibling();

      while (backSibling != null) {
        if (!backSibling.getFlag((short) 3)) {
          // We did not locate a synthetic element so we need to space out.
          break;
        }
        // We have a flag set and a fixer tag appended already - we need to recurse
        // and test it.  This is just a simple left hand recursion with no back tracking
        if (elementDef == null ||
            oracle.jdevimpl.webapp.model.content.GrammarUtils.canBeParent(getGrammarResolver(), backSibling, elementDef) ||
                isFixerException( backSibling.getName(), elementDef.getName())) {
          // Mopping up here ...
          insertNodes(backSibling);
          // Back off of the parent <-> child relationship before we bind with the new parent.
          removeChild( _mParent, _mCurrent);
          insertChildAt( backSibling, _mCurrent, 0);
          return true; // we if find a fix we are done
        }
        // We have a flag and it is a candidate but does not fit.  We need to backup and cursor and test
        // the first position.
        if( backSibling.getChildCount() > 0)
          backSibling = backSibling.getChildAt( 0);
        else
          backSibling = null;
      }
    }

    // A false result means the tree has not been changed by either step.
    return false; // we didn't find a fix
  }

  /**
   * Handle top level model based fixing logic.  Here we make the assumption that we are at the top level
   * and perform fully recursive top level fixing.
   * @return true if the element has been handled here
   */
  private boolean handleTopLevelFixingUseCase( String prefix, String namespace, String localname, String qname, ElementDef tagCurrent)
    throws Exception
  {
    // Html, body and head elements are never wrapped
    if (localname.equalsIgnoreCase(HtmlMetadataKeys.HTML_EL_NAME))
      return true;

    if (localname.equalsIgnoreCase(HtmlMetadataKeys.BODY_EL_NAME))
      return true;

    if (localname.equalsIgnoreCase(HtmlMetadataKeys.HEAD_EL_NAME))
      return true;

    // Only at document level is body tried as the default container for an element that fits
    // neither head nor body directly.
    if (_mParent.getOContentType() == 0) {
      // First see if the Head element matches ..., we are at a model doc level.
      ElementDef tag = GrammarUtils.getElementDef(getGrammarResolver(), namespace, HtmlMetadataKeys.HEAD_EL_NAME);
      if (GrammarQueryUtil.canBeParent(getGrammarResolver(), tag, tagCurrent))
        return true;

      // Now see if body will fly ...
      tag = GrammarUtils.getElementDef(getGrammarResolver(), namespace, HtmlMetadataKeys.BODY_EL_NAME);
      if (GrammarQueryUtil.canBeParent(getGrammarResolver(), tag, tagCurrent))
        return true;

      // Clean up the sibling structure by reparenting the nodes on the left or right
      // before we just insert the Body element.  The following is the test for left/right adoptions ..
      if( exsistingFixWorks( tagCurrent))
        return true;

      // Next check to see if the body element and its descendents are suitable for our current nodes.
      if (!GrammarQueryUtil.canBeAncestor(getGrammarResolver(), tag, tagCurrent))
        return true;

      // Now we build our nodes up toward a suitable child of body ...
      insertMissingNestedContainerElements(getGrammarResolver().getGrammarForNamespace(namespace),
                                           prefix,
                                           tagCurrent,
                                           getGrammarResolver().getGrammarForNamespace(namespace),
                                           tag, true);
      // Now autofix or exit whichever comes first.
      return true;
    }
    return false;
  }

  private final ONode getPreviousSibling( int pos) {
    int offSet = 1;
    // Walks left from pos and skips text nodes (content type 2). Example: with pos 3 and children
    // [elem, text, text, cur], the result is index 0. When no non-text node is left, the result is
    // null.
    ONode backSibling = pos-offSet > -1
      ? _mParent.getChildAt(pos-offSet)
      : null;
    offSet++;
    // skip text nodes
    while (backSibling != null && backSibling.getOContentType() == 2) {
      backSibling = pos-offSet > -1
        ? _mParent.getChildAt(pos-offSet)
        : null;
      offSet++;
    }
    return backSibling;
  }

  private final ONode getNextSibling() {
    int offSet = 1;
    // The index starts at 1 because getNextSibling is only called when the current node sits at
    // index 0. The > bound keeps offSet below getChildCount.
    ONode backSibling = _mParent.getChildCount() > offSet
      ? _mParent.getChildAt(offSet)
      : null;
    offSet++;
    // skip text nodes
    while (backSibling != null && backSibling.getOContentType() == 2) {
      backSibling = _mParent.getChildCount() > offSet
        ? _mParent.getChildAt(offSet)
        : null;
      offSet++;
    }
    return backSibling;
  }

  private final void appendNodes(ONode backSibling, int pos) {
    int offSet = 1;
    ONode lNode = pos-offSet > -1
      ? _mParent.getChildAt(pos-offSet)
      : null;
    // pos stays fixed while the loop removes the node at pos-1. The node before it then slides
    // into the same index, so each pass looks at the next text node to the left.
    while (lNode != null && lNode.getOContentType() == 2) {
      // Move the preceding text node into the sibling.
      removeChild(_mParent, lNode);
      // Appending keeps the text nodes in their original relative order inside the sibling only
      // because of the right-to-left scan: the nearest text node is moved first and ends up first.
      appendChildTo(backSibling, lNode);
      lNode = pos-offSet > -1
        ? _mParent.getChildAt(pos-offSet)
        : null;
    }
  }

  private final void insertNodes(ONode backSibling) {
    int offSet = 1;
    ONode lNode = _mParent.getChildCount() >= offSet
      ? _mParent.getChildAt(offSet)
      : null;
    while (lNode != null && lNode.getOContentType() == 2) {
      removeChild(_mParent, lNode);
      // Each text node taken from index 1 is inserted at position 0 of the sibling, so it ends up
      // before any existing children, and before the current node once that node is inserted at 0.
      insertChildAt(backSibling, lNode, 0);
      lNode = _mParent.getChildCount() >= offSet
        ? _mParent.getChildAt(offSet)
        : null;
    }
  }
}
