/*
 * Represents a table row node and adds nothing to its container base.
 */
package oracle.jdevimpl.webapp.model.content.dom.html;

import oracle.jdevimpl.webapp.model.content.dom.ContainerElement;

public class OHTMLTableRowElement extends ContainerElement
{
}
