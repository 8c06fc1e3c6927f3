/*
 * Builds the HTML fragments a visual page editor draws around tags at design time, all as plain
 * strings. Fixed wrappers are string constants handed out by getters. The builder methods put
 * together a label (icon images plus display text) with an insertion placeholder that the caller
 * supplies. Almost every element carries the bare DTE_MARKUP attribute, and insertion points are
 * marked with a dte_insertion attribute or a children marker comment. When insideTable is true,
 * the markup switches from div/span to tbody/tr/td elements. The class keeps no mutable state, and
 * BACKGROUND is worked out once when the class is loaded.
 */
package oracle.jdevimpl.webapp.design;

import java.awt.Color;
import java.awt.Dimension;

import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;

public class DesignTimeMarkup
  {
    /**
     * Added as a valueless attribute to the opening tag of nearly every generated element.
     */
    public static final String DTE_MARKUP = "ora_dte";

    /**
     * An empty span that carries only the marker attribute; it has no dte_insertion attribute and
     * no children marker, so nothing can be inserted into it.
     */
    public final static String INVISIBLE =
      "<span " + DTE_MARKUP + "></span>";

    /**
     * A self-closing JSF core subview that declares its own namespace, so it does not depend on
     * any prefix bound elsewhere in the page; it has no DTE_MARKUP attribute.
     */
    public final static String SUBVIEW =
      "<f:subview xmlns:f=\"http://java.sun.com/jsf/core\"/>";

    /**
     * The same subview with a separate closing tag and the children marker between the tags, so
     * children end up inside the subview rather than after it.
     */
    public final static String SUBVIEW_CHILDREN_WRAPPER =
      "<f:subview" + " xmlns:f=\"http://java.sun.com/jsf/core\">" +
      "<!-- oracle.DTE.CHILDREN --></f:subview>";

    /**
     * A style declaration that would meet the requirements for an place
     * holder element for children in a metadata non container DTE.
     */
    public final static String PLACEHOLDER_FOR_CHILDREN_STYLE =
      "min-height:1em;"+
      "inline-white-space: nowrap;"+
      "margin-left:2px;"+
      "padding-left:5px;"+
      "padding-right:5px;"+
      "margin-right:2px;";


    /**
     * This is the top-level text part of the page file that will provide
     * "accepted children" of the page as insertion points for design time
     * content.
     */
    private static String _ROOT_MARKUP =
      "<div " + DTE_MARKUP + " class=\"_oracleJdevWebAppEditorRoot\" " +
      "dte_insertion>" +
      "<!-- oracle.DTE.CHILDREN -->" +
      "</div>";

    /**
     * Every call returns the same constant; nothing is built per call.
     */
    public static String getRoot()
      {
        return _ROOT_MARKUP;
      }

    /**
     * Shared by the facet wrapper and the children wrapper, so the two carry the same class and
     * differ only in their inline border.
     */
    private static final String facetWrapperStyleClass = "_oracleJDevFacetWrapper";

    private static final String _FACET_WRAPPER_STYLE =
      "border:1px dashed #D2D2D2;";

    /**
     * A span with a light dashed border around the children marker and no dte_insertion attribute.
     */
    private static final String _FACET_WRAPPER_MARKUP =
      "<span " + DTE_MARKUP +
      " style=\"" + _FACET_WRAPPER_STYLE + "\" " +
       "class=\"" + facetWrapperStyleClass + "\">" +
        "<!-- oracle.DTE.CHILDREN "+
      "-->" +
      "</span>";

    /**
     * Returns the shared constant unchanged.
     */
    public static String getFacetWrapperMarkup()
      {
        return _FACET_WRAPPER_MARKUP;
      }

    /**
     * The 100% width and dashed green border set an include apart from facet wrappers.
     */
    private static final String _INCLUDE_WRAPPER_STYLE =
      "border:green 1px dashed; padding:2px; width:100%;";
    /**
     * The extra ora_jdev_include="true" attribute is the only thing that marks this span as an
     * include wrapper rather than a generic one.
     */
    private static final String _INCLUDE_WRAPPER_MARKUP =
      "<span " + DTE_MARKUP + " ora_jdev_include=\"true\" " +
      "style=\"" + _INCLUDE_WRAPPER_STYLE + "\">" +
      "<!-- oracle.DTE.CHILDREN -->" +
      "</span>";

    public static String getIncludeWrapperFragment()
      {
        return _INCLUDE_WRAPPER_MARKUP;
      }

    /**
     * The style is vanilla. Without any information, we simply surround with a border.
     */
    private static final String _CHILDREN_WRAPPER_STYLE =
      "border:1px solid #f0f0f0;";
    /**
     * Same structure and class as the facet wrapper, but with a faint solid border in place of the
     * dashed one.
     */
    private static final String _CHILDREN_WRAPPER_MARKUP =
      "<span " + DTE_MARKUP + " style=\""+_CHILDREN_WRAPPER_STYLE+"\" " +
      "class=\"" + facetWrapperStyleClass + "\">" +
        "<!-- oracle.DTE.CHILDREN "+
      "-->" +
      "</span>";

    public static String getChildrenWrapperFragment()
      {
        return _CHILDREN_WRAPPER_MARKUP;
      }

    /**
     * Used only by getPlaceHolderInsertionForEmptyFacet when doNotStretch is false.
     */
    private static final String emptyFacetStyleClass = "_oracleJDevEmptyFacet";

    /**
     * When children are allowed, returns a padded span with dte_insertion and the children marker;
     * otherwise returns only the bare marker comment, so children are placed with no wrapping
     * element at all.
     */
    public static String getPlaceHolderForChildren(boolean allowsChildren)
      {
        if (allowsChildren)
          {
            return PLACEHOLDER_FOR_CHILDREN_MARKUP;
          }
        return "<!-- oracle.DTE.CHILDREN -->";
      }


    /**
     * Two nested divs: the outer one draws the dashed frame and margin, and the inner one carries
     * dte_insertion and the marker. Its 1em min-height keeps an empty container tall enough to see
     * and drop into.
     */
    private static final String _CONTAINER_MARKUP =
      "<div " + DTE_MARKUP +
       " style=\"height:100%;border:1px black dashed;margin:2px;\">" +
        "<div " + DTE_MARKUP +
         " style=\"height:100%;min-height:1em;padding: 2px 2px 2px 2px;\" " +
             "dte_insertion>" +
          "<!-- oracle.DTE.CHILDREN -->" +
        "</div>" +
      "</div>";

    /**
     * Returns the shared two-div container constant.
     */
    public static String getContainerFragment()
      {
        return _CONTAINER_MARKUP;
      }

    /**
     * Draws a collapsed node label: the collapsed-tree icon, the tag image and showValue, then an
     * empty hidden span with dte_insertion. That span has no children marker. right_border goes
     * straight into the label span's style, so it must be either empty or a complete CSS
     * declaration ending in a semicolon.
     */
    public static String getCollapsedTag(String right_border, String imgSrc,
                                         String showValue, boolean insideTable)
      {
        // The collapsed-tree icon, in contrast to the expanded icon used by the parent and
        // container builders.
        String url =
          DesignTimeUtil.getDefinedImage("/oracle/ideimpl/icons/images/palette/treecol.gif");

        StringBuilder sb = new StringBuilder();
        // Inside a table a div cannot sit where rows are expected, so the label is wrapped in
        // tbody/tr/td; outside a table a single div is enough.
        if (insideTable)
          {
            sb.append("<tbody " + DTE_MARKUP + " style=\"" +
                      "font-size:16px;display:inline-block;\">");
            sb.append("<tr " + DTE_MARKUP + " style=" + '\"' + "border:0px;" + '\"' +
                      '>');
            sb.append("<td " + DTE_MARKUP + " width=1 height style=\"border:1px black solid;padding:0px;background:#" +
                      BACKGROUND + ";\">");
            sb.append("<span " + DTE_MARKUP + " style=\"inline-white-space: nowrap;" +
                      right_border + "\">");
            sb.append("<span " + DTE_MARKUP +
                      " style=\"padding:2px;\"><img src=" + '\"' + url + '\"' +
                      "></span>");
            sb.append("<img " + DTE_MARKUP + " src=" + '\"' + imgSrc + '\"' +
                      " />");
            sb.append(showValue);
            sb.append("&nbsp;");
            sb.append("</span>");
            // An empty, hidden insertion point, so the collapsed label shows no drop area.
            sb.append("<span " + DTE_MARKUP + " style=" + '\"' +
                      "display:none;" + '\"' + ' ' + "dte_insertion" + '>');
            sb.append("</span>");
            sb.append("</td>");
            sb.append("</tr>");
            sb.append("</tbody>");
          }
        else
          {
            // Same label content as the table branch, framed by a bordered div painted in the
            // palette background.
            sb.append("<div " + DTE_MARKUP + " style=\"" +
                      "font-size:16px;background:#" +
                      BACKGROUND +
                                ";max-width:1px;margin:1px;" +
                      "inline-white-space:nowrap;" +
                      "border:black 1px solid;" +
                      "\">");
            sb.append("<span " + DTE_MARKUP + " style=\"inline-white-space: nowrap;" +
                      right_border + "\">");
            sb.append("<span " + DTE_MARKUP +
                      " style=\"padding:2px;\"><img src=" + '\"' + url + '\"' +
                      "></span>");
            sb.append("<img " + DTE_MARKUP + " src=" + '\"' + imgSrc + '\"' +
                      "/>");
            sb.append(showValue);
            sb.append("&nbsp;");
            sb.append("</span>");
            sb.append("<span " + DTE_MARKUP + " style=" + '\"' +
                      "display:none;" + '\"' + ' ' + "dte_insertion" + '>');
            sb.append("</span>");
            sb.append("</div>");
          }
        return sb.toString();
      }

    /**
     * Draws an expanded parent label followed by placeHolderForInsertion. The element structure
     * depends on insideTable and on parentElement. count becomes the colspan in both table-row
     * branches; for example, count 3 makes the label cell span three columns.
     */
    public static String getParentTag(String imgSrc, String showValue,
                                      String placeHolderForInsertion,
                                      boolean insideTable,
                                      String parentElement, int count)
      {
        StringBuilder sb = new StringBuilder();
        String url =
          DesignTimeUtil.getDefinedImage("/oracle/ideimpl/icons/images/palette/treeex.gif");
        // In a table the outer element must fit the table content model: a cell under a row, a row
        // group under a table, and a tbody/tr/td stack in every other case.
        if (insideTable)
          {
            // The parent is a row, so only a td is emitted; a tbody or tr here would nest row
            // structure inside a row.
            if (HtmlMetadataKeys.TR_EL_NAME.equals(parentElement))
              {
                sb.append("<td " + DTE_MARKUP + " colspan=" + count +
                          " style=" + '\"' +
                          "font-size:16px;margin:4px;max-width:1px;border-right:black 1px solid;" +
                          "border-top:black 1px solid;padding-right:4px;padding-left:0px;" +
                          "padding-bottom:1px;margin:2px;" +
                          "border-left:black 1px solid;max-width:1px;padding-top:0px;" +
                          "border-bottom:black 1px solid" + '\"' + '>');
                sb.append("<div " + DTE_MARKUP +
                          " style=\"display:inline-block;inline-white-space: nowrap;" +
                          "line-height:18px;border-bottom:black 1px solid;border-right:black 1px solid;background:#" +
                          BACKGROUND + ";\">");
                        sb.append("<img " + DTE_MARKUP + " src=" + '\"' + url + '\"' +
                          ">");
                sb.append("<img " + DTE_MARKUP + " src=" + '\"' + imgSrc + '\"' +
                          "/>");
                sb.append(showValue);
                sb.append("&nbsp;");
                sb.append("</div>");
                // The insertion placeholder sits in the same cell, below the label div.
                sb.append(placeHolderForInsertion);
                sb.append("</td>");
              }
            else if (HtmlMetadataKeys.TABLE_EL_NAME.equals(parentElement))
              {
                // The parent is a table, so the label goes in its own row inside a new tbody. The
                // children marker then follows that row directly within the tbody, which places
                // children as rows of that row group. placeHolderForInsertion is not written in
                // this branch.
                sb.append("<tbody " + DTE_MARKUP + " style=\"" +
                          "font-size:16px;" +
                          "\">");
                sb.append("<tr " + DTE_MARKUP + " align=left>");
                sb.append("<td " + DTE_MARKUP + " align=left style=\"border:0px;\"" +
                          " width=1 nowrap colspan=" + count + ">");
                sb.append("<span " + DTE_MARKUP + " style=\"border:1px black solid;background:#" +
                          BACKGROUND +
                          ";\">");
                sb.append("<img " + DTE_MARKUP + " src=" + '\"' + url + '\"' +
                          ">");
                sb.append("<img " + DTE_MARKUP + " src=" + '\"' + imgSrc + '\"' +
                          "/>");
                sb.append(showValue);
                sb.append("&nbsp;");
                sb.append("</span>");
                sb.append("</td>");
                sb.append("</tr>");
                sb.append("<!-- oracle.DTE.CHILDREN -->");
                sb.append("</tbody>");
              }
            else
              {//tbody/tr/td/span
                // For any other parent, or none, the label and placeholder share one bordered cell
                // inside a tbody that is displayed inline-block.
                sb.append("<tbody " + DTE_MARKUP + " style=" + '\"' +
                          "font-size:16px;display:inline-block;" +
                          '\"' + '>');
                sb.append(
                          "<tr " + DTE_MARKUP + " style=" + '\"' + "padding:0px;margin:0px;" + '\"' +
                          " align=left valign=top>");
                sb.append(
                          "<td " + DTE_MARKUP + " style=" + '\"' +
                          "padding:0px;max-width:1px;margin:0px;border:1px black solid;" +
                          '\"' + '>');
                sb.append(
                          "<div " + DTE_MARKUP + " align=left style=\"padding-right:1px;" +
                          "margin:0px;max-width:1px;" + '\"' + '>');
                sb.append("<span " + DTE_MARKUP + " style=\"margin:0px;" +
                          "max-width:1px;inline-white-space:nowrap;border-right:black 1px solid;" +
                          "border-bottom:black 1px solid;background:#" +
                          BACKGROUND + ";border-bottom:black 1px solid" +
                          "\">");
                sb.append(
                          "<span " + DTE_MARKUP +
                          " style=\"padding:2px;\">");
                sb.append("<img " + DTE_MARKUP + " src=" + '\"' + url + '\"' + '>');
                sb.append("</span>");
                sb.append("<img " + DTE_MARKUP + " src=" + '\"' + imgSrc + '\"' +
                          "/>");
                sb.append(showValue);
                sb.append("&nbsp;");
                sb.append("</span>");
                sb.append("</div>");
                sb.append(placeHolderForInsertion);
                sb.append("</td>");
                sb.append("</tr>");
                sb.append("</tbody>");
              }
          }
        else
          {
            // Outside a table, the div declarations match PARENT_TAG_BOUNDARY_STYLE character for
            // character, but the two strings are kept separately, so editing one does not change
            // the other.
            sb.append("<div " + DTE_MARKUP + " style=" + '\"' +
                      "font-size:16px;max-width:1px;" +
                      "margin:1px;padding-bottom:3px;padding-right:4px;border:1px black solid;" +
                      '\"' + '>');
            // Appends the shared label block straight into sb, so it lands before the placeholder
            // inside the outer div.
            getContainerLabelMarkup(sb, url, imgSrc, showValue);
                sb.append(placeHolderForInsertion);
            sb.append("</div>");
          }

        return sb.toString();
      }

    /**
     * Draws a label with no collapse or expand icon, followed by placeHolderForInsertion.
     * allowsChildren only adds a right border to the label span, which separates the label from
     * the insertion area.
     */
    public static String generateTagWithoutBody(String imgSrc,
                                                String showValue,
                                                String placeHolderForInsertion,
                                                boolean insideTable,
                                                boolean allowsChildren)
    
      {
        // Empty by default, so the style concatenations below simply leave the border out.
        String right_border = "";
        if (allowsChildren)
          {
            right_border = "BORDER-RIGHT:black 1px solid;";
          }
        StringBuilder sb = new StringBuilder();
        // The table branch wins even when allowsChildren is true; in that case allowsChildren
        // affects only right_border.
        if (insideTable)
          {
            sb.append(
                      "<tbody " + DTE_MARKUP + " style=" + '\"' +
                      "font-size:16px;display:inline-block;" + '\"' + '>');
            sb.append(
                      "<tr " + DTE_MARKUP + " nowrap style=" + '\"' + "border:0px;" + '\"' +
                      '>');
            sb.append(
                      "<td " + DTE_MARKUP + " style=" + '\"' +
                      "padding:0px;border:0px;margin:0px;" + '\"' + '>');
            sb.append("<span " + DTE_MARKUP + " style=" + '\"' +
                      "border:1px black solid" +
                      ";max-width:1px;" + '\"' + '>');
            sb.append("<span " + DTE_MARKUP + " style=\"background:#" +
                      BACKGROUND + ";inline-white-space: nowrap;" +
                      right_border + ";" +
                      "\"" + '>');
            sb.append("<img " + DTE_MARKUP + " src=" + '\"' + imgSrc + '\"' + "/>");
            sb.append(showValue);
            sb.append("&nbsp;");
            sb.append("</span>");
            sb.append(placeHolderForInsertion);
            sb.append("</span>");
            sb.append("</td>");
            sb.append("</tr>");
            sb.append("</tbody>");
          }
        else if (allowsChildren)
          {

            // Outside a table with children allowed: the outer div is white, and only the label
            // span carries the palette background.
            sb.append("<div " + DTE_MARKUP + " style=" + '\"' +
                      "background:white;font-size:16px;display:inline-block;max-width:1px;margin-right:4px;margin-top:2px;" +
                      "margin-bottom:2px;margin-left:1px;inline-white-space:nowrap;border:black 1px solid" +
                      '\"' + '>');
            sb.append("<span " + DTE_MARKUP + " style=\"background:#" +
                      BACKGROUND + ";inline-white-space:nowrap;" +
                      right_border + ";" + "\">");
            sb.append("<img " + DTE_MARKUP + " src=" + '\"' + imgSrc + '\"' +
                      "/>");
            sb.append(showValue);
            sb.append("&nbsp;");
            sb.append("</span>");
            sb.append(placeHolderForInsertion);
            sb.append("</div>");
          }
        else
          {
            // Outside a table with no children, the whole box takes the palette background instead
            // of white.
            sb.append("<div " + DTE_MARKUP + " style=" + '\"' +
                      "font-size:16px;background:#" +
                      BACKGROUND +
                                ";display:inline-block;max-width:1px;" +
                      "margin-right:4px;margin-top:2px;" +
                      "margin-bottom:2px;margin-left:1px;" +
                      "inline-white-space: nowrap;" +
                      "border:black 1px solid" + '\"' + '>');
            sb.append("<span " + DTE_MARKUP + " style=" + '\"' +
                      "inline-white-space: nowrap;" +
                      right_border + "background:#" +
                      BACKGROUND + ";" + '\"' + '>');
            sb.append("<img " + DTE_MARKUP + " src=" + '\"' + imgSrc + '\"' +
                      "/>");
            sb.append(showValue);
            sb.append("&nbsp;");
            sb.append("</span>");
            sb.append(placeHolderForInsertion);
            sb.append("</div>");
          }

        return sb.toString();
      }

    /**
     * Draws a label that also shows value in italics after showValue, followed by
     * placeHolderForInsertion. The outer div draws the top, bottom and right borders, and the
     * inner span adds the left edge around the label.
     */
    public static final String generateTag(String imgSrc, String showValue,
                                           String value,
                                           String placeHolderForInsertion)
      {
        StringBuilder sb = new StringBuilder();

        sb.append(
                  "<div " + DTE_MARKUP + " style=" + '\"' +
                  "font-size:16px;margin-right:4px;margin-top:2px;margin-bottom:2px;" +
                  "margin-left:1px;background:#" +
                  BACKGROUND +
                  ";max-width:1px;display:inline-block;" +
                  "border-top:black 1px solid;border-bottom:black 1px solid;border-right:black 1px solid;" +
                  "inline-white-space:nowrap;" +
                  '\"' + '>');

        // Draws the left border here, because the outer div leaves its left side open.
        sb.append(
                  "<span " + DTE_MARKUP + " style=\"" +
                  "border-top:black 1px solid;" +
                  "border-left:black 1px solid;" + "border-bottom:black 1px solid" +
                  "\">");
        sb.append(
                  "<img " + DTE_MARKUP + " src=" + '\"' + imgSrc + '\"' +
                  "/>");
        sb.append(showValue);
        sb.append("&nbsp;");
        // value is inserted without any escaping, so any markup it contains is written straight
        // into the fragment.
        sb.append("<i " + DTE_MARKUP + ">" + value + "</i>");
        sb.append("&nbsp;");
        sb.append("</span>");
        sb.append(placeHolderForInsertion);
        sb.append("</div>");

        return sb.toString();
      }

    /**
     * Builds a new string on each call: a padded div with dte_insertion holding the children
     * marker. Its 100% height and 1em min-height keep the area visible even when it is empty.
     */
    public static String getFacesContainerPlaceHolderForInsertion()
      {
        StringBuilder sb = new StringBuilder();

        sb.append(
                  "<div " + DTE_MARKUP + " style=" + '\"' +
                  "height:100%;min-height:1em;margin-right:5px;padding-right:10px;padding-left:10px;padding-bottom:5px;" +
                  '\"' + ' ' + "dte_insertion" + '>');

        sb.append("<!-- oracle.DTE.CHILDREN -->");

        sb.append("</div>");
        return sb.toString();
      }

    /**
     * Same frame as the non-table branch of getParentTag, plus 100% height, so the container
     * stretches to fill its parent.
     */
    public static String generateFacesContainer(String imgSrc,
                                                String showValue,
                                                String placeHolderForInsertion)
      {
        String url =
          DesignTimeUtil.getDefinedImage("/oracle/ideimpl/icons/images/palette/treeex.gif");

        StringBuilder sb = new StringBuilder();

        sb.append(
                  "<div " + DTE_MARKUP + " style=" + '\"' +
                  "height:100%;font-size:16px;margin:1px;padding-bottom:3px;padding-right:4px;border:1px black solid;" +
                  '\"' + '>');
        // The label goes first, then the caller's placeholder, both inside the outer frame div.
        getContainerLabelMarkup(sb, url, imgSrc, showValue);
            sb.append(placeHolderForInsertion);
        sb.append("</div>");
        return sb.toString();
      }

    /**
     * Convenience form that looks up the expanded icon itself and returns the label block as a new
     * string.
     */
    public static String getContainerLabelMarkup(String tagDisplayImage,
                                                 String tagDisplayValue)
      {
        String url =
          DesignTimeUtil.getDefinedImage("/oracle/ideimpl/icons/images/palette/treeex.gif");

        StringBuilder sb = new StringBuilder();

        getContainerLabelMarkup(sb, url, tagDisplayImage, tagDisplayValue);

        return sb.toString();
      }

    /**
     * Appends to the builder passed in and returns that same builder, so callers can keep
     * appending. It appends a left-aligned div holding a span with the icon, the tag image and the
     * display value.
     */
    public static StringBuilder getContainerLabelMarkup(StringBuilder sb,
                                                        String treeexUrl,
                                                        String tagDisplayImage,
                                                        String tagDisplayValue)
      {
        // The 4px bottom padding separates the label from the insertion area that callers append
        // after it.
        sb.append("<div " + DTE_MARKUP + " align=left style=" + '\"' +
                  "padding-bottom:4px;max-width:1px;" + '\"' +
                  '>');
        sb.append("<span " + DTE_MARKUP + " style=\"max-width:1px;" +
                  "inline-white-space: nowrap;" +
                  "border-right:black 1px solid; border-bottom:black 1px solid;background:#" +
                  BACKGROUND + ";border-bottom:black 1px solid\">");

        // The padding gives the tree icon a small gap from the tag image.
        sb.append("<span " + DTE_MARKUP + " style=\"padding:2px;\">");
            sb.append(
            "<img " + DTE_MARKUP + " src=" + '\"' + treeexUrl + '\"' + ">");
        sb.append("</span>");
        sb.append("<img " + DTE_MARKUP + " src=" + '\"' + tagDisplayImage + '\"' +
                  "/>");
        sb.append(tagDisplayValue);
        sb.append("&nbsp;");
        sb.append("</span>");
        sb.append("</div>");

        return sb;
      }

  /**
   * Hidden span that serves as an insertion point for children.
   */
  public static String getInvisibleViewFragment()
  {
    // The span is hidden with display:none but keeps dte_insertion and the marker, so children can
    // be inserted without the span showing on the canvas.
    StringBuilder sb = new StringBuilder();
    sb.append(
            "<span " + DTE_MARKUP + " style=" +'\"'+ "display:none;"+'\"'+' ' +
            "dte_insertion" +'>');
    sb.append("<!-- oracle.DTE.CHILDREN -->");
    sb.append("</span>");

    return sb.toString();
  }

    /**
     * A self-closing, outlined span with horizontal padding, so an empty link still takes up
     * visible, clickable space; it has no dte_insertion and no marker.
     */
    public static String getPlaceHolderInsertionForEmptyOutputLink()
      {
        // FIXME:dte should come from a style?
        return
          "<span " + DTE_MARKUP + " style=\"outline: #D2D2D2 1px dashed;" +
          "min-height: 10px;padding-left:20px;" +
          "padding-right:20px" + "\"/>";
      }

    /**
     * Like the empty-link placeholder, but with no outline and a full width.
     */
    public static String getEmptySpanPlaceHolderForInsertion()
      {
        // FIXME:dte should come from a style?
        return "<span " + DTE_MARKUP + " style=\"" + "min-height:10px; " +
          "width:100%;" + "padding-left:20px;padding-right:20px\" />";
      }

    /**
     * Builds a self-closing placeholder span for an empty facet: its min-height comes from
     * dim.height, half of dim.width goes to each side padding, and backgroundImage is centred.
     * minDim is not read. dim must not be null, because its fields are read with no check.
     */
    public static String getPlaceHolderInsertionForEmptyFacet(final Dimension dim,
                                                              final Dimension minDim,
                                                              final boolean doNotStretch,
                                                              final boolean withBorder,
                                                              String backgroundImage)
      {
        StringBuilder sb = new StringBuilder();
        // With doNotStretch the span is inline-block with no class; otherwise it carries the
        // empty-facet class.
        if (doNotStretch)
          {
            sb.append("<span " + DTE_MARKUP + " style=\"display: inline-block;");
          }
        else
          {
            // The style attribute is opened here and closed in the background declaration at the
            // end, so every declaration in between lands inside it.
            sb.append( "<span " + DTE_MARKUP + " class=\"" + emptyFacetStyleClass + "\" " +
                       "style=\"");
          }
        if (withBorder)
          sb.append("border:1px dashed #D2D2D2;");
        // Uses dim.height unchanged as the minimum height in pixels.
        sb.append("min-height:").append(dim.height).append("px;");
        // Integer division drops odd remainders: a width of 41 gives 20px on each side, 40px in
        // total.
        sb.append("-jdev-min-left-padding:").append(dim.width / 2)
          .append("px;");
        sb.append("-jdev-min-right-padding:").append(dim.width / 2)
          .append("px;");
        // Closes the style attribute and the tag itself. backgroundImage is placed inside single
        // quotes without escaping.
        sb.append("background: url('")
          .append(backgroundImage)
          .append("') ")
          .append("no-repeat center;\"/>");

        return sb.toString();
      }

    // Six-digit hex RGB, alpha dropped
    private static String toHTML(Color c)
      {
        // getRGB packs alpha, red, green and blue into one int, with alpha in the top byte.
        int color = c.getRGB();
        // Forcing the alpha byte to FF makes the hex string always eight digits long, even for
        // colours whose red byte is zero.
        color |= 0xFF000000;
        String s = Integer.toHexString(color);
        // Dropping the first two digits removes alpha and keeps the leading zeros of red. For
        // example, Color(0,0,255) gives ff0000ff, which becomes 0000ff.
        return s.substring(2);
      }
    
    /**
     * Private, so the class is used only through its static members.
     */
    private DesignTimeMarkup()
      {
        super();
      }
    // Palette background color
    private static final String BACKGROUND = toHTML(new Color(239, 235, 222));
    /**
     * Built entirely from earlier constants. getPlaceHolderForChildren returns it when children
     * are allowed: a padded span with dte_insertion around the marker.
     */
    private static final String PLACEHOLDER_FOR_CHILDREN_MARKUP =
      "<span " + DTE_MARKUP + " style=\"" + PLACEHOLDER_FOR_CHILDREN_STYLE + "\" " +
         "dte_insertion" + ">" +
      "<!-- oracle.DTE.CHILDREN -->" +
      "</span>";

    /**
     * Matches the outer div style used in getParentTag outside a table; no method here reads this
     * constant.
     */
    public final static String PARENT_TAG_BOUNDARY_STYLE =
      "font-size:16px;max-width:1px;margin:1px;padding-bottom:3px;padding-right:4px;border:1px black solid;";
  }
