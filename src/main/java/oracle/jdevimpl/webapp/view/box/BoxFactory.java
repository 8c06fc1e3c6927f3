/*
 * Builds boxes for content nodes under a parent box, plus before- and after-content boxes, using a
 * CSS values assigner supplied by init or the setter.
 */
package oracle.jdevimpl.webapp.view.box;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSValuesAssigner;

public interface BoxFactory
{
  void init(ONode root, CSSValuesAssigner assigner);

  CSSValuesAssigner<ONode> getCSSValuesAssigner();
  
  void setCSSValuesAssigner(CSSValuesAssigner<ONode> assigner);
  
  Box createBox(ONode content, Box parentBox);
  Box beforeContentBox(ONode content, Box parentBox);
  Box afterContentBox(ONode content, Box parentBox);
}
