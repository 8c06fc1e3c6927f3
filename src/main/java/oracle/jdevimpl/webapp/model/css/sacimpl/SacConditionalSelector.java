/*
 * Represents a simple selector with a condition attached, such as an element name followed by a
 * class or pseudo-class. The element test and the condition test are each handed back to the
 * CascadingContext, and a node matches only when both pass; when the simple selector is the
 * any-node selector only the condition is tested. Element id and pseudo-element come from the
 * simple selector alone, while dynamic pseudo-class flags come from the condition alone.
 * Specificity and hashing add the two parts together.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentCondition;
import oracle.jdevimpl.webapp.model.css.ContentSelector;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Node;

class SacConditionalSelector
    extends SacSimpleSelector
    implements ConditionalSelector
{
    private SacSimpleSelector simpleSelector;
    private ContentCondition condition;

    /**
     * Nesting is refused, so simpleSelector is never itself conditional; combined conditions are
     * expected to be built with an AND condition instead.
     */
    SacConditionalSelector(SacSimpleSelector selector,
                           ContentCondition cond)
        throws CSSException
    {
        if (selector.getSelectorType() == SAC_CONDITIONAL_SELECTOR)
            throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);

        this.simpleSelector = selector;
        this.condition = cond;
    }

    public final SimpleSelector getSimpleSelector()
    {
        return simpleSelector;
    }

    public final Condition getCondition()
    {
        return condition;
    }

    public final short getSelectorType()
    {
        return SAC_CONDITIONAL_SELECTOR;
    }

    public final boolean match(ONode content,
                               CSSValues currentlyMatchedValues,
                               CascadingContext<ONode> context)
    {
        // The any-node selector matches every node, so testing it would add only a context call;
        // only the condition decides.
        if (simpleSelector.getSelectorType() == SAC_ANY_NODE_SELECTOR)
            return context.match(content, condition, currentlyMatchedValues);
        else
            return context.match(content, simpleSelector, currentlyMatchedValues)
                   && context.match(content, condition, currentlyMatchedValues);
    }

    public final boolean match(Node node,
                               CSSValues currentlyMatchedValues,
                               CascadingContext<Node> context)
    {
        if (simpleSelector.getSelectorType() == SAC_ANY_NODE_SELECTOR)
            return context.match(node, condition, currentlyMatchedValues);
        else
            return context.match(node, simpleSelector, currentlyMatchedValues)
                   && context.match(node, condition, currentlyMatchedValues);
    }

    /**
     * Returning the simple selector's id means "p.note" and "p" report the same element id.
     */
    public final Object getElementId()
    {
        // condition ignored
        return simpleSelector.getElementId();
    }

    public final CSSMetadata.PseudoElement getPseudoElement()
    {
        // condition ignored
        return simpleSelector.getPseudoElement();
    }

    @Override
    public final int getDynamicPseudoClasses()
    {
        // Only the condition can contain pseudo-classes, so the simple selector's flags are not
        // consulted.
        return condition.getDynamicPseudoClasses();
    }

    @Override
    public final boolean hasPseudoClass(CSSMetadata.PseudoClass pc)
    {
        // Tests a single bit: if getDynamicPseudoClasses returns 5 and the pseudo-class flag is 4,
        // the result is true.
        return (getDynamicPseudoClasses() & pc.getFlag()) != 0;
    }

    public final String toString()
    {
        return simpleSelector.toString()+condition.toString();
    }

    @Override
    protected int getHashCode()
    {
        // Adding both hashes stays consistent with equalsImpl, which requires both parts to be
        // equal.
        return getSimpleSelector().hashCode()+getCondition().hashCode();
    }

    @Override
    protected final boolean equalsImpl(ContentSelector selector)
    {
        SacConditionalSelector otherSelector = (SacConditionalSelector)selector;
        return simpleSelector.equals(otherSelector.simpleSelector) &&
               condition.equals(otherSelector.condition);
    }

    @Override
    int calculateSpecificity()
    {
        // For example, an element selector worth 1 with a class condition worth 10 gives 11.
        return simpleSelector.getSpecificity() + condition.getConditionSpecificity();
    }
}
