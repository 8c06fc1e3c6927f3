/*
 * Provides a preferences panel for tuning how selection outlines are drawn, backed by
 * package-visible static fields. onEntry rebuilds the controls and loads them from those statics.
 * onExit writes the controls back, building new strokes and colors, and then calls
 * updateFromSettings to recompute the derived line width and half-width. The static initializer
 * sets the starting values, so the statics are usable before the panel is ever shown.
 */
package oracle.jdevimpl.webapp.editor.selection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import oracle.bali.ewt.chooser.color.ColorChoice;
import oracle.ide.controls.CustomColorChoice;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.ide.panels.TraversalException;
import oracle.ide.util.ResourceUtils;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.resource.VisualEditorArb;

public class SelectionDebugOptions extends DefaultTraversablePanel
{

  public SelectionDebugOptions()
  {
    initialized = false;
  }

  /**
   * Rebuilds the components on every entry, so values edited earlier but not applied through
   * onExit are discarded.
   */
  public void onEntry(TraversableContext context)
  {
    initializeComponent();
    useSelectionBackground.setSelected(SELECTION_HIT_BGLINE_COLOR != null);
    selectionOutset.getModel().setValue(SELECTION_HIT_LINE_OUTSET);
    selectionCaretColor.setSelectedColor(SELECTION_HIT_CARET_COLOR);
    selectionOutlineColor.setSelectedColor(SELECTION_HIT_OUTLINE_COLOR);
    selectionTransparency.getModel().setValue(SELECTION_LABEL_TRANSAPARENCY);
    selectionWidth.getModel().setValue((int)SELECTION_HIT_LINE_STROKE.getLineWidth());
    boolean solid = SELECTION_HIT_LINE_STROKE.getDashArray() == null;
    selectionIsSolid.setSelected(solid);

    // A solid stroke has no dash array, so the dash and space spinners get a placeholder of 3
    // each.
    if (solid)
    {
      selectionSpace.getModel().setValue(3);
      selectionDash.getModel().setValue(3);
    }
    else
    {
      // the dash array is stored as { dash, space }
      float dashPattern[] = SELECTION_HIT_LINE_STROKE.getDashArray();
      selectionDash.getModel().setValue((int)dashPattern[0]);
      selectionSpace.getModel().setValue((int)dashPattern[1]);
    }

    boolean hasBackground = SELECTION_HIT_BGLINE_COLOR != null;
    useSelectionBackground.setSelected(hasBackground);
    if (hasBackground)
    {
      selectionBgWidth.getModel().setValue((int)SELECTION_HIT_BGLINE_STROKE.getLineWidth());
      // Color(int) ignores the alpha byte, so the chooser gets an opaque copy while the alpha goes
      // to the transparency spinner; onExit joins the two again.
      selectionBgColor.setSelectedColor(new Color(SELECTION_HIT_BGLINE_COLOR.getRGB()));
      selectionBgTransparency.getModel().setValue(SELECTION_HIT_BGLINE_COLOR.getAlpha());
    }
    else
    {
      // With no background line, the controls show a default of width 4 and opaque white, which
      // takes effect only if the checkbox is turned on.
      selectionBgWidth.getModel().setValue(4);
      selectionBgColor.setSelectedColor(Color.WHITE);
      selectionBgTransparency.getModel().setValue(Color.WHITE.getAlpha());
    }
  }

  public Component getComponent()
  {
    // Builds the controls lazily on the first request; later calls return the panel as it is.
    if (!initialized)
      initializeComponent();
    return this;
  }

