package oracle.jdevimpl.webapp.view.box;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ide.util.FastStringBuffer;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.css.ActiveProperties;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CSSValuesAssigner;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;
import oracle.jdevimpl.webapp.model.css.dom.OCounter;
import oracle.jdevimpl.webapp.model.css.dom.OElementCSSInlineStyle;
import oracle.jdevimpl.webapp.model.css.dom.PropertyDecl;
import oracle.jdevimpl.webapp.model.css.level2.CSS2;
import oracle.jdevimpl.webapp.model.css.level2.CounterManager;
import oracle.jdevimpl.webapp.model.css.level2.CounterUtils;
import oracle.jdevimpl.webapp.model.css.level2.QuotesManager;

/**
 * This BoxFactory implementation is a box factory for viewing models which are 
 * based on CSS. 
 * 
 */
public class CSSBoxFactory implements BoxFactory
{
  public CSSBoxFactory()
  {
    super();
  } 

  public void init(final ONode content, CSSValuesAssigner assigner)
  {
    _mRootContent = content;
    _mAssigner = assigner;
    _mCounterManager.clear();
    _mQuotesManager.clear();
    _mLastAppliedFunctions = null;
    _mLastAppliedFunctionsOnlyBefore = true;
  }
  
  public CSSValuesAssigner<ONode> getCSSValuesAssigner()
  {
    return _mAssigner;
  }
  
  public void setCSSValuesAssigner(CSSValuesAssigner<ONode> assigner)
  {
    _mAssigner = assigner;
  }
  
  public Box createBox(final ONode content, final Box parentBox)
  { 
    // If the parent box's content is not the parent of this node, first create
    // the CSSValues of the ancestors in between, and then this node's.
    CSSValues parentCssValues = null;
    if (parentBox != null && (parentBox.getContent()) != content.getParent())
    {
      List<ONode> l = new LinkedList<ONode>();
      ONode parent = content.getParent();
      ONode pBoxContent = parentBox.getContent();
      // A parent box with no content of its own (for example an anonymous box) gives no node to
      // stop the ancestor walk at. The first child box whose content lies on this node's ancestor
      // chain is used in its place.
      if (pBoxContent == null)
      {
        // Take the content of the first child box that passes the ancestor
        // check against this content
        Box chb = parentBox.firstChild();
        while (chb != null)
        {
          ONode chn = chb.getContent();
          if (ModelQueryUtils.isAncestor(content, chn))
          {
            pBoxContent = chn;
            break;
          }
            
          chb = chb.nextBox();
        }
      }
      if (pBoxContent != null)
      {
        // Walk up from the node's parent, prepending each ancestor, so the list runs from the
        // outermost missing ancestor down to the direct parent. This order matters because each
        // ancestor's values inherit from the one before it.
        while (parent != null && parent != pBoxContent)
        {
          l.add(0, parent);
          parent = parent.getParent();
        }
        // Found, so create the needed values
        if (parent != null && !l.isEmpty())
        {
          CSSValues pcss = BoxAttrHelper.getCSSValues(parentBox.getBoxAttributes());
          // Each created CSSValues becomes the parent values of the next ancestor, so inheritance
          // flows down the chain. The last one is the parent values for this node.
          for (Iterator<ONode> iter = l.iterator(); iter.hasNext();)
          {
            ONode nd = iter.next();
            final CSSValues cv = _mAssigner.createCSSValues(nd, pcss);
            pcss = cv;
          }
          parentCssValues = pcss;
        }  
      }
    }
    if (parentCssValues == null)
    {
      parentCssValues = 
        parentBox == null ? null : BoxAttrHelper.getCSSValues(parentBox.getBoxAttributes());
    }
    // Remove the inline style display declaration if it is none.
    // Only checked for the first box, the root content or the shown content.
    if ((parentBox == null || content == _mRootContent || 
      content == parentBox.getDisplayManager().getShownContent()) && 
      content instanceof OElementCSSInlineStyle)
    {
      OCSSStyleDeclaration decl = ((OElementCSSInlineStyle)content).getStyleDeclaration();
      if (decl != null)
      {
        PropertyDecl pdecl = decl.getDeclaration("display");
        if (pdecl != null && ((Object)KeywordConstants.V_NONE).equals(pdecl.getValue()))
        {
          decl.removeDeclaration("display");
        }        
      }
    }
    CSSValues cssValues = _mAssigner.createCSSValues(content, parentCssValues);
    if (_isCollapsedWhiteSpace(content, cssValues, parentCssValues))
      return null;
    // A comment shows only through content generated for it (the invisible elements' icon).
    if (content.getOContentType() == 3 && cssValues.findPseudoElementValues(CSS2.BEFORE) == null &&
        cssValues.findPseudoElementValues(CSS2.AFTER) == null)
      return null;
    Box box = createBox(content, cssValues, parentBox);
    return box;
  }

