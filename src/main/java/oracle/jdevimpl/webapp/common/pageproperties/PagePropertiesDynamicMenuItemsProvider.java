/*
 * Adds a Page Properties item to the web-app editor popup and, as the controller of the matching
 * IDE action, builds and runs a dialog from the contributions of all registered contributors. On
 * each invocation it asks every contributor for a contribution and sorts the results by tab
 * weight. It then lays out their GUIs either as one titled panel or as tabs. A vetoable listener
 * validates the contributions before the dialog may close, and commitChanges runs on each one only
 * when the dialog returns true. The shared instance and the action are created in static
 * initializers, and the menu item is created lazily on first request.
 */
package oracle.jdevimpl.webapp.common.pageproperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.bali.ewt.help.HelpProvider;
import oracle.bali.ewt.help.HelpUnavailableException;
import oracle.bali.ewt.help.HelpUtils;
import oracle.bali.share.nls.StringUtils;
import oracle.ide.AddinManager;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.JTabbedPane2;
import oracle.ide.util.IdeUtil;
import oracle.javatools.dialogs.MessageDialog;
import oracle.javatools.util.StringUtil;
import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifierUtils;
import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifiers;
import oracle.jdevimpl.webapp.common.DynamicMenuListenerManager;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.editor.WebAppEditor;

/**
 * <code>PagePropertiesDynamicMenuItemsProvider</code> implements a provider
 * to provide the PagProperties dialog menu item as a dynamic menu item.
 * It also implements an action to show this very dialog using the key-stroke.
 */
