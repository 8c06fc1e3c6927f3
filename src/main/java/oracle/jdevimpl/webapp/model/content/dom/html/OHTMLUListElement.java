/*
 * Represents an unordered list node, adding nothing to its container base.
 */
package oracle.jdevimpl.webapp.model.content.dom.html;

import oracle.jdevimpl.webapp.model.content.dom.ContainerElement;

public class OHTMLUListElement extends ContainerElement
{
}
