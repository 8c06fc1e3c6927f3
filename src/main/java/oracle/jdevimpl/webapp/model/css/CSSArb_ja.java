/*
 * Bundle variant for the ja locale suffix. It holds its message at the same index 0 as the base
 * bundle, written as Unicode escapes.
 */
package oracle.jdevimpl.webapp.model.css;

import oracle.ide.util.ArrayResourceBundle;

public final class CSSArb_ja extends ArrayResourceBundle {

    protected Object[] getContents() {
        return contents;
    }

    public static final int SAC_SYNTAX_ERR_PSEUDO_ELEMENTS_AFTER_SUBJECT = 0;

    private static final Object[] contents =
        { "\u64ec\u4f3c\u8981\u7d20\u306f\u30bb\u30ec\u30af\u30bf\u306e\u30b5\u30d6\u30b8\u30a7\u30af\u30c8\u306e\u5f8c\u306b\u306e\u307f\u4f7f\u7528\u3067\u304d\u307e\u3059", };
}
