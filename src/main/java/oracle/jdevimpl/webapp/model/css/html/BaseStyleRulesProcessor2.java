/*
 * Files style rules into buckets by selected ID, single class, element key or none, and keeps
 * every bucket sorted by SelectRule order. It then replays the rules relevant to one node in a
 * single merged order. addStyleRule files each selector of a rule separately, with a growing order
 * number. startLayerMatching gathers the universal bucket plus the element, class and ID buckets
 * the node hits. nextLayerRule and peekLayer walk these buckets as a k-way merge, always taking
 * the list whose head compares lowest.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentSelector;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleRule;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SiblingSelector;

/**
 * Base rules processor. Holds rules in a bucket list
 */
public class BaseStyleRulesProcessor2<NodeType> 
    extends LayeredStyleRulesProcessor2<NodeType> {


    BaseStyleRulesProcessor2(StyleRulesProcessor2<NodeType> base) {
        super(base);
    }

    /**
     * Creates base style rule processor
     */
    BaseStyleRulesProcessor2() {
        this(null);
    }
    
    @Override
    public void addStyleRule(OCSSStyleRule rule) {
        // A rule with a selector group such as h1, h2 produces one SelectRule per selector, each
        // with its own order number.
        for (Selector selector : rule.getSelectors()) {
            StyleRulesProcessor.StyleRuleList selectorList = getBucket((ContentSelector)selector);
            m_Size++ ; // the running count gives each rule its order index
            _insertContentRule(selectorList, new StyleRulesProcessor.SelectRule((ContentSelector)selector, rule, m_Size));

        }        
    }

    @Override
    protected int getLayerSize() {
        // Counts selector entries added, not rules.
        return m_Size;
    }

    private StyleRulesProcessor.StyleRuleList getBucket(ContentSelector s) {
        // Buckets are chosen in priority order: an ID first, then exactly one collected class,
        // then the selector's element key, then the universal list. Example: #x .a yields no ID,
        // because descendant selectors are not searched, and the single class a, so it lands in
        // class bucket a. div.a.b has two classes, so it falls to its element key, or to the
        // universal list when that key is null.
        String id = getSelectedID(s);
        if (id != null) {
            return _getList(m_IdRules, id);
        } else {
            Set<String> classes = new HashSet<String>();
            collectSelectedClasses(s, classes);
            if (!classes.isEmpty() && classes.size() == 1) {
                return _getList(m_ClassRules, classes.iterator().next());
            } else {
                Object key = s.getElementId();
                if (key != null) {
                    return _getList(m_ElementRules, key);
                }
            }
        }

        return m_UniversalRules;

    }
      
    @Override
    protected void startLayerMatching(NodeType node, CascadingContext<NodeType> context) {
        // The universal list is always included, so the active array is never empty. Each included
        // list is reset to its start before the merge begins.
        List<StyleRulesProcessor.StyleRuleList> ruleLists = new LinkedList<StyleRulesProcessor.StyleRuleList>();

        m_UniversalRules.reset();
        ruleLists.add(m_UniversalRules);

        // Element buckets are looked up by the lower-cased node name, and only buckets that exist
        // are added. A node with no matching element, class or ID buckets merges the universal
        // list alone.
        Object key = context.getNodeName(node).toLowerCase();
        StyleRulesProcessor.StyleRuleList typeRules = m_ElementRules.get(key);

        if (typeRules != null) {
            typeRules.reset();
            ruleLists.add(typeRules);
        }

        String[] classes = context.getClasses(node);
        if(classes != null) {
            for(int i = 0; i < classes.length; i++) {
                StyleRulesProcessor.StyleRuleList classRules = m_ClassRules.get(classes[i]);
                if (classRules != null) {
                    classRules.reset();
                    ruleLists.add(classRules);
                }
            }
        }

        String id = context.getID(node);
        if(id != null) {
            StyleRulesProcessor.StyleRuleList idRules = m_IdRules.get(id);
            if (idRules != null) {
                idRules.reset();
                ruleLists.add(idRules);
            }
        }
        m_CurrentActiveRules = new StyleRulesProcessor.StyleRuleList[ruleLists.size()];
        ruleLists.toArray(m_CurrentActiveRules);
        
        // Starts at the first list and lets findNextRuleListIndex move to the list with the lowest
        // head, or to -1 when every list is empty.
        m_CurrentRulesIndex = m_CurrentActiveRules.length == 0 ? -1 : 0;
        m_CurrentRulesIndex = findNextRuleListIndex();
    }

    @Override
    protected StyleRulesProcessor.SelectRule nextLayerRule() {
        // -1 means every active list is exhausted.
        if (m_CurrentRulesIndex == -1)
            return null;

        StyleRulesProcessor.StyleRuleList activeList = m_CurrentActiveRules[m_CurrentRulesIndex];
        StyleRulesProcessor.SelectRule nextRule = activeList.next();
        // After a head is consumed, the winning list is recomputed, because another list may now
        // hold the lowest rule.
        m_CurrentRulesIndex = findNextRuleListIndex();
        return nextRule;      
    }

    @Override
    protected StyleRulesProcessor.SelectRule peekLayer() {
        if (m_CurrentRulesIndex == -1)
            return null;

        StyleRulesProcessor.StyleRuleList activeList = m_CurrentActiveRules[m_CurrentRulesIndex];
        // Returns the current head without advancing, so repeated calls give the same rule.
        StyleRulesProcessor.SelectRule nextRule = activeList.peek();  
        return nextRule;      
    }    

    private int findNextRuleListIndex() {
        if (m_CurrentRulesIndex == -1)
            return -1;

        int currentIndex = m_CurrentRulesIndex;

        StyleRulesProcessor.StyleRuleList curr = m_CurrentActiveRules[currentIndex];
        // Walks forward cyclically past exhausted lists. Coming back to the starting index means
        // every list is empty.
        while (!curr.hasNext()) {
            currentIndex = (currentIndex + 1) % m_CurrentActiveRules.length;
            if (currentIndex == m_CurrentRulesIndex)
                return -1;
            curr = m_CurrentActiveRules[currentIndex];
        }
        
        int nextRuleListIndex = currentIndex;


        StyleRulesProcessor.SelectRule selectRule = curr.peek();
        for(int nextIndex = (currentIndex + 1) % (m_CurrentActiveRules.length);
            nextIndex != currentIndex;
            nextIndex = (nextIndex + 1) % m_CurrentActiveRules.length) {
                StyleRulesProcessor.StyleRuleList nextList = m_CurrentActiveRules[nextIndex];
                if (nextList.hasNext()) {
                    StyleRulesProcessor.SelectRule nextSelectRule = nextList.peek();
                    // Only a strictly lower head replaces the candidate, so on ties the list
                    // reached first in the scan wins. Example: if compareTo ranks a class list
                    // head below the universal head, the class list is chosen.
                    if (selectRule.compareTo(nextSelectRule) > 0) {
                        nextRuleListIndex = nextIndex;
                        selectRule = nextSelectRule;
                    }
                }
            }
        
        return nextRuleListIndex;

    }    

    private static String getSelectedID(Selector s) {
        // Only IDs in a conditional selector's chain, or in the sibling part of a direct-adjacent
        // selector, are found. Descendant and child selectors yield null.
        switch (s.getSelectorType()) {
        case Selector.SAC_CONDITIONAL_SELECTOR:
            Condition cond = ((ConditionalSelector)s).getCondition();
            String id = getSelectedID(cond);
            if (id != null)
                return id;
            
            return getSelectedID(((ConditionalSelector)s).getSimpleSelector());
        case Selector.SAC_DIRECT_ADJACENT_SELECTOR:
            return getSelectedID(((SiblingSelector)s).getSiblingSelector());
        default:
            break;
        }
        return null;
    }

    private static String getSelectedID(Condition cond) {
        switch (cond.getConditionType()) {
        // In an AND condition, the first ID found wins.
        case Condition.SAC_AND_CONDITION:
            String id = getSelectedID(((CombinatorCondition)cond).getFirstCondition());
            if (id != null)
                return id;
            return getSelectedID(((CombinatorCondition)cond).getSecondCondition());
        case Condition.SAC_ID_CONDITION:
            return ((AttributeCondition)cond).getValue();
        default:
            break;
        }
        return null;
    }

    private static void collectSelectedClasses(Selector s, Collection<String> classes) {
        // Classes come from conditions and, for combinators, from the simple-selector or sibling
        // side only. The caller's set collapses duplicates, so .a.a counts as one class.
        switch (s.getSelectorType()) {
        case Selector.SAC_CONDITIONAL_SELECTOR:
            Condition cond = ((ConditionalSelector)s).getCondition();
            collectSelectedClasses(cond,  classes);
            collectSelectedClasses(((ConditionalSelector)s).getSimpleSelector(), classes);
            break;
        case Selector.SAC_DESCENDANT_SELECTOR:
        case Selector.SAC_CHILD_SELECTOR:
            collectSelectedClasses(((DescendantSelector)s).getSimpleSelector(), classes);
            break;
        case Selector.SAC_DIRECT_ADJACENT_SELECTOR:
            collectSelectedClasses(((SiblingSelector)s).getSiblingSelector(), classes);
            break;
        }
    }

    private static void collectSelectedClasses(Condition cond, Collection<String> classes) {
        switch (cond.getConditionType()) {
        case Condition.SAC_AND_CONDITION:
            collectSelectedClasses(((CombinatorCondition)cond).getFirstCondition(), classes);
            collectSelectedClasses(((CombinatorCondition)cond).getSecondCondition(), classes);
            break;
        case Condition.SAC_CLASS_CONDITION:
            classes.add(((AttributeCondition)cond).getValue());
            break;
        default:
            break;
        }
    }


    // ----------------------------------------------------------------
    private static StyleRulesProcessor.StyleRuleList _getList(Map<Object, StyleRulesProcessor.StyleRuleList> map, Object key) {
        // Creates and stores an empty list the first time a key is seen.
        StyleRulesProcessor.StyleRuleList selectorList = map.get(key);
        if (selectorList == null) {
            selectorList = createList();
            map.put(key, selectorList);
        }
        return selectorList;
    }    
    
    
    private static void _insertContentRule(StyleRulesProcessor.StyleRuleList rules,
                                           StyleRulesProcessor.SelectRule selectRule) {
        if (rules.isEmpty()) {
            rules.add(selectRule);
            return; // first rule in the list
        }

        // insert before the first rule that sorts after the new one
        rules.reset();
        // Insertion keeps each bucket sorted. Only a strictly greater rule stops the scan, so a
        // rule equal to existing ones is placed after them.
        while (rules.hasNext()) {
            StyleRulesProcessor.SelectRule curr = rules.next();
            if (curr.compareTo(selectRule) > 0) {
                // Steps back over the greater rule so the insert lands in front of it.
                rules.previous();
                rules.insert(selectRule);
                return;
            }
        }
        // No greater rule was found, so the new rule goes after every existing one.
        rules.insert(selectRule);
    }    
    
    /**
     * ID buckets are keyed by ID value, class buckets by class name and element buckets by the
     * selector's element key.
     */
    private Map<Object, StyleRulesProcessor.StyleRuleList> m_IdRules = new HashMap<Object, StyleRulesProcessor.StyleRuleList>();
    private Map<Object, StyleRulesProcessor.StyleRuleList> m_ClassRules = new HashMap<Object, StyleRulesProcessor.StyleRuleList>();
    private Map<Object, StyleRulesProcessor.StyleRuleList> m_ElementRules = new HashMap<Object, StyleRulesProcessor.StyleRuleList>();
    private StyleRulesProcessor.StyleRuleList m_UniversalRules = createList();
    
    private int m_Size;
    
    /**
     * The lists active for the node being matched, and the index of the list holding the next
     * rule, or -1 when all are exhausted.
     */
    private StyleRulesProcessor.StyleRuleList[] m_CurrentActiveRules;
    private int m_CurrentRulesIndex;
}
