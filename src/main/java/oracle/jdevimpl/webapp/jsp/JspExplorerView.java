package oracle.jdevimpl.webapp.jsp;

import oracle.bali.xml.model.view.FilteredView;

/**
 * The structure (code explorer) view of a JSP page; the design explorer view wraps it and shares
 * its metadata and node filter.
 */
public class JspExplorerView
  extends FilteredView
{
  public JspExplorerView()
  {
  }
}
