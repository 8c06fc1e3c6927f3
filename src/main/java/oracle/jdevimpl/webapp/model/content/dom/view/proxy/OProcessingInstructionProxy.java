/*
 * Exposes a DOM processing instruction as an OProcessingInstruction, reading target and data from
 * m_Content when set and otherwise from the source DOM node. It has a fixed name and no inner
 * offsets.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import oracle.jdevimpl.webapp.model.content.dom.ContentVisitor;
import oracle.jdevimpl.webapp.model.content.dom.OProcessingInstruction;

import org.w3c.dom.ProcessingInstruction;

public class OProcessingInstructionProxy
  extends ONodeProxy
  implements OProcessingInstruction
{
  public OProcessingInstructionProxy(OProcessingInstruction ipi)
  {
    super(ipi);
  }

  public OProcessingInstructionProxy(ProcessingInstruction xppi)
  {
    super(xppi);
  }

  /**
   * Every instance reports the same constant name, whatever its target.
   */
  public String getName()
  {
    return "xml-pi";
  }

  public String getPIData()
  {
    if (m_Content != null)
    {
      return ((OProcessingInstruction) m_Content).getPIData();
    }

    return ((ProcessingInstruction) getSourceNode()).getData();
  }

  public String getTarget()
  {
    if (m_Content != null)
    {
      return ((OProcessingInstruction) m_Content).getTarget();
    }

    return ((ProcessingInstruction) getSourceNode()).getTarget();
  }

  public void preAccept(ContentVisitor aVisitor)
  {
    aVisitor.preVisit(this);
  }

  public void postAccept(ContentVisitor aVisitor)
  {
    aVisitor.postVisit(this);
  }

  /**
   * A processing instruction holds no children or text to address, so its last offset is 0.
   */
  public int getLastOffset()
  {
    return 0;
  }
}