  /**
   * Whether the node is text of white space only that CSS 2 collapses away (white-space normal or
   * nowrap) and so generates no box: it stands between blocks or at the edge of a block.
   */
  private boolean _isCollapsedWhiteSpace(ONode content, CSSValues cssValues,
                                         CSSValues parentCssValues)
  {
    if (content.getOContentType() != 2 || ((OTextContent)content).isPreformatted())
      return false;
    OCSSValue whiteSpace = cssValues.getCSSProperty("white-space");
    if (whiteSpace != KeywordConstants.V_NORMAL && whiteSpace != KeywordConstants.V_NOWRAP)
      return false;
    String text = ((OTextContent)content).getText();
    if (text.length() == 0)
      return false;
    for (int i = 0; i < text.length(); i++)
    {
      if (!TextBox.isWhitespace(text.charAt(i)))
        return false;
    }
    if (parentCssValues != null && _isInline(parentCssValues.getCSSProperty("display")) &&
        !_holdsBlock(content.getParent(), parentCssValues))
      return false;
    return _isBlockEdge(content.previous(), false, parentCssValues) &&
           _isBlockEdge(content.next(), true, parentCssValues);
  }

  /**
   * Whether the sibling (and those beyond it, past comments, white space and what is not
   * displayed) is the edge of the parent block or a block-level box, or, looking back, a br: the
   * white space after a forced break starts a line, so none of it remains where it also reaches
   * the block's end or a block.
   */
  private boolean _isBlockEdge(ONode sibling, boolean forward, CSSValues parentCssValues)
  {
    for (; sibling != null; sibling = forward ? sibling.next() : sibling.previous())
    {
      short type = sibling.getOContentType();
      if (type == 2)
      {
        if (((OTextContent)sibling).getText().trim().length() > 0)
          return false;
        continue;
      }
      if (type != 1)
        continue;
      CSSValues cssValues = _mAssigner.createCSSValues(sibling, parentCssValues);
      OCSSValue display = _recheckDisplay(sibling, cssValues.getCSSProperty("display"));
      if (display != KeywordConstants.V_NONE)
        return !_isInline(display) || _holdsBlock(sibling, cssValues) ||
               (!forward && "br".equalsIgnoreCase(sibling.getName()));
    }
    return true;
  }

  /**
   * Whether the inline element has a block-level child: its box is then made a block (as
   * InLineBox does when a block is added to it), an edge of blocks for the white space around.
   */
  private boolean _holdsBlock(ONode element, CSSValues cssValues)
  {
    for (int i = 0; i < element.getChildCount(); i++)
    {
      ONode child = element.getChildAt(i);
      if (child.getOContentType() != 1)
        continue;
      OCSSValue display = _recheckDisplay(child,
        _mAssigner.createCSSValues(child, cssValues).getCSSProperty("display"));
      if (display != KeywordConstants.V_NONE && !_isInline(display))
        return true;
    }
    return false;
  }

  private static boolean _isInline(OCSSValue display)
  {
    return display == KeywordConstants.V_INLINE || display == KeywordConstants.V_INLINE_BLOCK ||
           display == KeywordConstants.V_INLINE_TABLE;
  }

  public Box beforeContentBox(ONode content, Box contentBox)
  {
    CSSValues cssValues = BoxAttrHelper.getCSSValues(contentBox.getBoxAttributes());
    Box genContentBox = null;
    // The content box's counter functions are applied here and stay in force until afterContentBox
    // removes them. The two calls must therefore be made as a pair around the box's children.
    _applyCounterFunctions(contentBox, cssValues);
    CSSValues beforeCssValues = cssValues.findPseudoElementValues(CSS2.BEFORE);
    if (beforeCssValues != null)
    {
      // The pseudo-element's own counter functions are applied only while its content is
      // generated, then removed again. They do not leak into the children.
      _applyCounterFunctions(null, beforeCssValues);
      genContentBox = generateContentBox(content, beforeCssValues, contentBox, true);
      _removeCounterFunctions(null, beforeCssValues);
    }
    return genContentBox;
  }
  
  public Box afterContentBox(ONode content, Box contentBox)
  {
    CSSValues cssValues = BoxAttrHelper.getCSSValues(contentBox.getBoxAttributes());
    Box genContentBox = null;
    CSSValues afterCssValues = cssValues.findPseudoElementValues(CSS2.AFTER);
    if (afterCssValues != null)
    {
      _applyCounterFunctions(null, afterCssValues);
      genContentBox = generateContentBox(content, afterCssValues, contentBox, false);
      _removeCounterFunctions(null, afterCssValues);
    }
    // This balances the _applyCounterFunctions made for contentBox in beforeContentBox. It must
    // come after the ::after content so that content still sees the element's counters.
    _removeCounterFunctions(contentBox, cssValues);
    return genContentBox;
  }
  
