/*
 * Preferences page that shows the invisible-element options as check boxes. It loads them from the
 * traversable context's property storage on entry and writes them back on exit. The JSP
 * sub-options appear as "show" boxes, so load and commit invert the stored hide flags. The HTML
 * and JSP top-level boxes notify stateChanged, which enables or disables the matching group of
 * sub-option boxes. load and commit expect initializeComponent to have created every box.
 */
package oracle.jdevimpl.webapp.common;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.ide.util.ResourceUtils;

public class InvisibleElementsOptionsPanel
  extends DefaultTraversablePanel
  implements ChangeListener
{
  private JCheckBox showContentOutsideBody;
  private JCheckBox showInvisibleHtmlElements;
  private JCheckBox showInvisibleJspElements;
  private JCheckBox showAnchors;
  private JCheckBox showScripts;
  private JCheckBox showHiddenControls;
  private JCheckBox showComments;
  private JCheckBox showLineBreaks;
  /**
   * These five boxes mean "show", which is the opposite of the hide flags they are stored as.
   */
  private JCheckBox showTagLibs;
  private JCheckBox showPageDirectives;
  private JCheckBox showScriptlets;
  private JCheckBox showBeans;
  private JCheckBox showCustomTags;
  private final static String HELP_ID = "f1_prefinvisibleelementseditorjsphtml_html";
  
  public InvisibleElementsOptionsPanel()
  {
    setHelpID(HELP_ID);
    setLayout(new BorderLayout());
    // An exception while building the layout is printed and not rethrown, so the panel is still
    // constructed.
    try
    {
      initializeComponent();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void onEntry(TraversableContext tc)
  {
    // Each call builds a new wrapper from the context's storage, and no options object is kept
    // between entry and exit.
    InvisibleElementsOptions options = 
      InvisibleElementsOptions.getInstance(tc.getPropertyStorage());
    load(options);
  }
    
  public void onExit(TraversableContext tc)
  {
    InvisibleElementsOptions options = 
      InvisibleElementsOptions.getInstance(tc.getPropertyStorage());
    commit(options);
  }
  
  private void load(InvisibleElementsOptions options)
  {
    showContentOutsideBody.setSelected(options.getShowContentOutsideBody());
    
    showInvisibleHtmlElements.setSelected(options.getShowInvisibleHtmlElements());
    showAnchors.setSelected(options.getShowAnchors());
    showComments.setSelected(options.getShowComments());
    showHiddenControls.setSelected(options.getShowHiddenControls());
    showScripts.setSelected(options.getShowScripts());
    showLineBreaks.setSelected(options.getShowLineBreaks());
    
    showInvisibleJspElements.setSelected(options.getShowInvisibleJspElements());
    // The stored hide flags are inverted into the show boxes, so hideTagLibs false checks
    // showTagLibs.
    showTagLibs.setSelected(!options.getHideTagLibs());
    showPageDirectives.setSelected(!options.getHidePageDirectives());
    showScriptlets.setSelected(!options.getHideScriptlet());
    showBeans.setSelected(!options.getHideBeans());
    showCustomTags.setSelected(!options.getHideCustomTags());
    // Selecting the HTML box can fire stateChanged before the JSP box is loaded. This final call
    // brings both groups in line with the stored switches.
    update(options.getShowInvisibleHtmlElements(), 
           options.getShowInvisibleJspElements());
  }
  
  /**
   * Disabled boxes keep their checked state, and commit still saves whatever they hold.
   */
  private void update(boolean enableHtml, boolean enableJsp)
  {
    showAnchors.setEnabled(enableHtml);
    showComments.setEnabled(enableHtml);
    showHiddenControls.setEnabled(enableHtml);
    showScripts.setEnabled(enableHtml);
    showLineBreaks.setEnabled(enableHtml);
    showTagLibs.setEnabled(enableJsp);
    showPageDirectives.setEnabled(enableJsp);
    showScriptlets.setEnabled(enableJsp);
    showBeans.setEnabled(enableJsp);
    showCustomTags.setEnabled(enableJsp);
  }
    
  private void commit(InvisibleElementsOptions options)
  {
    options.setShowContentOutsideBody(
      showContentOutsideBody.isSelected());
      
    options.setShowInvisibleHtmlElements(
      showInvisibleHtmlElements.isSelected());
    options.setShowAnchors(showAnchors.isSelected());
    options.setShowComments(showComments.isSelected());
    options.setShowHiddenControls(showHiddenControls.isSelected());
    options.setShowScripts(showScripts.isSelected());
    options.setShowLineBreaks(showLineBreaks.isSelected());
    
    options.setShowInvisibleJspElements(
      showInvisibleJspElements.isSelected());
    // The show boxes are inverted back into the hide flags that load read them from.
    options.setHideTagLibs(!showTagLibs.isSelected());
    options.setHidePageDirectives(!showPageDirectives.isSelected());
    options.setHideScriptlet(!showScriptlets.isSelected());
    options.setHideBeans(!showBeans.isSelected());
    options.setHideCustomTags(!showCustomTags.isSelected());
  }
  
  private void initializeComponent()
    throws Exception
  {
    Insets defaultInsets, insets = new Insets(0, 0, 0, 0);
    // insets and defaultInsets end up as the same 2,5,2,5 object, so every later reset of
    // constraints.insets restores that one value.
    defaultInsets = insets = new Insets(2, 5, 2, 5);
    
    JPanel panel = new JPanel(new GridBagLayout());
    // These constraints are reused for every row of the outer panel, and gridy is incremented
    // before each add after the first.
    GridBagConstraints constraints = 
      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
                             GridBagConstraints.LINE_START, 
                             GridBagConstraints.WEST, 
                             defaultInsets, 0, 0);

    showContentOutsideBody = new JCheckBox();
    ResourceUtils.resButton(showContentOutsideBody,
      VisualArb.getString(31));
    constraints.gridx = 0;
    constraints.gridwidth = 1;    
    panel.add(showContentOutsideBody, constraints);
    
    showInvisibleHtmlElements = new JCheckBox();
    ResourceUtils.resButton(showInvisibleHtmlElements,
      VisualArb.getString(32));
    // Both top-level boxes register this panel so that their sub-option groups follow them.
    showInvisibleHtmlElements.addChangeListener(this);
    constraints.gridy++;
    constraints.gridwidth = 1;
    panel.add(showInvisibleHtmlElements, constraints);
    
    JPanel htmlElementsPanel = new JPanel(new GridBagLayout());
    htmlElementsPanel.setBorder(new TitledBorder(
      VisualArb.getString(34)));
    GridBagConstraints htmlConstraints = 
      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
                             GridBagConstraints.LINE_START, 
                             GridBagConstraints.WEST, 
                             defaultInsets, 0, 0);
    
    // htmlConstraints starts at gridy 0 and is incremented before the first add, so the comments
    // box sits in row 1 and line breaks in row 5.
    showComments = new JCheckBox();
    ResourceUtils.resButton(showComments,
      VisualArb.getString(35));
    htmlConstraints.gridy++;
    htmlElementsPanel.add(showComments, htmlConstraints);
    
    showAnchors = new JCheckBox();
    ResourceUtils.resButton(showAnchors,
      VisualArb.getString(36));
    htmlConstraints.gridy++;
    htmlElementsPanel.add(showAnchors, htmlConstraints);
    
    showHiddenControls = new JCheckBox();
    ResourceUtils.resButton(showHiddenControls,
      VisualArb.getString(37));
    htmlConstraints.gridy++;
    htmlElementsPanel.add(showHiddenControls, htmlConstraints);

    showScripts = new JCheckBox();
    ResourceUtils.resButton(showScripts, 
      VisualArb.getString(38));
    htmlConstraints.gridy++;
    htmlElementsPanel.add(showScripts, htmlConstraints);

    showLineBreaks = new JCheckBox();
    ResourceUtils.resButton(showLineBreaks,
      VisualArb.getString(39));
    htmlConstraints.gridy++;
    htmlElementsPanel.add(showLineBreaks, htmlConstraints);
    
    constraints.gridy++;
    constraints.insets = defaultInsets;
    // The HTML group takes the row below its switch, ahead of the JSP switch.
    panel.add(htmlElementsPanel, constraints);
    constraints.insets = defaultInsets;
     
    //JSP
    showInvisibleJspElements = new JCheckBox();
    ResourceUtils.resButton(showInvisibleJspElements,
      VisualArb.getString(33));
    showInvisibleJspElements.addChangeListener(this);
    constraints.gridy++;
    constraints.gridwidth = 1;
    panel.add(showInvisibleJspElements, constraints);
    
    JPanel jspElementsPanel = new JPanel(new GridBagLayout());
    jspElementsPanel.setBorder(new TitledBorder(
      VisualArb.getString(40)));
    GridBagConstraints jspConstraints = 
      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
                             GridBagConstraints.LINE_START, 
                             GridBagConstraints.WEST, 
                             defaultInsets, 0, 0);
    
    // The JSP group follows the same layout, with tag libraries in row 1 and custom tags in row 5.
    showTagLibs = new JCheckBox();
    ResourceUtils.resButton(showTagLibs, 
      VisualArb.getString(41));
    jspConstraints.gridy++;
    jspElementsPanel.add(showTagLibs, jspConstraints);
    
    showPageDirectives = new JCheckBox();
    ResourceUtils.resButton(showPageDirectives, 
      VisualArb.getString(42));
    jspConstraints.gridy++;
    jspElementsPanel.add(showPageDirectives, jspConstraints);
    
    showScriptlets = new JCheckBox();
    ResourceUtils.resButton(showScriptlets, 
      VisualArb.getString(43));
    jspConstraints.gridy++;
    jspElementsPanel.add(showScriptlets, jspConstraints);
    
    showBeans = new JCheckBox();
    ResourceUtils.resButton(showBeans,
      VisualArb.getString(44));
    jspConstraints.gridy++;
    jspElementsPanel.add(showBeans, jspConstraints);

    showCustomTags = new JCheckBox();
    ResourceUtils.resButton(showCustomTags, 
      VisualArb.getString(45));
    jspConstraints.gridy++;
    jspElementsPanel.add(showCustomTags, jspConstraints);
    
    constraints.gridy++;
    constraints.insets = defaultInsets;
    panel.add(jspElementsPanel, constraints);
    constraints.insets = insets;
    
    
    // Placing the grid at NORTH keeps it at its preferred height at the top of the page.
    add(panel, BorderLayout.NORTH);
  }

  @Override
  public void stateChanged(ChangeEvent event) 
  {
    // Both boxes are read here, so a change to either one refreshes both groups.
    update(showInvisibleHtmlElements.isSelected(),
           showInvisibleJspElements.isSelected());
  }
}
