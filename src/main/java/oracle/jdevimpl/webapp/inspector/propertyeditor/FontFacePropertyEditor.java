package oracle.jdevimpl.webapp.inspector.propertyeditor;

import java.beans.PropertyEditorSupport;

/**
 * Property editor of font faces: its tags are the font families a page can name.
 */
public class FontFacePropertyEditor extends PropertyEditorSupport
{
}