  private Box createBox(final ONode content, CSSValues cssValues, final Box parentBox)
  {
    Box box = null; 
    
    OCSSValue display = cssValues.getCSSProperty("display");
    // Returns null for display none, before any box is built, so no list marker is set up either.
    if (display == KeywordConstants.V_NONE)
    {
      return box;
    }
    //Recheck the display.
    display = _recheckDisplay(content, display);
    // Content type 2 always yields a text box, whatever the display value.
    if (content.getOContentType() == 2)
    {  
      BoxAttributes attributes = new BoxAttributes(cssValues);
      box = new TextBox(attributes, (OTextContent)content);
    }
    else if (display == KeywordConstants.V_BLOCK  ||
          display == KeywordConstants.V_TABLE_CAPTION ||
          display == KeywordConstants.V_LIST_ITEM ||
          display == KeywordConstants.V_INLINE_BLOCK)  
    {
      BlockBoxAttributes attributes = new BlockBoxAttributes(cssValues);
      box = new BlockBox(attributes, content);
    }
    else if (display == KeywordConstants.V_TABLE)
    {
      BlockBoxAttributes attributes = new BlockBoxAttributes(cssValues);
      box = new TableBox(attributes, content);
    }
    else if (display == KeywordConstants.V_TABLE_ROW)
    {
      BoxAttributes attributes = new BlockBoxAttributes(cssValues);
      box = new TableRowBox(attributes, content);
    }
    else if (display == KeywordConstants.V_TABLE_HEADER_GROUP)
    {
      BoxAttributes attributes = new BlockBoxAttributes(cssValues);
      box = new TableHeaderGroupBox(attributes, content);
    }
    else if (display == KeywordConstants.V_TABLE_FOOTER_GROUP)
    {
      BoxAttributes attributes = new BlockBoxAttributes(cssValues);
      box = new TableFooterGroupBox(attributes, content);
    }
    else if (display == KeywordConstants.V_TABLE_ROW_GROUP)
    {
      BoxAttributes attributes = new BlockBoxAttributes(cssValues);
      box = new TableRowGroupBox(attributes, content);
    }
    else if (display == KeywordConstants.V_TABLE_COLUMN)
    {
      BoxAttributes attributes = new BoxAttributes(cssValues);
      box = new TableColBox(attributes, content);
    }    
    else if (display == KeywordConstants.V_TABLE_COLUMN_GROUP)
    {
      BoxAttributes attributes = new BoxAttributes(cssValues);
      box = new TableColGroupBox(attributes, content);
    }
    else if (display == KeywordConstants.V_TABLE_CELL)
    {
      BlockBoxAttributes attributes = new BlockBoxAttributes(cssValues);
      box = new TableCellBox(attributes, content);
    } 
    else if (display == KeywordConstants.V_EXTERNAL)
    {
      BoxAttributes attributes = new BoxAttributes(cssValues);
      box = new ExternalBox(attributes, content);
    } 
    else if (display == KeywordConstants.V_NONE) 
    {
      box = null;
    }
    else 
    {
      OCSSValue floater = cssValues.getCSSProperty("float");
      if (floater != KeywordConstants.V_NONE)
      {
        BlockBoxAttributes attributes = new BlockBoxAttributes(cssValues);
        box = new BlockBox(attributes, content);
      }
      else 
      {
        BoxAttributes attributes = new BoxAttributes(cssValues);
        box = new InLineBox(attributes, content);
      }
    }
    
    // A list-item's marker is built as generated ::before content: first the image, if any, then a
    // counter on the reserved "_user-agent-counter" with the list-style-type as its style.
    if (display == KeywordConstants.V_LIST_ITEM)
    {
      OCSSValue listImage = cssValues.getCSSProperty("list-style-image"); 
      OCSSValue type = cssValues.getCSSProperty("list-style-type");      
      OCSSValueList cssList = new OCSSValueList();
      
      if (listImage != null && listImage != KeywordConstants.V_NONE)
      {
        cssList.add(listImage);
      }
      if (type != null && type != KeywordConstants.V_NONE)
      {
        // use _user-agent-counter to implement this.
        String style = type.toString();
        OCounter counter = new OCounter("_user-agent-counter", style);
        cssList.add(new OCSSPrimitiveValue(counter));
        // Bullet styles (disc, circle, square) get no trailing "." string. Other types render as,
        // for example, "3." after the counter.
        if (type != KeywordConstants.V_DISC && type != KeywordConstants.V_CIRCLE && type != KeywordConstants.V_SQUARE)
        {
          cssList.add(new OCSSPrimitiveValue(".", (short) 19));
        }
      }
      if (cssList.getLength() != 0)
      {   
        // getPseudoElementValues is used here and findPseudoElementValues in the else branch, so
        // only this branch is expected to produce ::before values when they are missing.
        CSSValues beforeListCSS = cssValues.getPseudoElementValues(CSS2.BEFORE);
        OCSSValue contentValue = 
          beforeListCSS.getCSSProperty(getActiveProperties().CONTENT_PROPERTY); 
        // If before already has a content, ignore list-item's marker
        // Otherwise, treat as marker's content
        if (contentValue == null)
        {
          beforeListCSS.setCSSProperty(
            new PropertyDecl(getActiveProperties().CONTENT_PROPERTY, cssList));
        }

        // Change the display to marker
        beforeListCSS.setCSSProperty(
          new PropertyDecl(getActiveProperties().DISPLAY_PROPERTY, KeywordConstants.V_MARKER));
        if (type == KeywordConstants.V_NONE || type == KeywordConstants.V_DISC || 
            type == KeywordConstants.V_CIRCLE || type == KeywordConstants.V_SQUARE)
        {
          // Nothing more
        }
        else
        {
          // Add the counter increment property
          // Note , this will override if it exists, in fact
          // it should be checked for any existing property setting
          // here
          OCSSValueList csInList = new OCSSValueList();
          OCSSValueList cInList = new OCSSValueList();
          cInList.add(
            new OCSSPrimitiveValue("_user-agent-counter", (short) 19));
          cInList.add(new OCSSPrimitiveValue(1f, (short) 1));
          csInList.add(cInList);
          
          beforeListCSS.setCSSProperty(
            new PropertyDecl(getActiveProperties().COUNTER_INCREMENT_PROPERTY, csInList));
        }
      }
      else
      {  // If the display is list-item, but there is no marker content,
        // clear any before css values.
        CSSValues beforeListCSS = cssValues.findPseudoElementValues(CSS2.BEFORE);
        if (beforeListCSS != null)
        {
          beforeListCSS.clear();
        }
      }
    }
    return box;
  }

