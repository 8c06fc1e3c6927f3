/*
 * Checks that a tag whose metadata names a component editor is shown through that editor while
 * selected. The test builds a project with a tag library and a page, and opens it. It registers
 * NameEditor for t:hello on the layout view's metadata evaluator on the event dispatch thread,
 * then selects the tag and polls the render component for a JTextField. Firing the field's action
 * commits a rename that the test reads back from the base model's DOM. Selecting the paragraph
 * must then show the new name rendered and leave no field. _editor is shared between the test and
 * the @After method that closes it.
 */
package oracle.jdevimpl.webapp.editor.embed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTextField;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlView;
import oracle.ide.model.Project;
import oracle.jdeveloper.webapp.metadata.ComponentEditorContext;
import oracle.jdeveloper.webapp.metadata.ContextualComponentEditor;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;

import org.junit.After;
import org.junit.Test;

import org.w3c.dom.Element;

/**
 * While a component whose metadata names a component editor is selected, the design view
 * shows that editor in place of the component's rendering; what is edited there goes into the
 * page, and selecting elsewhere shows the component rendered again.
 */
public class EmbeddedEditorTest
{
  /** Edits t:hello's name in a text field; Enter writes it to the tag. */
  public static class NameEditor implements ContextualComponentEditor
  {
    /**
     * getComponentEditor returns this one field, so the instance the test finds in the view is the
     * one holding the listener.
     */
    private final JTextField _field = new JTextField(12);
    private ComponentEditorContext _context;

    public void setContext(final ComponentEditorContext context)
    {
      _context = context;
      // The field starts from the node's name attribute, so for name="box" it reads "box", which
      // the test asserts.
      _field.setText(context.getNode().getAttribute("name"));
      _field.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          XmlView view = context.getView();
          // The attribute change is made inside a transaction on the context's view. If the commit
          // throws, the transaction is rolled back and the field keeps the typed text.
          view.startTransaction("Rename");
          try
          {
            context.getNode().setAttribute("name", _field.getText());
            view.commitTransaction();
          }
          catch (XmlCommitException ce)
          {
            view.rollbackTransaction();
          }
        }
      });
    }

    public Component getComponentEditor()
    {
      return _field;
    }

    public boolean handleModelChange(XmlModelEvent event)
    {
      return false;
    }

    public boolean componentDataChanged()
    {
      return true;
    }

    public void releaseEditor()
    {
    }
  }

  /**
   * Opened by the test and closed after each test by close.
   */
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void theSelectedComponentIsEditedInPlace() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/t.tld", DesignTimeFixture.tld(),
      "page.jsp", "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%><html><body>" +
                  "<p>Before</p><t:hello name=\"box\"/></body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // The key is the hello element in the example namespace. The value is the editor class,
        // stored under component-editor in the webapp metadata namespace. Like other view access,
        // this runs on the event dispatch thread.
        _editor.getLayoutView().getWebAppMetadataResolver().getMetadataEvaluator().setMetadataItem(
          ImmutableXmlKey.createElementKey("http://example.com/t", "hello"),
          QualifiedName.getQualifiedName(WebAppMetadataResolver.WEBAPP_METADATA_NS, "component-editor"),
          NameEditor.class);
        return null;
      }
    });
    // Before any selection the tag is rendered normally, after the paragraph's "Before".
    assertEquals("BeforeHello, box", DesignTimeFixture.viewText(_editor));
    Gui.select(_editor, "t:hello", 0);
    // The editor appears asynchronously after selection, so it is polled for rather than read
    // once.
    final JTextField field = _awaitEditor();
    assertEquals("box", field.getText());
    assertTrue(field.isShowing());
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        field.setText("edited");
        // postActionEvent runs the field's action listeners as Enter would, which commits the
        // rename transaction.
        field.postActionEvent();
        return null;
      }
    });
    assertEquals("edited", PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        // Reads the attribute straight from the base model's document to confirm the commit
        // reached the page.
        return ((Element)_editor.getLayoutView().getBaseModel().getDocument()
          .getElementsByTagName("t:hello").item(0)).getAttribute("name");
      }
    }));

    Gui.select(_editor, "p", 0);
    // Once another element is selected, the tag is rendered again with its new name, and no text
    // field remains in the view.
    assertEquals("BeforeHello, edited", DesignTimeFixture.awaitText(_editor, "BeforeHello, edited"));
    assertEquals(null, _editorField());
  }

  /** Waits (up to 5 s) for the component editor in the design view. */
  private JTextField _awaitEditor() throws Exception
  {
    // 100 tries 50 ms apart give about 5 seconds. The first field found is returned; otherwise the
    // wait ends with an AssertionError.
    for (int i = 0; i < 100; i++)
    {
      JTextField field = _editorField();
      if (field != null)
        return field;
      Thread.sleep(50);
    }
    throw new AssertionError("no component editor in the view");
  }

  private JTextField _editorField() throws Exception
  {
    return PageFixture.onEdt(new Callable<JTextField>()
    {
      public JTextField call()
      {
        // Any JTextField inside the display manager's render component counts as the embedded
        // editor; the first found is returned, or null when there is none.
        List<JTextField> fields =
          Gui.find(PageFixture.displayManager(_editor).getRenderComponent(), JTextField.class);
        return fields.isEmpty() ? null : fields.get(0);
      }
    });
  }
}
