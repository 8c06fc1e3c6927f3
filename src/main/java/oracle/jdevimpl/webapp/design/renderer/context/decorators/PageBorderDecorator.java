package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import oracle.jdevimpl.webapp.design.DesignTimeMarkup;

/**
 * Add a border around the content of the page, delineating visually a page boundary.
 */
public final class PageBorderDecorator extends WrapperDecorator
{
  /**
   * Shared instance; the fragment comes from DesignTimeMarkup when the class is loaded.
   */
  public static final PageBorderDecorator INSTANCE = new PageBorderDecorator();

  private PageBorderDecorator()
  {
    super(DesignTimeMarkup.getContainerFragment());
  }
}
