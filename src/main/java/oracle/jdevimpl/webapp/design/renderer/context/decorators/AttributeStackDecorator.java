/*
 * Pushes a named attribute onto the document context's attribute stack for the span of the child
 * renderers, pushing in preDecorate and popping the same name in postDecorate. The value comes
 * from the constructor or, if that was null, from getAttributeValue on first use, and is then kept
 * in the field. Both methods resolve the same context, main or current, so each pop matches its
 * push.
 */
package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

/**
 * Adds a page attribute value to a stack, for the duration of the
 * child renderer.
 */
public class AttributeStackDecorator extends Decorator
{
  /**
   * Final, so preDecorate and postDecorate always take the same branch and pop from the context
   * they pushed to.
   */
  private final boolean useMainDocContext;
  private final String attributeName;
  /**
   * Not final: a null value is filled in lazily by preDecorate, then reused by every later call on
   * this instance.
   */
  private Object attributeValue;

  public AttributeStackDecorator(String attributeName)
  {
    this(true, attributeName, null);
  }

  public AttributeStackDecorator(boolean useMainDocContext,
                                 String attributeName)
  {
    this(useMainDocContext, attributeName, null);
  }

  public AttributeStackDecorator(String attributeName, Object attributeValue)
  {
    this(true, attributeName, attributeValue);
  }

  public AttributeStackDecorator(boolean useMainDocContext,
                                 String attributeName,
                                 Object attributeValue)
  {
    this.useMainDocContext = useMainDocContext;
    this.attributeName = attributeName;
    this.attributeValue = attributeValue;
  }

  @Override
  public void preDecorate(DesignTimeDocumentContext docContext,
                          RenderContext renderContext,
                          HttpServletRequest servletRequest,
                          HttpServletResponse servletResponse)
  {
    if (useMainDocContext)
    {
      docContext = docContext.getMainDesignTimeDocumentContext(servletRequest);
    }

    //allow for the attribute value to be set after the decorator
    //has been built.
    if (attributeValue == null)
    {
      // Once this yields non-null, later calls skip the lookup; a null result is pushed as is and
      // asked for again next time.
      attributeValue = getAttributeValue(docContext, renderContext, servletRequest);
    }
    // Must be balanced by the pop in postDecorate, or nested decorators using the same name see a
    // stale value.
    docContext.pushAttribute(attributeName, attributeValue);
  }

  @Override
  public void postDecorate(DesignTimeDocumentContext docContext,
                           RenderContext renderContext,
                           HttpServletRequest servletRequest,
                           HttpServletResponse servletResponse)
  {
    if (useMainDocContext)
    {
      docContext = docContext.getMainDesignTimeDocumentContext(servletRequest);
    }

    docContext.popAttribute(attributeName);
  }

  /**
   * Default returns the field, which is null here, so a subclass overrides this to supply the
   * value.
   */
  protected Object getAttributeValue(DesignTimeDocumentContext docContext,
                                     RenderContext renderContext,
                                     HttpServletRequest servletRequest)
  {
    return attributeValue;
  }
}
