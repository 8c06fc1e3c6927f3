/*
 * Layered selector analyzer that asks a second analyzer whether an element's layer styles can be
 * reused. Selectors passed to process are dropped here.
 */
package oracle.jdevimpl.webapp.model.css.html;

import oracle.jdevimpl.webapp.model.css.ContentSelector;

class DelegatingStyleSheetAnalyzer<NodeType> extends LayeredStyleSheetAnalyzer2<NodeType>{

    private StyleSheetAnalyzer2<NodeType> layerAnalizer;
    
    public DelegatingStyleSheetAnalyzer(StyleSheetAnalyzer2<NodeType> base, StyleSheetAnalyzer2<NodeType> layer){
        super(base);
        layerAnalizer = layer;
    }

    @Override
    public void process(ContentSelector selector){
        
    }

    @Override
    protected boolean canLayerStylesBeReused(Object elID){
        if (!layerAnalizer.canStylesBeReused(elID))
            return false;
        return true;   
    }
    
    /**
     * Returns null in every case, so this analyzer never offers an earlier node for style sharing.
     */
    @Override
    public NodeType findPreviousNodeWithSameStyle(NodeType node, StyleSheetAnalyzer2<NodeType> analyzer){
        return null;
   }
}
