package oracle.jdevimpl.webapp.model.content.dom.html;

import oracle.jdevimpl.webapp.model.content.dom.LeafElement;

/**
 * The img element.
 */
public class OHTMLImageElement extends LeafElement
{
}
