/*
 * Opens button-isindex.html once for the class and checks how two form elements show in the design
 * view. For the button it paints the view and finds the leftmost and rightmost red pixels inside
 * the button's box. The red must span over half the box's width. For isindex it checks a box
 * exists, then finds the Swing label reading "Search:" on the event thread. That label must be
 * showing and share its parent with exactly one sized text field.
 */
package oracle.jdevimpl.webapp.view.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.view.box.Box;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Form controls: a button element shows its content as its label, an isindex element
 * its prompt and a text field.
 */
public class ButtonAndIsIndexControlsTest
{
  private static AbstractWebAppEditor s_editor;

  @BeforeClass
  public static void open() throws Exception
  {
    s_editor = PageFixture.open(PageFixture.copyPages("button-isindex.html"));
  }

  @AfterClass
  public static void close() throws Exception
  {
    PageFixture.close(s_editor);
  }

  @Test
  public void theButtonShowsItsContentAcrossItsFace() throws Exception
  {
    // The first button element on the page.
    final Box button = PageFixture.boxes(s_editor, "button").get(0);
    BufferedImage image = PageFixture.paint(s_editor);
    Point at = button.getAbsOrigin(new Point());
    // Start values mean the first red pixel sets both; with no red, right - left is negative and
    // the check fails.
    int left = Integer.MAX_VALUE, right = -1;
    for (int x = at.x; x < at.x + button.getWidth(); x++)
      for (int y = at.y; y < at.y + button.getHeight(); y++)
        if ((image.getRGB(x, y) & 0xffffff) == (Color.red.getRGB() & 0xffffff))
        {
          left = Math.min(left, x);
          right = Math.max(right, x);
        }
    // For an 80px button the red must span more than 40px.
    assertTrue("the red label spans the button (" + left + ".." + right + " in " + at.x + "+" +
               button.getWidth() + ")", right - left > button.getWidth() / 2);
  }

  @Test
  public void theIsIndexShowsItsPromptAndATextField() throws Exception
  {
    // The isindex element gets a box in the layout.
    assertFalse(PageFixture.boxes(s_editor, "isindex").isEmpty());
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Container view = (Container)PageFixture.displayManager(s_editor).getRenderComponent();
        JLabel prompt = null;
        // If several labels read "Search:", the last found wins.
        for (JLabel label : Gui.find(view, JLabel.class))
          if ("Search:".equals(label.getText()))
            prompt = label;
        // A null prompt fails here, before its parent is read below.
        assertTrue("the prompt shows", prompt != null && prompt.isShowing());
        // The field is searched under the prompt's parent, so both must share that container.
        List<JTextField> fields = Gui.find(prompt.getParent(), JTextField.class);
        assertEquals(1, fields.size());
        JTextField field = fields.get(0);
        // The field must be showing and more than 20 wide and 5 high, not a collapsed control.
        assertTrue("the field shows", field.isShowing() && field.getWidth() > 20 && field.getHeight() > 5);
        return null;
      }
    });
  }
}