  public void onExit(TraversableContext context)
      throws TraversalException
  {
    // Spinner values are read back as Integer, which holds because every spinner here uses an
    // integer SpinnerNumberModel and onEntry stores ints.
    SELECTION_HIT_LINE_OUTSET = ((Integer)selectionOutset.getModel().getValue()).intValue();
    SELECTION_LABEL_TRANSAPARENCY = ((Integer)selectionTransparency.getValue()).intValue();
    SELECTION_HIT_CARET_COLOR = selectionCaretColor.getSelectedColor();
    SELECTION_HIT_OUTLINE_COLOR = selectionOutlineColor.getSelectedColor();
    float lineWidth = ((Integer)selectionWidth.getModel().getValue()).intValue();
    boolean solid = selectionIsSolid.isSelected();

    if (solid)
    {
      // Cap 0 and join 2 are BasicStroke.CAP_BUTT and JOIN_BEVEL. The dashed stroke below uses the
      // same cap and join with a { dash, space } pattern starting at phase 0.
      SELECTION_HIT_LINE_STROKE = new BasicStroke(lineWidth, 0, 2);
      selectionSpace.getModel().setValue(3);
      selectionDash.getModel().setValue(3);
    }
    else
    {
      float dashPattern[] = {
        ((Integer)selectionDash.getModel().getValue()).intValue(), ((Integer)selectionSpace.getModel().getValue()).intValue()
      };
      SELECTION_HIT_LINE_STROKE = new BasicStroke(lineWidth, 0, 2, 0.0F, dashPattern, 0.0F);
    }
    if (useSelectionBackground.isSelected())
    {
      Color background = selectionBgColor.getSelectedColor();
      SELECTION_HIT_BGLINE_COLOR = new Color(background.getRed(), background.getGreen(), background.getBlue(), ((Integer)selectionBgTransparency.getValue()).intValue());
      SELECTION_HIT_BGLINE_STROKE = new BasicStroke(((Integer)selectionBgWidth.getValue()).intValue());
    }
    else
    {
      // Stroke and color are cleared together, because onEntry tests the color for null and
      // updateFromSettings tests the stroke for null.
      SELECTION_HIT_BGLINE_STROKE = null;
      SELECTION_HIT_BGLINE_COLOR = null;
    }
    // Must run after the strokes are replaced, because the derived width and half-width are read
    // from them.
    updateFromSettings();
  }

  private void initializeComponent()
  {
    // Clears any controls from a previous call before new ones are created, so rows are not added
    // twice.
    removeAll();
    initialized = true;
    selectionOutset = new JSpinner(new SpinnerNumberModel(0, -6, 6, 1));
    selectionCaretColor = new CustomColorChoice();
    selectionOutlineColor = new CustomColorChoice();
    selectionTransparency = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
    selectionWidth = new JSpinner(new SpinnerNumberModel(1, 0, 9, 1));
    selectionIsSolid = new JCheckBox();
    ResourceUtils.resButton(selectionIsSolid, "Use solid line");
    selectionSpace = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
    selectionDash = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
    useSelectionBackground = new JCheckBox();
    ResourceUtils.resButton(useSelectionBackground, "Use double line for selection");
    selectionBgColor = new CustomColorChoice();
    selectionBgTransparency = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
    selectionBgWidth = new JSpinner(new SpinnerNumberModel(1, 0, 9, 1));
    JPanel panel = this;
    panel.setLayout(new GridBagLayout());
    panel.setBorder(new TitledBorder("Options available only in debug builds - not persisted"));
    // Anchor 17 is GridBagConstraints.WEST and fill 0 is NONE. Each row increments gridy, puts a
    // label at column 0, then sets gridx to -1 (RELATIVE) so the control lands in the next cell
    // with a small horizontal weight.
    GridBagConstraints constraints = new GridBagConstraints(0, 0, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(2, 5, 2, 5), 0, 0);
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 0.0D;
    constraints.gridwidth = 1;
    JLabel transparencyLabel = new JLabel(VisualEditorArb.getString(4));
    panel.add(transparencyLabel, constraints);
    constraints.gridx = -1;
    constraints.weightx = 0.10000000000000001D;
    panel.add(selectionTransparency, constraints);
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 0.0D;
    constraints.gridwidth = 1;
    JLabel outlineColorLabel = new JLabel(VisualEditorArb.getString(5));
    panel.add(outlineColorLabel, constraints);
    constraints.gridx = -1;
    constraints.weightx = 0.10000000000000001D;
    panel.add(selectionOutlineColor, constraints);
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 0.0D;
    constraints.gridwidth = 1;
    JLabel caretColorLabel = new JLabel(VisualEditorArb.getString(6));
    panel.add(caretColorLabel, constraints);
    constraints.gridx = -1;
    constraints.weightx = 0.10000000000000001D;
    panel.add(selectionCaretColor, constraints);
  }

