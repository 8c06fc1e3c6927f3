/*
 * Represents a table column group node with no behaviour beyond its container base.
 */
package oracle.jdevimpl.webapp.model.content.dom.html;

import oracle.jdevimpl.webapp.model.content.dom.ContainerElement;

public class OHTMLTableColGroupElement extends ContainerElement
{
}
