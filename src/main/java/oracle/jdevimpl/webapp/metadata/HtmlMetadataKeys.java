/*
 * Pairs each HTML element name with a metadata id that is computed once, when the class
 * initializes. Each id comes from asking the key provider about that name in the null namespace.
 * The names are lowercase string constants. Each id constant is built from its matching name
 * constant through id(), and the ids are listed in the same order as the names. Because the ids
 * are computed during class initialization, the key provider factory must be able to answer by the
 * time this class is first touched.
 */
package oracle.jdevimpl.webapp.metadata;

/**
 * The names of the HTML elements and their unique metadata ids. An id (X_EL) is the one the key
 * provider of the HTML namespaces gives for the name (X_EL_NAME), so it equals the id of any
 * element of that name in the null or XHTML namespace, whatever the case of its name.
 *
 * @see MetadataKeyProviderFactory
 * @see MetadataUtils#getNodeId
 */
public final class HtmlMetadataKeys
{
  /**
   * The constructor is private and never called, so the class is only a holder of static
   * constants.
   */
  private HtmlMetadataKeys()
  {
  }

  /**
   * Passes null both to getKeyProvider and as the element's namespace, so the id returned is the
   * one for an element with no namespace. Each call fetches the provider anew and does not keep
   * it.
   */
  private static Object id(String name)
  {
    return MetadataKeyProviderFactory.getKeyProvider(null).getUniqueElementId(null, name);
  }

  /**
   * These names are compile-time constant strings. They hold their values before any static
   * initializer runs, so their position in the file relative to the id fields does not matter, and
   * code that uses them gets the literal copied in.
   */
  public static final String A_EL_NAME = "a";
  public static final String ABBR_EL_NAME = "abbr";
  public static final String ADDRESS_EL_NAME = "address";
  public static final String APPLET_EL_NAME = "applet";
  public static final String AREA_EL_NAME = "area";
  public static final String B_EL_NAME = "b";
  public static final String BASEFONT_EL_NAME = "basefont";
  public static final String BLOCKQUOTE_EL_NAME = "blockquote";
  public static final String BODY_EL_NAME = "body";
  public static final String BR_EL_NAME = "br";
  public static final String BUTTON_EL_NAME = "button";
  public static final String CAPTION_EL_NAME = "caption";
  public static final String CENTER_EL_NAME = "center";
  public static final String COL_EL_NAME = "col";
  public static final String COLGROUP_EL_NAME = "colgroup";
  public static final String DD_EL_NAME = "dd";
  public static final String DIR_EL_NAME = "dir";
  public static final String DIV_EL_NAME = "div";
  public static final String DL_EL_NAME = "dl";
  public static final String DT_EL_NAME = "dt";
  public static final String EM_EL_NAME = "em";
  public static final String FIELDSET_EL_NAME = "fieldset";
  public static final String FONT_EL_NAME = "font";
  public static final String FORM_EL_NAME = "form";
  public static final String FRAME_EL_NAME = "frame";
  public static final String FRAMESET_EL_NAME = "frameset";
  /**
   * Each heading level, h1 to h6, has its own name and its own id; there is no shared heading
   * constant.
   */
  public static final String H1_EL_NAME = "h1";
  public static final String H2_EL_NAME = "h2";
  public static final String H3_EL_NAME = "h3";
  public static final String H4_EL_NAME = "h4";
  public static final String H5_EL_NAME = "h5";
  public static final String H6_EL_NAME = "h6";
  public static final String HEAD_EL_NAME = "head";
  public static final String HR_EL_NAME = "hr";
  public static final String HTML_EL_NAME = "html";
  public static final String I_EL_NAME = "i";
  public static final String IFRAME_EL_NAME = "iframe";
  public static final String IMG_EL_NAME = "img";
  public static final String INPUT_EL_NAME = "input";
  public static final String ISINDEX_EL_NAME = "isindex";
  public static final String LEGEND_EL_NAME = "legend";
  public static final String LI_EL_NAME = "li";
  public static final String LINK_EL_NAME = "link";
  public static final String MAP_EL_NAME = "map";
  public static final String MENU_EL_NAME = "menu";
  public static final String META_EL_NAME = "meta";
  public static final String NOFRAMES_EL_NAME = "noframes";
  public static final String OBJECT_EL_NAME = "object";
  public static final String OL_EL_NAME = "ol";
  public static final String OPTGROUP_EL_NAME = "optgroup";
  public static final String OPTION_EL_NAME = "option";
  public static final String P_EL_NAME = "p";
  public static final String PRE_EL_NAME = "pre";
  public static final String SCRIPT_EL_NAME = "script";
  public static final String SELECT_EL_NAME = "select";
  public static final String SPAN_EL_NAME = "span";
  public static final String STRONG_EL_NAME = "strong";
  public static final String STYLE_EL_NAME = "style";
  public static final String TABLE_EL_NAME = "table";
  public static final String TBODY_EL_NAME = "tbody";
  public static final String TD_EL_NAME = "td";
  public static final String TEXTAREA_EL_NAME = "textarea";
  public static final String TFOOT_EL_NAME = "tfoot";
  public static final String TH_EL_NAME = "th";
  public static final String THEAD_EL_NAME = "thead";
  public static final String TITLE_EL_NAME = "title";
  public static final String TR_EL_NAME = "tr";
  public static final String U_EL_NAME = "u";
  public static final String UL_EL_NAME = "ul";

