/*
 * Pairs a style sheet with an integer origin weight; both fields are fixed at construction.
 */
package oracle.jdevimpl.webapp.model.css.html;

import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;

class OCSSStyleSheetInfo {
    final OCSSStyleSheet styleSheet;
    final int originWeight;
    
    OCSSStyleSheetInfo(OCSSStyleSheet styleSheet, int originWeight) {
        this.styleSheet = styleSheet;
        this.originWeight = originWeight;
    }
}
