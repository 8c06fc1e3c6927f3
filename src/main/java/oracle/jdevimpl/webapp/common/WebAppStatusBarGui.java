package oracle.jdevimpl.webapp.common;

import oracle.bali.xml.gui.jdev.JDevStatusBarGui;

/**
 * Status bar GUI of the web editors: it shows feedback text (for example the link under the
 * mouse).
 */
public class WebAppStatusBarGui extends JDevStatusBarGui
{
}