  /**
   * Overrides the display only for table, tbody, tr, td and th content; anything else is returned
   * unchanged. The metadata key must not be null.
   */
  private OCSSValue _recheckDisplay(final ONode content, OCSSValue display)
  {
    OCSSValue rtnDisplay = display;
    final Object key = MetadataUtils.getContentMetadataKey(content);
    if (key.equals(HtmlMetadataKeys.TABLE_EL))
    {
      rtnDisplay = KeywordConstants.V_TABLE;
    }
    else if (key.equals(HtmlMetadataKeys.TBODY_EL))
    {
      rtnDisplay = KeywordConstants.V_TABLE_ROW_GROUP;
    }
    else if (key.equals(HtmlMetadataKeys.TR_EL))
    {
      rtnDisplay = KeywordConstants.V_TABLE_ROW;
    }
    else if (key.equals(HtmlMetadataKeys.TD_EL) || key.equals(HtmlMetadataKeys.TH_EL))
    {
      rtnDisplay = KeywordConstants.V_TABLE_CELL;
    }
    return rtnDisplay;
  }

  private Box generateContentBox(final ONode content, 
                                 CSSValues bacssValues, 
                                 Box contentBox,
                                 boolean before)
  {
    OCSSValue cDisplay = 
      BoxAttrHelper.getCSSValues(contentBox.getBoxAttributes()).getCSSProperty("display");
    OCSSValue baDisplay = bacssValues.getCSSProperty("display");
    
    // The display of current box (which should not be anonymous)
    // must be block or inline; the case that current content is
    // foreign content is also allowed
    if (((!BoxHelper.isBlockLevel(cDisplay) && !BoxHelper.isInlineLevel(cDisplay)) && 
       !content.isForeignContent()) || baDisplay == KeywordConstants.V_NONE)
    {
      return null;
    }

    // Here the display of pseudo element content box will be block or inline
    // or marker, since marker is a special type of inline box, so we also
    // consider it as inline
    if (baDisplay != KeywordConstants.V_BLOCK && baDisplay != KeywordConstants.V_INLINE &&
        baDisplay != KeywordConstants.V_MARKER)
    {
      // Otherwise use the initial value of display
      baDisplay = getActiveProperties().DISPLAY_PROPERTY.getInitialValue();
    }

    OCSSValue pDisplay = baDisplay;

    // Inside a non-block-level element, a block or marker pseudo-element is made inline, so a
    // marker only survives within a block-level box.
    if (!BoxHelper.isBlockLevel(cDisplay) && baDisplay != KeywordConstants.V_INLINE && 
        baDisplay != KeywordConstants.V_NONE)
    {
      // If current box is not a block level box, the pseudo element's
      // content box is treated as inline
      pDisplay = KeywordConstants.V_INLINE;
    }
    
    // Mark the generated boxes with a flag telling whether they belong
    // to the before or the after pseudo element.
    int boxFlag = 0;
    if (before)
    {
      boxFlag = 1;
    }
    else
    {
      boxFlag = 2;
    }
    
    Box pBox = null;
    if (pDisplay == KeywordConstants.V_MARKER)
    {
      pBox = new MarkerBox(new BoxAttributes(bacssValues), content);
      pBox.getBoxAttributes().setElementState(KeywordConstants.V_NONREPLACED);
      if (cDisplay == KeywordConstants.V_LIST_ITEM)
      {
        // Flag the marker as the marker of a list-item.
        ((MarkerBox)pBox).setListItemMarker(true);
      }
    }
    else if (pDisplay == KeywordConstants.V_INLINE)
    {
      pBox = new InLineBox(new BoxAttributes(bacssValues), content);
      pBox.getBoxAttributes().setElementState(KeywordConstants.V_NONREPLACED);
    }
    else if (pDisplay == KeywordConstants.V_BLOCK)
    {
      pBox = new BlockBox(new BlockBoxAttributes(bacssValues), content);
    }
    else
    {
      return pBox;
    }
    pBox.setFlag(boxFlag);
    OCSSValue generatedContent = bacssValues.getCSSProperty("content"); 
    // Without a content property no box is returned, even though pBox was already made.
    if (generatedContent == null)
    {
      return null;
    }
    
    // The content value is a value list; create the corresponding boxes
    // from all its elements.
    FastStringBuffer generatedString = new FastStringBuffer(4);
    // The content value is assumed to be a value list; any other type fails this cast.
    OCSSValueList list = (OCSSValueList)generatedContent;
    int length = list.getLength();
    BoxAttributes baBoxAttribute = pBox.getBoxAttributes();
    for (int i = 0; i < length; i++)
    {
      OCSSValue item = list.getProperty(i);
      switch (item.getCssValueType())
      {
         // CSS_CUSTOM, below, holds quote keywords.
         case OCSSValue.CSS_PRIMITIVE_VALUE:
         {
          OCSSPrimitiveValue primValue = (OCSSPrimitiveValue)item;
          switch (primValue.getPrimitiveType())
          {
            // Plain text and attribute text gather in generatedString until a non-text item needs
            // a separate box.
            case OCSSPrimitiveValue.CSS_STRING: 
            {
              String string = primValue.getStringValue();
              generatedString.append(string);
              break;
            } 
              
            case OCSSPrimitiveValue.CSS_URI:
            {
              // Flush out the current string if any : Create a text box in pbox for the parent
              if (generatedString.length() > 0)
              {
                CSSValues cssValues = BoxAttrHelper.getCSSValues(baBoxAttribute);
                Box tBox = new TextBox(new BoxAttributes(cssValues), generatedString.getChars());
                tBox.setFlag(boxFlag);
                tBox.getBoxAttributes().setElementState(KeywordConstants.V_NONREPLACED);
                pBox.appendBox(tBox);
                generatedString.empty();
              }
                    
              CSSValues cssValues = BoxAttrHelper.getCSSValues(baBoxAttribute);
              Box inlineBox = new InLineBox(new BoxAttributes(cssValues), content);
              inlineBox.setFlag(boxFlag);
              inlineBox.getBoxAttributes().setElementState(KeywordConstants.V_REPLACED);
              // The image box shares the wrapping inline box's attributes, which were just marked
              // as replaced.
              Box iBox = 
                new ImageBox(inlineBox.getBoxAttributes(), content, 
                  primValue.getResourceProducer());
              iBox.setFlag(boxFlag);
              inlineBox.appendBox(iBox);
              pBox.appendBox(inlineBox);
              break;
            } 
              
            case OCSSPrimitiveValue.CSS_ATTR:
            {
              String attrName = primValue.getStringValue();
              // A missing attribute adds nothing; no text is produced for it.
              String attrValue = content.getAttributeValue(attrName);
              if (attrValue != null)
              {
                generatedString.append(attrValue);
              }
              break;
            }
              
            case OCSSPrimitiveValue.CSS_COUNTER:
            {
              OCounter counter = primValue.getOCounterValue();   
              
              // The list-type of the content box overrides the list-style
              // in the counter.
              KeywordValue listType = 
                (KeywordValue)contentBox.getBoxAttributes()._mCSSValues.getCSSProperty("list-type");
              KeywordValue style = null;
              if (listType != null)
              {
                style = listType;
                counter.setListStyle(listType.toString());
              }
              else
              {
                style = KeywordValue.getKeywordFromName(counter.getListStyle());
              }
              
              // Bullet styles are drawn as glyph boxes rather than text, so the pending text is
              // flushed first to keep the order.
              if (style == KeywordConstants.V_CIRCLE || 
                  style == KeywordConstants.V_DISC  ||
                  style == KeywordConstants.V_SQUARE)
              {
                // Flush out the current string if any : Create a text box 
                // in pbox for the parent
                if (generatedString.length() > 0)
                {
                  CSSValues cssValues = BoxAttrHelper.getCSSValues(baBoxAttribute);
                  Box tBox = new TextBox(new BoxAttributes(cssValues), 
                    generatedString.getChars());
                  tBox.setFlag(boxFlag);
                  tBox.getBoxAttributes().setElementState(KeywordConstants.V_NONREPLACED);
                  pBox.appendBox(tBox);
                  generatedString.empty();
                }
                
                CSSValues cssValues = BoxAttrHelper.getCSSValues(baBoxAttribute);
                // It must be glyph
                Box gBox = new GlyphBox(
                  new BoxAttributes(cssValues), content, style);
                gBox.setFlag(boxFlag);
                gBox.getBoxAttributes().setElementState(KeywordConstants.V_REPLACED);
                pBox.appendBox(gBox);
              }
              else
              {
                // Get the counter text and append to existing string
                String cntString = _mCounterManager.getCounterString(counter);
                generatedString.append(cntString);
              }
              break;
            } 
          } // End of switch 
          break;
        } 
        case OCSSValue.CSS_CUSTOM:
        {
          KeywordValue quoteKeyword = (KeywordValue)item;
          // retrieves the correct type of quote
          String quote = _mQuotesManager.getQuoteSymbol(quoteKeyword, bacssValues, content);
          if (quote != null)
          {
            generatedString.append(quote);
          }
          break;
        } 
      }
    } // end of value list loop
   
    // If generated string is not empty, create a text box 
    // for the parent and add this string to that text box.
    if (generatedString.length() > 0)
    {
      CSSValues cssValues = BoxAttrHelper.getCSSValues(baBoxAttribute);
      Box tBox = new TextBox(new BoxAttributes(cssValues), generatedString.getChars());
      tBox.setFlag(boxFlag);
      tBox.getBoxAttributes().setElementState(KeywordConstants.V_NONREPLACED);
      pBox.appendBox(tBox);
    }
    // A pseudo-element that produced no children is dropped rather than shown as an empty box.
    if (pBox.firstChild() == null)
    {
      pBox = null;
    }
    return pBox;
  }
  
