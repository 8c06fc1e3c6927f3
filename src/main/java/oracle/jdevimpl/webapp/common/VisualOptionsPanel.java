package oracle.jdevimpl.webapp.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.table.DefaultTableModel;

import oracle.ide.controls.CustomColorChoice;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.ide.util.ResourceUtils;

/**
 * Options page for the visual editor: selection and caret colors, sync and log-window flags, and
 * the EL expression display style. Values are read from the context's property storage on entry
 * and written back on exit.
 */
public class VisualOptionsPanel
  extends DefaultTraversablePanel 
{
  // text selection foreground color chooser
  private CustomColorChoice textForegroundColor;

  // text selection background color chooser
  private CustomColorChoice textBackgroundColor;

  // box selection color chooser
  private CustomColorChoice boxColor; 

  // caret color chooser
  private CustomColorChoice caretColor;

  private DefaultTableModel tableModel;
  private JCheckBox         autoSync;

  private JCheckBox         showDesignTimeErrorsInLogWindow;

  private JCheckBox         showUserFriendlyValues;

    // Expression Language ELExprDisplayStyle options
  private JRadioButton      elExprDisplayStyleFull;
  private JRadioButton      elExprDisplayStyleAbbr;
  private JRadioButton      elExprDisplayStyleNone;
  private JRadioButton      elExprDisplayStyleDummyData;
  
  private JCheckBox         hideFavoriteAttribute;

  private static final String HELP_ID = "f1_prefvisualeditorjsphtml_html";
  
  /**
   * Errors while building the controls are printed and not rethrown, so the page is still created.
   */
  public VisualOptionsPanel() 
  {
    // initialization
    super();
    setHelpID(HELP_ID);
    setLayout(new BorderLayout());
    try
    {
      initializeComponent();
    }
    catch (Exception ex) 
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Each visit reloads the controls from the same storage that onExit writes to.
   */
  public void onEntry(TraversableContext tc) 
  {
     VisualOptions options = VisualOptions.getInstance(tc.getPropertyStorage());
    load(options);
  }
    
  public void onExit(TraversableContext tc) 
  {
    VisualOptions options = VisualOptions.getInstance(tc.getPropertyStorage());
    commit(options);   
  }

  private void load(VisualOptions paramOptions) 
  {
    // The stored colors are packed RGB ints, and new Color(int) ignores the top byte. For example,
    // 0x3399FF gives red 51, green 153, blue 255.
    textForegroundColor.setClosestSelectedColor(
      new Color(paramOptions.getTextSelectionForegroundColor()));
    textBackgroundColor.setClosestSelectedColor(
      new Color(paramOptions.getTextSelectionBackgroundColor()));
    boxColor.setClosestSelectedColor(
      new Color(paramOptions.getBoxSelectionColor()));
    caretColor.setClosestSelectedColor(
       new Color(paramOptions.getCaretColor()));
     
    // load the browser preset sizes
     for(DesignerSizes.Size browserSize:paramOptions.getDesignerSizes().getSizes())
     {
         // Each preset becomes one row of (width, height), matching the two columns of tableModel.
         tableModel.addRow(new Integer[]{Integer.valueOf(browserSize.getWidth()),Integer.valueOf(browserSize.getHeight())});
     }
    autoSync.setSelected(paramOptions.getAutoSync());    
    showDesignTimeErrorsInLogWindow.setSelected(paramOptions.getShowDesignTimeErrorsInLogWindow());    

    showUserFriendlyValues.setSelected(paramOptions.getShowUserFriendlyValues());    
    hideFavoriteAttribute.setSelected(paramOptions.getHideFavoriteAttribute());
    
    // 1 = abbreviated, 2 = no display, 3 = dummy data, anything else = full
    int elExprDisplayStyleValue = paramOptions.getElExprDisplayStyle();
    // This mapping must match commit (1, 2, 3, otherwise 0). An unknown stored value shows as full
    // and is saved back as 0.
    if (elExprDisplayStyleValue == 1)
    {
      elExprDisplayStyleAbbr.setSelected(true);
    }
    else if (elExprDisplayStyleValue == 2)
    {
      elExprDisplayStyleNone.setSelected(true);
    }
    else if (elExprDisplayStyleValue == 3)
    {
      elExprDisplayStyleDummyData.setSelected(true);
    }
    else
    {
      elExprDisplayStyleFull.setSelected(true);
    }
  }
  
  private void commit(VisualOptions paramOptions) 
  {
    // getRGB returns the color with alpha 0xFF in the top byte, and load ignores that byte when
    // reading it back.
    paramOptions.setTextSelectionForegroundColor(
      textForegroundColor.getSelectedColor().getRGB());
    paramOptions.setTextSelectionBackgroundColor(
      textBackgroundColor.getSelectedColor().getRGB());
    paramOptions.setBoxSelectionColor(
      boxColor.getSelectedColor().getRGB());
    paramOptions.setCaretColor(
       caretColor.getSelectedColor().getRGB());
   
    paramOptions.setAutoSync(autoSync.isSelected());

    paramOptions.setShowDesignTimeErrorsInLogWindow(
      showDesignTimeErrorsInLogWindow.isSelected());

    paramOptions.setShowUserFriendlyValues(showUserFriendlyValues.isSelected());
    paramOptions.setHideFavoriteAttribute(hideFavoriteAttribute.isSelected());
   
    // The ButtonGroup allows at most one selection. If none is selected, the else branch stores 0
    // (full).
    if(elExprDisplayStyleAbbr.isSelected())
    {
        paramOptions.setElExprDisplayStyle(1);
    }
    else if(elExprDisplayStyleNone.isSelected())
    {
        paramOptions.setElExprDisplayStyle(2);
    }
    else if(elExprDisplayStyleDummyData.isSelected())
    {
        paramOptions.setElExprDisplayStyle(3);
    }
    else
    {
        paramOptions.setElExprDisplayStyle(0);
    }

  }
  
  private void initializeComponent() throws Exception 
  {   
    Insets insets = new Insets(2, 5, 2, 5);
    // The wider left inset indents the EL radio buttons beneath their label.
    Insets elPanelInsets = new Insets(2, 15, 2, 15);
    
    // text selection foreground color
    String text = VisualArb.getString(0);
    JLabel textForegroundColorLabel = new JLabel(text);    
    textForegroundColor = new CustomColorChoice();    
    ResourceUtils.resLabel(textForegroundColorLabel,
      textForegroundColor, text);
    // Allowing the default lets the user pick the VisualOptions default as a choice.
    textForegroundColor.setDefaultColor( VisualOptions.DEFAULT_TEXT_SELECTION_FG_COLOR );
    textForegroundColor.setDefaultAllowed( true );
      
    // text selection background color
    text = VisualArb.getString(1);
    JLabel textBackgroundColorLabel = new JLabel(text);    
    textBackgroundColor = new CustomColorChoice();    
    ResourceUtils.resLabel(textBackgroundColorLabel,
      textBackgroundColor, text);
    textBackgroundColor.setDefaultColor(VisualOptions.DEFAULT_TEXT_SELECTION_BG_COLOR);
    textBackgroundColor.setDefaultAllowed( true );
      
    // box selection color
    text = VisualArb.getString(2);
    JLabel boxColorLabel = new JLabel(text);    
    boxColor = new CustomColorChoice();    
    ResourceUtils.resLabel(boxColorLabel, boxColor, text);
    boxColor.setDefaultColor(VisualOptions.DEFAULT_BOX_SELECTION_COLOR);
    boxColor.setDefaultAllowed( true );

    //caret color
    text = VisualArb.getString(4);
    JLabel caretColorLabel = new JLabel(text);    
    caretColor = new CustomColorChoice();    
    ResourceUtils.resLabel(caretColorLabel, caretColor, text);
    caretColor.setDefaultColor(VisualOptions.DEFAULT_CARET_COLOR);
    caretColor.setDefaultAllowed( true );
    
    //auto synchronizing designer with source editor
    autoSync = new JCheckBox();
    ResourceUtils.resButton(autoSync, VisualArb.getString(5));

     //Show Design Time errors in Log Window
    showDesignTimeErrorsInLogWindow = new JCheckBox();
    ResourceUtils.resButton(showDesignTimeErrorsInLogWindow, 
                            VisualArb.getString(10));

    //if true then display data instead of expressions in the designer
    showUserFriendlyValues = new JCheckBox();
    ResourceUtils.resButton(showUserFriendlyValues, VisualArb.getString(
            12));

    JLabel elExprDisplayStyleLabel = new JLabel(VisualArb.getString(14));

    // Expression Language full expressions
    elExprDisplayStyleFull = new JRadioButton();
    ResourceUtils.resButton(elExprDisplayStyleFull, VisualArb.getString(15));

    elExprDisplayStyleAbbr = new JRadioButton();
    ResourceUtils.resButton(elExprDisplayStyleAbbr, VisualArb.getString(16));

    elExprDisplayStyleNone = new JRadioButton();
    ResourceUtils.resButton(elExprDisplayStyleNone, VisualArb.getString(17));

    elExprDisplayStyleDummyData = new JRadioButton();
    ResourceUtils.resButton(elExprDisplayStyleDummyData, VisualArb.getString(18));

    // Grouping makes the four styles mutually exclusive, so setSelected(true) in load clears the
    // other three.
    ButtonGroup elExprGroup = new ButtonGroup();
    elExprGroup.add(elExprDisplayStyleFull);
    elExprGroup.add(elExprDisplayStyleAbbr);
    elExprGroup.add(elExprDisplayStyleNone);
    elExprGroup.add(elExprDisplayStyleDummyData);

    //the JPanel that holds the radiobutton controls for the expression language display style setting
    JPanel elExprPanel = new JPanel(new GridBagLayout());
    
    //here we are laying out the radio button options for the expression language
    // display style preferences
    GridBagConstraints elGridBag = new GridBagConstraints();
    elGridBag.gridx = 0;    
    elGridBag.gridy = 0;
    // A new GridBagConstraints has its own zero Insets, so changing bottom here affects no other
    // constraints.
    elGridBag.anchor = GridBagConstraints.WEST;

    //most of the Expression Language controls are going to be indented
    //by these settings
    elGridBag.insets.bottom = 2;  //set a small vertical space between the
                                  //elExprDisplayStyleLabel and the elExprDisplayStyleFull radio button
      
    elExprPanel.add(elExprDisplayStyleLabel, elGridBag);
      
    //set the left indent for the expression language radio button controls
    elGridBag.insets = elPanelInsets;
      
    elGridBag.gridy++; //move to the next vertical row
    elExprPanel.add(elExprDisplayStyleFull, elGridBag);
      
    elGridBag.gridy++; //move to the next row
    elExprPanel.add(elExprDisplayStyleAbbr, elGridBag);
      
    elGridBag.gridy++; //move to the next row
    elExprPanel.add(elExprDisplayStyleNone, elGridBag); 
      
    elGridBag.gridy++; //move to the next row
    elExprPanel.add(elExprDisplayStyleDummyData, elGridBag);
    //end lay out expression language controls

    //hide favorite attribute
    hideFavoriteAttribute= new JCheckBox();
    ResourceUtils.resButton(hideFavoriteAttribute, VisualArb.getString(23));

    // make and populate a panel to hold the color settings
    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints g = null;
    // All color rows share the insets object. GridBagLayout copies the constraints on each add, so
    // changing g afterwards does not move components already added.
    g = new GridBagConstraints(0, 0, 1, 1, 0, 0, 
                               GridBagConstraints.WEST, 
                               GridBagConstraints.NONE, 
                               insets, 0, 0);
    
    // add the text selection foreground color chooser
    p.add(textForegroundColorLabel, g);
    // RELATIVE puts the chooser in the next cell of the same row as its label. Its weightx gives
    // that column the extra width, while labels stay at weight 0.
    g.gridx = GridBagConstraints.RELATIVE;
    g.weightx = 0.1;
    p.add(textForegroundColor, g);
    
    // add the text selection background color chooser
    g.gridx = 0;
    g.gridy++;
    g.weightx = 0;
    p.add(textBackgroundColorLabel, g);
    g.gridx = GridBagConstraints.RELATIVE;
    g.weightx = 0.1;
    p.add(textBackgroundColor, g);
    
    // add the box selection color chooser
    g.gridx = 0;
    g.gridy++;
    g.weightx = 0;
    p.add(boxColorLabel, g);
    g.gridx = GridBagConstraints.RELATIVE;
    g.weightx = 0.1;
    p.add(boxColor, g);
    
    // add the caret color chooser
    g.gridx = 0;
    g.gridy++;
    g.weightx = 0;
    p.add(caretColorLabel, g);
    g.gridx = GridBagConstraints.RELATIVE;
    g.weightx = 0.1;
    p.add(caretColor, g);
   
    //table to show the preset browser options
    tableModel = new DefaultTableModel(new String[]{VisualArb.getString(244),VisualArb.getString(245)},0);
      
    // add the remaining options
    g.gridx = 0;
    g.gridy++;
    g.weightx = 0;
    // Spans the label and chooser columns so the checkboxes use the full width.
    g.gridwidth = 2;
    p.add(autoSync, g);

    g.gridy++;
    p.add(showDesignTimeErrorsInLogWindow, g);

    g.gridy++;
    p.add(hideFavoriteAttribute, g);

    // This mutates the shared insets, adding 10 pixels of top space above the user-friendly-values
    // row and the EL panel (top goes 2 to 12).
    g.insets.top += 10;
    g.gridy++;
    p.add(showUserFriendlyValues, g);
    
    g.gridy++;
    p.add(elExprPanel, g);
    
    // Restores top to 2, because the insets object is shared with the earlier constraints.
    g.insets.top -= 10;
    
    //add the panel to the top of the options page
    add(p, BorderLayout.NORTH);
  }  
}
