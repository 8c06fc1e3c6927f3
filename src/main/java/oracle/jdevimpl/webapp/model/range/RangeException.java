package oracle.jdevimpl.webapp.model.range;

/**
 * An unchecked exception, so range methods need not declare it. The code field carries one of the
 * constants below.
 */
public class RangeException extends RuntimeException {
  
  public static final short BAD_BOUNDARYPOINTS_ERR =1;
  public static final short INVALID_NODE_TYPE_ERR = 2;

  /**
   * Raised if <code>detach()</code> has been called on this <code>Range</code>
   * and the method is then called
   */
  public static final short INVALID_STATE_ERR = 3;
  
  /**
   * A public, non-final field, so anyone holding the exception can change the code.
   */
  public short code;
  public RangeException(short code, String message){
    super(message);
    this.code=code;
  }
}
