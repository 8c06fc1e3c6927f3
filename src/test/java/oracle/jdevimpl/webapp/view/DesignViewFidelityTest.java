/*
 * Opens fidelity.html with blue.png once for the whole class through PageFixture, then checks the
 * design view's box tree, painted images and Swing children against the expected CSS layout. Most
 * tests look boxes up by element name and index in document order, so they depend on the fixture
 * page's element order, and they compare positions in absolute coordinates from abs. A few tests
 * build boxes, layout contexts or painters directly to check one behaviour. Swing queries and
 * painting of the viewport run on the event thread through PageFixture.onEdt. The head pane test
 * clicks the head view command twice, so it ends as it began.
 */
package oracle.jdevimpl.webapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.view.box.BlockBox;
import oracle.jdevimpl.webapp.view.box.BlockBoxAttributes;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;
import oracle.jdevimpl.webapp.view.box.BoxAttributes;
import oracle.jdevimpl.webapp.view.box.FieldSetBox;
import oracle.jdevimpl.webapp.view.box.InLineBox;
import oracle.jdevimpl.webapp.view.box.SplittedBoxPart;
import oracle.jdevimpl.webapp.view.box.TextBox;
import oracle.jdevimpl.webapp.view.head.HeadingNode;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;
import oracle.jdevimpl.webapp.view.plugin.PositionHandle;
import oracle.jdevimpl.webapp.view.plugin.PositionMultiPainter;
import oracle.jdevimpl.webapp.view.plugin.PositionPainter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The design view lays a page out as its markup and CSS 2 say (white space,
 * margins, line breaks, the root, form controls, the canvas); the head pane shows the head's
 * elements.
 */
public class DesignViewFidelityTest
{
  /**
   * One editor is shared by every test, opened in open and closed in close, so a test that changes
   * the view must put it back.
   */
  private static AbstractWebAppEditor s_editor;

  @BeforeClass
  public static void open() throws Exception
  {
    // the page is laid out with its image however long it takes to load (a second by default)
    System.setProperty("jdev.webapp.view.waitforimages.ms", "30000");
    // The wait property is set before the page opens so the first layout already includes the
    // image.
    s_editor = PageFixture.open(PageFixture.copyPages("fidelity.html", "blue.png"));
  }

  @AfterClass
  public static void close() throws Exception
  {
    PageFixture.close(s_editor);
  }

  @Test
  public void whiteSpaceCollapsesAndMakesNoBoxBetweenBlocksNorDoesAComment() throws Exception
  {
    Box body = PageFixture.boxes(s_editor, "body").get(0);
    // White space before the heading makes no box, so the h1 comes first.
    assertEquals("the heading is the body's first box", "h1", body.firstChild().getContent().getName());
    Box plain = PageFixture.boxes(s_editor, "p").get(0);
    Box spaced = PageFixture.boxes(s_editor, "p").get(1);
    // Identity, not equality: the spaced paragraph must be the very next box, with nothing
    // between.
    assertTrue("nothing between the paragraphs", plain.nextBox() == spaced);
    // The first text box of each paragraph must be equally wide, which holds only if the extra
    // white space collapses.
    assertEquals("indented text shows as one space between the words, none at the ends",
                 plain.firstChild().getWidth(), spaced.firstChild().getWidth());
    assertEquals(plain.getHeight(), spaced.getHeight());
  }

  @Test
  public void theBodysMarginCollapsesWithTheHeadingsInsideTheRoot() throws Exception
  {
    Box h1 = PageFixture.boxes(s_editor, "h1").get(0);
    Box body = PageFixture.boxes(s_editor, "body").get(0);
    // The h1's top margin is 0.67em. For a 32px heading that is (int)21.44 = 21, and both h1 and
    // body sit at y 21 because the body's own margin collapses with it.
    int margin = (int)(0.67 * BoxAttrHelper.getFontSize(h1.getBoxAttributes()));
    assertEquals(margin, abs(h1).y);
    assertEquals(abs(h1).y, abs(body).y);
  }

