package oracle.jdevimpl.webapp.design.util;

import java.util.logging.Level;

import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.message.MessageCategory;
import oracle.bali.xml.model.message.XmlModelMessage;

import org.w3c.dom.Node;

/**
 * Message reported against a node of the XML model when design time execution fails.
 */
public final class DesignTimeIssue extends XmlModelMessage {

  /**
   * Issue category
   */
  public static final MessageCategory CATEGORY =
    new MessageCategory("DesignTime Execution Error");


  /**
   * Creates a new DesignTimeIssue instance.
   *
   * @param model The model this error is associated with.
   * @param jspNode The node this error is associated with.
   * @param message The error message.
   */
  public DesignTimeIssue(XmlModel model, Node jspNode, String message) {
    // Issues created without a level default to ERROR.
    this(model, jspNode, message, ERROR);
  }
  /**
   * Creates a new DesignTimeIssue instance.
   *
   * @param model The model this issue is associated with.
   * @param jspNode The node this issue is associatied with.
   * @param message The issue message.
   * @param level the level of the error message.
   */
  public DesignTimeIssue(XmlModel model, Node jspNode, String message, final Level level) {
    super(model);
    this.jspNode = jspNode;
    this.message = message;
    this.level = level;
  }

  public Level getLevel() {
    return level;
  }

  public String getShortDescription() {
    return message;
  }

  public Node getRelatedNode() {
    return jspNode;
  }

  public MessageCategory getCategory() {
    return CATEGORY;
  }

  /**
   * Constant type identifier shared by every issue of this class, whatever its level.
   */
  public String getMessageTypeImpl() {
    return "JSPVE DTE EXECUTION ERROR";
  }

  /**
   * True if this object is equal to the specified object.
   * Two DesignTimeIssues are equal if they have the same Node
   * and message.
   *
   * @param obj The object to which this one will be compared.
   * @return True if the given object is the same as this one.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    else if ((obj != null) && (obj instanceof DesignTimeIssue)) {
      DesignTimeIssue error = (DesignTimeIssue) obj;
      // Nodes are compared by identity, not by DOM equality, and the level is ignored, so the same
      // node and message at different levels count as equal. A null message in the argument throws
      // NullPointerException.
      return ((error.jspNode == jspNode) && error.message.equals(message));
    }
    else {
      return false;
    }
  }

  /**
   * Returns a hash code for this object.
   *
   * @return A hash code for this object.
   * @see #equals(Object)
   */
  public int hashCode() {
    // Consistent with equals, since level plays no part in either; a null node or message throws
    // NullPointerException here.
    return jspNode.hashCode() + message.hashCode();
  }

  private final Node jspNode;
  private final String message;
  private final Level level;

}
