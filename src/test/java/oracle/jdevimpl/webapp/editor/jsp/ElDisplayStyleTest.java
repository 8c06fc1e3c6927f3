package oracle.jdevimpl.webapp.editor.jsp;

import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The EL display style chosen in the designer's Show menu decides how an expression that
 * has no value at design time shows (full, abbreviated, nothing or dummy data); with user-friendly
 * values off, expressions show even where they have a value.
 */
public class ElDisplayStyleTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void expressionsShowAsTheChosenStyleSays() throws Exception
  {
    _editor = DesignTimeFixture.open(JsfPages.page(
      "<h:outputText value=\"#{nobody.person.name}\"/>|<h:outputText value=\"#{hello.greeting}\"/>"));
    // By default an expression with no value is abbreviated to its last two segments, and
    // #{hello.greeting} shows its value "Hi".
    assertEquals("#{...person.name}|Hi", DesignTimeFixture.viewText(_editor));

    // The state is true, as a checked item of the Show menu gives.
    _choose("EL_DISPLAY_STYLE_FULL_CMD_ID", true);
    assertEquals("#{nobody.person.name}|Hi", DesignTimeFixture.awaitText(_editor, "#{nobody.person.name}|Hi"));
    _choose("EL_DISPLAY_STYLE_DUMMY_DATA_CMD_ID", true);
    assertEquals("ABC|Hi", DesignTimeFixture.awaitText(_editor, "ABC|Hi"));
    _choose("EL_DISPLAY_STYLE_NONE_CMD_ID", true);
    // The "none" style shows a single no-break space in place of the expression.
    assertEquals("\u00a0|Hi", DesignTimeFixture.awaitText(_editor, "\u00a0|Hi"));
    _choose("EL_DISPLAY_STYLE_ABBR_CMD_ID", true);
    assertEquals("#{...person.name}|Hi", DesignTimeFixture.awaitText(_editor, "#{...person.name}|Hi"));

    // Turning user-friendly values off shows the expression with a value abbreviated too.
    _choose("SHOW_USER_FRIENDLY_VALUES_CMD_ID", false);
    assertEquals("#{...person.name}|#{...greeting}",
                 DesignTimeFixture.awaitText(_editor, "#{...person.name}|#{...greeting}"));
  }

  /**
   * Picks the item of the designer's Show menu: the menu item sets the action's state, then
   * performs it.
   */
  private void _choose(final String command, final boolean state) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // Show menu commands are registered under the "ViewShowSupport." prefix.
        IdeAction action = IdeAction.find(Ide.findOrCreateCmdID("ViewShowSupport." + command));
        action.setState(state);
        // The render component is the event source, and the command name is the action command.
        action.actionPerformed(new ActionEvent(PageFixture.displayManager(_editor).getRenderComponent(),
                                               ActionEvent.ACTION_PERFORMED, command));
        return null;
      }
    });
  }
}