  /**
   * The ids are plain Object values assigned in textual order during class initialization, one
   * id() call per element. There are 69 calls, matching the 69 name constants above.
   */
  public static final Object A_EL = id(A_EL_NAME);
  public static final Object ABBR_EL = id(ABBR_EL_NAME);
  public static final Object ADDRESS_EL = id(ADDRESS_EL_NAME);
  public static final Object APPLET_EL = id(APPLET_EL_NAME);
  public static final Object AREA_EL = id(AREA_EL_NAME);
  public static final Object B_EL = id(B_EL_NAME);
  public static final Object BASEFONT_EL = id(BASEFONT_EL_NAME);
  public static final Object BLOCKQUOTE_EL = id(BLOCKQUOTE_EL_NAME);
  public static final Object BODY_EL = id(BODY_EL_NAME);
  public static final Object BR_EL = id(BR_EL_NAME);
  public static final Object BUTTON_EL = id(BUTTON_EL_NAME);
  public static final Object CAPTION_EL = id(CAPTION_EL_NAME);
  public static final Object CENTER_EL = id(CENTER_EL_NAME);
  public static final Object COL_EL = id(COL_EL_NAME);
  public static final Object COLGROUP_EL = id(COLGROUP_EL_NAME);
  public static final Object DD_EL = id(DD_EL_NAME);
  public static final Object DIR_EL = id(DIR_EL_NAME);
  public static final Object DIV_EL = id(DIV_EL_NAME);
  public static final Object DL_EL = id(DL_EL_NAME);
  public static final Object DT_EL = id(DT_EL_NAME);
  public static final Object EM_EL = id(EM_EL_NAME);
  public static final Object FIELDSET_EL = id(FIELDSET_EL_NAME);
  public static final Object FONT_EL = id(FONT_EL_NAME);
  public static final Object FORM_EL = id(FORM_EL_NAME);
  public static final Object FRAME_EL = id(FRAME_EL_NAME);
  public static final Object FRAMESET_EL = id(FRAMESET_EL_NAME);
  /**
   * The heading ids follow the same pattern, one id per level, each obtained from its own name
   * constant.
   */
  public static final Object H1_EL = id(H1_EL_NAME);
  public static final Object H2_EL = id(H2_EL_NAME);
  public static final Object H3_EL = id(H3_EL_NAME);
  public static final Object H4_EL = id(H4_EL_NAME);
  public static final Object H5_EL = id(H5_EL_NAME);
  public static final Object H6_EL = id(H6_EL_NAME);
  public static final Object HEAD_EL = id(HEAD_EL_NAME);
  public static final Object HR_EL = id(HR_EL_NAME);
  public static final Object HTML_EL = id(HTML_EL_NAME);
  public static final Object I_EL = id(I_EL_NAME);
  public static final Object IFRAME_EL = id(IFRAME_EL_NAME);
  public static final Object IMG_EL = id(IMG_EL_NAME);
  public static final Object INPUT_EL = id(INPUT_EL_NAME);
  public static final Object ISINDEX_EL = id(ISINDEX_EL_NAME);
  public static final Object LEGEND_EL = id(LEGEND_EL_NAME);
  public static final Object LI_EL = id(LI_EL_NAME);
  public static final Object LINK_EL = id(LINK_EL_NAME);
  public static final Object MAP_EL = id(MAP_EL_NAME);
  public static final Object MENU_EL = id(MENU_EL_NAME);
  public static final Object META_EL = id(META_EL_NAME);
  public static final Object NOFRAMES_EL = id(NOFRAMES_EL_NAME);
  public static final Object OBJECT_EL = id(OBJECT_EL_NAME);
  public static final Object OL_EL = id(OL_EL_NAME);
  public static final Object OPTGROUP_EL = id(OPTGROUP_EL_NAME);
  public static final Object OPTION_EL = id(OPTION_EL_NAME);
  public static final Object P_EL = id(P_EL_NAME);
  public static final Object PRE_EL = id(PRE_EL_NAME);
  /**
   * Adding an element takes both a name constant and an id constant built from it with id(), so
   * the id matches what the key provider gives for that name at run time.
   */
  public static final Object SCRIPT_EL = id(SCRIPT_EL_NAME);
  public static final Object SELECT_EL = id(SELECT_EL_NAME);
  public static final Object SPAN_EL = id(SPAN_EL_NAME);
  public static final Object STRONG_EL = id(STRONG_EL_NAME);
  public static final Object STYLE_EL = id(STYLE_EL_NAME);
  public static final Object TABLE_EL = id(TABLE_EL_NAME);
  public static final Object TBODY_EL = id(TBODY_EL_NAME);
  public static final Object TD_EL = id(TD_EL_NAME);
  public static final Object TEXTAREA_EL = id(TEXTAREA_EL_NAME);
  public static final Object TFOOT_EL = id(TFOOT_EL_NAME);
  public static final Object TH_EL = id(TH_EL_NAME);
  public static final Object THEAD_EL = id(THEAD_EL_NAME);
  public static final Object TITLE_EL = id(TITLE_EL_NAME);
  public static final Object TR_EL = id(TR_EL_NAME);
  public static final Object U_EL = id(U_EL_NAME);
  /**
   * Last id. The class counts as initialized only after this call returns, so if any id() call
   * throws, class initialization fails and every later read of an id constant fails as well. The
   * name constants are unaffected, because their values are copied into the code that uses them.
   */
  public static final Object UL_EL = id(UL_EL_NAME);
}
