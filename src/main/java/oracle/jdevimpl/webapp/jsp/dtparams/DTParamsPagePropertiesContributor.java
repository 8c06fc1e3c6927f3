/*
 * Decides for each IDE context whether to offer the design-time parameter tab, creating a
 * contribution bound to that context only for JSP and Facelet nodes.
 */
package oracle.jdevimpl.webapp.jsp.dtparams;

import oracle.ide.Context;
import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifierUtils;
import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifiers;
import oracle.jdevimpl.webapp.common.pageproperties.PagePropertiesContribution;
import oracle.jdevimpl.webapp.common.pageproperties.PagePropertiesContributor;

public class DTParamsPagePropertiesContributor extends PagePropertiesContributor {

    public PagePropertiesContribution createContextContribution(Context context) {
        if(XMLSourceNodeDelegateIdentifierUtils.isNode(context.getNode(), context, XMLSourceNodeDelegateIdentifiers.JSP_AND_FACELET_IDENTIFIERS)) {
            return new DTParamsPagePropertiesContribution(context);
        }
        // Any other kind of node yields null instead of a contribution.
        return null;
    } 
}
