// Stand-in for the host IDE's data-binding actions (oracle.jdeveloper.el.inspector); not the host's code.
package oracle.jdeveloper.el.inspector;

import java.util.Collections;
import java.util.List;

import javax.swing.Action;

import oracle.bali.xml.util.ContextualActionProvider2;

/**
 * Offers "bind to data" actions for a node. The host's data-binding tools are absent: there are
 * none to offer.
 */
public class BindToDataContextualActionProvider
{
    public List<Action> getContextualActions(ContextualActionProvider2.Param param)
    {
        return Collections.emptyList();
    }
}
