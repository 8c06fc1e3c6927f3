package oracle.jdevimpl.webapp.model.css.html;

public abstract class LayeredStyleSheetAnalyzer2<NodeType> extends StyleSheetAnalyzer2<NodeType> {
  private StyleSheetAnalyzer2<NodeType> baseAnalyzer;
  
  LayeredStyleSheetAnalyzer2() {
    this(null);
  }
  
  LayeredStyleSheetAnalyzer2(StyleSheetAnalyzer2<NodeType> base) {
    baseAnalyzer = base;
  }
  
  /**
   * A reuse answer of false from this layer blocks reuse (returns false). Otherwise the base
   * decides, and with no base the answer is true.
   */
  protected final boolean canStylesBeReused(Object elID) {
    if(!canLayerStylesBeReused(elID)) {
      return false;
    }
    if(baseAnalyzer != null) {
      return baseAnalyzer.canStylesBeReused(elID);
    }
    return true;
  }
  
  protected abstract boolean canLayerStylesBeReused(Object elID);
}
