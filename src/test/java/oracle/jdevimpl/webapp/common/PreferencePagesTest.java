/*
 * Builds preference panels on the event thread, enters them with a TraversableContext over the
 * global preferences, changes their Swing controls, found by type and index with Gui.find, and
 * exits them so they save. Where an open editor must follow, fireChangeEvent is then called on the
 * options object in place of the dialog's OK; the selection debug page needs no such call. Results
 * are checked on the saved options and, for open pages, by counting pixels of a colour in the main
 * window or by reading the view's text.
 */
package oracle.jdevimpl.webapp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import oracle.ide.config.Preferences;
import oracle.ide.controls.CustomColorChoice;
import oracle.ide.model.Project;
import oracle.ide.panels.TraversableContext;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.editor.selection.SelectionDebugOptions;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.junit.After;
import org.junit.Test;

/**
 * What is chosen on the visual editor's preference pages is saved in the preferences, and
 * the open editors follow once the host's Preferences dialog has told the settings' listeners (as
 * it does on OK).
 */
public class PreferencePagesTest
{
  /**
   * Set by tests that open a page and closed after each test; it stays null in the tag generation
   * test.
   */
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void aSelectionColourChosenOnTheVisualEditorPageRecoloursTheOpenSelection() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("sample.html", "blue.png"));
    // Green is chosen because the page shows none of it beforehand, as the zero count below
    // confirms.
    final Color green = new Color(0, 200, 0);
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // Selecting the image draws a selection outline in the box selection colour.
        XmlDomUtils.setSelection(_editor.getLayoutView(),
                                 _editor.getLayoutView().getDocument().getElementsByTagName("img").item(0));
        return null;
      }
    });
    assertEquals(0, _pixels(green));

    // Choice 2 is the box selection colour; the colour it showed before must be the default.
    assertEquals(VisualOptions.DEFAULT_BOX_SELECTION_COLOR, _chooseColour(2, green));
    assertEquals(green.getRGB(), VisualOptions.getOptions().getBoxSelectionColor());
    // More than 20 green pixels means the outline was repainted in the new colour without
    // reselecting.
    assertTrue("the selection outline is drawn in the new colour", _pixels(green) > 20);
  }

  @Test
  public void aTextSelectionColourChosenOnTheVisualEditorPageRecoloursTheOpenTextSelection() throws Exception
  {
    _editor = EditingFixture.open("sample.html", "blue.png");
    // Clicks at the start of the first paragraph, then Shift+End extends the selection to the
    // line's end, giving a text selection whose background is choice 1.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK);
    final Color green = new Color(0, 200, 0);
    assertEquals(0, _pixels(green));

    _chooseColour(1, green);
    // The threshold is far higher than for the box outline because a text background fills an
    // area.
    assertTrue("the selected text's background is drawn in the new colour", _pixels(green) > 500);
  }

  @Test
  public void invisibleJspElementsTurnedOnShowInTheOpenPageExceptThoseLeftOff() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "page.jsp", "<%@ page contentType=\"text/html\"%><html><body><p>Text <% int i = 1; %> more</p>" +
                  "</body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    // The scriptlet is hidden by default, leaving the two spaces around it between Text and more.
    assertEquals("Text  more", DesignTimeFixture.viewText(_editor));

    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        InvisibleElementsOptionsPanel page = new InvisibleElementsOptionsPanel();
        TraversableContext context = new TraversableContext(Preferences.getPreferences());
        page.onEntry(context);
        // outside body, HTML, its five kinds; JSP, tag libraries, directives, scriptlets, beans,
        // custom tags
        List<JCheckBox> boxes = Gui.find(page, JCheckBox.class);
        // Indexes follow the order listed above: 0 outside body, 1 HTML, 2 to 6 its kinds, 7 JSP,
        // 8 tag libraries, 9 directives.
        JCheckBox jsp = boxes.get(7);
        JCheckBox directives = boxes.get(9);
        // The JSP kinds stay disabled until JSP itself is turned on.
        assertFalse(jsp.isSelected() || directives.isEnabled());
        jsp.doClick();
        assertTrue("the kinds of JSP elements can be chosen", directives.isEnabled());
        directives.doClick();
        // onExit writes the panel's state to the options, and fireChangeEvent then tells the open
        // editor.
        page.onExit(context);
        InvisibleElementsOptions.getOptions().fireChangeEvent();
        return null;
      }
    });
    InvisibleElementsOptions saved = InvisibleElementsOptions.getOptions();
    // The clicked directives box left page directives hidden while scriptlets stayed visible, so
    // only the scriptlet appears in the view.
    assertTrue(saved.getShowInvisibleJspElements() && saved.getHidePageDirectives());
    assertFalse(saved.getHideScriptlet());
    // The scriptlet appears as its code abbreviated, followed by two no-break spaces, between Text
    // and more.
    String shown = "Text  int i ...\u00a0\u00a0 more";
    assertEquals(shown, DesignTimeFixture.awaitText(_editor, shown));
  }

  @Test
  public void theTagGenerationChoiceIsSavedAndShownWhenThePageIsEnteredAgain() throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        TagGenerationOptionsPanel page = new TagGenerationOptionsPanel();
        TraversableContext context = new TraversableContext(Preferences.getPreferences());
        // The panel is handed its options under KEY_SETTINGS; the second entry below passes the
        // saved object the same way.
        context.put(TagGenerationOptions.KEY_SETTINGS, TagGenerationOptions.getOptions());
        page.onEntry(context);
        // CSS, HTML, strong/em
        List<JToggleButton> buttons = Gui.find(page, JToggleButton.class);
        assertTrue("HTML tags and strong/em by default",
                   buttons.get(1).isSelected() && buttons.get(2).isSelected());
        // Index 0 is CSS and 2 is strong/em: the first click selects CSS, the second clears
        // strong/em.
        buttons.get(0).doClick();
        buttons.get(2).doClick();
        page.onExit(context);
        TagGenerationOptions.getOptions().fireChangeEvent();

        TagGenerationOptions saved = TagGenerationOptions.getOptions();
        assertTrue(saved.getUseCSS());
        assertFalse(saved.getUseStrongEm());
        page = new TagGenerationOptionsPanel();
        context = new TraversableContext(Preferences.getPreferences());
        context.put(TagGenerationOptions.KEY_SETTINGS, saved);
        page.onEntry(context);
        buttons = Gui.find(page, JToggleButton.class);
        assertTrue(buttons.get(0).isSelected());
        assertFalse(buttons.get(2).isSelected());
        // With CSS chosen, the example markup starts with a styled span instead of HTML tags.
        assertTrue("the example is of the saved choice",
                   Gui.find(page, JTextArea.class).get(0).getText().startsWith("<span style="));
        return null;
      }
    });
  }

  @Test
  public void aLabelTransparencyChosenOnTheSelectionDebugPageShowsOnTheOpenHighlight() throws Exception
  {
    _editor = EditingFixture.open("sample.html", "blue.png");
    EditingFixture.move(_editor, EditingFixture.at(_editor, "img", 0, 0.5));
    // Hovering the image shows a highlight; its pixel count in the default highlight colour, label
    // included, is the baseline.
    int opaque = _pixels(VisualOptions.DEFAULT_BOX_HIGHLIGHT_COLOR);

    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call() throws Exception
      {
        SelectionDebugOptions page = new SelectionDebugOptions();
        TraversableContext context = new TraversableContext(Preferences.getPreferences());
        page.onEntry(context);
        // label transparency (the label's opacity)
        JSpinner transparency = Gui.find(page, JSpinner.class).get(0);
        // 255 is a fully opaque label; 128 makes it about half transparent.
        assertEquals(255, transparency.getValue());
        transparency.setValue(128);
        page.onExit(context);
        // the page's values are read as the layers paint: there is nothing to announce
        return null;
      }
    });
    // the highlight's outline stays, its label over the image is painted half transparent
    assertTrue(_pixels(VisualOptions.DEFAULT_BOX_HIGHLIGHT_COLOR) < opaque - 200);
  }

  /** The number of pixels of that colour the main window shows. */
  /**
   * Chooses the colour of one choice on the Visual Editor page (0 text foreground, 1 text
   * background, 2 box selection, 3 caret), then tells the settings' listeners as OK does; returns
   * the colour the choice showed before.
   */
  private static Color _chooseColour(final int choice, final Color colour) throws Exception
  {
    return PageFixture.onEdt(new Callable<Color>()
    {
      public Color call()
      {
        VisualOptionsPanel page = new VisualOptionsPanel();
        TraversableContext context = new TraversableContext(Preferences.getPreferences());
        page.onEntry(context);
        // Picks the page's colour choice by index, keeping the colour it showed before the new one
        // is set.
        CustomColorChoice colours = Gui.find(page, CustomColorChoice.class).get(choice);
        Color before = colours.getSelectedColor();
        colours.setClosestSelectedColor(colour);
        page.onExit(context);
        VisualOptions.getOptions().fireChangeEvent();
        return before;
      }
    });
  }

  private static int _pixels(final Color colour) throws Exception
  {
    // Runs on the event thread because Gui.pixels paints the main window into an image.
    return PageFixture.onEdt(new Callable<Integer>()
    {
      public Integer call()
      {
        return Gui.pixels(colour);
      }
    });
  }
}
