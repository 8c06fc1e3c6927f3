/*
 * Drives the design toolbar's ReferenceDeviceChooser in the running IDE and checks what the page's
 * layout and the editor's state show afterwards. Each test opens a copied page with PageFixture
 * and changes the chooser's selection on the event dispatch thread through PageFixture.onEdt. It
 * then waits with PageFixture.waitForLayout before reading box widths, editor attributes or scroll
 * bars. The chooser is found by a depth-first search of the main window's components, so it must
 * already be on screen when a test looks it up.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import oracle.ide.Ide;
import oracle.jdeveloper.webapp.designer.DeviceRegistry;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;

import org.junit.Test;

/**
 * Choosing a reference device in the design toolbar lays the page out at the device's
 * size with the device's style sheet and gives the editor the device's user agent; "no device" lays
 * it out in the window again.
 */
public class ReferenceDeviceChooserTest
{
  @Test
  public void aChosenDeviceSetsTheViewportSizeAndUserAgent() throws Exception
  {
    // The page is opened before the device is added, so the width read next is the layout with no
    // device chosen.
    final AbstractWebAppEditor editor = PageFixture.open(PageFixture.copyPages("sample.html", "blue.png"));
    try
    {
      // Kept so the test can check later that choosing index 0 brings the layout back to this
      // width.
      final int windowWidth = PageFixture.topBox(editor).getWidth();
      final ReferenceDeviceChooser chooser = PageFixture.onEdt(new Callable<ReferenceDeviceChooser>()
      {
        public ReferenceDeviceChooser call()
        {
          // another add-in's device of the browser class, as the preference sizes are
          Map<Object, Object> phone = new HashMap<Object, Object>();
          phone.put(DeviceRegistry.KEY_DEVICE_NAME, "Phone");
          phone.put(DeviceRegistry.KEY_DEVICE_SIZE, new Dimension(320, 480));
          phone.put(DeviceRegistry.KEY_DEVICE_USER_AGENT, "TestPhone/1.0");
          phone.put(DeviceRegistry.KEY_DEVICE_STYLE_SHEET, "p { color: #00aa00 }");
          DeviceRegistry.getRegistry().addReferenceDevice("Browser", phone);
          ReferenceDeviceChooser chooser = find(Ide.getMainWindow());
          assertTrue(chooser.isVisible() && chooser.isEnabled());
          // Index 0 is the no-device entry. The first preference size is expected at index 1, and
          // the other two tests choose it by this same label.
          assertEquals("the preference sizes follow the no-device entry", "400 x 600", chooser.getItemAt(1));
          // The device is chosen by its name. The checks below expect its 320 width, its user
          // agent and its style sheet's green.
          chooser.setSelectedItem("Phone");
          return chooser;
        }
      });
      // A change of selection lays the page out again asynchronously, so every read below waits
      // for that layout first.
      PageFixture.waitForLayout(editor);
      assertEquals(320, PageFixture.topBox(editor).getWidth());
      // Read from the editor context's string state here, while after the device is cleared it is
      // read through getEditorAttribute.
      assertEquals("TestPhone/1.0", editor.getEditor().getEditorContext().getStringState("user_agent"));
      Box p = PageFixture.boxes(editor, "p").get(0);
      assertEquals("the device's style sheet applies", new Color(0, 0xaa, 0),
                   BoxAttrHelper.getColor(p.getBoxAttributes()));

      PageFixture.onEdt(new Callable<Object>()
      {
        public Object call()
        {
          // Choosing index 0 must restore the window width and remove the user_agent attribute.
          chooser.setSelectedIndex(0);
          return null;
        }
      });
      PageFixture.waitForLayout(editor);
      assertEquals(windowWidth, PageFixture.topBox(editor).getWidth());
      assertEquals(null, editor.getEditorAttribute("user_agent"));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  @Test
  public void theChosenDeviceLaysThePageOutAgainWhenItOpensAgain() throws Exception
  {
    // The same copied file is opened twice, so the second editor sees what the first one stored
    // for the page.
    java.io.File page = PageFixture.copyPages("sample.html", "blue.png");
    AbstractWebAppEditor editor = PageFixture.open(page);
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // The preference size is chosen here, so this test needs no registered device.
        find(Ide.getMainWindow()).setSelectedItem("400 x 600");
        return null;
      }
    });
    PageFixture.waitForLayout(editor);
    assertEquals(400, PageFixture.topBox(editor).getWidth());
    PageFixture.close(editor);

    editor = PageFixture.open(page);
    try
    {
      // The reopened editor holds the chosen entry's label as its reference_device attribute and
      // lays out at 400 without a new selection.
      assertEquals("400 x 600", editor.getEditorAttribute("reference_device"));
      assertEquals(400, PageFixture.topBox(editor).getWidth());
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  @Test
  public void aLongPageShowsInTheDeviceWidthBesideTheVerticalScrollBar() throws Exception
  {
    // The test expects this page to need a vertical scroll bar when it is laid out at the 400 x
    // 600 size.
    final AbstractWebAppEditor editor = PageFixture.open(PageFixture.copyPages("long.html", "blue.png"));
    try
    {
      PageFixture.onEdt(new Callable<Object>()
      {
        public Object call()
        {
          find(Ide.getMainWindow()).setSelectedItem("400 x 600");
          return null;
        }
      });
      PageFixture.waitForLayout(editor);
      final JScrollPane pane = PageFixture.onEdt(new Callable<JScrollPane>()
      {
        public JScrollPane call()
        {
          // The nearest JScrollPane ancestor of the render component; its viewport extent is what
          // the device width must fill.
          return (JScrollPane)SwingUtilities.getAncestorOfClass(
            JScrollPane.class, PageFixture.displayManager(editor).getRenderComponent());
        }
      });
      // read on the event thread after the scroll pane's layout for the device
      assertTrue(PageFixture.onEdt(new Callable<Boolean>()
      {
        public Boolean call()
        {
          return pane.getVerticalScrollBar().isVisible();
        }
      }));
      // An extent of exactly 400 means the vertical bar is placed beside the page's width rather
      // than taking space from it.
      assertEquals(400, pane.getViewport().getExtentSize().width);
      assertFalse("no horizontal scroll bar", pane.getHorizontalScrollBar().isVisible());
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /**
   * Searches depth first in component order and returns the first ReferenceDeviceChooser found, or
   * null when there is none. The callers use the result at once.
   */
  private static ReferenceDeviceChooser find(Container parent)
  {
    for (Component c : parent.getComponents())
    {
      if (c instanceof ReferenceDeviceChooser)
        return (ReferenceDeviceChooser)c;
      if (c instanceof Container)
      {
        ReferenceDeviceChooser found = find((Container)c);
        if (found != null)
          return found;
      }
    }
    return null;
  }
}