  /**
   * A non-null box is recorded as the last point the counters were updated, marked as before-only
   * (children not yet closed). Pseudo-element calls pass null so the marker is left untouched.
   */
  private void _applyCounterFunctions(Box box, CSSValues cssValues)
  {
    if (box != null)
    {
      _mLastAppliedFunctions = box;
      _mLastAppliedFunctionsOnlyBefore = true;
    }
    CounterUtils.applyCounterFunctions(_mCounterManager, cssValues);
  }
  
  /**
   * Remove the counter functions associated with the given <code>cssValues</code> and,
   * for a non-null <code>box</code>, remember it as the last applied functions and set
   * the flag <code>_mLastAppliedFunctionsOnlyBefore</code> to <tt>false</tt>.
   * 
   * @param box - the box whose functions are removed, or <code>null</code>
   * @param cssValues -  the cssValues for counter's functions to be removed.
   * 
   * @see #_applyCounterFunctions
   */
  private void _removeCounterFunctions(Box box, CSSValues cssValues)
  {
    if (box != null)
    {
      _mLastAppliedFunctions = box;
      _mLastAppliedFunctionsOnlyBefore = false;
    }
    CounterUtils.removeCounterFunctions(_mCounterManager, cssValues);
  }

  //************************************************************************
  // Implementations of CSS Counter Algorithms
  //************************************************************************
  /**
   * Initializes and updates the counter manager from the given <code>startBox</code>
   * 
   * @param startBox - The start box
   * @param endBox - The end box
   * @param onlyBefore - <code>true</code> If only the before ends are considered
   * 
   * @see #_applyCounterFunctions
   */
  public void updateCounterManager(Box startBox, Box endBox, boolean onlyBefore)
  {
    _mCounterManager.clear();
    // This is a full rebuild. The counters are cleared and the tree is walked from startBox, so
    // the manager reflects every counter function up to endBox.
    _updateCounterManager(startBox, endBox, onlyBefore, 0);
  }
  