class PagePropertiesDynamicMenuItemsProvider implements
        DynamicMenuListenerManager.DynamicMenuItemsProvider, Controller 
{

    /**
     * Returns the one shared instance; the constructor is private, and the static initializer has
     * already added this instance as the controller of the action.
     */
    static PagePropertiesDynamicMenuItemsProvider getPagePropertiesDynamicMenuItemsProvider()
    {
        return m_PagePropertiesDynamicMenuItemsProvider;
    }

    /**
     * Gathers the Page-Peoperties menu item for the popup menu of the
     * WebAppEditor.
     */
    public Collection gatherDynamicActions(WebAppEditor p_Editor,
            Context p_Context)
    {
        // The menu item is created once on the first gather, and that same item instance is
        // returned for every later popup.
        if (m_PageProptiesMenuItem == null)
        {
            m_PageProptiesMenuItem = Ide.getMenubar().createMenuItem(
                m_PagePropertiesAction, Float.MAX_VALUE);
        }
        return Collections.singletonList(m_PageProptiesMenuItem);
    }

    /**
     * This method is called by jdev, if Page-Properties action or the menu item
     * has been invoked. This method then launches the page-porperties dialog
     * and processes the result of the dialog.
     */
    public boolean handleEvent(IdeAction p_Action, Context p_Context)
    {
        // Always reports the event as handled, whether the dialog was confirmed, cancelled, or
        // opened with no contributions at all.
        invokePageProperties(p_Context);
        return true;
    }

    /**
     * Called to allow the action to dynamically set its enabled state. The
     * action is enabled for JSP and Facelet nodes.
     */
    public boolean update(IdeAction p_Action, Context p_Context)
    {
        p_Action.setEnabled(XMLSourceNodeDelegateIdentifierUtils.isNode(
                p_Context.getNode(), p_Context, XMLSourceNodeDelegateIdentifiers.JSP_AND_FACELET_IDENTIFIERS));
        return false;
    }

    /**
     * Launches the page-properties dialog and process all the delegation to the
     * extensions of the dialog.
     * 
     * @param p_Context
     *          the context to calculate the extensions for the page-properties
     *          dialog.
     */
    private void invokePageProperties(Context p_Context)
    {
        // Final because the anonymous help provider and veto listener read this list after the
        // method has filled and sorted it.
        final ArrayList contributions = new ArrayList();

        PagePropertiesAddin pagePropertiesAddin = (PagePropertiesAddin) AddinManager
                .getAddinManager().getAddin(PagePropertiesAddin.class);
        PagePropertiesContributor[] pagePropertiesContributors = pagePropertiesAddin
                .getPagePropertiesContributor();

        // A contributor that throws or returns null adds no page, so the dialog can open with
        // fewer pages than there are contributors, or with none.
        for (int i = 0; i < pagePropertiesContributors.length; i++)
        {
            final PagePropertiesContributor pagePropertiesContributor = pagePropertiesContributors[i];
            try
            {
                PagePropertiesContribution pagePropertiesContribution = pagePropertiesContributor
                        .createContextContribution(p_Context);
                if (pagePropertiesContribution != null)
                {
                    contributions.add(pagePropertiesContribution);
                }
            }
            catch (Exception e)
            {
                //This page could not be shown!
            }
        }

        // Sorts by ascending tab weight, but the difference is truncated to int, so weights less
        // than 1 apart compare equal. For example, 1.0 vs 3.5 gives -2, so weight 1.0 comes first,
        // while 2.0 vs 2.7 gives (int)-0.7 = 0, and the stable sort keeps their registration
        // order.
        Comparator guiWeightComparator = new Comparator() {
            public int compare(Object p_Object1, Object p_Object2)
            {
                float weight1 = ((PagePropertiesContribution) p_Object1).getGuiTabWeight();
                float weight2 = ((PagePropertiesContribution) p_Object2).getGuiTabWeight();
                return (int) (weight1 - weight2);
            }
        };
        Collections.sort(contributions, guiWeightComparator);

        // Fixed here and captured by the inner classes, which loop over exactly this many
        // contributions.
        final int numContributions = contributions.size();
        int numGuiComponents = 0;

        // This first pass only counts the non-null GUIs, to choose between the tabbed and
        // single-panel layouts; a GUI that throws is not counted.
        for (int i = 0; i < numContributions; i++)
        {            
            PagePropertiesContribution pagePropertiesContribution = (PagePropertiesContribution) contributions.get(i);
            try
            {
                Component component = pagePropertiesContribution.getGui();
                if (component != null)
                {
                    numGuiComponents++;
                }
            }
            catch (Exception e)
            {
                //This page could not be shown!
            }
        }

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());

        // With two or more GUIs a tabbed pane fills the content panel. With exactly one, this
        // stays null and the GUI is shown under a label. With none, the dialog shows an empty
        // panel.
        final JTabbedPane2 tabbedPane = (numGuiComponents > 1) ? new JTabbedPane2()
                : null;
        if (tabbedPane != null)
        {
            contentPanel.add(tabbedPane, BorderLayout.CENTER);
        }

        for (int i = 0; i < numContributions; i++)
        {
            PagePropertiesContribution pagePropertiesContribution = (PagePropertiesContribution) contributions.get(i);
            try
            {
                Component component = pagePropertiesContribution.getGui();
                if (component != null)
                {
                    // Single-page layout: the label from getGuiTitle(false) sits on row 0 and
                    // stretches only horizontally, while the component on row 1 takes all extra
                    // space in both directions.
                    if (numGuiComponents == 1)
                    {
                        JPanel panel = new JPanel();
                        GridBagConstraints gbc;

                        panel.setLayout(new GridBagLayout());

                        JLabel label = new JLabel();
                        panel.add(label, gbc = new GridBagConstraints(
                                0, 0, 1, 1, 0.0, 0.0,
                                GridBagConstraints.WEST,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 5,
                                        5, 5), 0, 0));
                        label.setText(pagePropertiesContribution.getGuiTitle(false));

                        panel.add(
                            component,
                            gbc = new GridBagConstraints(
                                    0, 1, 1, 1, 1.0,
                                    1.0, GridBagConstraints.CENTER,
                                    GridBagConstraints.BOTH, new Insets(5, 5, 0,
                                            5), 0, 0));

                        contentPanel.add(panel, BorderLayout.CENTER);
                    }
                    else if (tabbedPane != null)
                    {
                        // Tabs are titled with getGuiTitle(true) and appear in the sorted weight
                        // order.
                        tabbedPane.add(pagePropertiesContribution.getGuiTitle(true), component);
                    }
                }
            }
            catch (Exception e)
            {
                //This page could not be shown!
            }
        }

        // Uses the same resource string as the action label, with its mnemonic marker removed, as
        // the dialog title.
        String title = StringUtil
                .stripMnemonic(VisualArb.getString(123));
        final JEWTDialog dialog = new JEWTDialog(IdeUtil.getMainWindow(),
                title, 7);
        try
        {
            // Widens the content so its width is at least 1.62 times its height. For example, a
            // preferred size of 300x400 gives goldenWidth 648, so the width becomes 648; at
            // 700x400 the width stays 700.
            Dimension preferredSize = contentPanel.getPreferredSize();
            int goldenWidth = (int) (preferredSize.height * 1.62);
            if (goldenWidth > preferredSize.width)
            {
                preferredSize.width = goldenWidth;
            }
            contentPanel.setPreferredSize(preferredSize);

            dialog.setContent(contentPanel);
            // Before delegating to the default help provider, sets the help ID on the content
            // panel. With tabs, it comes from the contribution whose GUI is the selected tab,
            // compared by identity, so getGui must return the same component on every call.
            // Otherwise it comes from the first contribution with a non-null GUI.
            HelpProvider helpProvider = new HelpProvider()
            {
                public void showHelp(Component comp)
                {
                    if (tabbedPane != null)
                    {
                        Component component = tabbedPane.getSelectedComponent();
                        for (int i = 0; i < numContributions; i++)
                        {
                            PagePropertiesContribution pagePropertiesContribution = (PagePropertiesContribution) contributions.get(i);
                            try
                            {
                                if (component == pagePropertiesContribution.getGui())
                                {
                                    String helpID = pagePropertiesContribution
                                            .getHelpID();
                                    HelpUtils.setHelpID(contentPanel, helpID);
                                    break;
                                }
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i < numContributions; i++)
                        {
                            PagePropertiesContribution pagePropertiesContribution = (PagePropertiesContribution) contributions
                                    .get(i);
                            try
                            {
                                if (pagePropertiesContribution.getGui() != null)
                                {
                                    String helpID = pagePropertiesContribution
                                            .getHelpID();
                                    HelpUtils.setHelpID(contentPanel, helpID);
                                    break;
                                }
                            }
                            catch (Exception e)
                            {
                            }
                        }

                    }
                    // If no help is available, the request is silently ignored.
                    try
                    {
                        HelpUtils.getDefaultHelpProvider().showHelp(comp);
                    }
                    catch (HelpUnavailableException e)
                    {
                        //Cant do anything!
                    }
                }
            };

            HelpUtils.setHelpProvider(contentPanel, helpProvider);

            // On a closing event, validates the contributions in sorted order. The first one that
            // throws has its tab selected when tabs are used, its message is shown in an error
            // dialog, and a veto keeps the dialog open; later contributions are not validated on
            // that attempt.
            VetoableChangeListener vetoableChangeListener = new VetoableChangeListener()
            {
                public void vetoableChange(PropertyChangeEvent evt)
                        throws PropertyVetoException
                {
                    if (JEWTDialog.isDialogClosingEvent(evt))
                    {
                        for (int i = 0; i < numContributions; i++)
                        {
                            PagePropertiesContribution pagePropertiesContribution = (PagePropertiesContribution) contributions
                                    .get(i);
                            try
                            {
                                pagePropertiesContribution.validate();
                            }
                            catch (Exception e)
                            {
                                if (tabbedPane != null)
                                {
                                    tabbedPane
                                            .setSelectedComponent(pagePropertiesContribution
                                                    .getGui());
                                }
                                MessageDialog.error(dialog, e.getMessage(),
                                    VisualArb.getString(151),
                                    null);
                                throw new PropertyVetoException(e.getMessage(),
                                        evt);
                            }
                        }
                    }
                }
            };

            dialog.addVetoableChangeListener(vetoableChangeListener);

            //Finally run the dialog
            if (dialog.runDialog())
            {
                // Runs only when runDialog returns true; a contribution whose commit throws is
                // skipped, and the remaining ones are still committed.
                for (int i = 0; i < numContributions; i++)
                {
                    PagePropertiesContribution pagePropertiesContribution =  (PagePropertiesContribution) contributions
                            .get(i);
                    try
                    {
                        pagePropertiesContribution.commitChanges();
                    }
                    catch (Exception e)
                    {
                    //Just continue with the next one
                    }
                }
            }
        }
        finally
        {
            // Disposed in finally so the dialog is released even if building or running it throws.
            dialog.dispose();
        }
    }

    /**
     * Declared before the static block, so it is already set when the block adds it as the
     * controller of the action.
     */
    private static final PagePropertiesDynamicMenuItemsProvider m_PagePropertiesDynamicMenuItemsProvider = new PagePropertiesDynamicMenuItemsProvider();

    private static final int PAGE_PROPERTIES_CMD_ID = Ide.findOrCreateCmdID("ve.common.page-properties");
    private static final IdeAction m_PagePropertiesAction;
    static
    {
      // The label text carries a mnemonic: the action gets the stripped text as its name and the
      // mnemonic's key code separately.
      String pageProperties = VisualArb.getString(123);
      m_PagePropertiesAction = EditorKeys.getAction(PAGE_PROPERTIES_CMD_ID, StringUtils.stripMnemonic(pageProperties),  Integer.valueOf(StringUtils.getMnemonicKeyCode(pageProperties)),
      null, -1, null, true, null, null);
      m_PagePropertiesAction.addController(m_PagePropertiesDynamicMenuItemsProvider);
      
    }
    
    /**
     * Per-instance and null until the first gatherDynamicActions call.
     */
    private JMenuItem m_PageProptiesMenuItem;

    private PagePropertiesDynamicMenuItemsProvider()
    {
        //Empty Constructor
    }

}
