/*
 * Combines two conditions into one that matches when both match (AND) or when either matches (OR),
 * for both the editor's own content nodes and plain DOM nodes. The actual test of each side is
 * handed back to the CascadingContext, so any caching or bookkeeping the context does also covers
 * the nested conditions. Specificity, dynamic pseudo-class flags, hashing and equality are all
 * derived from the two wrapped conditions. Any type code other than AND or OR never matches.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentCondition;

import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Node;

class SacCombinatorCondition
    extends ContentCondition
    implements CombinatorCondition
{
    /**
     * Both operands must be ContentConditions so that specificity, pseudo-class flags and the
     * context-based match can be asked of them directly.
     */
    private ContentCondition firstCondition;
    private ContentCondition secondCondition;
    private short type;

    SacCombinatorCondition(short type,
                           ContentCondition first,
                           ContentCondition second)
    {
        this.type = type;
        this.firstCondition = first;
        this.secondCondition = second;
    }

    public final short getConditionType()
    {
        return type;
    }

    public final Condition getFirstCondition()
    {
        return firstCondition;
    }

    public final Condition getSecondCondition()
    {
        return secondCondition;
    }

    public final boolean match(ONode content,
                               CSSValues currentlyMatchedValues,
                               CascadingContext<ONode> context)
    {
        // Sides are evaluated in order with short-circuiting, so for AND the second condition is
        // never tested when the first fails, and for OR it is skipped when the first succeeds.
        if (type == SAC_AND_CONDITION)
        {
            return context.match(content, firstCondition, currentlyMatchedValues)
                   && context.match(content, secondCondition, currentlyMatchedValues);
        }
        else if (type == SAC_OR_CONDITION)
        {
            return context.match(content, firstCondition, currentlyMatchedValues)
                   || context.match(content, secondCondition, currentlyMatchedValues);
        }
        else
        {
            return false;
        }
    }

    /**
     * Same logic as the ONode overload, for DOM nodes matched through a DOM-based context.
     */
    public final boolean match(Node node,
                               CSSValues currentlyMatchedValues,
                               CascadingContext<Node> context)
    {
        if (type == SAC_AND_CONDITION)
        {
            return context.match(node, firstCondition, currentlyMatchedValues)
                   && context.match(node, secondCondition, currentlyMatchedValues);
        }
        else if (type == SAC_OR_CONDITION)
        {
            return context.match(node, firstCondition, currentlyMatchedValues)
                   || context.match(node, secondCondition, currentlyMatchedValues);
        }
        else
        {
            return false;
        }
    }

    /**
     * Sums both sides, so if each operand is worth 10 the combined condition is worth 20, just as
     * the two conditions would count if written separately in a selector.
     */
    public final int getConditionSpecificity()
    {
        return firstCondition.getConditionSpecificity() + secondCondition.getConditionSpecificity();
    }

    @Override
    public final int getDynamicPseudoClasses()
    {
        // Bitwise union of both operands' flags: if one side reports flag 1 and the other flag 4,
        // the result is 5.
        return firstCondition.getDynamicPseudoClasses() | secondCondition.getDynamicPseudoClasses();
    }

    @Override
    public final String toString()
    {
        if (type == SAC_AND_CONDITION)
        {
            // AND conditions have no separator in CSS, so ".a" and "#b" print as ".a#b".
            return firstCondition.toString()+secondCondition.toString();
        }
        else if (type == SAC_OR_CONDITION)
        {
            // there is no syntax in css for OR between two conditions, error
            return "ERROR";
        }
        else
        {
            // there is no comma type condition allowed, error
            return "ERROR";
        }
    }

    @Override
    protected int getHashCode()
    {
        // Hashes only the first operand; equal conditions always have equal first operands, so
        // this stays consistent with equalsImpl.
        return firstCondition.hashCode();
    }

    @Override
    protected final boolean equalsImpl(ContentCondition condition)
    {
        // The cast assumes the caller has already checked that both objects are of this class.
        SacCombinatorCondition otherCond = (SacCombinatorCondition)condition;
        return firstCondition.equals(otherCond.firstCondition) &&
               secondCondition.equals(otherCond.secondCondition);
    }
}
