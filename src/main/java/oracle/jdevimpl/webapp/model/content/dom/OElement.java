package oracle.jdevimpl.webapp.model.content.dom;

import oracle.jdevimpl.webapp.model.css.dom.OElementCSSInlineStyle;

/**
 * Content element. Among other things, it can be styled through CSS and can
 * have an ID and/or class(es).
 * 
 * @see ODocument
 */
public interface OElement extends ONode, OElementCSSInlineStyle
{
  /**
   * Returns the value of the element's id attribute.
   * 
   * @return the id, or null if no id is specified.
   */
  String getID();

  /**
   * Returns an array of values from the element's class attribute.
   * 
   * @return array of class names specified in the document
   */
  String[] getClasses();

  /**
   * Returns whether the specified class name is defined for this element.
   * 
   * @param className
   *          the class to test
   * @return true if the element has this class name in its class attribute.
   */
  boolean isClassDefined(String className);
}
