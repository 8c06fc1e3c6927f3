/*
 * Converts the presentational attributes of HTML elements into CSS declarations on the CSSValues
 * of each element. The public apply method looks up the element's metadata key in a static map
 * that the static initializer fills. The matching TagAction calls one translate method, which
 * combines _apply helpers; each helper reads one attribute, parses it and writes declarations
 * through the ActiveProperties chosen for the target CSS version. A ConverterState carries the
 * current node and CSSValues through these calls, caches the ActiveProperties and keeps a base
 * font size that BASEFONT sets and later FONT elements read, so the order of conversion matters.
 * getIndirectlyAffected tells callers which other nodes depend on a table or row attribute.
 * Unreadable values are skipped, and CSS parse errors are printed only when debug flags are on.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import oracle.jdevimpl.webapp.editor.html.table.ViewTableUtil;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataKeyProviderCache;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.MetadataNodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.css.ActiveProperties;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;
import oracle.jdevimpl.webapp.model.css.dom.PropertyDecl;
import oracle.jdevimpl.webapp.model.css.dom.StringValue;
import oracle.jdevimpl.webapp.util.Debug;

import org.w3c.css.sac.CSSException;
import org.w3c.dom.Node;

/**
 * Responsible for handling the translation of a subset of HTML attributes to a
 * set of associated CSS properties.
 */
public class HtmlAttributeConverter
{


  /**
   * Keeps the state for conversion purposes
   */
  public static class ConverterState
  {
    /**
     * The ONode being converted, set by the ONode overload of apply and read by every translate
     * and _apply method; it is overwritten on each call, so one state can be reused for many
     * nodes.
     */
    private ONode content;
    /**
     * Set only by the DOM Node overload of apply; no translate method reads it.
     */
    private Node node;
    /**
     * Receives every hint and property written during a conversion, and supplies the CSS version
     * used to pick the ActiveProperties.
     */
    private CSSValues css;
    
    /**
     * Null until getActiveProperties first runs, then reused.
     */
    private ActiveProperties _activeProperties;

    /**
     * Looks up the property set for the target CSS version of css on the first call and returns
     * the cached set afterwards, so later apply calls on the same state keep that first set even
     * if their CSSValues target another version. css must be set first, and apply does this before
     * dispatching.
     */
    private ActiveProperties getActiveProperties() 
    {
      
      if ( _activeProperties == null )
      {
        _activeProperties = ActiveProperties.getActiveProperties(css.getTargetCSSVersion());
      }
      
      return _activeProperties;
    }
  
    /**
     * Written by translateBasefont and read by translateFont for signed sizes; it starts at
     * DEFAULT_BASE_FONT and persists across apply calls on the same state, so a BASEFONT converted
     * earlier changes the size of later FONT elements.
     */
    private int baseFontSize = DEFAULT_BASE_FONT;

  }
  
  /**
   * Base class for all tag actions.
   */
  protected static abstract class TagAction
  {
    
    /**
     * Apply the given tag action to the ConverterState context. The context
     * will have at least the content passed the the 
     * {@link HtmlAttributeConverter#apply(ConverterState, ONode, CSSValues)}
     * method. 
     */
    protected abstract void apply( ConverterState context );

  }

  // an array of valid values for font-size, in the order from smallest to
  // largest
  private static OCSSValue[] fontSizeProperties = new OCSSValue[7];

  // initial base font size
  private static final int DEFAULT_BASE_FONT = 3;

  // Marker for an attribute value that could not be parsed as an integer.
  private static int NOT_VALID;

  // a map of HTML tag names to their appropriate dispatch object.
  private static HashMap actions;
  
  
  /** Returns a collection of ONodes whose styles are indirectly affected 
   *  by a change in the given attr of the given content node. For example, 
   *  changing the border= attribute on a table also affects all the td/th 
   *  children of the table. 
   */
  public static Collection<ONode> getIndirectlyAffected( ONode content, String attrName )
  {
    // The element is identified by its metadata key, and attribute names below are compared
    // case-insensitively, so BORDER and border both match.
    Object elementMetadataKey = getMetadataKey(content);

    // table
    if (elementMetadataKey.equals( HtmlMetadataKeys.TABLE_EL ))
    {
      // border affects each td/th border 
      if ("border".equalsIgnoreCase(attrName) || "cellpadding".equalsIgnoreCase(attrName))
      {
        // translateTdh reads the table's border and cellpadding for every cell, so all cells under
        // the table must be restyled when either attribute changes.
        Object[] nodeItems = {HtmlMetadataKeys.TD_EL, HtmlMetadataKeys.TH_EL};

        // The iterator is rooted at the table and filtered to TD and TH keys, so it collects the
        // cells below the table rather than only its direct children.
        NodeIterator iterator = content.getDocument().createNodeIterator(content, new MetadataNodeFilter(nodeItems));
        Collection<ONode> nodes = new ArrayList<ONode>();
        for (ONode node = iterator.nextNode(); node != null; node = iterator.nextNode()) 
        {
          nodes.add(node);
        }
        
        return nodes;
      }
    
    }

    // tr parent
    else if (elementMetadataKey.equals( HtmlMetadataKeys.TR_EL))
    {
      // valign and bgcolor can be set on tr, but also affect td
      if ("bgcolor".equalsIgnoreCase(attrName) || "valign".equalsIgnoreCase(attrName) )
      {
        // translateTdh falls back to the enclosing row's valign and bgcolor when a cell has none,
        // which is why these two row attributes reach the cells.
        return ViewTableUtil.accumulateTds(content);
      }
    }

    // no indirect affects beyond original node 
    return Collections.EMPTY_LIST; 
  }

  
  /**
   * Performs the translation from an HTML node to a set of CSS properties based
   * on the existence of attributes (i.e. the presentational hints in the document
   * HTML source).
   * 
   * @param context state for conversion
   * @param c the ONode to be adapted for presentation
   * @param cssValues the CSSValues corresponding to the ONode
   */
  public static void apply( ConverterState context, ONode c, CSSValues cssValues )
  {
    // Only these two fields are replaced; the cached ActiveProperties and baseFontSize keep their
    // earlier values.
    context.content = c;
    context.css = cssValues;

    Object tagMetadataKey = getMetadataKey( c );
    
    // An element whose key is not registered in the static initializer gets no hints, and the call
    // does nothing.
    TagAction tagAction = (TagAction)actions.get( tagMetadataKey );

    if ( tagAction != null )
    {
      tagAction.apply( context );
    }
  }
  
  
  /**
   * Overload for plain DOM nodes; it records the node and target values but converts nothing.
   */
  public static void apply( ConverterState context, Node node, CSSValues cssValues )
  {
    context.node = node;
    context.css = cssValues;

    Object tagMetadataKey = getMetadataKey(node);
    
    TagAction tagAction = (TagAction)actions.get(tagMetadataKey);

    // The lookup here only decides whether to print a notice: no TagAction runs, and cssValues is
    // left unchanged.
    if ( tagAction != null )
    {
      // conversion of plain DOM nodes is not supported; only report it
      System.out.println("Attribute conversion from DOM to CSS not completed.");
    }
  }

