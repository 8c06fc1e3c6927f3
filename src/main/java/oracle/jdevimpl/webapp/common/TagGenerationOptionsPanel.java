/*
 * Preferences page for tag generation: two radio buttons choose CSS-styled or HTML font markup, a
 * check box covers strong/em, and a text area shows sample markup for the chosen style. onEntry
 * loads the controls from the TagGenerationOptions stored in the traversable context under
 * "TagGenerationEditorOptions". onExit writes the controls back, so edits reach the options only
 * when the page is left. Choosing either radio button rebuilds the sample through actionPerformed.
 */
package oracle.jdevimpl.webapp.common;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.ide.util.ResourceUtils;

public class TagGenerationOptionsPanel extends DefaultTraversablePanel
    implements ActionListener {

    private static final String HELP_ID =
        "f1_preftaggenerationeditorjsphtml_html";

    public TagGenerationOptionsPanel() {
        setHelpID(HELP_ID);
        setLayout(new BorderLayout());
        // Exceptions while building the components are printed and swallowed, which can leave a
        // partly built panel.
        try {
            initializeComponent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEntry(TraversableContext tc) {
        // The cast assumes the context holds a TagGenerationOptions under this key; if find yields
        // null, load fails on its first getter.
        TagGenerationOptions options =
            (TagGenerationOptions)tc.find("TagGenerationEditorOptions");

        load(options);
    }

    public void onExit(TraversableContext tc) {
        TagGenerationOptions options =
            (TagGenerationOptions)tc.find("TagGenerationEditorOptions");

        commit(options);
    }


    private void load(TagGenerationOptions options) {
        useCSS.setSelected(options.getUseCSS());
        useHTML.setSelected(options.getUseHTML());
        useStrongEm.setSelected(options.getUseStrongEm());
        // The sample follows the CSS flag, and any other state, including neither flag set, shows
        // the HTML sample.
        setExample(options.getUseCSS() ? useCSS : useHTML);
    }

    private void commit(TagGenerationOptions options) {
        options.setUseCSS(useCSS.isSelected());
        // Both flags are stored separately, although the button group lets at most one of them be
        // selected.
        options.setUseHTML(useHTML.isSelected());
        options.setUseStrongEm(useStrongEm.isSelected());
    }


    private void initializeComponent() throws Exception {
        JLabel exLbl = new JLabel();
        ResourceUtils.resLabel(exLbl, null, VisualArb.getString(55));

        // Grouping makes the two radio buttons mutually exclusive, while the strong/em box stays
        // independent.
        ButtonGroup useGrp = new ButtonGroup();

        useGrp.add(useCSS);
        useGrp.add(useHTML);

        ResourceUtils.resButton(useCSS, VisualArb.getString(52));
        ResourceUtils.resButton(useHTML, VisualArb.getString(53));
        ResourceUtils.resButton(useStrongEm, VisualArb.getString(54));

        Insets defaultInsets = new Insets(5, 5, 5, 5);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(useCSS,
                        gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, defaultInsets, 0, 0));
        panel.add(useHTML,
                        gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, defaultInsets, 0, 0));
        panel.add(useStrongEm,
                        gbc(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, defaultInsets, 0, 0));
        panel.add(exLbl,
                        gbc(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, defaultInsets, 0, 0));
        // Only the example area has weight and BOTH fill, so it takes any extra space the panel
        // gets; at BorderLayout.NORTH that is extra width only.
        panel.add(example,
                        gbc(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                            GridBagConstraints.BOTH, defaultInsets, 0, 0));

        // Shows the HTML sample until onEntry loads the real options.
        setExample(useHTML); // default
        // Only the radio buttons are listened to, so toggling the strong/em box does not change
        // the sample.
        useCSS.addActionListener(this);
        useHTML.addActionListener(this);

        add(panel, BorderLayout.NORTH);
    }

    public void actionPerformed(ActionEvent e) {
        Object obj = e.getSource();
        setExample(obj);
    }

    private void setExample(Object obj) {
        // Example: with useCSS as the source, the text holds three span lines and then the
        // strong/b and em/i lines, each separated by a blank line. Any other source, such as
        // useHTML, gives the three font-tag lines instead.
        StringBuffer sb = new StringBuffer();

        if (obj == useCSS) {
            sb.append("<span style=\"font-face:Arial;\">Example</span>\n\n");
            sb.append("<span style=\"font-size:xx-smal;\">Example</span>\n\n");
            sb.append("<span style=\"font-color:blue;\">Example</span>\n\n");
        } else {
            sb.append("<font face=\"Arial\">Example</font>\n\n");
            sb.append("<font size=\"1\">Example</font>\n\n");
            sb.append("<font color=\"blue\">Example</font>\n\n");
        }
        sb.append(" <strong>Example</strong> or <b>Example</b>\n\n");
        sb.append(" <em>Example</em> or <i>Example</i>");
        example.setText(sb.toString());
    }

    private JRadioButton useCSS = new JRadioButton();

    private JRadioButton useHTML = new JRadioButton();

    private JCheckBox useStrongEm = new JCheckBox();

    private JTextArea example = new JTextArea();
}
