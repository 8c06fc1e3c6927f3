/*
 * Merges the rules of an optional base processor with the rules of this layer into a single
 * ordered stream, like a two-way merge of sorted lists. startMatching always starts the base
 * before the layer. getNextRule and peek then compare the head of each side with compareTo and
 * take the lower one. getSize adds the two counts together.
 */
package oracle.jdevimpl.webapp.model.css.html;

import oracle.jdevimpl.webapp.model.css.CascadingContext;

public abstract class LayeredStyleRulesProcessor2<NodeType> extends StyleRulesProcessor2<NodeType> {
  private StyleRulesProcessor2<NodeType> m_BaseProcessor;
  
  LayeredStyleRulesProcessor2(StyleRulesProcessor2<NodeType> base) {
    m_BaseProcessor = base;
  }
  
  public final int getSize() {
    // A missing base counts as zero, so the size is just the layer's own size.
    int baseSize = m_BaseProcessor == null? 0: m_BaseProcessor.getSize();
    return getLayerSize() + baseSize;
  }
  
  protected abstract int getLayerSize();
  
  public final void startMatching(NodeType node, CascadingContext<NodeType> context) { 
    if (m_BaseProcessor != null) {
      m_BaseProcessor.startMatching(node, context);
    }
    startLayerMatching(node, context);
  }
  
  protected abstract void startLayerMatching(NodeType node, CascadingContext<NodeType> context);
  
  /**
   * On a tie (compared <= 0) the local rule is taken first; the base rule is consumed only when
   * the local rule compares greater or the layer is exhausted.
   */
  public final StyleRulesProcessor.SelectRule getNextRule() {
    StyleRulesProcessor.SelectRule nextLocalRule = peekLayer();
    StyleRulesProcessor.SelectRule nextBaseRule = null;
    if (m_BaseProcessor != null) {
      nextBaseRule = m_BaseProcessor.peek();
    }
    if (nextBaseRule != null) {
      if(nextLocalRule == null) {
        return m_BaseProcessor.getNextRule();
      }
      int compared = nextLocalRule.compareTo(nextBaseRule, 10000, 0);
      if(compared > 0) {        
        return m_BaseProcessor.getNextRule();
      }
    }    
    StyleRulesProcessor.SelectRule nextRule =  nextLayerRule();
    return nextRule;
  }
    
  protected abstract StyleRulesProcessor.SelectRule nextLayerRule();
  
  /**
   * Makes the same choice as getNextRule without consuming, so a peek always predicts what the
   * next getNextRule returns.
   */
  public final StyleRulesProcessor.SelectRule peek() {
    StyleRulesProcessor.SelectRule nextLocalRule = peekLayer();
    StyleRulesProcessor.SelectRule nextBaseRule = null;
    if (m_BaseProcessor != null) {
      nextBaseRule = m_BaseProcessor.peek();
    }
    if (nextBaseRule != null) {
      if(nextLocalRule == null) {
        return nextBaseRule;
      }
      int compared = nextLocalRule.compareTo(nextBaseRule, 10000, 0);
      if(compared > 0) {        
        return nextBaseRule;
      }
    }    
    return nextLocalRule;
  }
  
  protected abstract StyleRulesProcessor.SelectRule peekLayer();
}
