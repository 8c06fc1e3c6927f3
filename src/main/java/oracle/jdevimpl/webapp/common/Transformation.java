package oracle.jdevimpl.webapp.common;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;

import org.w3c.dom.Document;

/**
 * A change of the document's markup over a range: the toolbar's formatting commands (style,
 * format, list, indent, link) and the text editor's line break are transformations.
 */
public interface Transformation
{
  /**
   * Tells whether this transformation can be applied to the given range of the view.
   * @param xmlView the view the range belongs to
   * @param range the range to transform
   * @return true if {@link #doTransform} can be called for the range
   */
  boolean canTransform(XmlView xmlView, DomRange range);

  /**
   * Applies the transformation. It is called inside a transaction of the view.
   * @param xmlView the view the range belongs to
   * @param doc the document to create new nodes with
   * @param range the range to transform
   * @return the range in which the result of the transformation is found
   * @throws XmlCommitException if the model refuses the change
   */
  DomRange doTransform(XmlView xmlView, Document doc, DomRange range)
    throws XmlCommitException;
}
