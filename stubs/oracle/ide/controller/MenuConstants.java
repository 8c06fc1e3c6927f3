// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

/**
 * Menu sections and weights: the items of a menu are ordered by section, then by weight.
 */
public interface MenuConstants
{
    float SECTION_EDIT_CTXT_MENU = 1.0f;
    float SECTION_DYNAMIC_CTXT_MENU = 5.0f;

    float WEIGHT_EDIT_DELETE = 1.0f;
    float WEIGHT_EDIT_PASTE = 2.0f;
    float WEIGHT_EDIT_SELECT_ALL = 3.0f;

    /** A weight just after the one given. */
    static float increment(float weight)
    {
        return weight + 0.001f;
    }

    /** A weight just before the one given. */
    static float decrement(float weight)
    {
        return weight - 0.001f;
    }
}
