package oracle.jdevimpl.webapp.common;

import oracle.bali.xml.gui.jdev.JDevXmlContext;

/**
 * The context the web editors work in: the host's XML context of a web document, whose model is a
 * {@link WebAppXmlModel}.
 */
public class WebAppXmlContext extends JDevXmlContext
{
}
