package oracle.jdevimpl.webapp.inspector.propertyeditor;

import java.awt.GraphicsEnvironment;

import java.beans.PropertyEditorSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Property editor of font faces: its tags are the font families a page can name, the generic CSS
 * families first, then the fonts of the machine.
 */
public class FontFacePropertyEditor extends PropertyEditorSupport
{
  public FontFacePropertyEditor()
  {
    super();
  }

  public String[] getTags()
  {
    // The tags are rebuilt on each call, so fonts installed later appear.
    List<String> tags = new ArrayList<String>(Arrays.asList(GENERIC_FAMILIES));
    // Without a display, only the five generic families are offered.
    if (!GraphicsEnvironment.isHeadless())
    {
      for (String family :
           GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
      {
        // A font named like a generic family is listed once; the check is case-sensitive.
        if (!tags.contains(family))
          tags.add(family);
      }
    }
    return tags.toArray(new String[tags.size()]);
  }

  /** The generic font families of CSS. */
  private static final String[] GENERIC_FAMILIES =
    { "serif", "sans-serif", "monospace", "cursive", "fantasy" };
}