  //
  // translate action handlers
  //

  private static void translateA( ConverterState context )
  {
    ONode content = context.content;
    // An anchor without href gets no color hint from this method.
    if (content.getAttributeValue("href") != null) // link
    {      
      // the color comes from the HTML attribute LINK on the nearest BODY 
      // ancestor 
      ONode body = ModelUtil.getAncestor(content, HtmlMetadataKeys.BODY_EL );
      // A missing BODY ancestor and a missing link attribute both leave color null, and no hint is
      // set.
      String color = body == null ? null : body.getAttributeValue("link");

      if ( color != null )
      {
        try
        {
          // The color is parsed by the color property of the active CSS version; a value the
          // parser rejects throws CSSException and is dropped.
          OCSSValue colorValue = context.getActiveProperties().COLOR_PROPERTY.parseValue( 
            color, context.getActiveProperties().VERSION );

          context.css.setPresentationalHint( new PropertyDecl( 
            context.getActiveProperties().COLOR_PROPERTY, colorValue ) );
        }
        catch ( CSSException e )
        {
           // Parse failures are printed only when a debug flag is on and are otherwise silent.
           if ( Debug.DEBUG_CONTENT || Debug.DEBUG_CSS ) 
           {
             System.out.println( e.getMessage() );
           }
        }
      }
    }
  }


  private static void translateApplet( ConverterState context )
  {
    // Applets share the sizing, spacing and align handling of OBJECT.
    _applyWidthHeight( context );
    _applyVerHorSpace( context );
    _applyTextAlign( context );
  }


  /**
   * Every B element gets bold weight, whatever its attributes.
   */
  private static void translateB( ConverterState context )
  {
    context.css.setPresentationalHint(
       new PropertyDecl( context.getActiveProperties().FONT_WEIGHT_PROPERTY, KeywordConstants.V_BOLD ) );
  }


  /**
   * Translate the BASEFONT element. Only its size attribute is considered;
   * the resulting base font size is kept in the context for the use of
   * child FONT elements.
   */
  private static void translateBasefont( ConverterState context )
  {
    // _parseIntegerValue strips a leading '+', so "+2" comes back as 2, and the sign has to be
    // read again from the raw attribute below.
    int size = _parseIntegerValue( context.content, "size" );

    if ( size != NOT_VALID )
    {
      String s = context.content.getAttributeValue("size");
      // A relative size is added to the default of 3, not to an earlier BASEFONT: "+2" gives 5 and
      // "-1" gives 2.
      if (s.startsWith("+") || s.startsWith("-"))
      {
        size = DEFAULT_BASE_FONT + size;
      } 
      // clamp a negative size to 1 at minimum
      if (size < 1) 
      {
        // For example "-5" gives 3 - 5 = -2, which is stored as 1; a percentage such as "50%"
        // parses to -50 and also ends up as 1.
        context.baseFontSize = 1;
      } 
      // clamp to the highest element of fontSizeProperties
      else if (size > fontSizeProperties.length) 
      {
        // For example "9" is stored as 7, the length of fontSizeProperties.
        context.baseFontSize = fontSizeProperties.length;
      }
      else
      {
        context.baseFontSize = size;
      }
    } 
    else 
    {
      // A missing or unreadable size resets the state to 3 instead of keeping an earlier BASEFONT.
      context.baseFontSize = DEFAULT_BASE_FONT;
    }
  }


  private static void translateBody( ConverterState context )
  {
    // Body background color, background image and text color come from the bgcolor, background and
    // text attributes.
    _applyBgColor( context );
    _applyBackground( context );
    _applyTextColor( context, "text" );

    // Percentages come back negative, and NOT_VALID is negative too, so only plain non-negative
    // integers pass; marginwidth="10" sets left and right padding of 10 in unit code 5.
    int i = _parseIntegerValue( context.content, "marginwidth" );
    if ( i >= 0 )
    {
      // One value object is shared by both padding declarations.
      OCSSValue value = new OCSSPrimitiveValue( i, (short) 5 );

      context.css.setPresentationalHint(
         new PropertyDecl( context.getActiveProperties().PADDING_LEFT_PROPERTY, value ) );

      context.css.setPresentationalHint(
         new PropertyDecl( context.getActiveProperties().PADDING_RIGHT_PROPERTY, value ) );
    }
    // marginheight is handled the same way for top and bottom padding.
    i = _parseIntegerValue( context.content, "marginheight" );
    if ( i >= 0 )
    {
      OCSSValue value = new OCSSPrimitiveValue( i, (short) 5 );

      context.css.setPresentationalHint(
         new PropertyDecl( context.getActiveProperties().PADDING_TOP_PROPERTY, value ) );

      context.css.setPresentationalHint(
         new PropertyDecl( context.getActiveProperties().PADDING_BOTTOM_PROPERTY, value ) );
    }
  }


