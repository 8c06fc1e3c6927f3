/*
 * Represents the combinators that join an ancestor selector and a simple selector: the descendant
 * (space) and child (">") forms. It also serves as a carrier for a pseudo-element or negation
 * attached to a selector; the constructor sets flags for those cases and match then tests both
 * parts on the same node. Otherwise match first tests the right-hand simple selector on the node,
 * then walks up the parent chain in step with the parent CSSValues chain, asking the
 * CascadingContext whether each ancestor matches the left-hand selector. Construction rejects
 * pseudo-elements on the ancestor side and any other combinator type.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentSelector;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Node;

class SacDescendantSelector
    extends AbstractSacSelector
    implements DescendantSelector
{
    private short type;
    private AbstractSacSelector ancestor;
    private SacSimpleSelector descendant;
    /**
     * When set, the descendant is only a pseudo-element of the ancestor's own node, not a separate
     * node.
     */
    private boolean pseudoDescendant; // True for e&:... or e&::...
    /**
     * When set, the descendant is a negation applied to the same node as the ancestor, not to a
     * child.
     */
    private boolean negativeDescendant; // true for e&:not(...)

    SacDescendantSelector(short type,
                          AbstractSacSelector ancestor,
                          SacSimpleSelector descendant)
        throws CSSException
    {
        // A pseudo-element is allowed only on the rightmost part, so an ancestor that already
        // carries one cannot be extended further.
        if (ancestor.getPseudoElement() != null)
        {
            throw new CSSException(CSSException.SAC_SYNTAX_ERR,
                                   "Pseudo-elements may only appear after the subject of the selector",
                                   null);
        }
        // Only the child form can carry the pseudo-element and negation cases; the plain
        // descendant form rejects a pseudo-element on its right-hand side.
        if (type == SAC_CHILD_SELECTOR)
        {
            if (descendant.getSelectorType() == SAC_PSEUDO_ELEMENT_SELECTOR)
            {
                pseudoDescendant = true;
            }
            else if (descendant.getSelectorType() == SAC_NEGATIVE_SELECTOR)
            {
                negativeDescendant = true;
            }
        }
        else if (type == SAC_DESCENDANT_SELECTOR)
        {
            if (descendant.getSelectorType() == SAC_PSEUDO_ELEMENT_SELECTOR)
            {
                throw new CSSException(CSSException.SAC_SYNTAX_ERR, "Illegal descendant selector type", null);
            }
        }
        else
        {
            throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
        }

        this.type = type;
        this.descendant = descendant;
        this.ancestor = ancestor;
    }

    public final Selector getAncestorSelector()
    {
        return ancestor;
    }

    public final SimpleSelector getSimpleSelector()
    {
        return descendant;
    }

    public final short getSelectorType()
    {
        return type;
    }

    public final boolean match(ONode content,
                               CSSValues currentlyMatchedValues,
                               CascadingContext<ONode> context)
    {
        // A pseudo-element does not select a different node, so the result depends only on the
        // ancestor matching this node.
        if (pseudoDescendant)
        {
            return context.match(content, ancestor, currentlyMatchedValues);
        }
        else if (negativeDescendant)
        {
            // Both sides are tested on the same node: the ancestor selector and then the negation.
            return context.match(content, ancestor, currentlyMatchedValues)
                   && context.match(content, descendant, currentlyMatchedValues);
        }

        // First match right hand side
        if (!context.match(content, descendant, currentlyMatchedValues))
        {
            return false;
        }

        // for an attribute node just return false : no match
        if (ModelQueryUtils.isAttributeNode(content))
            return false;

        ONode node = content;
        ONode parent;
        CSSValues parentsMatchedValues;
        // The child form checks only the immediate parent, and only when parent CSSValues exist at
        // that level.
        if (type == SAC_CHILD_SELECTOR)
        {
            parent = node.getParent();
            parentsMatchedValues = currentlyMatchedValues.getParentCSSValues();
            return (parent != null)&&(parentsMatchedValues != null)&&context.match(parent, ancestor, parentsMatchedValues);
        }
        // type == SAC_DESCENDANT_SELECTOR is guaranteed
        parent = node.getParent();
        parentsMatchedValues = currentlyMatchedValues.getParentCSSValues();
        // Node and CSSValues chains advance together, so each ancestor is matched against its own
        // values; the walk stops at whichever chain ends first. For "div p" on a p inside a
        // section inside a div, the section is tested first, then the div, which returns true.
        while (parent != null && parentsMatchedValues != null)
        {
            // Returns on the first ancestor that matches; nearer ancestors are tried before more
            // distant ones.
            if (context.match(parent, ancestor, parentsMatchedValues))
                return true;
            parent = parent.getParent();
            parentsMatchedValues = parentsMatchedValues.getParentCSSValues();
        }
        return false;
    }

    /**
     * Same algorithm as the ONode overload, using the DOM parent and node type instead of the
     * content model.
     */
    public final boolean match(Node node,
                               CSSValues currentlyMatchedValues,
                               CascadingContext<Node> context)
    {
        if (pseudoDescendant)
        {
            return context.match(node, ancestor, currentlyMatchedValues);
        }
        else if (negativeDescendant)
        {
            return context.match(node, ancestor, currentlyMatchedValues)
                   && context.match(node, descendant, currentlyMatchedValues);
        }
        // First match right hand side
        if (!context.match(node, descendant, currentlyMatchedValues))
        {
            return false;
        }

        // for an attribute node just return false : no match
        if (node.getNodeType() == Node.ATTRIBUTE_NODE)
            return false;

        Node parent;
        CSSValues parentsMatchedValues;
        if (type == SAC_CHILD_SELECTOR)
        {
            parent = node.getParentNode();
            parentsMatchedValues = currentlyMatchedValues.getParentCSSValues();
            return (parent != null)&&(parentsMatchedValues != null)&&context.match(parent, ancestor, parentsMatchedValues);
        }
        // type == SAC_DESCENDANT_SELECTOR is guaranteed
        parent = node.getParentNode();
        parentsMatchedValues = currentlyMatchedValues.getParentCSSValues();
        while (parent != null && parentsMatchedValues != null)
        {
            if (context.match(parent, ancestor, parentsMatchedValues))
                return true;
            parent = parent.getParentNode();
            parentsMatchedValues = parentsMatchedValues.getParentCSSValues();
        }
        return false;
    }

    public final Object getElementId()
    {
        // With a pseudo-element the subject node is the ancestor's node, so its id is reported
        // instead.
        if (pseudoDescendant)
            return ancestor.getElementId();
        return descendant.getElementId();
    }

    public final CSSMetadata.PseudoElement getPseudoElement()
    {
        // Only the right-hand side can carry a pseudo-element, since the constructor rejects one
        // on the ancestor.
        return descendant.getPseudoElement();
    }

    public final String toString()
    {
        if (type == SAC_CHILD_SELECTOR)
            return pseudoDescendant||negativeDescendant?ancestor.toString() + descendant.toString():ancestor.toString() + " > " + descendant.toString();
        else
            return ancestor.toString() + " " + descendant.toString();
    }

    @Override
    protected int getHashCode()
    {
        // Sum of both sides' hashes, consistent with equalsImpl comparing both sides.
        return getSimpleSelector().hashCode()+getAncestorSelector().hashCode();
    }

    @Override
    protected final boolean equalsImpl(ContentSelector selector)
    {
        // The cast assumes the caller has already checked the selector is of this class; the
        // combinator type itself is not compared.
        SacDescendantSelector otherSelector = (SacDescendantSelector)selector;
        return descendant.equals(otherSelector.descendant) &&
               ancestor.equals(otherSelector.ancestor);
    }

    @Override
    int calculateSpecificity()
    {
        // Adds both sides, so in "div p" two element selectors worth 1 each give 2.
        return ancestor.getSpecificity() + descendant.getSpecificity();
    }

}
