package oracle.jdevimpl.webapp.view.box;

public interface BoxConstants
{

  // for return value
  
  int BOX_OK = 0;
  /**
   * BOX_RIGHT and BOX_ERROR share the value 1, so code has to know which group of constants an int
   * belongs to.
   */
  int BOX_ERROR = 1;
  int BOX_INVALID_ARG = 2;
  
  // for generating anonymous box
  int BOX_RIGHT = 1;
  int BOX_FULL = 2;
  int BOX_LEFT = 3;

  public static enum Type{
    INLINE, 
    BLOCK, 
    TABLE, 
    INLINE_TABLE, 
    TABLE_ROW, 
    TABLE_HEADER_GROUP, 
    TABLE_ROW_GROUP,
    TABLE_FOOTER_GROUP, 
    TABLE_COLUMN, 
    TABLE_COLUMN_GROUP, 
    TABLE_CELL, 
    TABLE_CAPTION, 
    FLOATED,
    ABSPOSITION
    };
    
  Type BOX_INLINE = Type.INLINE;
  Type BOX_BLOCK = Type.BLOCK;

  
  Type BOX_TABLE = Type.TABLE;
  Type BOX_INLINE_TABLE = Type.INLINE_TABLE;
  Type BOX_TABLE_ROW = Type.TABLE_ROW;
  Type BOX_TABLE_HEADER_GROUP = Type.TABLE_HEADER_GROUP;
  Type BOX_TABLE_ROW_GROUP = Type.TABLE_ROW_GROUP;
  Type BOX_TABLE_FOOTER_GROUP = Type.TABLE_FOOTER_GROUP;
  Type BOX_TABLE_COLUMN = Type.TABLE_COLUMN;
  Type BOX_TABLE_COLUMN_GROUP = Type.TABLE_COLUMN_GROUP;
  Type BOX_TABLE_CELL = Type.TABLE_CELL;  
  Type BOX_TABLE_CAPTION = Type.TABLE_CAPTION;
  
  Type BOX_FLOATED = Type.FLOATED;
  Type BOX_ABSPOSITION = Type.ABSPOSITION;

  // used by box.update() methods.
  int UPDATE_NOTHANDLED  = 0;
  int UPDATE_DOLAYOUT    = 1;
  int UPDATE_DOREFRESH   = 2;
  int UPDATE_DOSPECIAL   = 3; // update is done but it affects outside box's child. 
  
  /**
   * Selectors for a box dimension; they are not bit flags.
   */
  int X = 1;
  int Y = 2;
  int WIDTH = 3;
  int HEIGHT = 4;
  int BASETOTOP = 5;
  int BASETOBOT = 6;
  int BOXBASETOTOP = 7;
  int BOXBASETOBOT = 8;

  // for TABLE_CELL these are same as BASETOTOP and BASETOBOT
  // but for marker box, this contains layout, spac and border.
  int BASETOFULLTOP = 9; 
  int BASETOFULLBOT = 10;
  int FULLHEIGHT = 11;
  
  
  // for anonymous box, generated at beginning or end of a composite element
  int GENERATED_BEFORE = 1;
  int GENERATED_AFTER  = 2;

  // for inline boxes contained in multiple linebox, can to first or last linebox
  int CAN_BREAK_BEFORE  = 4;    
  int CAN_BREAK_AFTER   = 8;

  // some flags shared among box, linebox and lineboxpainter, 
  // these shall at beginning of its tail
  int CHECK_MAX_WIDTH        = 16;
  int STRETCH_TO_PARENT_HEIGHT  = 32;
  int USE_PASSED_WIDTH = 64;

  // indicating that it needs relayout
  int DIRTY                  = 128;

  // this flag use to indicate if it need do layout
  int SHOULD_DO_LAYOUT       = 256;

  // for inlinebox we don't paint background and border
  int INLINE_DONT_PAINT_BG    = 512;
  int INLINE_DONT_PAINT_BDR   = 1024;

  // for Block box
  int DONT_COLLAPSE_TOPBOT_MARGINS = 2048;

  // for waiting rendered
  int BOX_RENDERED = 4096;

  int VERTICAL_ALIGN_ABSMIDDLE = 8192;

}