  /**
   * Updates the counter manager recursively from the given <code>currBox</code> for every child box
   * until a given end box is reached.
   * 
   * @param currBox - The current box that may contain a counter function
   * @param endBox - The end box that ends the counter function
   * @param onlyBefore - Used to indicate if we are only working with before objects or 
   * included after objects
   * @param depth - used to indicate the applied depth level for current batch.
   * 
   * @return <tt>true</tt> if a given end box is reached and no more recursive calls
   * 
   * @see #_applyCounterFunctions
   */
  private boolean _updateCounterManager(Box currBox, Box endBox, boolean onlyBefore, 
    int depth)
  {
    // Anonymous boxes and generated ::before/::after boxes carry no counter functions of their
    // own; their counters are handled through their owner's values.
    boolean applyCounters = 
          !currBox.isAnnonymous() && !currBox.testFlag(BoxConstants.GENERATED_BEFORE) && 
          !currBox.testFlag(BoxConstants.GENERATED_AFTER); 
    final CSSValues cssValues = BoxAttrHelper.getCSSValues(currBox.getBoxAttributes());
    if(currBox == endBox)
    {
      if (applyCounters)
      {
        applyCounterFunctions(currBox, cssValues);
      }
        
      // Do apply all functions for all before and after boxes only if onlyBefore is false
      if(!onlyBefore)
      {
        for (Box child = currBox.firstChild(); child != null; child = child.nextBox())
        {
          CSSValues childCssValues = BoxAttrHelper.getCSSValues(child.getBoxAttributes());
          applyCounterFunctions(child, childCssValues);
          removeCounterFunctions(child, childCssValues);
        }
      }
        
      // Remove counter functions applied to current box
      // and all its child boxes if only onlyBefore is false.
      if (applyCounters && !onlyBefore)
      {
        removeCounterFunctions(currBox, cssValues);
      }
      return true; 
    }
      
    // Apply the counter functions
    if (applyCounters)
    {
      applyCounterFunctions(currBox, cssValues);
    }
  
    // Recursively, apply the counters for all child boxes
    for (Box child = currBox.firstChild(); child != null; child = child.nextBox())
    {  
      // Return if end box is reached
      if(_updateCounterManager(child, endBox, onlyBefore, depth - 1))
      {
        // Once endBox is found, the remaining ancestors are left applied. This keeps the counter
        // scopes enclosing endBox active.
        return true;
      }
    }   
    // Remove the counters for all child boxes if end box is not reached
    if (applyCounters)
    {
      // A subtree that does not contain endBox is fully closed, so only its increments and resets
      // at this level remain in effect.
      removeCounterFunctions(currBox, cssValues);
    }
    return false;
  }

