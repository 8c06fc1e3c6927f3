/*
 * Adds a Preview item to context menus for HTML source nodes and runs the preview command through
 * one shared instance. menuWillShow builds the menu item once, which also registers this
 * controller on the preview action, and then adds that item to each qualifying popup. handleEvent
 * picks the page to open: the node's own URL, or for JSP and XHTML nodes a localhost URL built
 * from the design-time web app's request path and server port. It then saves the node, starts the
 * web server if a design-time web app was found, and opens the page in the browser. Every
 * IOException or other exception along the way is shown to the user in an error dialog.
 */
package oracle.jdevimpl.webapp.editor.html;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.JMenuItem;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.explorer.ExplorerWindow;
import oracle.ide.model.Node;
import oracle.ide.webbrowser.BrowserRunner;
import oracle.javatools.dialogs.MessageDialog;
import oracle.jdeveloper.JDeveloperMenuConstants;
import oracle.jdeveloper.model.JspSourceNode;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.editor.html.toolbar.ToolbarIdeCommands;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.html.HtmlSourceNode;
import oracle.jdevimpl.webapp.html.XHtmlSourceNode;

public class MenuIdeController implements Controller, ContextMenuListener {

    /**
     * Created on the first qualifying menuWillShow and then shared by every popup; null until
     * then.
     */
    private static JMenuItem _sPreviewMenu;

    ///////////////////////////////////////////////////////////////////////////
    //
    // C o n s t r u c t o r s
    //
    ///////////////////////////////////////////////////////////////////////////

    private MenuIdeController() {
        super();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // P u b l i c   M e t h o d s
    //
    ///////////////////////////////////////////////////////////////////////////

    public static MenuIdeController getInstance() {
        // The single instance is created in a static field when the class loads; the constructor
        // is private, so there is no other.
        return _sController;
    }

    /**
     * Handles the preview command for HTML source nodes.
     */
    public boolean handleEvent(IdeAction action, Context context) {

        int cmdId = action.getCommandId();
        Node node = context.getNode();
        // Any node that is not an HtmlSourceNode is declined with false before the command id is
        // even checked.
        if ((node == null) || !(node instanceof HtmlSourceNode)) {
            return false;
        }

        if (cmdId == ToolbarIdeCommands.PREVIEW_CMD_ID) {
            URL page = node.getURL();
            DesignTimeWebApp dtWebApp = null;
            // Only these node types go through the design-time web app; other HTML nodes are
            // previewed from their own file URL.
            if ((node instanceof JspSourceNode) ||
                (node instanceof XHtmlSourceNode)) {
                try {
                    dtWebApp =
                            DesignTimeUtil.getDesignTimeWebApp(context.getProject());
                    String requestURI =
                        (String)dtWebApp.getAttribute(node.getURL().toExternalForm());
                    if (requestURI != null) {
                        int port = dtWebApp.getWebServerPort();
                        if (port != 0) {
                            page =
                                    new URL("http://localhost:" + port + requestURI);
                        }
                    }
                } catch (IOException ioe) {
                    // After the error is shown, the preview still continues below with whatever
                    // page holds, which is still the file URL.
                    reportPreviewError(ioe.getLocalizedMessage());
                }
            }
            if (page != null) {
                try {
                    // Save before preview
                    node.save();

                    // The server is started whenever a design-time web app was found, even if page
                    // kept the file URL.
                    if (dtWebApp != null) {
                        dtWebApp.startWebServer();
                    }

                    BrowserRunner.getBrowserRunner().runBrowserOnURLV2(page, null,
                                                                       null);
                } catch (IOException ioe) {
                    reportPreviewError(ioe.getLocalizedMessage());
                } catch (Exception e) {
                    reportPreviewError(e.getLocalizedMessage());
                }
            }
            // The preview command counts as handled even if page was null or an error was shown.
            return true;
        }

        return false;
    }

    public boolean update(IdeAction action, Context context) {
        // Never changes the state of any action; it always returns false.
        return false;
    }

    public void menuWillShow(ContextMenu popup) {
        // add the "preview" menu for HTML nodes when not in the explorer
        Context context = popup.getContext();
        Node node = context.getNode();
        if ((node instanceof HtmlSourceNode) &&
            !(context.getView() instanceof ExplorerWindow)) {
            _buildMenu(popup, this);
            // The same shared item object is added to every popup that qualifies.
            popup.add(_sPreviewMenu,
                      JDeveloperMenuConstants.SECTION_DEBUG_CTXT_MENU);
        }
    }

    // this method is required by the ContextMenuListener interface
    public void menuWillHide(ContextMenu popup) {
    }

    public boolean handleDefaultAction(Context context) {
        return false;
    }

    private void reportPreviewError(String cause) {
        // The message resource is filled in with the cause, and a second resource supplies the
        // dialog title.
        String errorMessage =
            MessageFormat.format(HtmlArb.getString(271), cause);
        MessageDialog.error(Ide.getMainWindow(), errorMessage,
                            HtmlArb.getString(270),
                            null);
    }

    private static synchronized void _buildMenu(ContextMenu popup,
                                                Controller controller) {
        // Only the first call registers its controller on the preview action; later calls reuse
        // the item and ignore their controller argument.
        if (_sPreviewMenu == null) {
            ToolbarIdeCommands.previewAction.addController(controller);
            _sPreviewMenu =
                    popup.createMenuItem(ToolbarIdeCommands.previewAction,
                                         JDeveloperMenuConstants.WEIGHT_DESIGN_PREVIEW);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // P r i v a t e   D a t a
    //
    ///////////////////////////////////////////////////////////////////////////

    private static final MenuIdeController _sController =
        new MenuIdeController();
}