  private static void translateCol( ConverterState context )
  {
    // COL takes horizontal and vertical alignment, background color and size from its own
    // attributes.
    _applyTextAlign( context );
    _applyVerticalAlign( context, "valign" );
    _applyBgColor( context );
    _applyWidthHeight( context );
  }


  private static void translateColgroup( ConverterState context )
  {
    // COLGROUP is handled exactly like COL.
    _applyTextAlign( context );
    _applyVerticalAlign( context, "valign" );
    _applyBgColor( context );
    _applyWidthHeight( context );
  }


  private static void translateDiv( ConverterState context )
  {
    // For DIV, align sets both text-align and block alignment, and bgcolor sets the background
    // color.
    _applyTextAlign( context );
    _applyBlockAlign( context );
    _applyBgColor( context );
  }


  /**
   * Translate a FONT node in the context. The color, face and size
   * attributes are converted to color, font-family and font-size.
   * The size is in the range [1,7]; a signed size is relative to the
   * base font size.
   */
  private static void translateFont( ConverterState context )
  {
    // The FONT color attribute becomes the color property.
    _applyTextColor( context, "color" );

    String fontFace = context.content.getAttributeValue("face");
    // face is passed whole to the font-family parser, so a comma-separated list stays one
    // font-family value.
    if ( fontFace != null )
    {
      try
      {
        OCSSValue fontFaceValue = context.getActiveProperties().FONT_FAMILY_PROPERTY.parseValue( 
           fontFace, context.getActiveProperties().VERSION );

        context.css.setPresentationalHint(
          new PropertyDecl( context.getActiveProperties().FONT_FAMILY_PROPERTY, fontFaceValue ) );
      }
      catch ( CSSException e )
      {
        if ( Debug.DEBUG_CONTENT || Debug.DEBUG_CSS )
        {
          System.out.println( e.getMessage() );
        }
      }
    }

    // font size is expressed in base font sizes, which are in terms of units
    // from the enumeration defined above, and is in the range [1,7]
    int size = _parseIntegerValue( context.content, "size" );

    // A missing or unreadable size sets no font-size.
    if ( size != NOT_VALID )
    {
      // The raw value is needed to see the sign, because parsing dropped any leading '+'.
      String s = context.content.getAttributeValue("size");

      boolean signed = s.startsWith("+") || s.startsWith("-");

      OCSSValue value = null;

      // With the default base of 3, "+2" gives 5 (x-large) and "-1" gives 2 (small); after a
      // BASEFONT of 5, "+1" gives 6.
      if ( signed )
      {
        // increment or decrement context font size by the signed value of s
        size = context.baseFontSize + size;
      }

      // the HTML size indexes the sizes (3 is medium), clamped to the available ones
      if (size < 0)
      {
        // Negative results, including percentages such as "50%" that parse to -50, use the
        // smallest keyword.
        value = fontSizeProperties[0];
      }
      else
      {
        // The size is used directly as the array index, so size="3" selects medium and size="1"
        // selects x-small.
        if (0 <= size && size < fontSizeProperties.length)
        {
          value = fontSizeProperties[size];
        }
        else
        {
          // For example size="9", or a base of 5 plus "+3" = 8, both use the last keyword.
          value = fontSizeProperties[fontSizeProperties.length - 1];
        }
      }

      if ( value != null )
      {
        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().FONT_SIZE_PROPERTY, value ) );
      }
    }
  }


  private static void translateH( ConverterState context )
  {
    // Headings only take align, as text-align.
    _applyTextAlign( context );
  }


  /**
   * Perform translation on a Horizontal Rule (HR) node with the given context.
   * This will result in a change to the CSS values attached to that node, where
   * the "align", "width", "size" and "noshade" attributes are converted to css
   * properties.
   * 
   * @param context
   *          the <hr> node
   */
  private static void translateHr( ConverterState context )
  {
    // HR uses block alignment, not text alignment, for align.
    _applyBlockAlign( context ); // align attribute

    // width attribute
    _applyWidthHeight( context, "width", "size" );

    // "size" attribute
    // a size of at most 1 removes the bottom, left and right borders
    String s = context.content.getAttributeValue("size");
    // A missing size attribute leaves the borders as they are.
    if (s != null) {
      // A size that ParseUtil.parseLength cannot read changes nothing here.
      OCSSPrimitiveValue pvalue = ParseUtil.parseLength(s, (short) 5);
      if (pvalue != null) {
        // The length is truncated to an int, so a fractional size such as 1.5 counts as 1 and
        // still removes the borders.
        int bValue = (int)pvalue.getFloatValue((short) 5);
        if( bValue <= 1 ) {
          // The top border width is left alone; only bottom, left and right are set to zero.
          OCSSValue bpvalue = new OCSSPrimitiveValue(0, (short) 5);
          context.css.setPresentationalHint(
             new PropertyDecl( context.getActiveProperties().BORDER_BOTTOM_WIDTH_PROPERTY, bpvalue ) );
          context.css.setPresentationalHint(
             new PropertyDecl( context.getActiveProperties().BORDER_LEFT_WIDTH_PROPERTY, bpvalue ) );
          context.css.setPresentationalHint(
             new PropertyDecl( context.getActiveProperties().BORDER_RIGHT_WIDTH_PROPERTY, bpvalue ) );
        }
      }
    }

    // color attribute
    context.css.mapValue(context.getActiveProperties().COLOR_PROPERTY,
       context.getActiveProperties().BORDER_BOTTOM_COLOR_PROPERTY);
    // The four border colors are tied to the color property through CSSValues.mapValue, not set
    // from an attribute in this method.
    context.css.mapValue(context.getActiveProperties().COLOR_PROPERTY,
       context.getActiveProperties().BORDER_TOP_COLOR_PROPERTY);
    context.css.mapValue(context.getActiveProperties().COLOR_PROPERTY,
       context.getActiveProperties().BORDER_LEFT_COLOR_PROPERTY);
    context.css.mapValue(context.getActiveProperties().COLOR_PROPERTY,
       context.getActiveProperties().BORDER_RIGHT_COLOR_PROPERTY);

    // noshade attribute
    // the color is also used as background color
    if ( context.content.getAttribute( "noshade" ) != null )
    {
      // Only the presence of noshade is tested, so noshade with any value, or with none, maps the
      // color to the background as well.
      context.css.mapValue(context.getActiveProperties().COLOR_PROPERTY,
         context.getActiveProperties().BG_COLOR_PROPERTY);
    }
  }


  private static void translateI( ConverterState context )
  {
    context.css.setPresentationalHint(
       new PropertyDecl( context.getActiveProperties().FONT_STYLE_PROPERTY, KeywordConstants.V_ITALIC ) );
  }


  private static void translateIframe( ConverterState context )
  {
    // IFRAME only takes width and height.
    _applyWidthHeight( context );
  }

  private static void translateSpan( ConverterState context )
  {
    // SPAN only takes width and height.
    _applyWidthHeight( context );
  }

  private static void translateImg( ConverterState context )
  {
    // Image borders are drawn solid; the border attribute gives their width.
    _applyBorder( context, KeywordConstants.V_SOLID );
    _applyWidthHeight( context );
    _applyVerHorSpace( context );
    // align right or left floats the image and center becomes block alignment; the same attribute
    // is also tried as vertical-align below.
    _applyFloatAlign( context );
    _applyVerticalAlignImg( context, "align" );
  }


  private static void translateInput( ConverterState context )
  {
    // Input borders are solid, like images.
    _applyBorder( context, KeywordConstants.V_SOLID );
    _applyTextAlign( context );
    _applyWidthHeight( context );
  }


  private static void translateObject( ConverterState context )
  {
    // OBJECT takes size, hspace/vspace padding and text alignment.
    _applyWidthHeight( context );
    _applyVerHorSpace( context );
    _applyTextAlign( context );
  }


  private static void translateP( ConverterState context )
  {
    // Paragraphs only take align, as text-align.
    _applyTextAlign( context );
  }


  private static void translateTable( ConverterState context )
  {
    // The table's own size, float alignment, background and border come from its attributes.
    _applyWidthHeight( context );
    _applyFloatAlign( context );
    _applyBgColor( context );
    _applyBackground( context );
    // The table border is outset, while translateTdh gives the cells an inset border.
    _applyBorder( context, KeywordConstants.V_OUTSET );

    // CellSpacing
    // It represents the space between cells expressed either in pixels
    // or in percentage. This value will be <length> in pixels by default.
    String s = context.content.getAttributeValue("cellspacing");
    // A missing cellspacing leaves border-spacing unset.
    if (s != null ) {
      OCSSPrimitiveValue value = ParseUtil.parseLength(s, (short) 5);
      if (value == null) {
        // A cellspacing that cannot be read becomes 0 instead of being ignored.
        value = new OCSSPrimitiveValue(0, (short) 5);
      }
      // The same value is added twice, giving a two-value border-spacing; cellspacing="4" gives 4
      // and 4. It is written with setCSSProperty, not as a presentational hint.
      OCSSValueList spacing = new OCSSValueList();
      spacing.add(value);
      spacing.add(value);
      context.css.setCSSProperty(new PropertyDecl(
        context.getActiveProperties().BORDER_SPACING_PROPERTY, spacing));
    }

  }


  private static void translateThfb( ConverterState context )
  {
    // THEAD, TFOOT and TBODY take only align and valign from their own attributes.
    _applyTextAlign( context );
    _applyVerticalAlign( context, "valign" );
  }


  private static void translateTdh( ConverterState context )
  {
    // Cells are the only callers that pass true here: align goes in as an inherited presentational
    // hint, and block alignment is set as well.
    _applyTextAlign( context, true, true, true ); // and block align, inherited

    // The walk starts at the cell and climbs through its parents until it meets a TR; if a row
    // group or TABLE comes first, or the parents run out, trparent is null and nothing is taken
    // from a row.
    ONode trparent = context.content;
    while ( trparent != null )
    {
      Object key = MetadataUtils.getContentMetadataKey( trparent );
      if ( key.equals( HtmlMetadataKeys.TR_EL ) )
      {
        break;
      }
      if ( key.equals( HtmlMetadataKeys.TBODY_EL )
        || key.equals( HtmlMetadataKeys.THEAD_EL )
        || key.equals( HtmlMetadataKeys.TFOOT_EL )
        || key.equals( HtmlMetadataKeys.TABLE_EL ) )
      {
        // A cell placed directly in a row group or table has no row to take values from.
        trparent = null;
        break;
      }
      trparent = trparent.getParent();
    }

    // The cell's own valign wins; the row's valign is used only when the cell has none.
    String s = context.content.getAttributeValue("valign");
    if (s != null) {
      _applyVerticalAlign( context, "valign" );
    } else if ( trparent != null ) {
      // valign is read from the row, but the hint is written into this cell's CSSValues.
      _applyVerticalAlign( trparent, context, "valign" );
    }

    _applyWidthHeight( context );

    // bgcolor follows the same rule: the cell's own value first, then the row's.
    s = context.content.getAttributeValue("bgcolor");
    if (s != null)
    {
      _applyBgColor( context );
    }
    else if ( trparent != null )
    {
      _applyBgColor( trparent, context );
    }

    // background is taken only from the cell, never from the row.
    _applyBackground( context );

    ONode tableContent = ModelUtil.getAncestor( context.content, HtmlMetadataKeys.TABLE_EL );

    if ( tableContent == null )
    {
      // A cell outside any table keeps the hints set above but gets no border or padding.
      return;
    }

    // Getting border width
    s = tableContent.getAttributeValue("border");
    // The table's border attribute decides whether cells get a border; the cell's own border
    // attribute is not read.
    if ( s != null )
    {
      int bValue = 0;
      OCSSPrimitiveValue value = ParseUtil.parseLength( s, (short) 5 );
      if ( value != null )
      {
         // A fractional width is truncated, so a border below 1 gives no cell border.
         bValue = (int)value.getFloatValue((short) 5);
      }
      // Only a positive border matters: border="1" and border="4" both give each cell a 1-unit
      // inset border on all four sides; border="0" or an unreadable value gives none.
      if (bValue > 0)
      {
        // Defaults
        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().BORDER_TOP_STYLE_PROPERTY, KeywordConstants.V_INSET ) );

        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().BORDER_BOTTOM_STYLE_PROPERTY, KeywordConstants.V_INSET ) );

        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().BORDER_LEFT_STYLE_PROPERTY, KeywordConstants.V_INSET ) );

        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().BORDER_RIGHT_STYLE_PROPERTY, KeywordConstants.V_INSET ) );

        OCSSValue pvalue = new OCSSPrimitiveValue( 1, (short) 5 );
        
        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().BORDER_TOP_WIDTH_PROPERTY, pvalue ) );

        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().BORDER_BOTTOM_WIDTH_PROPERTY, pvalue ) );

        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().BORDER_LEFT_WIDTH_PROPERTY, pvalue ) );

        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().BORDER_RIGHT_WIDTH_PROPERTY, pvalue ) );
      }
    }

    // Get padding attribute
    s = tableContent.getAttributeValue("cellpadding");
    // cellpadding on the table becomes the padding of each cell.
    if (s != null)
    {
      // The same parsed length is used on all four sides; a value that cannot be read adds
      // nothing.
      OCSSValue value = ParseUtil.parseLength(s, (short) 5);
      if (value != null)
      {
        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().PADDING_TOP_PROPERTY, value ) );

        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().PADDING_BOTTOM_PROPERTY, value ) );

        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().PADDING_LEFT_PROPERTY, value ) );

        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().PADDING_RIGHT_PROPERTY, value ) );
      }
    }

  }


  private static void translateTr( ConverterState context )
  {
    // TR takes align, valign and bgcolor from its own attributes; its cells also borrow the last
    // two through translateTdh.
    _applyTextAlign( context );
    _applyVerticalAlign( context, "valign" );
    _applyBgColor( context );
  }


  private static void translateOl( ConverterState context )
  {
    String s = context.content.getAttributeValue("start");
    if (s != null)
    {
      // start is parsed with unit code 1, not the length unit code 5 used for sizes.
      OCSSPrimitiveValue value = ParseUtil.parseLength( s, (short) 1 );
      if ( value != null )
      {
        float fvalue = value.getFloatValue();
        // The stored number is one less than start, so start="5" is stored as 4; the parsed value
        // object is changed in place before it goes into the list.
        fvalue = fvalue - 1;
        value.setFloatValue((short) 1, fvalue);

        // The list is nested: the outer list holds one inner pair of counter name and number.
        OCSSValueList counterReset = new OCSSValueList();
        counterReset.add(new StringValue(
           "_user-agent-counter", false));
        counterReset.add(value);
        OCSSValueList list = new OCSSValueList();
        list.add(counterReset);
        // This is written as counter-set, the same property translateLi uses.
        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().COUNTER_SET_PROPERTY, list));
      }
    }
  }


  private static void translateLi( ConverterState context )
  {
    String s = context.content.getAttributeValue("value");
    if (s != null)
    {
      // value is parsed the same way as the OL start attribute.
      OCSSPrimitiveValue value = ParseUtil.parseLength( s, (short) 1 );
      if ( value != null )
      {
        float fvalue = value.getFloatValue();
        // For example value="10" is stored as 9 in this item's counter-set.
        fvalue = fvalue - 1;
        value.setFloatValue((short) 1, fvalue);

        OCSSValueList counterSet = new OCSSValueList();
        counterSet.add(new StringValue(
           "_user-agent-counter", false));
        counterSet.add(value);
        OCSSValueList list = new OCSSValueList();
        list.add(counterSet);
        context.css.setPresentationalHint(new PropertyDecl(
           context.getActiveProperties().COUNTER_SET_PROPERTY, list));
      }
    }
  }


  //
  // utility methods
  //

  private static void _applyBlockAlign( ConverterState context )
  {
    // Only right, left and center are recognized, in any case; other values, such as justify, set
    // nothing.
    String s = context.content.getAttributeValue("align");
    if (s != null)
    {
      if (s.equalsIgnoreCase("right"))
      {
        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BLOCK_ALIGN_PROPERTY, KeywordConstants.V_RIGHT) );
      }
      else if (s.equalsIgnoreCase("left"))
      {
        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BLOCK_ALIGN_PROPERTY, KeywordConstants.V_LEFT) );
      }
      else if (s.equalsIgnoreCase("center"))
      {
        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BLOCK_ALIGN_PROPERTY, KeywordConstants.V_CENTER) );
      }
    }
  }


  private static void _applyFloatAlign( ConverterState context )
  {
    // Used by IMG and TABLE, where left and right float the element instead of aligning its text.
    String s = context.content.getAttributeValue("align");
    if (s != null)
    {
      if (s.equalsIgnoreCase("right"))
      {
        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().FLOAT_PROPERTY, KeywordConstants.V_RIGHT) );
      }
      else if (s.equalsIgnoreCase("left"))
      {
        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().FLOAT_PROPERTY, KeywordConstants.V_LEFT) );
      }

      else if (s.equalsIgnoreCase("center"))
      {
        // center cannot be expressed as a float, so it becomes block alignment on the same
        // element.
        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BLOCK_ALIGN_PROPERTY, KeywordConstants.V_CENTER) );
      }

    }

  }


  private static void _applyTextAlign( ConverterState context )
  {
    // By default text-align is written as a plain CSS property, not a hint, and no block alignment
    // is set.
    _applyTextAlign( context, false, false, false );
  }


  private static void _applyTextAlign( ConverterState context, boolean hints,
                                       boolean inherit, boolean setblockalign )
  {
    String s = context.content.getAttributeValue("align");

    if (s != null)
    {
      KeywordValue tAlign = null;

      if (s.equalsIgnoreCase("right"))
      {
        tAlign =  KeywordConstants.V_RIGHT;
      }
      else if ( s.equalsIgnoreCase( "center" ) || s.equalsIgnoreCase( "middle" ) )
      {
          // "middle" is accepted as a synonym for center.
          tAlign =  KeywordConstants.V_CENTER;
      }
      else if (s.equalsIgnoreCase("left"))
      {
        tAlign = KeywordConstants.V_LEFT;
      }

      // An unrecognized value, such as justify, leaves tAlign null, and nothing is written.
      if( tAlign != null )
      {
         if ( hints ) {
           // inherit is passed through to CSSValues, and only translateTdh sets it to true.
           context.css.setPresentationalHint(
              new PropertyDecl( context.getActiveProperties().TEXT_ALIGN_PROPERTY, tAlign ), inherit );
         }
         else {
           context.css.setCSSProperty(
              new PropertyDecl( context.getActiveProperties().TEXT_ALIGN_PROPERTY, tAlign ) );
	 }

         // When asked, the same keyword also becomes the block alignment, so a right-aligned cell
         // also aligns its block content right.
         if ( setblockalign ) {
           context.css.setPresentationalHint(
              new PropertyDecl( context.getActiveProperties().BLOCK_ALIGN_PROPERTY, tAlign ) );
         }

      }
    }

  }


  private static void _applyVerticalAlign( ConverterState context, String attr )
  {
    // Reads the attribute from the node being converted.
    _applyVerticalAlign( context.content, context, attr );
  }


  /**
   * content is where the attribute is read and context.css is where the hint goes, which lets a
   * cell take its row's valign.
   */
  private static void _applyVerticalAlign( ONode content,
    ConverterState context, String attr )
  {
    String vAlign = content.getAttributeValue(attr);
    if (vAlign != null) {
      try
      {
        // The value is lowercased before parsing, so mixed-case values reach the vertical-align
        // parser in lowercase.
        vAlign = vAlign.toLowerCase();
        // Unlike the align helpers, any value the vertical-align parser accepts is used, not only
        // a fixed list.
        OCSSValue value = context.getActiveProperties().VERTICAL_ALIGN_PROPERTY.parseValue( 
           vAlign, context.getActiveProperties().VERSION );

        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().VERTICAL_ALIGN_PROPERTY, value ) );
      }
      catch ( CSSException e )
      {
         if ( Debug.DEBUG_CONTENT || Debug.DEBUG_CSS )
         {
           System.out.println( e.getMessage() );
         }
      }
    }
  }


  /**
   * Deal with the special case (for presentation purposes) of vertical-align in
   * the case of the IMG tag.
   * 
   */
  private static void _applyVerticalAlignImg( ConverterState context, String attr )
  {
    String vAlign = context.content.getAttributeValue(attr);

    if (vAlign != null)
    {
      try
      {
        vAlign = vAlign.toLowerCase();
        OCSSValue value = null;

        // For images, bottom becomes baseline and absmiddle becomes middle; any other value goes
        // through the normal vertical-align parser.
        if ( vAlign.equalsIgnoreCase( KeywordConstants.V_BOTTOM.getCssText() ) )
        {
          value = KeywordConstants.V_BASELINE;
        }
        else if ( "absmiddle".equalsIgnoreCase( vAlign ) )
        {
          value = KeywordConstants.V_MIDDLE;
        }
        else
        {
          // align values meant for floating, such as left or right, also reach this parser; if it
          // rejects them, the CSSException is caught below and no vertical-align is set.
          value = context.getActiveProperties().VERTICAL_ALIGN_PROPERTY.parseValue( 
             vAlign, context.getActiveProperties().VERSION );
        }
        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().VERTICAL_ALIGN_PROPERTY, value ) );
      }
      catch ( CSSException e )
      {
         if ( Debug.DEBUG_CONTENT || Debug.DEBUG_CSS )
         {
           System.out.println( e.getMessage() );
         }
      }
    }
  }


  private static void _applyWidthHeight( ConverterState context )
  {
    // Most elements take their height from the height attribute; HR passes its size attribute
    // instead.
    _applyWidthHeight( context, "width", "height" );
  }


  private static void _applyWidthHeight(  ConverterState context, String width, String height )
  {
    String s = context.content.getAttributeValue(width);
    if ( s != null )
    {
      // ParseUtil.parseLength returns null for a value it cannot read, and that value is skipped.
      OCSSValue value = ParseUtil.parseLength( s, (short) 5 );
      if (value != null)
      {
        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().WIDTH_PROPERTY, value ) );
      }
    }

    // height is handled independently, so a bad width does not stop a good height.
    s = context.content.getAttributeValue(height);

    if ( s != null )
    {
      OCSSValue value = ParseUtil.parseLength( s, (short) 5 );
      if (value != null)
      {
        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().HEIGHT_PROPERTY, value ) );
      }
    }
  }


  private static void _applyVerHorSpace( ConverterState context )
  {
    // Only positive integers apply; zero, percentages (negative after parsing) and unreadable
    // values are skipped, so hspace="8" sets left and right padding of 8.
    int i = _parseIntegerValue( context.content, "hspace" );
    if (i > 0)
    {
      OCSSValue value = new OCSSPrimitiveValue( i, (short) 5 );

      context.css.setPresentationalHint(
         new PropertyDecl( context.getActiveProperties().PADDING_LEFT_PROPERTY, value ) );

      context.css.setPresentationalHint(
         new PropertyDecl( context.getActiveProperties().PADDING_RIGHT_PROPERTY, value ) );
    }

    // vspace works the same way for top and bottom padding.
    i = _parseIntegerValue( context.content, "vspace" );
    if ( i > 0 )
    {
      OCSSValue value = new OCSSPrimitiveValue( i, (short) 5 );

      context.css.setPresentationalHint(
         new PropertyDecl( context.getActiveProperties().PADDING_TOP_PROPERTY, value ) );

      context.css.setPresentationalHint(
         new PropertyDecl( context.getActiveProperties().PADDING_BOTTOM_PROPERTY, value ) );
    }

  }


  private static void _applyBgColor( ConverterState context )
  {
    // Reads bgcolor from the node being converted.
    _applyBgColor( context.content, context );
  }


  /**
   * content is where bgcolor is read and context.css is where the hint goes, which lets a cell
   * take its row's background.
   */
  private static void _applyBgColor( ONode content, ConverterState context )
  {
    String s = content.getAttributeValue("bgcolor");
    if ( s != null)
    {
      try
      {
        OCSSValue color = context.getActiveProperties().BG_COLOR_PROPERTY.parseValue( 
           s, context.getActiveProperties().VERSION );

        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BG_COLOR_PROPERTY, color ) );
      }
      catch ( CSSException e )
      {
         if ( Debug.DEBUG_CONTENT || Debug.DEBUG_CSS )
         {
           System.out.println( e.getMessage() );
         }
      }
    }
  }


  private static void _applyBackground( ConverterState context )
  {
    String s = context.content.getAttributeValue("background");
    if ( s != null )
    {
      // The raw attribute string is wrapped as a primitive value with unit code 20, without being
      // parsed or resolved.
      OCSSValue backimage = new OCSSPrimitiveValue( s, (short) 20 );

      context.css.setPresentationalHint(
         new PropertyDecl( context.getActiveProperties().BG_IMAGE_PROPERTY, backimage ) );

      // also set background-repeat to its initial value, if it has one
      if ( context.getActiveProperties().BG_REPEAT_PROPERTY.getInitialValue() != null )
      {
        context.css.setPresentationalHint(
           new PropertyDecl(context.getActiveProperties().BG_REPEAT_PROPERTY,
                             context.getActiveProperties().BG_REPEAT_PROPERTY.getInitialValue() ) );
      }
    }
  }

  
  /**
   * attrName lets BODY use "text" and FONT use "color" for the same color property.
   */
  private static void _applyTextColor( ConverterState context, String attrName )
  {
    String clr = context.content.getAttributeValue( attrName );

    if ( clr != null )
    {
      try
      {
        OCSSValue color = context.getActiveProperties().COLOR_PROPERTY.parseValue( 
           clr, context.getActiveProperties().VERSION );

        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().COLOR_PROPERTY, color ) );
      }
      catch ( CSSException e )
      {
         if ( Debug.DEBUG_CONTENT || Debug.DEBUG_CSS )
         {
           System.out.println( e.getMessage() );
         }
      }
    }
  }
    

  private static void _applyBorder( ConverterState context, KeywordValue borderStyle )
  {
    String s = context.content.getAttributeValue("border");
    // A missing border attribute sets nothing.
    if (s == null )
    {
      return;
    }

    // An empty border attribute also sets nothing.
    if ( s.length() > 0 )
    {
      OCSSPrimitiveValue value = ParseUtil.parseLength(s, (short) 5);

      if (value == null)
      {
        // A non-empty value that parseLength cannot read is treated as a width of 1.
        value = new OCSSPrimitiveValue( 1, (short) 5 );
      }

      // Negative widths are dropped, but zero passes, so border="0" writes zero widths together
      // with the given style on all four sides.
      if (value.getFloatValue() >= 0.0)
      {
        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BORDER_TOP_WIDTH_PROPERTY, value ) );

        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BORDER_BOTTOM_WIDTH_PROPERTY, value ) );

        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BORDER_LEFT_WIDTH_PROPERTY, value ) );

        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BORDER_RIGHT_WIDTH_PROPERTY, value ) );

        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BORDER_TOP_STYLE_PROPERTY, borderStyle ) );

        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BORDER_LEFT_STYLE_PROPERTY, borderStyle ) );

        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BORDER_BOTTOM_STYLE_PROPERTY, borderStyle ) );

        context.css.setPresentationalHint(
           new PropertyDecl( context.getActiveProperties().BORDER_RIGHT_STYLE_PROPERTY, borderStyle ) );

      }

    }

  }


  /*
   * Parses an integer attribute value. A leading '+' is skipped; a value
   * ending in '%' is returned negated. Returns NOT_VALID if the attribute is
   * missing or cannot be parsed.
   */
  private static int _parseIntegerValue( ONode content, String attrName )
  {
    // NOT_VALID is -12345 once the static initializer has run, which lets callers tell a missing
    // or unreadable value from a parsed one.
    int i = NOT_VALID;
    String attrValue = content.getAttributeValue(attrName);

    if ( attrValue != null )
    {
      try
      {
        // For example "50%" gives -50, "+3" gives 3, "-3" gives -3 and "abc" gives NOT_VALID.
        if (attrValue.endsWith("%"))
        {
          i = -Integer.parseInt(attrValue.substring(0, attrValue.length() - 1));
        }
        else
        {
          if (attrValue.startsWith("+"))
          {
            // A plain leading '+' is removed here, so callers that need the sign must read the raw
            // attribute again.
            attrValue = attrValue.substring(1);
          }
          i = Integer.parseInt(attrValue);
        }
      }
    
      catch ( Exception e )
      {
        // not a number; keep NOT_VALID
      }
    }
    
    return i;
  }

  private static Object getMetadataKey( ONode node )
  {
    // The returned key must equal one of the HtmlMetadataKeys constants used as map keys in
    // actions for apply to find a TagAction.
    return MetadataKeyProviderCache.getContentMetadataKey( node );
  }
  
  private static Object getMetadataKey( org.w3c.dom.Node node )
  {
    // DOM nodes use a separate id lookup; the Node overload of apply uses it only to decide
    // whether to print its notice.
    return oracle.jdevimpl.webapp.metadata.MetadataUtils.getNodeId( node );
  }

  //
  // static initializer to populate the actions collection
  //
  static 
  {
    // the font-size keywords by HTML font size: 1 is x-small, 3 medium, 6 and 7 xx-large

    fontSizeProperties[0] = KeywordConstants.V_XX_SMALL;
    // The array is indexed by HTML font size: translateFont reads entry i for a clamped size i,
    // and BASEFONT clamping to the array length keeps base sizes within 1 to 7.
    fontSizeProperties[1] = KeywordConstants.V_X_SMALL;
    fontSizeProperties[2] = KeywordConstants.V_SMALL;
    fontSizeProperties[3] = KeywordConstants.V_MEDIUM;
    fontSizeProperties[4] = KeywordConstants.V_LARGE;
    fontSizeProperties[5] = KeywordConstants.V_X_LARGE;
    fontSizeProperties[6] = KeywordConstants.V_XX_LARGE;
    
    // Keys are HtmlMetadataKeys element constants; values are TagAction instances that each call
    // one translate method.
    actions = new HashMap(30);

    actions.put(HtmlMetadataKeys.A_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateA( context );
      }
    });
    actions.put(HtmlMetadataKeys.BASEFONT_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateBasefont( context );
      }
    });
    actions.put(HtmlMetadataKeys.BODY_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateBody( context );
      }
    });
    actions.put(HtmlMetadataKeys.B_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateB( context );
      }
    });
    actions.put(HtmlMetadataKeys.COL_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateCol( context );
      }
    });
    actions.put(HtmlMetadataKeys.COLGROUP_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateColgroup( context );
      }
    });
    actions.put(HtmlMetadataKeys.DIV_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateDiv( context );
      }
    });
    actions.put(HtmlMetadataKeys.FONT_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateFont( context );
      }
    });

    // One instance is shared by all six heading levels.
    TagAction ha = new TagAction() {
      protected void apply( ConverterState context ) {
        translateH( context );
      }
    };
    actions.put(HtmlMetadataKeys.H1_EL, ha);
    actions.put(HtmlMetadataKeys.H2_EL, ha);
    actions.put(HtmlMetadataKeys.H3_EL, ha);
    actions.put(HtmlMetadataKeys.H4_EL, ha);
    actions.put(HtmlMetadataKeys.H5_EL, ha);
    actions.put(HtmlMetadataKeys.H6_EL, ha);

    actions.put(HtmlMetadataKeys.HR_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateHr( context );
      }
    });
    actions.put(HtmlMetadataKeys.I_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateI( context );
      }
    });
    actions.put(HtmlMetadataKeys.IFRAME_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateIframe( context );
      }
    });
    actions.put(HtmlMetadataKeys.IMG_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateImg( context );
      }
    });
    actions.put(HtmlMetadataKeys.INPUT_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateInput( context );
      }
    });
    actions.put(HtmlMetadataKeys.P_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateP( context );
      }
    });
    actions.put(HtmlMetadataKeys.TABLE_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateTable( context );
      }
    });    
    actions.put(HtmlMetadataKeys.SPAN_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateSpan( context );
      }
    });
    actions.put(HtmlMetadataKeys.OL_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateOl( context );
      }
    });
    
    actions.put(HtmlMetadataKeys.LI_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateLi( context );
      }
    });    

    // TD and TH share one action, so both get the row and table handling of translateTdh.
    TagAction tdh = new TagAction() {
      protected void apply( ConverterState context ) {
        translateTdh(context);
      }
    };
    actions.put(HtmlMetadataKeys.TD_EL, tdh);
    actions.put(HtmlMetadataKeys.TH_EL, tdh);

    // THEAD, TFOOT and TBODY share one action.
    TagAction thfb = new TagAction() {
      protected void apply( ConverterState context ) {
        translateThfb(context);
      }
    };
    actions.put(HtmlMetadataKeys.THEAD_EL, thfb);
    actions.put(HtmlMetadataKeys.TFOOT_EL, thfb);
    actions.put(HtmlMetadataKeys.TBODY_EL, thfb);

    actions.put(HtmlMetadataKeys.TR_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateTr(context);
      }
    });
    actions.put(HtmlMetadataKeys.APPLET_EL, new TagAction() {
      protected void apply( ConverterState context ) {
        translateApplet(context);
      }
    });

    // This is assigned last: while the code above runs, NOT_VALID is still 0, but nothing in this
    // block parses attributes, so every later call sees -12345.
    NOT_VALID = -12345;
  
	}
  
}