  /**
   * This is a convenience method for applying counter before and after pseudo objects.
   *  
   * @param box - the box that may contain a counter functions
   * @param cssValues -The cssValues that may contain counter functions
   * 
   * @see #_applyCounterFunctions
   */
  private void applyCounterFunctions(Box box, CSSValues cssValues)
  {
    _applyCounterFunctions(box, cssValues);
    CSSValues beforeCssValues = cssValues.findPseudoElementValues(CSS2.BEFORE);
    if (beforeCssValues != null)
    {
      _applyCounterFunctions(null, beforeCssValues);
      _removeCounterFunctions(null, beforeCssValues);
    }
  }
  
  /**
   * This is a convenience method for removing counter before and after pseudo objects.
   *  
   * @param box - the box that may contain a counter functions
   * @param cssValues -The cssValues that may contain counter functions
   * 
   * @see #_applyCounterFunctions
   */
  private void removeCounterFunctions(Box box, CSSValues cssValues)
  {
    CSSValues afterCssValues = cssValues.findPseudoElementValues(CSS2.AFTER);
    if (afterCssValues != null)
    {
      _applyCounterFunctions(null, afterCssValues);
      _removeCounterFunctions(null, afterCssValues);
    }
    _removeCounterFunctions(box, cssValues);
  }
  
