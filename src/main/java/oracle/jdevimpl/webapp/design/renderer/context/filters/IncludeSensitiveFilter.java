package oracle.jdevimpl.webapp.design.renderer.context.filters;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

/**
 * Base class for include sensitive filters.
 */
public class IncludeSensitiveFilter
  extends SubstituteRenderContextFilter
{
  public static final IncludeSensitiveFilter IN_INCLUDE =
    new IncludeSensitiveFilter(true, AcceptResult.SKIP);

  public static final IncludeSensitiveFilter NOT_IN_INCLUDE =
    new IncludeSensitiveFilter(false, AcceptResult.SKIP);


  protected final AcceptResult rejectResult;

  private final boolean renderInInclude;


  protected IncludeSensitiveFilter(boolean renderInInclude)
  {
    this.renderInInclude = renderInInclude;
    // This form always substitutes on reject.
    this.rejectResult = AcceptResult.CREATE_SUBSTITUTE;
  }

  protected IncludeSensitiveFilter(
    boolean createSubstitute,
    boolean renderInInclude)
  {
    this.renderInInclude = renderInInclude;
    this.rejectResult = createSubstitute ?
      AcceptResult.CREATE_SUBSTITUTE : AcceptResult.SKIP;
  }

  protected IncludeSensitiveFilter(
    boolean renderInInclude,
    AcceptResult onReject)
  {
    this.renderInInclude = renderInInclude;
    this.rejectResult = onReject;
  }


  protected AcceptResult acceptRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest request)
  {
    // The servlet container sets this attribute on included requests, so its presence marks
    // rendering inside an include.
    boolean inInclude =
      (request.getAttribute("javax.servlet.include.request_uri") != null);
    
    // Accept when the include state matches the one this filter renders in; otherwise apply the
    // configured reject result.
    if (renderInInclude == inInclude)
      return AcceptResult.ACCEPT;

    return rejectResult;
  }
}
