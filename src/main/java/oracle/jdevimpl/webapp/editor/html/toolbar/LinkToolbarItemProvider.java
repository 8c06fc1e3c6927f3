package oracle.jdevimpl.webapp.editor.html.toolbar;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorContext;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;

/**
 * Toolbar and menu provider of the hyperlink command: it asks for the link's target and wraps the
 * selection in an anchor with that href, or, at a caret, links the text typed next. An empty
 * target takes the link off.
 */
public class LinkToolbarItemProvider extends BaseStyleToolbarItemProvider
{
  public LinkToolbarItemProvider()
  {
    super();
  }

  public IdeAction[] getIdeActions()
  {
    return new IdeAction[] { ToolbarIdeCommands.linkAction };
  }

  public boolean canHandleAction(IdeAction ideAction)
  {
    return ideAction.getCommandId() == ToolbarIdeCommands.LINK_CMD_ID;
  }

  protected boolean canHandleNoSelection()
  {
    return true;
  }

  /**
   * With a caret only, the target asked for is kept in the editor context: the text typed next
   * becomes a link to it (an empty target: no link).
   */
  protected void handleNoSelection(Context context, XmlView xmlView, EditorContext editorContext,
                                   Document doc, IdeAction ideAction, IdeAction localAction,
                                   DomRange[] ranges)
  {
    // Only the first range is asked for the current target, which the dialog starts with. Cancel
    // (null) leaves the kept target unchanged; an empty answer clears it.
    String href = askForHref(TransformationUtil.getLinkHref(xmlView, ranges[0]));
    if (href != null)
      editorContext.setState("LinkHref", href.length() > 0 ? href : null);
  }

  /**
   * As the other styles' providers keep theirs, the target kept for the text typed next is the
   * link the caret (selection) is in, none outside a link: a target chosen at one caret is not
   * used once the caret has moved elsewhere.
   */
  protected void processUpdate(Editor editor, XmlView xmlView, IdeAction ideAction, DomRange[] ranges)
  {
    String href = TransformationUtil.getLinkHref(xmlView, ranges[0]);
    // An empty href counts as no link here too, so "" is never kept as a target.
    editor.getEditorContext().setState("LinkHref", href != null && href.length() > 0 ? href : null);
  }

  protected boolean canHandleSelection()
  {
    return true;
  }

  protected void handleSelection(Context context, XmlView xmlView, Document doc,
                                 IdeAction globalAction, IdeAction localAction,
                                 DomRange[] ranges)
    throws XmlCommitException
  {
    String current = TransformationUtil.getLinkHref(xmlView, ranges[0]);
    String href = askForHref(current);
    // Cancel changes nothing in the document.
    if (href == null)
      return;

    TransformationManager txmManager = TransformationManager.getTransformationManager();
    // The removal step runs only when a link is replaced by a non-empty target. An empty answer
    // goes straight to the unlinking step below.
    if (current != null && href.length() > 0)
    {
      // a link may not hold a link: the range's old link (a range partly in one: "") comes off
      // before the new one goes on
      StyleTransformationHelper old = txmManager.getLinkHelper(null);
      old.setNamespace(XmlDomUtils.getHtmlNamespace(doc, xmlView.getContext()));
      handleTransformation(getInlineTransformation(old, false), xmlView, doc, ranges);
      // The removal has changed the document, so the ranges are read again from the selection
      // before the new link is applied.
      ranges = TransformationUtil.getDomRangesFromSelection(xmlView.getSelection());
    }
    // A null href together with false takes links off; a non-empty href with true puts the link on
    // with that target.
    StyleTransformationHelper helper = txmManager.getLinkHelper(href.length() > 0 ? href : null);
    helper.setNamespace(XmlDomUtils.getHtmlNamespace(doc, xmlView.getContext()));
    handleTransformation(getInlineTransformation(helper, href.length() > 0), xmlView, doc, ranges);
  }

  public JComponent[] buildMenu(MenuManager mgr, WebAppEditor editor, Context context)
  {
    IdeAction linkAction = ToolbarIdeCommands.linkAction.newLocalAction(editor);
    linkAction.setEnabled(false);
    JMenuItem link = mgr.createMenuItem(linkAction, 350.0F);
    return new JComponent[] { link };
  }

  protected String getUsageValue(IdeAction ideAction, IdeAction localAction)
  {
    return USAGE_ACTION_CLICKED;
  }

  /**
   * Asks the user for the link's target.
   * @return the target, "" to remove the link, null if the user cancelled
   */
  protected String askForHref(String currentHref)
  {
    Object answer = JOptionPane.showInputDialog(Ide.getMainWindow(), HtmlArb.getString(82),
                                                HtmlArb.getString(83),
                                                JOptionPane.PLAIN_MESSAGE, null, null,
                                                currentHref != null ? currentHref : "");
    // The answer is trimmed, so an answer of only spaces becomes "" and removes the link.
    return answer != null ? answer.toString().trim() : null;
  }
}