  /**
   * Updates the counter manager only partially, from the last applied counter
   * functions to the beginning of the <code>endBox</code>, if the common ancestor
   * of the last applied functions and the <code>endBox</code> allows it.
   * 
   * @see #continueUpdate(Box, Box, boolean)
   * 
   * @param startBox - The start box
   * @param endBox - The box which a rebuilding will begin at
   * @param onlyBefore - <code>true</code> If only the before ends are considered
   * @return boolean <tt>true</tt> if the counter manager was updated partially,
   *                 <tt>false</tt> otherwise.
   */
  private boolean updatePartially(Box startBox, Box endBox, boolean onlyBefore)
  {
    // Collect the ancestors of endBox up to startBox.
    ArrayList<Box> endBoxAncestors = new ArrayList<Box>();
    
    // endBox must be a descendant of, or equal to, startBox; otherwise this loop reaches a null
    // parent and fails. The list runs from endBox up to startBox.
    for (Box currBox = endBox; currBox != startBox; currBox = currBox.getParent())
    {
      endBoxAncestors.add(currBox);
    }
    endBoxAncestors.add(startBox);      
    
    // The cycle begins from a parent of the last applied counter functions
    Box commonAncestor = _mLastAppliedFunctions.getParent();
    Box commonAncestorDesc = _mLastAppliedFunctions;
    
    // Search for common ancestors
    while ((commonAncestor != null) && !endBoxAncestors.contains(commonAncestor))
    {
      commonAncestorDesc = commonAncestor;
      commonAncestor = commonAncestor.getParent();
    }
    
    // We have the first common ancestor between current and last applied views
    if (commonAncestor != null)
    {
      if (endBox == commonAncestor)
      {
        // The endBox is the common ancestor itself.
        continueUpdate(commonAncestor, endBox, onlyBefore); 
        return true;
      }
      
      // This is the index of the branch under the common ancestor that holds the last applied box.
      int currentChildIndex = commonAncestor.indexOf(commonAncestorDesc);
      
      // Find the child of the common ancestor on the path to endBox and
      // continue only if it comes after the last applied one.
      int offset = endBoxAncestors.indexOf(commonAncestor) - 1;
      
      if (offset > 0)
      {
        Box endBoxAncestorDesc = endBoxAncestors.get(offset);
        int endBoxAncestorIndex = commonAncestor.indexOf(endBoxAncestorDesc);
        // The partial update is valid only when endBox lies in a later sibling branch; counters
        // cannot be rewound to an earlier one.
        if (endBoxAncestorIndex > currentChildIndex)
        {
          continueUpdate(commonAncestor, endBox, onlyBefore);
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Removes the counter functions of the ancestors from the last applied functions
   * up to <code>stopAtAncestor</code>, then updates the counter manager for the
   * siblings following <code>stopAtAncestor</code> until the <code>endBox</code>
   * is reached.
   * 
   * @see #updatePartially(Box, Box, boolean) 
   * 
   * @param stopAtAncestor - a common ancestor of a last applied counter functions
   *                         and new one, endBox may be equals stopAtAncestor 
   * @param endBox - the new end of counter functions
   * @param onlyBefore -<code>true</code> If only the before ends are considered
   */
  private void continueUpdate(Box stopAtAncestor, Box endBox, boolean onlyBefore)
  {
    // Start to remove registered functions
    Box currentAncestor = _mLastAppliedFunctions;
    // When the last box was already closed by a remove, its own functions are gone, so unwinding
    // starts at its parent.
    if (_mLastAppliedFunctionsOnlyBefore == false)
    {
      currentAncestor = currentAncestor.getParent();
    }
    
    // stopAtAncestor must be on the parent chain of the last box, or this loop reaches null.
    while (currentAncestor != stopAtAncestor)
    {
      removeCounterFunctions(currentAncestor, BoxAttrHelper.getCSSValues(
        currentAncestor.getBoxAttributes()));
      currentAncestor = currentAncestor.getParent();
    }
    
    if (stopAtAncestor != endBox)
    {
      // Only the siblings after the ancestor are walked. If endBox lies deeper, the walk never
      // reaches it, and the return value is ignored.
      Box sibling = stopAtAncestor.nextBox();
      // Initiate process for all siblings at first level of
      // descent rule
      _updateCounterManagerForSiblings(sibling, endBox, onlyBefore, 1);
    }
  }
  
  /**
   * This method is used to recursively update counter manager for all siblings 
   * starting from the given <code>firstSiblingBox</code> until a given endBox is 
   * reached.
   *  
   * @param firstSiblingBox - First sibling box from which counter manager will be updated
   * @param endBox - ending box for the counter functions
   * @param onlyBefore - <code>true</code> If only the before ends are considered
   * @param depth - used to indicate the applied depth level for current batch.
   * 
   * @return <tt>true</tt> if a given endBox is reached
   * 
   * @see #updatePartially(Box, Box, boolean) 
   */
  private boolean _updateCounterManagerForSiblings(Box firstSiblingBox, Box endBox, 
    boolean onlyBefore, int depth)
  {
    Box currBox = firstSiblingBox;
    // Each sibling subtree is applied and closed in order until one of them contains endBox.
    while (currBox != null)
    {
      // Start search of end for each of the siblings of current view box
      if (_updateCounterManager(currBox, endBox, onlyBefore, depth))
      {
        return true;
      }
      currBox = currBox.nextBox();
    }
    return false;
  }

  //////////////////////////////////////////////////////////////////////////
  //
  // InstanceData
  //
  //////////////////////////////////////////////////////////////////////////

  /**
   * Manager used to compute the counter functions counter and counters.
   */
  private CounterManager _mCounterManager = new CounterManager();

  // Manager used to compute the quotes
  private QuotesManager _mQuotesManager = new QuotesManager();

  // Used for updating counter manager incrementally
  private Box _mLastAppliedFunctions;
  
  // Used for updating counter manager incrementally
  private boolean _mLastAppliedFunctionsOnlyBefore;

  private ONode _mRootContent;
  
  private CSSValuesAssigner<ONode> _mAssigner;
  
  /**
   * Returns the set of active properties.
   * @return the set of active properties.
   */
  private ActiveProperties getActiveProperties()
  {
    return ActiveProperties.getActiveProperties(getCSSValuesAssigner().getCssVersion());
  }
}