  @Test
  public void widthAndHeightSizeTheContentBox() throws Exception
  {
    Box div = PageFixture.boxes(s_editor, "div").get(0);
    // 200px content plus 10 and 2 px of padding and border on each side gives 224 wide, and 50 +
    // 24 gives 74 high.
    assertEquals(200 + 2 * (10 + 2), div.getWidth());
    assertEquals(50 + 2 * (10 + 2), div.getHeight());
    // x is 28: the body's 8px margin plus 20.
    assertEquals(8 + 20, abs(div).x);
  }

  @Test
  public void aFloatSitsWhereItStandsAndTheTextFlowsBesideIt() throws Exception
  {
    Box sized = PageFixture.boxes(s_editor, "div").get(0);
    Box floated = PageFixture.boxes(s_editor, "div").get(1);
    // The floated div starts exactly where the sized div ends.
    assertEquals(abs(sized).y + sized.getHeight(), abs(floated).y);
    assertEquals(8, abs(floated).x);
    List<Box> texts = new ArrayList<Box>();
    texts(PageFixture.boxes(s_editor, "p").get(3).firstChild(), texts);
    // The fourth paragraph's first text starts after the body margin, the 100px float and 8 more:
    // 116.
    assertEquals(8 + 100 + 8, abs(texts.get(0)).x);
  }

  @Test
  public void aBreakStartsANewLineAndTheRootRuleMatches() throws Exception
  {
    Box broken = PageFixture.boxes(s_editor, "p").get(2);
    List<Box> texts = new ArrayList<Box>();
    texts(broken.firstChild(), texts);
    // The paragraph split by the break yields exactly two text boxes with content, one per line.
    assertEquals(2, texts.size());
    assertTrue(abs(texts.get(1)).y > abs(texts.get(0)).y);
    // The second line starts at the same x as the first.
    assertEquals(abs(texts.get(0)).x, abs(texts.get(1)).x);
    Box html = PageFixture.boxes(s_editor, "html").get(0);
    assertEquals(new Color(0xff, 0xee, 0xaa), BoxAttrHelper.getBackgroundColor(html.getBoxAttributes()));
  }

