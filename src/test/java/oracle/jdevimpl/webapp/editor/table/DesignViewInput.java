package oracle.jdevimpl.webapp.editor.table;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlView;
import oracle.jdeveloper.layout.designer.layer.DesignerLayer;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.box.Box;

import org.w3c.dom.Node;

/**
 * Test support: user input on the design view's component as the event thread delivers it, and
 * what the page then holds.
 */
public final class DesignViewInput
{
  /**
   * Only static helpers; never instantiated.
   */
  private DesignViewInput()
  {
  }

  /** Dispatches a mouse event at a point of the design view. */
  public static void mouse(final AbstractWebAppEditor editor, final int id, final int x,
                           final int y, final int modifiers, final int button,
                           final boolean popupTrigger) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Component c = editor.getEditor().getComponent();
        // Every mouse event reports a click count of 1 and the current time, so two clicks in a
        // row are never read as a double click.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1,
                                       popupTrigger, button));
        return null;
      }
    });
  }

  /** Moves to the point, then presses, releases and clicks the first button there. */
  public static void click(AbstractWebAppEditor editor, int x, int y, int modifiers)
    throws Exception
  {
    // The move comes first so that handlers tracking the pointer see it at the point before the
    // press, as with a real mouse.
    mouse(editor, MouseEvent.MOUSE_MOVED, x, y, modifiers, MouseEvent.NOBUTTON, false);
    // Only the press carries BUTTON1_DOWN_MASK: as AWT reports it, the extended modifiers of a
    // release or click no longer include the button just let go.
    mouse(editor, MouseEvent.MOUSE_PRESSED, x, y, modifiers | InputEvent.BUTTON1_DOWN_MASK,
          MouseEvent.BUTTON1, false);
    mouse(editor, MouseEvent.MOUSE_RELEASED, x, y, modifiers, MouseEvent.BUTTON1, false);
    mouse(editor, MouseEvent.MOUSE_CLICKED, x, y, modifiers, MouseEvent.BUTTON1, false);
  }

  /** Presses the first button at a point, drags it by steps to another and releases it there. */
  public static void drag(AbstractWebAppEditor editor, Point from, Point to) throws Exception
  {
    mouse(editor, MouseEvent.MOUSE_MOVED, from.x, from.y, 0, MouseEvent.NOBUTTON, false);
    mouse(editor, MouseEvent.MOUSE_PRESSED, from.x, from.y, InputEvent.BUTTON1_DOWN_MASK,
          MouseEvent.BUTTON1, false);
    // Four drag events, each a quarter further, the last exactly at the target. Multiplying before
    // dividing keeps the steps even: from y 40 to y 0 gives 30, 20, 10, 0. Drags carry NOBUTTON
    // with the down mask, as AWT reports them.
    for (int i = 1; i <= 4; i++)
      mouse(editor, MouseEvent.MOUSE_DRAGGED, from.x + (to.x - from.x) * i / 4,
            from.y + (to.y - from.y) * i / 4, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON,
            false);
    // No MOUSE_CLICKED follows, so a drag is never also taken for a click.
    mouse(editor, MouseEvent.MOUSE_RELEASED, to.x, to.y, 0, MouseEvent.BUTTON1, false);
  }

  /** Presses and releases a key on the design view. */
  public static void key(final AbstractWebAppEditor editor, final int keyCode,
                         final int modifiers) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Component c = editor.getEditor().getComponent();
        // Press and release share one time. With CHAR_UNDEFINED and no KEY_TYPED, no character is
        // typed.
        long when = System.currentTimeMillis();
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, when, modifiers, keyCode,
                                     KeyEvent.CHAR_UNDEFINED));
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, when, modifiers, keyCode,
                                     KeyEvent.CHAR_UNDEFINED));
        return null;
      }
    });
  }

  /** The top-left corner of a box in the design view's coordinates. */
  public static Point origin(Box box)
  {
    return box.getAbsOrigin(new Point());
  }

  /** The page's markup as the editor's model holds it. */
  public static String markup(final AbstractWebAppEditor editor) throws Exception
  {
    return PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        return ((XmlModel)editor.getXmlContext().getModel()).getText();
      }
    });
  }

  /** The design view's model. */
  public static XmlView view(AbstractWebAppEditor editor)
  {
    // Not wrapped in onEdt itself; the callers here call it from inside an onEdt call.
    return editor.getEditor().getXmlViewContext().getXmlView();
  }

  /** The selected nodes, or the node holding the caret. */
  public static List<Node> selection(final AbstractWebAppEditor editor) throws Exception
  {
    return PageFixture.onEdt(new Callable<List<Node>>()
    {
      public List<Node> call()
      {
        // A node selection fills nodes; a plain caret fills cursor. When neither is set the list
        // is empty.
        XmlDomUtils.SelectionState state = XmlDomUtils.analyzeSelection(view(editor).getSelection());
        List<Node> nodes = new ArrayList<Node>();
        if (state.nodes != null)
          nodes.addAll(state.nodes);
        else if (state.cursor != null)
          nodes.add(state.cursor.getContainerNode());
        return nodes;
      }
    });
  }

  /** The mouse regions of the design view's layer of that id (none when it has none). */
  public static List<LayerMouseRegion> regions(final AbstractWebAppEditor editor,
                                               final String layerId) throws Exception
  {
    return PageFixture.onEdt(new Callable<List<LayerMouseRegion>>()
    {
      public List<LayerMouseRegion> call()
      {
        List<LayerMouseRegion> regions = new ArrayList<LayerMouseRegion>();
        for (DesignerLayer layer : editor.getEditor().getLayerManager().getLayers())
        {
          // Every layer with that id adds its regions; a layer with no active regions adds none.
          if (layerId.equals(layer.getId()) && layer.getActiveRegions() != null)
            regions.addAll(Arrays.asList(layer.getActiveRegions()));
        }
        return regions;
      }
    });
  }

  /** The middle of a rectangle. */
  public static Point center(Rectangle r)
  {
    // The halves truncate: x 10 and width 5 give 12.
    return new Point(r.x + r.width / 2, r.y + r.height / 2);
  }

  /** The item of a menu or its submenus that performs the action, or null. */
  public static JMenuItem findItem(MenuElement menu, Action action)
  {
    // Depth first in menu order, matching the action by identity. An item is tested before its own
    // submenu, and the first match wins.
    for (MenuElement element : menu.getSubElements())
    {
      Component c = element.getComponent();
      if (c instanceof JMenuItem && ((JMenuItem)c).getAction() == action)
        return (JMenuItem)c;
      JMenuItem found = findItem(element, action);
      if (found != null)
        return found;
    }
    return null;
  }
}
