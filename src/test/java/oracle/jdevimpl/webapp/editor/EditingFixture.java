package oracle.jdevimpl.webapp.editor;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import oracle.bali.xml.model.XmlModel;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.view.box.Box;

/**
 * Drives an open design view as the user does: real key and mouse events on the view's
 * component, on the event thread; and reads the page's markup back.
 */
public final class EditingFixture
{
  /**
   * Only static helpers; no instance is ever made.
   */
  private EditingFixture()
  {
  }

  /**
   * Opens the first of the pages as the start does and waits until its view takes input (the
   * editor's view model is active, as it is once the editor has been activated).
   */
  public static AbstractWebAppEditor open(String... pages) throws Exception
  {
    final AbstractWebAppEditor editor = PageFixture.open(PageFixture.copyPages(pages));
    // Polls for up to 30 seconds, every 50 ms. The view model is read on the event thread, so each
    // check is its own event-thread call.
    long end = System.currentTimeMillis() + 30000;
    while (!PageFixture.onEdt(new Callable<Boolean>()
      {
        public Boolean call()
        {
          return editor.getEditor().isViewModelActive();
        }
      }))
    {
      // Fails the test with an error past the deadline instead of waiting forever.
      if (System.currentTimeMillis() > end)
        throw new AssertionError("the design view does not take input");
      Thread.sleep(50);
    }
    // Boxes must be laid out before at() reads their positions and sizes.
    PageFixture.waitForLayout(editor);
    return editor;
  }

  public static Component component(AbstractWebAppEditor editor)
  {
    return (Component)editor.getEditor().getComponent();
  }

  public static XmlModel model(AbstractWebAppEditor editor)
  {
    return editor.getXmlContext().getModel().getBaseModel();
  }

  /** The markup inside the body, white space runs made single spaces. */
  public static String body(final AbstractWebAppEditor editor) throws Exception
  {
    String text = PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        return model(editor).getText();
      }
    });
    // The 6 skips the characters of "<body>". This needs a body tag with no attributes and a
    // closing tag; without them substring throws.
    text = text.substring(text.indexOf("<body>") + 6, text.indexOf("</body>"));
    // Collapsing white space makes line breaks and indentation in the serialized text not count;
    // "a\n   b" becomes "a b".
    return text.replaceAll("\\s+", " ").trim();
  }

  /**
   * The point in the view at that fraction of the width (kept a pixel inside its edges) and at
   * mid height of the n-th box of the element.
   */
  public static Point at(AbstractWebAppEditor editor, String element, int n, double fraction)
  {
    Box box = PageFixture.boxes(editor, element).get(n);
    Point p = box.getAbsOrigin(new Point());
    // Clamps to 1 .. width-2 so the point stays inside this box. For width 100: fraction 0.0 gives
    // 1, 0.5 gives 50, 1.0 gives 98.
    int x = Math.max(1, Math.min(box.getWidth() - 2, (int)(box.getWidth() * fraction)));
    return new Point(p.x + x, p.y + box.getHeight() / 2);
  }

  /** Presses and releases a key (modifiers as InputEvent masks). */
  public static void key(AbstractWebAppEditor editor, int keyCode, int modifiers) throws Exception
  {
    // Press and release carry no character; characters are sent through type().
    dispatch(editor, new KeyEvent(component(editor), KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                  modifiers, keyCode, KeyEvent.CHAR_UNDEFINED),
             new KeyEvent(component(editor), KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
                          modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
  }

  /** Types the characters. */
  public static void type(AbstractWebAppEditor editor, String text) throws Exception
  {
    // Only KEY_TYPED, one event per char, with no press or release around it.
    for (char c : text.toCharArray())
      dispatch(editor, new KeyEvent(component(editor), KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                                    KeyEvent.VK_UNDEFINED, c));
  }

  /** A click (clickCount 2 for a double-click) with the first button. */
  public static void click(AbstractWebAppEditor editor, Point p, int clickCount) throws Exception
  {
    Component c = component(editor);
    long now = System.currentTimeMillis();
    // the pointer comes to the point first, as a real mouse does
    dispatch(editor,
             new MouseEvent(c, MouseEvent.MOUSE_MOVED, now, 0, p.x, p.y, 0, false, 0),
             new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y,
                            clickCount, false, MouseEvent.BUTTON1),
             new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, p.x, p.y, clickCount, false,
                            MouseEvent.BUTTON1),
             new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, 0, p.x, p.y, clickCount, false,
                            MouseEvent.BUTTON1));
  }

  /** Presses the first button at one point, drags to the other and releases it there. */
  public static void drag(AbstractWebAppEditor editor, Point from, Point to) throws Exception
  {
    Component c = component(editor);
    long now = System.currentTimeMillis();
    // Eight events: move, press, five drags, release.
    MouseEvent[] events = new MouseEvent[8];
    events[0] = new MouseEvent(c, MouseEvent.MOUSE_MOVED, now, 0, from.x, from.y, 0, false, 0);
    events[1] = new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, from.x,
                               from.y, 1, false, MouseEvent.BUTTON1);
    // Five equal steps in integer arithmetic; the fifth lands exactly on the end point. With x
    // going from 10 to 60: 20, 30, 40, 50, 60.
    for (int i = 1; i <= 5; i++)
      events[i + 1] = new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK,
                                     from.x + (to.x - from.x) * i / 5, from.y + (to.y - from.y) * i / 5,
                                     0, false, 0);
    events[7] = new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, to.x, to.y, 1, false,
                               MouseEvent.BUTTON1);
    dispatch(editor, events);
  }

  /** Moves the mouse to the point. */
  public static void move(AbstractWebAppEditor editor, Point p) throws Exception
  {
    dispatch(editor, new MouseEvent(component(editor), MouseEvent.MOUSE_MOVED, System.currentTimeMillis(),
                                    0, p.x, p.y, 0, false, 0));
  }

  /** Dispatches the events of one gesture in turn on the event thread, then waits for the layout. */
  private static void dispatch(final AbstractWebAppEditor editor, final java.awt.AWTEvent... events)
    throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // All events of a gesture go in one event-thread task, so no layout runs between them.
        for (java.awt.AWTEvent event : events)
          component(editor).dispatchEvent(event);
        return null;
      }
    });
    // The next at() or body() call then sees the result of the gesture.
    PageFixture.waitForLayout(editor);
  }
}
