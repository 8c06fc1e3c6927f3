// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model.message;

import java.util.logging.Level;

import oracle.bali.xml.model.XmlModel;
import oracle.javatools.status.Issue;
import oracle.javatools.status.Severity;

import org.w3c.dom.Node;

/**
 * A message (error, warning, ...) about a node of a model, shown as an issue.
 */
public abstract class XmlModelMessage implements Issue
{
  public static final Level ERROR = Level.SEVERE;
  public static final Level WARNING = Level.WARNING;
  public static final Level INFO = Level.INFO;

  private final XmlModel _model;

  protected XmlModelMessage(XmlModel model)
  {
    _model = model;
  }

  public XmlModel getModel()
  {
    return _model;
  }

  public abstract Level getLevel();

  public abstract String getShortDescription();

  public abstract Node getRelatedNode();

  public abstract MessageCategory getCategory();

  /**
   * A constant naming the kind of message.
   */
  protected abstract String getMessageTypeImpl();

  public String getMessageType()
  {
    return getMessageTypeImpl();
  }

  /**
   * The severity matching the level.
   */
  public Severity getSeverity()
  {
    Level l = getLevel();
    if (l == null)
      return Severity.INFO;
    if (l.intValue() >= Level.SEVERE.intValue())
      return Severity.ERROR;
    if (l.intValue() >= Level.WARNING.intValue())
      return Severity.WARNING;
    return Severity.INFO;
  }

  public String toString()
  {
    return getSeverity() + ": " + getShortDescription();
  }
}
