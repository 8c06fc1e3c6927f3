package oracle.jdevimpl.webapp.view;

import oracle.jdevimpl.webapp.model.content.EditPosition;

/**
 * A simple implementation of <code>ToolTipSource</code> that consults
 * first a source, and if the function returns null, a second one.
 * Classes that wish to install a tool tip source in a Viewmanager
 * can first ask the VM for an existing tool tip source.
 *
 *
 */
public class ChainedToolTipSource implements ToolTipSource {
    
    /** The first to consult */
    private ToolTipSource first;
    
    /** The second, is the first function returns null */
    private ToolTipSource second;
    
    /**
     * Chains two sources
     */
    public ChainedToolTipSource (ToolTipSource first, ToolTipSource second) {
        // Both sources must be non-null, since they are called without a null check.
        this.first = first;
        this.second = second;
    }
    
    /**
     * Append another source to this chain. The former chain is consulted
     * first, and the new source only if the former chain returns null.
     */
    public void chainIn(ToolTipSource source) {
        // The current pair is wrapped as the new first element, so the chain can grow to any
        // length while keeping the order in which sources were added.
        this.first = new ChainedToolTipSource(first, second);
        this.second = source;
    }
    
    /**
     * {@link ToolTipSource#getToolTipText(EditPosition, int, int)}
     */
    public String getToolTipText(EditPosition position, int x, int y) {
        // A null result means "no tip here", and the query is passed on down the chain.
        String result = first.getToolTipText(position, x, y);
        if (result != null) {
            return result;
        } else {
            return second.getToolTipText(position, x, y);
        }
    }
    
}
