package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.util.Vector;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class implements an inline style transformation like bold, italic and
 * font styling.  These styles apply to only a stretch of text in the page.
 **/
public class InlineStyleTransformation
  implements Transformation {
  /**
   * Sets the StyleTransformationHelper
   **/
  public void setStyleTransformationHelper(StyleTransformationHelper styleHelper) {
    // The helper supplies the style element, its metadata key and the match tests; every transform
    // method dereferences it, so it must be set before canTransform or doTransform runs.
    _mHelper = styleHelper;
  }

  /**
   * Determines if this transformation can be executed on the given range.
   **/
  public boolean canTransform(final XmlView     xmlView,
                              final DomRange    range) {
    TransformationUtil.TransformationRange tRange =
                         TransformationUtil.getTransformationRangeFromDomRange(range);
    Node startNode = tRange.getStartNode();
    int startOffset = tRange.getStartOffset();
    Node endNode = tRange.getEndNode();
    int endOffset = tRange.getEndOffset();

    WebAppMetadataResolver resolver =
      (WebAppMetadataResolver) xmlView.getXmlMetadataResolver();

    // Check to see if the range is within one tree
    if (startNode == endNode) {
      // Both corners share one node, so only that node's offsets matter and no splitting of
      // ancestors is needed.
      return checkTransformWithin(xmlView, resolver, startNode,
                                  startOffset, endOffset);
    }

    // Determine the common ancestor
    Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, endNode);

    // Corners in different subtrees: the left path, right path and the siblings between them under
    // the common ancestor are all checked.
    return checkTransformAcross(xmlView, resolver, commonAncestor,
                                startNode, startOffset, endNode, endOffset);
  }

  /**
   * Performs the transformation.
   **/
  public DomRange doTransform(final XmlView     xmlView,
                              final Document    doc,
                              final DomRange    range)
    throws XmlCommitException {
    TransformationUtil.TransformationRange tRange =
                         TransformationUtil.getTransformationRangeFromDomRange(range);
    Node startNode = tRange.getStartNode();
    int startOffset = tRange.getStartOffset();
    Node endNode = tRange.getEndNode();
    int endOffset = tRange.getEndOffset();

    WebAppMetadataResolver resolver =
      (WebAppMetadataResolver) xmlView.getXmlMetadataResolver();

    // A range with a missing corner, or one anchored on the document node, cannot be wrapped in
    // style content, so nothing is changed.
    if (startNode == null || endNode == null ||
        startNode == doc || endNode == doc) {
      return range;
    }

    // Save the new selection corners, these are specifed as nodes that were
    // styled
    _mRtnRange = new TransformationUtil.TransformationRange();
    // The return range starts anchored on the document itself; that value is a sentinel meaning
    // "not set yet", and every later step sets a corner only while it still points at doc.
    _mRtnRange.setStart(doc,  0);
    _mRtnRange.setEnd(doc,  0);

    // Check to see if the range is within one tree
    if (startNode == endNode) {
      transformWithin(xmlView, resolver, doc, startNode, startOffset, endOffset,
                      null, false, 0);
    } else {
      // Determine the common ancestor
      Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, endNode);
      // The common ancestor bounds both upward walks; nodes between the two corner paths are its
      // children.
      transformAcross(xmlView, resolver, doc, commonAncestor,
                      startNode, startOffset, endNode, endOffset);
    }

    // If either corner was never moved off the document sentinel, no styled node was recorded, so
    // the caller's original range is handed back unchanged.
    if (_mRtnRange.getStartNode() == doc ||
        _mRtnRange.getEndNode() == doc) {
      return range;
    }

    return TransformationUtil.getDomRangeFromTransformationRange(_mRtnRange);
  }

  /**
   * Recursive method to do the styling if the range is within one tree.
   **/
  private void transformWithin(final XmlView             xmlView,
                               final WebAppMetadataResolver resolver,
                               final Document            doc,
                               Node                      startNode,
                               int                       startOffset,
                               int                       endOffset,
                               Node                      styleContent,
                               boolean                   inserted,
                               int                       whichTree)
    throws XmlCommitException {
    // Check to see if this is a text node
    if (XmlDomUtils.isTextNode(startNode)) {
      // May or may not require splitting
      Text textContent = (Text) startNode;
      int length = textContent.getLength();
      Node parent = textContent.getParentNode();

      // This is the case can split at start and end offset
      if (startOffset == 0 && endOffset == length && XmlDomUtils.getChildCount(parent) == 1) {
        // Need to check to see if any of the ancestors are the same as
        // style content and use if available
        Node sc = getStyleContentAncestorIfAny(xmlView, startNode);
        // An enclosing style element of the same key is reused instead of nesting a second one.
        if (sc != null) {
          styleContent = _mHelper.getStyleSupportedNode(xmlView, doc, sc);
        } else {
          // Create style content node first if it needs to be
          if (styleContent == null) {
            styleContent = _mHelper.getStyleSupportedNode(xmlView, doc, null);
          }
          // When styleContent is already the parent, the text is already wrapped and moving it
          // would be a no-op.
          if (styleContent != parent) {
            // Not in style content so put style content around it
            DomPosition pos = XmlDomUtils.createDomPosition(textContent.getParentNode(),
                                DomUtils.getChildIndex(textContent));
            xmlView.getBaseModel().insertNode(styleContent, pos, false);
            // The insert may already have detached the text node, so it is removed from the old
            // parent only while still attached.
            if (textContent.getParentNode() != null) {
              parent.removeChild(textContent);
            }
            styleContent.appendChild(textContent);
          }
        }
      } else {
        // Need to split

        // Create the string for the start part
        String firstHalf = null;
        if (startOffset != 0) {
          firstHalf = textContent.substringData(0, startOffset);
        }

        // Create the string for the second part
        String secondHalf = null;
        if (endOffset < length) {
          secondHalf = textContent.substringData(endOffset, length - endOffset);
        }

        // Create the string for the middle part
        String middle = null;
        // A collapsed range at the very end yields an empty middle; substringData at offset ==
        // length with count 0 would also return "", so this keeps the empty case explicit.
        if (startOffset == length && endOffset - startOffset == 0) {
          middle = "";
        } else {
          middle = textContent.substringData(startOffset, endOffset - startOffset);
        }

        // Create all the nodes, these are the text nodes
        Text middleTextContent = doc.createTextNode(middle);
        Text firstTextContent = null;
        if (firstHalf != null) {
          firstTextContent = doc.createTextNode(firstHalf);
        }

        Text secondTextContent = null;
        if (secondHalf != null) {
          secondTextContent = doc.createTextNode(secondHalf);
        }

        // Create the style content if it needs to be
        if (styleContent == null) {
          styleContent =
            _mHelper.getStyleSupportedNode(xmlView, doc, null);
        }

        // Append the new middle style content to the style content
        styleContent.appendChild(middleTextContent);

        // New nodes are inserted right to left before the original text so each insert has a
        // stable reference: second half, then style content, then first half. For "abcdef" with
        // offsets 2..4 the result is "ab", <style>"cd"</style>, "ef".
        Node refChild = textContent;
        if (secondTextContent != null) {
          parent.insertBefore(secondTextContent, refChild);
          refChild = secondTextContent;
        }

        parent.insertBefore(styleContent, refChild);
        refChild = styleContent;

        if (firstTextContent != null) {
          parent.insertBefore(firstTextContent, refChild);
        }

        // The original text is dropped only after its three pieces are in place.
        parent.removeChild(textContent);

        // From here on the styled middle text is the node the return range refers to.
        textContent = middleTextContent;
      }

      // whichTree is 0 for a range inside one subtree, -1 for the left path and 1 for the right
      // path; the left path may set only the start, the right only the end.
      if (_mRtnRange.getStartNode() == doc &&
          (whichTree == 0 || whichTree == -1)) {
        _mRtnRange.setStart(textContent, 0);
      }
      if (_mRtnRange.getEndNode() == doc &&
          (whichTree == 0 || whichTree == 1)) {
        _mRtnRange.setEnd(textContent, textContent.getLength());
      }
    } else {
      // Not a text node, get all the children and process them
      int count = endOffset - startOffset;

      // Check for empty element case first
      if (count == 0) {
        // An empty range in an element that may hold the style element gets an empty style element
        // inserted at the caret, which also becomes both corners.
        if (TransformationUtil.canHaveParent(resolver, startNode, _mHelper.getMetadataKey())) {
          // Create style content and insert it at the required offset and we are done
          styleContent = _mHelper.getStyleSupportedNode(xmlView, doc, null);
          DomPosition pos = XmlDomUtils.createDomPosition(startNode, startOffset);
          xmlView.getBaseModel().insertNode(styleContent, pos, false);

          if (_mRtnRange.getStartNode() == doc &&
              (whichTree == 0 || whichTree == -1)) {
            _mRtnRange.setStart(styleContent, 0);
          }
          if (_mRtnRange.getEndNode() == doc &&
              (whichTree == 0 || whichTree == 1)) {
            _mRtnRange.setEnd(styleContent, 0);
          }

          return;
        } else if (startOffset == 0 && endOffset == 0) {
          // Check to see if this is style content
          if (_mHelper.isSameAsStyleContent(xmlView, startNode)) {
            // The return value is discarded; the call is made for its effect on an existing style
            // node at the caret.
            _mHelper.getStyleSupportedNode(xmlView, doc, startNode);

            return;
          }
        }
      }

      // Special case, all children are to be inside the same element, still need to check if is already in style content
      if (startOffset == 0 &&
          endOffset == XmlDomUtils.getChildCount(startNode) &&
          _mHelper.isSameAsStyleContent(xmlView, startNode) &&
          _mHelper.getMetadataKey().equals(xmlView.getNodeXmlKey(startNode))) {
        // Need to check to see if any of the ancestors are the same as
        // style content and use if available
        Node sc = getStyleContentAncestorIfAny(xmlView, startNode);
        if (sc != null) {
          styleContent = _mHelper.getStyleSupportedNode(xmlView, doc, sc);
        } else {
          styleContent = _mHelper.getStyleSupportedNode(xmlView, doc, startNode);
        }
      } else {
        // Get the first child to be manipulated
        Node child = DomUtils.getChildAtIndex(startNode, startOffset);
        Node nextChild;

        // Process each child
        while (count > 0 && child != null) {
          // Save the next child
          nextChild = child.getNextSibling();

          // Check to see if current content styled node can be inside
          boolean canBeInside = true;
          // The check range 0..count-1 becomes 0..-1 for an element with no children, which
          // canTreeBeInsideImpl treats as nothing to check.
          if (resolver.allowsChildren(child)) {
            canBeInside = canTreeBeInside(xmlView, resolver, child, 0,
                                          XmlDomUtils.getChildCount(child) - 1);
          } else {
            canBeInside = canTreeBeInside(xmlView, resolver, child, 0, 0);
          }

          // A child that may not sit inside the style element breaks the current run: its own
          // children are styled separately and the next allowed child starts a new style element.
          if (!canBeInside) {
            // All bets are off, we need to split the tree
            // Need to check for the case when child is actually styling content
            if (_mHelper.isSameAsStyleContent(xmlView, child)) {
              _mHelper.getStyleSupportedNode(xmlView, doc, child);
            } else {
              int ccount = 0;
              if (resolver.allowsChildren(child)) {
                ccount = XmlDomUtils.getChildCount(child);
              }

              if (ccount > 0) {
                transformWithin(xmlView, resolver, doc, child, 0, ccount,
                                null, false, whichTree);
              }
            }

            // Mark the fact we have no style content nor insertion
            styleContent = null;
            inserted = false;
          } else {
            // A matching style element met while no run is open is stripped instead of being moved
            // into a new wrapper.
            if (_mHelper.isSameAsStyleContent(xmlView, child) &&
                styleContent == null) {
              // Note: child can be a style content node but the value of its
              // attribute can be different. In that case, we want only to strip
              // off the old style and not strip off from its next neighbors
              _mHelper.getStyleSupportedNode(xmlView, doc, child);
              removeElement(xmlView, resolver, child, false,
                            _mHelper.checkForDescendantWithSameAttrValue(xmlView, child));
            } else if (!inserted && XmlDomUtils.isEmptyTextNode(child)) {
              // White space starts no style element (it sits between blocks).
            } else {
              // Create style content node first if it needs to be
              if (styleContent == null) {
                // The helper may return the child itself as the wrapper, in which case the child
                // is not moved into it.
                styleContent = _mHelper.getStyleSupportedNode(xmlView, doc, child);
                inserted = false;
              }

              if (styleContent != child) {
                // Need to insert the style content node
                if (!inserted) {
                  int idx = DomUtils.getChildIndex(child);
                  DomPosition pos = XmlDomUtils.createDomPosition(startNode, idx);
                  xmlView.getBaseModel().insertNode(styleContent, pos, false);
                  inserted = true;
                }

                // Move this child into style content node
                if (child.getParentNode() != null) {
                  startNode.removeChild(child);
                }
                styleContent.appendChild(child);
              }

              // Remove styling if needs to be
              removeElement(xmlView, resolver, child, true, false);
            }
          }

          // Get next child
          child = nextChild;
          count--;
        }
      }

      // A style element handed in stays out of the page when only white space followed (white
      // space starts none), so it cannot be a corner.
      if (_mRtnRange.getStartNode() == doc &&
          (whichTree == 0 || whichTree == -1) &&
          styleContent != null && styleContent.getParentNode() != null) {
        _mRtnRange.setStart(styleContent, 0);
      }
      // Unlike the start, the end is overwritten on every call so it follows the last style
      // element produced.
      if ((whichTree == 0 || whichTree == 1) &&
          styleContent != null) {
        _mRtnRange.setEnd(styleContent, XmlDomUtils.getChildCount(styleContent));
      }
    }
  }

  /**
   * Recursive method to do the styling if the range is within one tree.
   **/
  private void transformWithinRightTree(final XmlView             xmlView,
                                        final WebAppMetadataResolver resolver,
                                        final Document            doc,
                                        final Node                startNode,
                                        final int                 startOffset,
                                        final int                 endOffset,
                                              Node                styleContent,
                                              boolean             inserted)
    throws XmlCommitException {
    // Node has to have children
    Node child = DomUtils.getChildAtIndex(startNode, endOffset - 1);
    Node prevChild;

    int count = endOffset - startOffset;

    // Process each child
    while (count > 0 && child != null) {
      // Save the previous child
      prevChild = child.getPreviousSibling();

      // Check to see if current content styled node can be inside
      boolean canBeInside = true;
      if (resolver.allowsChildren(child)) {
        canBeInside = canTreeBeInside(xmlView, resolver, child, 0,
                                      XmlDomUtils.getChildCount(child) - 1);
      } else {
        canBeInside = canTreeBeInside(xmlView, resolver, child, 0, 0);
      }

      if (!canBeInside) {
        // All bets are off, we need to split the tree
        int ccount = 0;
        if (resolver.allowsChildren(child)) {
          ccount = XmlDomUtils.getChildCount(child);
        }

        if (ccount > 0) {
          // whichTree 1 because this runs only for the right-hand path.
          transformWithin(xmlView, resolver, doc, child, 0, ccount,
                          null, false, 1);
        }

        // Mark the fact we have no style content nor insertion
        styleContent = null;
        inserted = false;
      } else {
        // Create style content node first if it needs to be
        if (styleContent == null) {
          styleContent = _mHelper.getStyleSupportedNode(xmlView, doc, child);
          inserted = false;
        }

        if (styleContent != child) {
          // Need to insert the style content node
          if (!inserted) {
            int idx = DomUtils.getChildIndex(child);
            DomPosition pos = XmlDomUtils.createDomPosition(startNode, idx);
            xmlView.getBaseModel().insertNode(styleContent, pos, false);
            inserted = true;
          }

          // Move this child into style content node
          if (child.getParentNode() != null) {
            startNode.removeChild(child);
          }
          DomUtils.insertChildAtIndex(child, styleContent, 0);
        }

        // Remove styling if needs to be
        removeElement(xmlView, resolver, child, false, false);
      }

      // Get previous child
      child = prevChild;
      count--;
    }
  }

  /**
   * Recursive method to do the styling if the range is accross trees.
   **/
  private void transformAcross(final XmlView            xmlView,
                               final WebAppMetadataResolver resolver,
                               final Document           doc,
                               final Node               commonAncestor,
                               final Node               startNode,
                               final int                startOffset,
                               final Node               endNode,
                                     int                endOffset)
    throws XmlCommitException {
    // First process from the left
    Node leftStyleContent = null;
    boolean startNodeHandled = false;
    Node start1 = startNode;
    int offset = startOffset;
    // Left pass: climbs from the start node toward the common ancestor, styling everything to the
    // right of the path at each level.
    while (start1 != null && start1 != commonAncestor) {
      if (!startNodeHandled) {
        // Check to see if this can only be a child or parent of style content
        boolean handleHere = false;
        boolean splitIt = false;
        if (_mHelper.isSameAsStyleContent(xmlView, start1)) {
          handleHere = true;
          splitIt = !_mHelper.hasSameAttributeAsStyleContent(xmlView, start1);
        } else {
          // Check to see if current node and its children can be inside
          // style content
          boolean canBeInside = true;
          if (resolver.allowsChildren(start1)) {
            if (start1 == startNode) {
              canBeInside = canTreeBeInside(xmlView, resolver, start1,
                                            offset,
                                            XmlDomUtils.getChildCount(start1) - 1);
            } else {
              // Above the start node, offset is the index of the child on the path, so only
              // siblings after it (offset+1 onward) are checked.
              canBeInside = canTreeBeInside(xmlView, resolver, start1,
                                            offset + 1,
                                            XmlDomUtils.getChildCount(start1) - 1);
            }
          } else {
            canBeInside = canTreeBeInside(xmlView, resolver, start1, 0, 0);
          }

          if (!canBeInside) {
            splitIt = true;
            handleHere = true;
          }
        }

        if (handleHere && splitIt) {
          int nextIndex = offset;

          if (start1 != startNode) {
            // Split
            int beforeChildCount = XmlDomUtils.getChildCount(start1);
            // splitDeep cuts the branch at the start position up to start1 and returns the top of
            // the cut-off part, which is then wrapped in the left style element.
            Node topSplitNode = ModelDomUtil.splitDeep(startNode, startOffset, start1, true, true);
            if (topSplitNode != null) {
              // Create left style content if it needs to be
              if (leftStyleContent == null) {
                leftStyleContent =
                  _mHelper.getStyleSupportedNode(xmlView, doc, null);
              }
              leftStyleContent.appendChild(topSplitNode);
              int indexToInsert = 0;

              int afterChildCount = XmlDomUtils.getChildCount(start1);
              // If the child count did not change, the split produced no new sibling inside
              // start1, so offset is advanced past the child on the path.
              if (beforeChildCount == afterChildCount) {
                // This ensures that child at offset changes with split
                offset++;
                indexToInsert = offset;
              } else {
                indexToInsert = offset;
              }

              // Offset at or past the end means the wrapper goes last and no siblings remain,
              // marked by nextIndex -1.
              if (offset >= afterChildCount) {
                // Insert as last node
                DomPosition pos = XmlDomUtils.createDomPosition(start1, afterChildCount);
                xmlView.getBaseModel().insertNode(leftStyleContent, pos, false);
                nextIndex = -1;
              } else {
                // Just insert the split node
                DomPosition pos = XmlDomUtils.createDomPosition(start1, offset);
                xmlView.getBaseModel().insertNode(leftStyleContent, pos, false);
                nextIndex = offset + 1;
              }

              if (_mRtnRange.getStartNode() == doc) {
                Node rtnNode = XmlDomUtils.getLeftMostDescendant(resolver, leftStyleContent);
                _mRtnRange.setStart(rtnNode, 0);
              }
            } else {
              nextIndex = offset + 1;
            }
          }

          // Process all the remaining children if any
          int count = 0;
          if (resolver.allowsChildren(start1)) {
            count = XmlDomUtils.getChildCount(start1);
          }

          if (nextIndex != -1 && nextIndex < count) {
            if (leftStyleContent == null) {
              // Starting at index 0 lets the helper reuse start1 itself as the wrapper when
              // appropriate.
              if (nextIndex == 0) {
                leftStyleContent =
                  _mHelper.getStyleSupportedNode(xmlView, doc, start1);
              } else {
                leftStyleContent =
                  _mHelper.getStyleSupportedNode(xmlView, doc, null);
              }
              // When the helper returned start1, the whole node is already the style element and
              // its children need no wrapping.
              if (leftStyleContent != start1) {
                // leftStyleContent may be child at nextIndexth place of
                // start1 due to splitDeep
                transformWithin(xmlView, resolver, doc, start1, nextIndex, count, leftStyleContent, false, -1);
              }
            } else {
              transformWithin(xmlView, resolver, doc, start1, nextIndex,
                              count, leftStyleContent, true, -1);
            }
          }

          // We are done with this node
          startNodeHandled = true;
        } else if (handleHere) {
          // Left most node is style content, add it to the return list and
          // skip it later
          leftStyleContent =
            _mHelper.getStyleSupportedNode(xmlView, doc, start1);
          startNodeHandled = true;
          removeElement(xmlView, resolver, leftStyleContent, false,
                        _mHelper.checkForDescendantWithSameAttrValue(xmlView, leftStyleContent));
        }
      } else {
        // Next node on left most is not style content
        int count = 0;
        if (resolver.allowsChildren(start1)) {
          count = XmlDomUtils.getChildCount(start1);
        }
        // After the first handled level, only siblings right of the path child are styled, each
        // level independently.
        int off = offset + 1;
        if (off < count) {
          transformWithin(xmlView, resolver, doc, start1, off, count, null, false, 1);
        }
      }

      // The walk stops just below the common ancestor so start1 ends as the ancestor's child on
      // the left path.
      Node parent = start1.getParentNode();
      if (parent == commonAncestor) {
        break;
      } else if (parent != null) {
        offset = DomUtils.getChildIndex(start1);
      }

      start1 = parent;
    }

    // Process from the right
    Node rightStyleContent = null;
    boolean endNodeHandled = false;
    Node start2 = endNode;
    offset = endOffset;
    while (start2 != null && start2 != commonAncestor) {
      if (!endNodeHandled) {
        // Check to see if this can only be a child or parent of style content
        boolean handleHere = false;
        // Unlike the left pass, splitIt starts true here; only style content of the same value
        // turns it off.
        boolean splitIt = true;
        if (_mHelper.isSameAsStyleContent(xmlView, start2)) {
          handleHere = true;
          splitIt = !_mHelper.hasSameAttributeAsStyleContent(xmlView, start2);
        } else {
          // Check to see if current node and its children can be inside
          // style content
          boolean canBeInside = true;
          if (resolver.allowsChildren(start2)) {
            // Children 0..offset-1 are the ones left of the end position.
            canBeInside = canTreeBeInside(xmlView, resolver, start2, 0, offset - 1);
          } else {
            canBeInside = canTreeBeInside(xmlView, resolver, start2, 0, 0);
          }

          if (!canBeInside) {
            splitIt = true;
            handleHere = true;
          }
        }

        if (handleHere && splitIt) {
          if (start2 != endNode) {
            // Split
            Node topSplitNode = ModelDomUtil.splitDeep(endNode, endOffset, start2, false, true);
            if (topSplitNode != null) {
              // Create right style content if it needs to be
              if (rightStyleContent == null) {
                rightStyleContent =
                  _mHelper.getStyleSupportedNode(xmlView, doc, null);
              }
              rightStyleContent.appendChild(topSplitNode);
              DomPosition pos = XmlDomUtils.createDomPosition(start2, offset);
              xmlView.getBaseModel().insertNode(rightStyleContent, pos, false);

              if (_mRtnRange.getEndNode() == doc) {
                _setEndRtnRange(resolver, rightStyleContent);
              }
            }
          }

          // Process all the remaining children if any
          if (offset > 0) {
            if (rightStyleContent == null) {
              // Covering all children lets the helper reuse start2 itself as the wrapper.
              if (offset == XmlDomUtils.getChildCount(start2)) {
                rightStyleContent =
                    _mHelper.getStyleSupportedNode(xmlView, doc, start2);
              } else {
                rightStyleContent =
                    _mHelper.getStyleSupportedNode(xmlView, doc, null);
              }
              if (rightStyleContent != start2) {
                // rightStyleContent may be child at offsetth place of start2
                // due to splitDeep
                transformWithin(xmlView, resolver, doc, start2, 0, offset, rightStyleContent, false, 1);
              }
            } else {
              // Move nodes from back
              transformWithinRightTree(xmlView, resolver, doc, start2, 0, offset,
                                       rightStyleContent, true);
            }
          }

          // We are done with this node
          endNodeHandled = true;
        } else if (handleHere) {
          // Right most node is style content, add it to the return list and
          // skip it later
          rightStyleContent =
            _mHelper.getStyleSupportedNode(xmlView, doc, start2);
          endNodeHandled = true;
        }
      } else {
        if (offset > 0) {
          // Next node on right most is not style content
          transformWithin(xmlView, resolver, doc, start2, 0, offset, null, false, 1);
        }
      }

      Node parent = start2.getParentNode();
      if (parent == commonAncestor) {
        break;
      } else if (parent != null) {
        offset = DomUtils.getChildIndex(start2);
      }

      start2 = parent;
    }

    // Now everything between start1, start2 are fully inside style content

    // Check if they are returned already
    if (start1 == commonAncestor) {
      start1 = DomUtils.getChildAtIndex(start1, startOffset);
    }

    if (start2 == commonAncestor) {
      // The end offset is exclusive, so the last child inside the range is at endOffset-1, held at
      // 0 for an empty range.
      if (--endOffset < 0) {
        endOffset = 0;
      }
      start2 = DomUtils.getChildAtIndex(start2, endOffset);
    }

    Node start1Parent = start1.getParentNode();
    Node start2Parent = start2.getParentNode();
    int start1Offset = DomUtils.getChildIndex(start1);
    int start2Offset = DomUtils.getChildIndex(start2);

    // Check to see if something needs to be inserted
    Node middleStyleContent = null;
    // Controls whether the gap between the two path nodes starts after start1; it stays false when
    // start1 cannot be wrapped.
    boolean incrementStart1Offset = true;
    if (!startNodeHandled) {
      // Move the node up
      boolean start1Removed = false;
      Node leftTopSplitNode = null;
      if (startNode == commonAncestor) {
        leftTopSplitNode = start1;
        start1Removed = true;
        // Check to see if this tree passes for style content tree
        int count = 0;
        boolean canBeInside;
        if (resolver.allowsChildren(start1)) {
          count = XmlDomUtils.getChildCount(start1);
          canBeInside = canTreeBeInside(xmlView, resolver, start1, 0, count - 1);
        } else {
          canBeInside = canTreeBeInside(xmlView, resolver, start1, 0, 0);
        }

        if (!canBeInside) {
          leftTopSplitNode = null;
          incrementStart1Offset = false;
        }
      } else {
        Node p = start1.getParentNode();
        int childcnt = XmlDomUtils.getChildCount(p);
        // Child counts before and after show whether splitDeep detached start1's branch from p,
        // which decides where the wrapper goes back.
        leftTopSplitNode = ModelDomUtil.splitDeep(startNode, startOffset, start1.getParentNode(), true, true);
        int aftercnt = XmlDomUtils.getChildCount(p);
        if (leftTopSplitNode != null &&
            childcnt != aftercnt) {
          start1Removed = true;
        }
      }

      // Move this style node up
      if (leftTopSplitNode != null) {
        // Create middleStyleContent
        if (middleStyleContent == null) {
          middleStyleContent =
            _mHelper.getStyleSupportedNode(xmlView, doc, null);
        }
        middleStyleContent.appendChild(leftTopSplitNode);
        removeElement(xmlView, resolver, middleStyleContent, false,
                      _mHelper.checkForDescendantWithSameAttrValue(xmlView, middleStyleContent));
        // When the branch was detached, the wrapper takes its old index; otherwise it goes right
        // after it, which also shifts the right path node one index.
        if (start1Removed) {
          DomPosition pos =
            XmlDomUtils.createDomPosition(start1Parent, start1Offset);
          xmlView.getBaseModel().insertNode(middleStyleContent,
                                            pos, false);
        } else {
          start1Offset++;
          DomPosition pos =
            XmlDomUtils.createDomPosition(start1Parent, start1Offset);
          xmlView.getBaseModel().insertNode(middleStyleContent,
                                            pos, false);
          start2Offset++;
        }

        if (_mRtnRange.getStartNode() == doc) {
          Node rtnNode = XmlDomUtils.getLeftMostDescendant(resolver, middleStyleContent);
          _mRtnRange.setStart(rtnNode, 0);
        }
      }
    } else {
      // Start1 is already either style content or can have style content as a parent
      // Assign middleStyleContent to start1
      if (start1 == leftStyleContent) {
        middleStyleContent = leftStyleContent;
      }
    }

    if (incrementStart1Offset) {
      start1Offset++;
    }

    // Process all the children in between
    if (start2Offset - start1Offset > 0) {
      int middleChildCount = start2Offset - start1Offset;

      // Process all of them with the middle style content node
      boolean middleCreatedHere = false;
      int beforeCount = 0;
      if (middleStyleContent == null) {
        middleStyleContent =
          _mHelper.getStyleSupportedNode(xmlView, doc, null);
        middleCreatedHere = true;
      } else {
        beforeCount = XmlDomUtils.getChildCount(middleStyleContent);
      }

      if (middleCreatedHere) {
        // Insert it later if it is not already in end node spot
        transformWithin(xmlView, resolver, doc, start1Parent, start1Offset, start2Offset,
                        middleStyleContent, false, 0);
      } else {
        // middleStyleContent exists
        transformWithin(xmlView, resolver, doc, start1Parent, start1Offset, start2Offset,
                        middleStyleContent, true, 0);
      }

      // Only white space in between leaves the middle style content empty and out of the page.
      if (_mRtnRange.getStartNode() == doc && middleStyleContent.getParentNode() != null) {
        Node rtnNode = XmlDomUtils.getLeftMostDescendant(resolver, middleStyleContent);
        _mRtnRange.setStart(rtnNode, 0);
      }
      if (_mRtnRange.getEndNode() == doc) {
        _setEndRtnRange(resolver, middleStyleContent);
      }

      // Check to see if all the children of start1Parent in range were moved
      int afterCount = XmlDomUtils.getChildCount(middleStyleContent);
      // If fewer children were moved than were in the gap, the middle wrapper does not span the
      // whole gap, so it is not used for merging the right side.
      if (afterCount - beforeCount < middleChildCount) {
        middleStyleContent = null;
      }
    }

    // Finally, handle all cases for start2
    if (!endNodeHandled &&
        start2.getParentNode() == start1Parent &&
        start1 != start2) {
      int newStart2Offset = DomUtils.getChildIndex(start2);
      // Move the node next to this node
      Node rightTopSplitNode = null;
      if (endNode == commonAncestor) {
        rightTopSplitNode = start2;
        // Check to see if this tree passes for style content tree
        int count = 0;
        boolean canBeInside;
        if (resolver.allowsChildren(start2)) {
          count = XmlDomUtils.getChildCount(start2);
          canBeInside = canTreeBeInside(xmlView, resolver, start2, 0, count - 1);
        } else {
          canBeInside = canTreeBeInside(xmlView, resolver, start2, 0, 0);
        }

        if (!canBeInside) {
          // There is an exception here, since start1 and start2 are in the same
          // tree and cannot have their children in the tree, there are chances all of
          // the children of start2 can be moved in rightStyleContent or starting off
          //middleStyleContent
          rightTopSplitNode = null;
          // start2 itself cannot be wrapped, so its children are styled in place and its end
          // becomes the selection end.
          transformWithin(xmlView, resolver, doc, start2, 0, count, null, false, 0);

          // End node handled
          _setEndRtnRange(resolver, start2);
        }
      } else {
        rightTopSplitNode = ModelDomUtil.splitDeep(endNode, endOffset, start2Parent, false, true);
      }

      // Move this style node up
      if (rightTopSplitNode != null) {
        // Create middleStyleContent
        boolean middleCreatedHere = false;
        if (middleStyleContent == null) {
          middleStyleContent =
            _mHelper.getStyleSupportedNode(xmlView, doc, null);
          middleCreatedHere = true;
          start2Offset = newStart2Offset;
        }
        middleStyleContent.appendChild(rightTopSplitNode);
        // A newly made middle wrapper is inserted where start2 stood, and nested style elements in
        // it are stripped.
        if (middleCreatedHere && XmlDomUtils.getChildCount(middleStyleContent) > 0) {
          DomPosition pos =
            XmlDomUtils.createDomPosition(start1Parent, start2Offset);
          xmlView.getBaseModel().insertNode(middleStyleContent,
                                            pos, false);

          // Remove any stray style content in kids
          removeElement(xmlView, resolver, middleStyleContent, false,
                        _mHelper.checkForDescendantWithSameAttrValue(xmlView, middleStyleContent));
        }

        _setEndRtnRange(resolver, middleStyleContent);
      }
    } else {
      // The right style element is merged into the middle one so adjacent runs become one element.
      if (start2 == rightStyleContent) {
        // Merge right style content with the middle style content
        if (middleStyleContent != null && XmlDomUtils.getChildCount(middleStyleContent) > 0) {
          ModelDomUtil.appendChildren(resolver, start2, middleStyleContent);

          // Remove the right style content node
          start2.getParentNode().removeChild(start2);

          // Null out the rightStyleConent since we have done this here
          rightStyleContent = null;
        }
      }
    }

    // Only need to normalize the styleCntent Nodes, middle will have the proper range
    boolean rtnSet = false;
    // Return range precedence: start comes from left, then middle, then right; the end is set by
    // each in turn, so the rightmost one present wins.
    if (leftStyleContent != null) {
      ModelDomUtil.normalize(doc, leftStyleContent);

      Node rtnNode = XmlDomUtils.getLeftMostDescendant(resolver, leftStyleContent);
      _mRtnRange.setStart(rtnNode, 0);
      // The end is set here if it is not set yet, or if its text was joined into the text before
      // it by the normalization (the text styled after an existing style element is).
      if (_mRtnRange.getEndNode() == doc ||
          _mRtnRange.getEndNode().getParentNode() == null) {
        _setEndRtnRange(resolver, leftStyleContent);
      }
      rtnSet = true;
    }

    if (middleStyleContent != null && middleStyleContent != leftStyleContent) {
      ModelDomUtil.normalize(doc, middleStyleContent);

      if (!rtnSet) {
        Node rtnNode = XmlDomUtils.getLeftMostDescendant(resolver, middleStyleContent);
        _mRtnRange.setStart(rtnNode, 0);
        _setEndRtnRange(resolver, middleStyleContent);
        rtnSet = true;
      } else {
        _setEndRtnRange(resolver, middleStyleContent);
      }
    }

    if (rightStyleContent != null) {
      ModelDomUtil.normalize(doc, rightStyleContent);

      if (!rtnSet) {
        // The right pass styled start2's content left of the right style content too.
        Node rtnNode = XmlDomUtils.getLeftMostDescendant(resolver, start2);
        _mRtnRange.setStart(rtnNode, 0);
        _setEndRtnRange(resolver, rightStyleContent);
        rtnSet = true;
      } else {
        _setEndRtnRange(resolver, rightStyleContent);
      }
    }
  }

  /**
   * Helper method to remove any style element if the node value matches
   **/
  protected void removeElement(final XmlView    xmlView,
                               final WebAppMetadataResolver resolver,
                               final Node       topNode,
                               final boolean    checkTopNode,
                               boolean checkDescendantWithSameAttrValue) {
    // Going from left to right
    int count = 0;
    if (resolver.allowsChildren(topNode)) {
      count = XmlDomUtils.getChildCount(topNode);
    }
    if (count > 0) {
      Vector childVector = new Vector();
      for (int i = 0; i < count; i++) {
        childVector.add(DomUtils.getChildAtIndex(topNode, i));
      }

      // Remove the elements from the children, get them all
      count = childVector.size();
      for (int i = 0; i < count; i++) {
        // Remove this node if according to element styling
        removeElement(xmlView, resolver, (Node)childVector.get(i), true, checkDescendantWithSameAttrValue);
      }
    }

    if (checkTopNode) {
      // Remove this node if according to element styling
      boolean unstyle = false;
      // In the attribute mode only nodes whose attribute matches the style content are unwrapped;
      // otherwise any node of the same style kind is.
      if (checkDescendantWithSameAttrValue) {
        unstyle = _mHelper.hasSameAttributeAsStyleContent(xmlView, topNode);
      } else {
        unstyle = _mHelper.isSameAsStyleContent(xmlView, topNode);
      }
      if (unstyle) {
        _mHelper.unStyleNode(xmlView, topNode);
      }
    }
  }

  /**
   * This method checks to see if any of the children from fromIndex till toIndex
   * can be inside the style content matching the current trasnformation style
   * node
   **/
  private boolean canTreeBeInside(final XmlView   xmlView,
                                  final WebAppMetadataResolver resolver,
                                  final Node      node,
                                  final int       fromIndex,
                                  final int       toIndex) {
    return canTreeBeInsideImpl(xmlView, resolver, node, fromIndex, toIndex, false);
  }

  /**
   * This method checks to see if any of the children from fromIndex till toIndex
   * can be inside the style content matching the current trasnformation style
   * node
   **/
  private boolean canTreeBeInsideImpl(final XmlView   xmlView,
                                      final WebAppMetadataResolver resolver,
                                      final Node      node,
                                      final int       fromIndex,
                                      final int       toIndex,
                                            boolean   childrenCheck) {
    boolean allowed = true;

    // Check for nodeType and hacky parents
    if (childrenCheck) {
      ElementDef edef = (ElementDef)xmlView.getBaseModel().getGrammarComponent(_mHelper.getMetadataKey());
      allowed = TransformationUtil.canBeAncestor(xmlView, edef, node);
    } else {
      allowed = TransformationUtil.canBeParent(xmlView, _mHelper.getMetadataKey(), node);
    }
    // An element that may not be inside the style content keeps the tree out of it.
    if (!allowed && XmlDomUtils.isElementNode(node)) {
      return false;
    }

    if (resolver.allowsChildren(node)) {
      int count = XmlDomUtils.getChildCount(node);
      // Out-of-range or negative indexes, such as 0..-1 for an empty element, skip the child check
      // and the result depends on nothing further.
      if (fromIndex >= 0 && toIndex >= 0 && fromIndex < count && toIndex < count) {
        for (int i = fromIndex; i <= toIndex; i++) {
          Node child = DomUtils.getChildAtIndex(node, i);

          boolean canBeInside = true;
          if (resolver.allowsChildren(child)) {
            canBeInside = canTreeBeInsideImpl(xmlView, resolver, child, 0,
                                          XmlDomUtils.getChildCount(child) - 1,
                                          true);
          } else {
              canBeInside = canTreeBeInsideImpl(xmlView, resolver, child, 0, 0, true);
          }

          if (!canBeInside) {
            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * This is helper method for canTransform to check if a transformation can occur
   * if the range is within one tree.
   **/
  private boolean checkTransformWithin(final XmlView        xmlView,
                                       final WebAppMetadataResolver resolver,
                                       final Node           startNode,
                                       final int            startOffset,
                                       final int            endOffset) {
    // Cannot be inside style content
    if (isInsideStyleContent(xmlView, startNode)) {
      return false;
    }

    // Text nodes can always be styled
    if (XmlDomUtils.isTextNode(startNode)) {
      return true;
    }

    // An empty range is always accepted because a style child can be created at the caret.
    if (startOffset == endOffset) {
      // Empty node cannot exist having style content without it being the
      // immediate children, otherwise, create style content child
      return true;
    }

    // Check to see if all the children have the same attribute as style content
    boolean allChildrenSameAsStyleContent = true;
    // If every selected child already carries the same style attribute, applying the style would
    // change nothing.
    for (int i = startOffset; i < endOffset; i++) {
      Node child = DomUtils.getChildAtIndex(startNode, i);
      if (!_mHelper.hasSameAttributeAsStyleContent(xmlView, child)) {
        allChildrenSameAsStyleContent = false;
        break;
      }
    }

    if (allChildrenSameAsStyleContent) {
      // Cannot apply style content here all children exist under style content
      // already
      return false;
    }

    return true;
  }

  /**
   * This is helper method for canTransform to check if a transformation can occur
   * if the range is across different  tree.
   **/
  private boolean checkTransformAcross(final XmlView         xmlView,
                                       final WebAppMetadataResolver resolver,
                                       final Node            commonAncestor,
                                       final Node            startNode,
                                       final int             startOffset,
                                       final Node            endNode,
                                             int             endOffset) {

    // Cannot be inside style content
    if (isInsideStyleContent(xmlView, commonAncestor)) {
      return false;
    }

    // First process from the left
    boolean leftStyleContentAncestorFound = false;
    Node start1 = startNode;
    // Both walks stop one level below the common ancestor, leaving start1 and start2 on the paths
    // as the ancestor's children.
    while (start1 != null &&
           start1 != commonAncestor &&
           start1.getParentNode() != commonAncestor) {
      Node nextSibling = null;
      if (!leftStyleContentAncestorFound) {
        if (_mHelper.hasSameAttributeAsStyleContent(xmlView, start1)) {
          leftStyleContentAncestorFound = true;
          nextSibling = start1.getNextSibling();
        }
      } else {
        nextSibling = start1.getNextSibling();
      }

      // Check for each style node if it can be converted to style content node
      while (nextSibling != null) {
        // Any sibling right of the path that is not fully styled means the transform would change
        // something.
        if (!nodeContainStyleContent(xmlView, resolver, nextSibling)) {
          // We cannot disturb top of tree, because its child cannot have style
          // content
          return true;
        }

        nextSibling = nextSibling.getNextSibling();
      }

      start1 = start1.getParentNode();
    }

    // Process from the right
    boolean rightStyleContentAncestorFound = false;
    Node start2 = endNode;
    while (start2 != null &&
           start2 != commonAncestor &&
           start2.getParentNode() != commonAncestor) {
      Node prevSibling = null;
      if (!rightStyleContentAncestorFound) {
        if (_mHelper.hasSameAttributeAsStyleContent(xmlView, start2)) {
          rightStyleContentAncestorFound = true;
          prevSibling = start2.getPreviousSibling();
        }
      } else {
        prevSibling = start2.getPreviousSibling();
      }

      // Check for each style node if it can be converted to style content node
      while (prevSibling != null) {
        if (!nodeContainStyleContent(xmlView, resolver, prevSibling)) {
          // We cannot disturb top of tree, because its child cannot have style
          // content
          return true;
        }

        prevSibling = prevSibling.getPreviousSibling();
      }

      start2 = start2.getParentNode();
    }

    // Now everything between start1, start2 are fully inside style content

    // Check if they are returned already
    if (start1 == commonAncestor) {
      start1 = DomUtils.getChildAtIndex(start1, startOffset);
    }

    if (start2 == commonAncestor) {
      if (--endOffset < 0) {
        endOffset = 0;
      }
      start2 = DomUtils.getChildAtIndex(start2, endOffset);
    }

    int start1Offset = DomUtils.getChildIndex(start1);
    int start2Offset = DomUtils.getChildIndex(start2);

    // Check to see if something needs to be inserted
    if (leftStyleContentAncestorFound) {
      start1Offset++;
    }

    if (!rightStyleContentAncestorFound) {
      start2Offset++;
    }

    if (start2Offset - start1Offset > 0) {
      Node parent = start1.getParentNode();
      for (int i = start1Offset; i < start2Offset; i++) {
        Node child = DomUtils.getChildAtIndex(parent, i);
        if (!nodeContainStyleContent(xmlView, resolver, child)) {
          // We cannot disturb top of tree, because its child cannot have style
          // content
          return true;
        }
      }
    }

    // Every node in the range already carries the style, so the transform is refused.
    return false;
  }

  /**
   * Helper method to check if this node is inside style content node or not.
   **/
  private boolean isInsideStyleContent(final XmlView    xmlView,
                                       final Node       startNode) {
    Node node = startNode;
    while (node != null) {
      if (_mHelper.isSameAsStyleContent(xmlView, node)) {
        // Check to see if this node has style content attribute
        if (_mHelper.hasSameAttributeAsStyleContent(xmlView, node)) {
          // There is an exception here, if attributed defined exists in the style class
          // then we are okay only if the attribute value matches
          return true;
        }

        // Both branches return false: a style element without the matching attribute counts as not
        // inside style content.
        if (_mHelper.isAttributeDefined(xmlView, node)) {
          return false;
        } else {
          return false;
        }
      } else if (!TransformationUtil.canBeParent(xmlView,
                                                 _mHelper.getMetadataKey(),
                                                 node)) {
        // Not hacky and not same as style content and is not a parent of style content
        // then we don't have to check anymore
        break;
      }

      node = node.getParentNode();
    }

    return false;
  }

  /**
   * Helper method to check for style content ancestor
   **/
  private Node getStyleContentAncestorIfAny(final XmlView    xmlView,
                                            final Node       startNode) {
    Node node = startNode;
    while (node != null) {
      if (_mHelper.isSameAsStyleContent(xmlView, node) &&
          _mHelper.getMetadataKey().equals(xmlView.getNodeXmlKey(node))) {
        return node;
      } else if (!TransformationUtil.canBeParent(xmlView,
                                                 _mHelper.getMetadataKey(),
                                                 node)) {
        // Not hacky and not same as style content and is not a parent of style content
        // then we don't have to check anymore
        break;
      }

      node = node.getParentNode();
    }

    return null;
  }

  /**
   * Checks to see if this entire tree can be under style content. This is
   * a costly check since it recursively goes through all the children.
   **/
  private boolean nodeContainStyleContent(final XmlView    xmlView,
                                          final WebAppMetadataResolver resolver,
                                          final Node       node) {
    // Check to see if this node has style content attribute; white space needs no style (the
    // transformation starts none for it)
    if (_mHelper.hasSameAttributeAsStyleContent(xmlView, node) ||
        XmlDomUtils.isEmptyTextNode(node)) {
      return true;
    }

    // Check if all the children can contain style content
    if (resolver.allowsChildren(node)) {
      int count = XmlDomUtils.getChildCount(node);
      if (count > 0) {
        // Since we have the count just iterate through each child
        for (int i = 0; i < count; i++) {
          Node child = DomUtils.getChildAtIndex(node, i);
          if (!nodeContainStyleContent(xmlView, resolver, child)) {
            return false;
          }
        }

        return true;
      }
    }

    // Any other leaf without the style attribute, or an element with no children, does not
    // count as styled.
    return false;
  }

  /**
   * Helper method is set the end selection anchor
   **/
  private void _setEndRtnRange(final WebAppMetadataResolver resolver,
                               final Node                   node) {
    Node rtnNode =
      XmlDomUtils.getRightMostDescendant(resolver, node);
    if (rtnNode != null) {
      int eOffset = 0;
      if (XmlDomUtils.isTextNode(rtnNode)) {
        eOffset = ((Text) rtnNode).getLength();
      } else if (resolver.allowsChildren(rtnNode)) {
        eOffset = XmlDomUtils.getChildCount(rtnNode);
      } else {
        // This could be empty element
        eOffset = DomUtils.getChildIndex(rtnNode) + 1;
        rtnNode = rtnNode.getParentNode();
      }
      _mRtnRange.setEnd(rtnNode, eOffset);
    }
  }

  // Member variables
  // Handler to the StyleTransformationHelper class
  private StyleTransformationHelper _mHelper;

  /**
   * Holds the corners of the styled region while one doTransform runs; it is reset at the start of
   * each call, so one instance must not serve two transforms at once.
   */
  private TransformationUtil.TransformationRange           _mRtnRange;
}