  /**
   * Takes the effective line width from the background stroke when one exists, otherwise from the
   * main stroke, then sets the half-width from that width and the outset. For example, main width
   * 1, background width 4 and outset 0 give width 4 and half-width 4. Within the spinner ranges
   * the half-width is at most 6 + 9 = 15.
   */
  static void updateFromSettings()
  {
    SELECTION_HIT_LINE_WIDTH = (int)SELECTION_HIT_LINE_STROKE.getLineWidth();

    if (SELECTION_HIT_BGLINE_STROKE != null)
      SELECTION_HIT_LINE_WIDTH = (int)SELECTION_HIT_BGLINE_STROKE.getLineWidth();
    // The half-width only grows past 2 when |outset| + width exceeds 2. Otherwise
    // it resets to 2. For example, outset -3 and width 2 give 5.
    if (Math.abs(SELECTION_HIT_LINE_OUTSET) + SELECTION_HIT_LINE_WIDTH > 2)
      SELECTION_AREA_HALFWIDTH = Math.abs(SELECTION_HIT_LINE_OUTSET) + SELECTION_HIT_LINE_WIDTH;
    else
      SELECTION_AREA_HALFWIDTH = 2;
  }

  /**
   * Derived by updateFromSettings and never set directly from a control.
   */
  static int SELECTION_AREA_HALFWIDTH = 2;
  static int SELECTION_HIT_LINE_WIDTH = 2;
  static int SELECTION_HIT_LINE_OUTSET = 0;
  static Color SELECTION_HIT_OUTLINE_COLOR;
  /**
   * Null means no background line; it is set and cleared together with
   * SELECTION_HIT_BGLINE_STROKE.
   */
  static Color SELECTION_HIT_BGLINE_COLOR;
  static Color SELECTION_HIT_CARET_COLOR;
  static Integer SELECTION_LABEL_TRANSAPARENCY = Integer.valueOf(255);
  static BasicStroke SELECTION_HIT_LINE_STROKE;
  static BasicStroke SELECTION_HIT_BGLINE_STROKE;
  private JSpinner selectionOutset;
  private ColorChoice selectionOutlineColor;
  private ColorChoice selectionCaretColor;
  private JSpinner selectionTransparency;
  private JSpinner selectionWidth;
  private JCheckBox selectionIsSolid;
  private JSpinner selectionSpace;
  private JSpinner selectionDash;
  private JCheckBox useSelectionBackground;
  private JSpinner selectionBgWidth;
  private ColorChoice selectionBgColor;
  private JSpinner selectionBgTransparency;
  private boolean initialized;

  /**
   * This block follows the field initializers in the source, so SELECTION_HIT_LINE_WIDTH is
   * already 2 when the default stroke is built from it.
   */
  static
  {
    SELECTION_HIT_OUTLINE_COLOR = VisualOptions.DEFAULT_BOX_HIGHLIGHT_COLOR;
    SELECTION_HIT_BGLINE_COLOR = null;
    SELECTION_HIT_CARET_COLOR = VisualOptions.DEFAULT_CARET_HIGHLIGHT_COLOR;
    SELECTION_HIT_LINE_STROKE = new BasicStroke(SELECTION_HIT_LINE_WIDTH, 0, 2);
    SELECTION_HIT_BGLINE_STROKE = null;
  }
}
