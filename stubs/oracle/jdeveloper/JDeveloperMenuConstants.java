// Stand-in for the host IDE's menu sections and weights (oracle.jdeveloper); not the host's code.
package oracle.jdeveloper;

import oracle.ide.controller.MenuConstants;

/**
 * The sections of the context menu and the weights of the Design menu items the web editors add.
 */
public interface JDeveloperMenuConstants extends MenuConstants
{
    float SECTION_DEBUG_CTXT_MENU = 8.0f;

    float WEIGHT_DESIGN_PREVIEW = 1.0f;
    float WEIGHT_DESIGN_FACETS = 2.0f;
    float WEIGHT_DESIGN_WEBAPP_TEMPLATE = 3.0f;
}
