package oracle.jdevimpl.webapp.model.content.dom;

/**
 * <p>Interface defining static flag constants for an OContent node.
 *
 */
public interface OContentFlags {
  /**
   * The values are indexes into a flag store, so each must be unique and below FLAGS_SIZE.
   */
  public final static short SOURCE_FLAG    = 0;
  public final static short FOREIGN_SOURCE_FLAG = 1;
  public final static short PROXY_SOURCE_FLAG = 2;
  public final static short FIXER_CREATED_NODE_FLAG = 3;
  public final static short DESIGN_TIME_FLAG = 4;
  public final static short RUNTIME_TIME_FLAG = 5;
  
  // simple text node composed as a result of whitespace filtering is it from
  // a block level elements or inline ancestors
  public final static short COMPOSED_TEXT_FLAG = 6;
  
  // 'composed text' node that does not fit whitespace filtering requirements
  // but is treated as simple text node because it is located inside paragraph
  // tags as the first child, etc..
  public final static short CONVERTED_COMPOSED_TEXT_FLAG = 7;
  
  // applicable only to 'composed text' nodes and used for computing directly
  // resized image width and height for rendering
  public final static short ONE_PIXEL_COMPOSED_TEXT_FLAG = 8;
  /**
   * The width and style variants below are for composed text nodes only, like the one-pixel flag.
   */
  public final static short TWO_PIXEL_COMPOSED_TEXT_FLAG = 9;
  public final static short DOTTED_COMPOSED_TEXT_FLAG = 10;
  public final static short DASHED_COMPOSED_TEXT_FLAG = 11;
  public final static short GRAY_COMPOSED_TEXT_FLAG = 12;
  
  // content nodes crated by JavaScript and updated by an event handler
  public final static short JAVA_SCRIPT_CREATED_FLAG = 13;
  
  // fixers flagged node as read by setting AddressedUsed on the addressed
  // node. This is used for fixing composed text nodes to the right addressed 
  // nodes
  public final static short ADDRESSED_USED_FLAG = 14;  
  
  // mapping from source to target doc frozen and no source edits can impact
  // the mapping
  public final static short MAPPING_FROZEN_FLAG = 15;
  

  // keep always last
  public final static short FLAGS_SIZE = 16;
}
