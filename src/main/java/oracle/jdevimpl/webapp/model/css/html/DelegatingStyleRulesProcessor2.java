/*
 * Layered rule processor that leaves base rules to the superclass and forwards every layer
 * operation to a second processor given at construction: size, start of matching, peek and next
 * rule. peekLayer and nextLayerRule read whatever matching state the last startLayerMatching call
 * left in that processor.
 */
package oracle.jdevimpl.webapp.model.css.html;

import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleRule;

/**
 * Layered processor whose layer rules are taken from a separate processor.
 * Rules added directly are ignored.
 */
public class DelegatingStyleRulesProcessor2<NodeType> extends LayeredStyleRulesProcessor2<NodeType>
{
   
   private StyleRulesProcessor2<NodeType> m_LayerProcessor;

   DelegatingStyleRulesProcessor2(StyleRulesProcessor2<NodeType> base, StyleRulesProcessor2<NodeType> layer){
      super(base);
      m_LayerProcessor = layer;
   }

   /**
    * Rules meant for the layer have to be added to the layer processor itself.
    */
   @Override
   public void addStyleRule(OCSSStyleRule rule){
      
   }
   
   @Override
   protected int getLayerSize(){
      return m_LayerProcessor.getSize();
   }

   @Override
   protected void startLayerMatching(NodeType node, CascadingContext<NodeType> context){
      m_LayerProcessor.startMatching(node, context);
   }

   @Override
   protected StyleRulesProcessor.SelectRule peekLayer(){
       return m_LayerProcessor.peek();
   }
   
   @Override
   protected StyleRulesProcessor.SelectRule nextLayerRule(){
       return m_LayerProcessor.getNextRule();
   }
}
