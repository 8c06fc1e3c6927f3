/*
 * Declares a view's scrolling: absolute and relative moves, line and page steps, saving and
 * resetting the position, bringing an area into view, and translating points between view and
 * display coordinates.
 */
package oracle.jdevimpl.webapp.view;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Scrolling operations of a view.
 */
public interface Scroller
{
  void setScrollPosition(int xPos, int yPos);
  Point getScrollPosition(Point viewPos);

  void saveScrollPosition();
  void resetScrollPosition();
  
  void scrollHorizontal(int xScroll);
  void scrollVertical(int yScroll);
  void scroll(int xScroll, int yScroll);

  void scrollUp();
  void scrollDown();
  void scrollLeft();
  void scrollRight();

  void scrollPageUp();
  void scrollPageDown();
  void scrollPageLeft();
  void scrollPageRight();

  void ensureVisible(Rectangle area);
  
  Point translateTo(Point viewPos);
  Point translateBack(Point displayPos);
}