  @Test
  public void formControlsShowTheirStateAndTheirContentOnlyInside() throws Exception
  {
    // Options make no boxes of their own.
    assertTrue("no boxes for the options", PageFixture.boxes(s_editor, "option").isEmpty());
    Box textarea = PageFixture.boxes(s_editor, "textarea").get(0);
    // The textarea has one child box and no sibling after it, so its text is not boxed.
    assertNull("no box for the textarea's text", textarea.firstChild().nextBox());
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // find looks only at direct children of the render component, so the controls must be
        // placed there.
        Container client = (Container)PageFixture.displayManager(s_editor).getRenderComponent();
        JComboBox select = find(client, JComboBox.class);
        // The first combo box shows "one" and the first check box is ticked, as the markup sets
        // them.
        assertEquals("one", select.getSelectedItem());
        assertTrue(find(client, JCheckBox.class).isSelected());
        return null;
      }
    });
  }

  @Test
  public void theViewBelowAShortPageShowsThePagesBackground() throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        JViewport viewport = (JViewport)SwingUtilities.getAncestorOfClass(
          JViewport.class, PageFixture.displayManager(s_editor).getRenderComponent());
        // A row 5px above the viewport's bottom edge.
        int below = viewport.getHeight() - 5;
        // The check needs the page box to end above that row, so the row lies under the page.
        assertTrue("the page is short", PageFixture.topBox(s_editor).getHeight() < below);
        BufferedImage image = new BufferedImage(viewport.getWidth(), viewport.getHeight(),
                                                BufferedImage.TYPE_INT_RGB);
        viewport.paint(image.getGraphics());
        // The row shows the root's background, 0xffeeaa, compared without alpha.
        assertEquals(0xffeeaa, image.getRGB(10, below) & 0xffffff);
        return null;
      }
    });
  }

  @Test
  public void theHeadPaneShowsTheHeadsElements() throws Exception
  {
    List<String> shown = PageFixture.onEdt(new Callable<List<String>>()
    {
      public List<String> call()
      {
        // The command toggles the head pane, so it is clicked here to show it and again below to
        // hide it.
        Gui.menuItem("Editor", "ViewShowSupport.VIEW_HEAD_CMD_ID").doClick();
        List<String> shown = new ArrayList<String>();
        for (HeadingNode node : Gui.find((Container)s_editor.getScrollableTopMargin(), HeadingNode.class))
        {
          // Only heading nodes that are visible count.
          if (node.isVisible())
            shown.add(node.getDomNode().getNodeName());
        }
        Gui.menuItem("Editor", "ViewShowSupport.VIEW_HEAD_CMD_ID").doClick();
        return shown;
      }
    });
    // Only title and style show, in that order.
    assertEquals("[title, style]", shown.toString());
  }

  @Test
  public void hiddenInlineTextIsNotPainted() throws Exception
  {
    // The first span holds text the page hides.
    final Box span = PageFixture.boxes(s_editor, "span").get(0);
    BufferedImage image = PageFixture.paint(s_editor);
    Point at = abs(span);
    // No pixel inside the span's box may be pure red.
    for (int x = at.x; x < at.x + span.getWidth(); x++)
      for (int y = at.y; y < at.y + span.getHeight(); y++)
        assertTrue("no red text at " + x + "," + y, (image.getRGB(x, y) & 0xffffff) != 0xff0000);
  }

  @Test
  public void aRelativeOffsetMovesTheBoxWithItsContent() throws Exception
  {
    Box before = PageFixture.boxes(s_editor, "div").get(2);
    Box moved = PageFixture.boxes(s_editor, "div").get(3);
    // 8 + 10 across, and 5px below where the previous div ends.
    assertEquals(new Point(8 + 10, abs(before).y + before.getHeight() + 5), abs(moved));
    // The box's content moves with it, so its first child has the same origin.
    assertEquals(abs(moved), abs(moved.firstChild()));
  }

  @Test
  public void aFloatsPercentageWidthIsOfItsContainingBlock() throws Exception
  {
    Box half = PageFixture.boxes(s_editor, "div").get(8);
    // half the body's content width, which a paragraph fills
    assertEquals(PageFixture.boxes(s_editor, "p").get(0).getWidth() / 2, half.getWidth());
  }

  @Test
  public void aBlocksFloatsAndLinesLieWithinItsSetWidth() throws Exception
  {
    // Index 11's right edge is 401px right of index 10's left edge: 1px plus 400.
    List<Box> divs = PageFixture.boxes(s_editor, "div");
    // in a 480px positioned box: in the flow they would make the page taller than the view
    assertEquals(abs(divs.get(10)).x + 1 + 400, abs(divs.get(11)).x + divs.get(11).getWidth());
    // the text wraps beside the left float rather than widening its block
    assertEquals(400, divs.get(12).getWidth());
  }

  @Test
  public void aListThatStartsWithAFloatTakesItsItemsHeight() throws Exception
  {
    Box item = PageFixture.boxes(s_editor, "li").get(0);
    // A nonzero height keeps the equality below from passing as 0 = 0.
    assertTrue(item.getHeight() > 0);
    // The list is exactly as tall as its one item.
    assertEquals(item.getHeight(), PageFixture.boxes(s_editor, "ul").get(0).getHeight());
  }

  @Test
  public void aListItemsFloatIsPaintedOnItsItemsLine() throws Exception
  {
    Box floated = PageFixture.boxes(s_editor, "div").get(14);
    // The float's top is level with the first item's top.
    assertEquals(abs(PageFixture.boxes(s_editor, "li").get(0)).y, abs(floated).y);
    BufferedImage image = PageFixture.paint(s_editor);
    Point at = abs(floated);
    // A pixel is dark when every channel is below 128, e.g. 0x333333 & 0x808080 = 0; one such
    // pixel is enough.
    boolean inked = false;
    for (int x = at.x; x < at.x + floated.getWidth(); x++)
      for (int y = at.y; y < at.y + floated.getHeight(); y++)
        inked |= (image.getRGB(x, y) & 0x808080) == 0;
    assertTrue("the float's text is painted where it lies", inked);
  }

  @Test
  public void aFloatedSpanIsABlockOfItsSetWidth() throws Exception
  {
    Box span = PageFixture.boxes(s_editor, "span").get(1);
    // The floated span takes its set width of 60.
    assertEquals(60, span.getWidth());
    List<Box> texts = new ArrayList<Box>();
    texts(PageFixture.boxes(s_editor, "p").get(6).firstChild(), texts);
    // The paragraph's second text box starts right where the 60px span ends.
    assertEquals(abs(span).x + 60, abs(texts.get(1)).x);
  }

  @Test
  public void clearanceTakesInTheMarginAboveTheFloat() throws Exception
  {
    Box floated = PageFixture.boxes(s_editor, "div").get(4);
    Box cleared = PageFixture.boxes(s_editor, "div").get(5);
    // The cleared div's top is 40px below the float's top.
    assertEquals(abs(floated).y + 40, abs(cleared).y);
  }

  @Test
  public void anAbsoluteOffsetIsFromTheContainingBlock() throws Exception
  {
    // The sixth absolutely placed div sits at canvas point (300, 20).
    assertEquals(new Point(300, 20), abs(PageFixture.boxes(s_editor, "div").get(6)));
  }

  @Test
  public void anAbsoluteBoxOfAutoWidthStaysInItsBorderedContainingBlock() throws Exception
  {
    Box framed = PageFixture.boxes(s_editor, "blockquote").get(0);
    Box inside = PageFixture.boxes(s_editor, "h6").get(0);
    // the framed block fills the absolutely placed div it is in, and the box at left 10px ends
    // within its border
    assertEquals(PageFixture.boxes(s_editor, "div").get(6).getWidth(), framed.getWidth());
    // The h6 must end at least 1px inside the framed block's right edge, within its border.
    assertTrue(abs(inside).x + inside.getWidth() <= abs(framed).x + framed.getWidth() - 1);
  }

  @Test
  public void anAbsoluteOffsetIsFromThePaddingEdgeOfItsContainingBlock() throws Exception
  {
    // left 10px, top 0 in the framed block of 1px border and 4px padding: within its border, over
    // its padding
    Box framed = PageFixture.boxes(s_editor, "blockquote").get(0);
    Box inside = PageFixture.boxes(s_editor, "h6").get(0);
    // 1px border plus the 10px left offset across, and 1px of border down for top 0.
    assertEquals(new Point(abs(framed).x + 1 + 10, abs(framed).y + 1), abs(inside));
  }

  @Test
  public void anAbsoluteBoxInABlockHoldingTextIsPainted() throws Exception
  {
    // its parent, the address, lays its text out in lines; its containing block is the 480px box
    Box placed = PageFixture.boxes(s_editor, "h5").get(0);
    Point at = abs(placed);
    // x is 500 + 300, with the 480px box at x 500.
    assertEquals(new Point(500 + 300, 100 + 480), at);
    BufferedImage image = PageFixture.paint(s_editor);
    // A point 20 right and 10 down inside the box must be painted green 0x00cc00.
    assertEquals(0x00cc00, image.getRGB(at.x + 20, at.y + 10) & 0xffffff);
  }

  @Test
  public void aSizedBlockKeepsItsBorderAndPaddingInAShrinkingCell() throws Exception
  {
    Box sized = PageFixture.boxes(s_editor, "div").get(7);
    // 50px plus 5px padding and 1px border per side gives 62.
    assertEquals(50 + 2 * (5 + 1), sized.getWidth());
    // The next cell starts exactly where the sized block ends.
    assertEquals(abs(sized).x + sized.getWidth(), abs(PageFixture.boxes(s_editor, "td").get(1)).x);
  }

  @Test
  public void aFormControlCountsInItsCellsWidth() throws Exception
  {
    // the label after the radio stays on its line in the shrinking cell
    Box cell = PageFixture.boxes(s_editor, "td").get(3);
    // The radio control is the cell's first box.
    Box radio = cell.firstChild();
    List<Box> texts = new ArrayList<Box>();
    texts(radio.nextBox(), texts);
    // Equal x shows the label starts right after the radio, on its line.
    assertEquals(abs(radio).x + radio.getWidth(), abs(texts.get(0)).x);
  }

  @Test
  public void fontSizeThreeIsTheMediumSize() throws Exception
  {
    List<Box> fonts = PageFixture.boxes(s_editor, "font");
    // Size 3 is 16px, and the second font element is 24px.
    assertEquals(16, BoxAttrHelper.getFontSize(fonts.get(0).getBoxAttributes()));
    assertEquals(24, BoxAttrHelper.getFontSize(fonts.get(1).getBoxAttributes()));
  }

  @Test
  public void aFirstChildRuleMatchesTheFirstElementOnly() throws Exception
  {
    List<Box> bold = PageFixture.boxes(s_editor, "b");
    // Only the first b matches the first-child rule and is red, and the second keeps black.
    assertEquals(Color.red, BoxAttrHelper.getColor(bold.get(0).getBoxAttributes()));
    assertEquals(Color.black, BoxAttrHelper.getColor(bold.get(1).getBoxAttributes()));
  }

  @Test
  public void aBlockImageTakesItsOwnSize() throws Exception
  {
    Box image = PageFixture.boxes(s_editor, "img").get(0);
    // A block image without a set size takes the image's own 48 x 32.
    assertEquals(48, image.getWidth());
    assertEquals(32, image.getHeight());
  }

  @Test
  public void aBlockImageWithASetWidthKeepsItsAspectRatio() throws Exception
  {
    // blue.png is 48 x 32; the last one, in a float of the 480px box, is set 12px wide
    List<Box> images = PageFixture.boxes(s_editor, "img");
    Box image = images.get(images.size() - 1);
    assertEquals(12, image.getWidth());
    // 12 wide keeps 48:32, so the height is 12 * 32 / 48 = 8.
    assertEquals(8, image.getHeight());
  }

  @Test
  public void cellsOfATableWithoutABodyElementAreMiddleAligned() throws Exception
  {
    // The first cell, in a table without a body element, gets middle alignment.
    assertEquals(KeywordConstants.V_MIDDLE,
                 BoxAttrHelper.getVerticalAlign(PageFixture.boxes(s_editor, "td").get(0)));
  }

  @Test
  public void aPercentagePaddingIsOfTheContainingBlocksWidth() throws Exception
  {
    // 50% of the 480px absolutely placed div at 500 around it
    List<Box> texts = new ArrayList<Box>();
    // Collects the text boxes under the last div in the page.
    texts(PageFixture.boxes(s_editor, "div").get(PageFixture.boxes(s_editor, "div").size() - 1).firstChild(), texts);
    // 50% of 480 is 240, added to the box's x of 500.
    assertEquals(500 + 240, abs(texts.get(0)).x);
  }

  @Test
  public void aTableBelowAFloatOfTheBlockBeforeItIsNotPushedRight() throws Exception
  {
    // the float hangs out of its block but ends above the table, in the 480px box at 500
    assertEquals(500, abs(PageFixture.boxes(s_editor, "table").get(1)).x);
  }

  @Test
  public void aFloatBelowAFloatOfTheBlockBeforeItIsNotPushedAside() throws Exception
  {
    // the block's float hangs out of it but ends above the next float, in the 480px box at 500
    List<Box> divs = PageFixture.boxes(s_editor, "div");
    // The second-last div is the float placed after the earlier block's float.
    Box below = divs.get(divs.size() - 2);
    // Its right edge stays at 980, the 480px box's right edge, not pushed aside.
    assertEquals(500 + 480, abs(below).x + below.getWidth());
  }

  @Test
  public void aCellsSetWidthIsKeptWhileAnAutoColumnTakesTheRest() throws Exception
  {
    // in a table 400px wide beside a 25% column, in the 480px box
    List<Box> cells = PageFixture.boxes(s_editor, "td");
    // The third-last cell is the one with a set width.
    Box set = cells.get(cells.size() - 3);
    assertEquals(100, set.getWidth());
  }

  @Test
  public void aClearedFieldsetTakesChildrenAgain() throws Exception
  {
    // The first div's attributes are borrowed only to build stand-alone boxes.
    BoxAttributes attributes = PageFixture.boxes(s_editor, "div").get(0).getBoxAttributes();
    FieldSetBox fieldset = new FieldSetBox(new BlockBox(new BlockBoxAttributes(attributes), null));
    // After removeAll, appendBox must still put children into the principal box.
    fieldset.removeAll();
    Box child = new BlockBox(new BlockBoxAttributes(attributes), null);
    fieldset.appendBox(child);
    // Identity check: the principal box's first child is the box just appended.
    assertTrue(fieldset.getPrincipalBox().firstChild() == child);
  }

  @Test
  public void aSplitPartStillReadsItsBoxAfterPreLayout() throws Exception
  {
    // A copy of the first b's attributes for a stand-alone split inline box.
    BoxAttributes attributes = new BoxAttributes(PageFixture.boxes(s_editor, "b").get(0).getBoxAttributes());
    InLineBox split = new InLineBox(attributes, null);
    SplittedBoxPart part = new SplittedBoxPart(attributes, split);
    // After preLayout the part reports the split box's height.
    part.preLayout(new LayoutContext(PageFixture.displayManager(s_editor).getLayout()));
    assertEquals(split.getHeight(), part.getHeight());
  }

  @Test
  public void aCellsWidthChangeReflowsItsNonTextDescendantsOnly() throws Exception
  {
    LayoutContext context = new LayoutContext(PageFixture.displayManager(s_editor).getLayout());
    // With this reason only non-text children are laid out, not all of them.
    context.setLayoutReason(LayoutContext.Reason.REFLOW_NONTEXT_DESCENDANTS);
    assertTrue(context.isLayoutOnNonTextChildren());
    assertTrue(!context.isLayoutOnAllChildren());
  }

  @Test
  public void aMultiPainterPaintsEachOfItsPaintersOnce() throws Exception
  {
    final List<PositionPainter> painted = new ArrayList<PositionPainter>();
    PositionPainter[] painters = new PositionPainter[2];
    // Two painters, each recording itself in painted each time it paints.
    for (int i = 0; i < painters.length; i++)
      painters[i] = new PositionPainter()
      {
        public Rectangle getBounds() { return null; }
        protected void paint(Graphics2D g) { painted.add(this); }
      };
    PositionMultiPainter multi = new PositionMultiPainter(painters);
    // The handle reports 10 x 10 bounds and does nothing or returns null for the rest.
    multi.install(new PositionHandle()
    {
      public Rectangle getBounds() { return new Rectangle(0, 0, 10, 10); }
      public Shape getShape() { return getBounds(); }
      public Shape[] getShapes() { return new Shape[] { getBounds() }; }
      public void invalidateShapes() { }
      public void requestRepaint(Rectangle bounding) { }
      public Graphics2D getGraphics() { return null; }
      public Component getComponent() { return null; }
    });
    // One repaint onto a 10 x 10 image.
    multi.repaint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics());
    // List equality: each painter is painted exactly once, in array order.
    assertEquals(Arrays.asList(painters), painted);
  }

  /**
   * Depth first from box through its following siblings, adding text boxes with content in
   * document order, each box's children before its next sibling; a null box adds nothing.
   */
  private static void texts(Box box, List<Box> found)
  {
    for (; box != null; box = box.nextBox())
    {
      if (box instanceof TextBox && box.getContent() != null)
        found.add(box);
      texts(box.firstChild(), found);
    }
  }

  /**
   * Returns the first direct child of the given type, or null when none matches; nested components
   * are not searched.
   */
  private static <T> T find(Container parent, Class<T> type)
  {
    for (Component c : parent.getComponents())
    {
      if (type.isInstance(c))
        return type.cast(c);
    }
    return null;
  }

  /**
   * The box's origin in the view's absolute coordinates, as every position check here compares.
   */
  private static Point abs(Box box)
  {
    return box.getAbsOrigin(new Point());
  }
}
