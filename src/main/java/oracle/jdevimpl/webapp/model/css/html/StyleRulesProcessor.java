/*
 * Files each selector of the added style rules into one bucket: id, single class, element name or
 * universal. In each bucket a linked list keeps the selectors sorted by weight plus specificity,
 * then by insertion sequence. startMatching gathers the buckets that can apply to a node and
 * resets their cursors. getNextRule then merges those buckets, and each call returns the smallest
 * head among the active lists. Adding a rule resets its bucket's cursor, so adding during matching
 * moves that bucket's position.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Processor of style rules associated with HTML element.
 */
class StyleRulesProcessor {
  /**
   * Pairs one selector of a rule with the rule and its sequence number. Ordering sums the weight
   * difference and the specificity difference, and falls back to the sequence number only when
   * that sum is zero. Example: weights 2 and 1 with specificities 0 and 1 sum to 0, so the lower
   * index sorts first.
   */
  static class SelectRule implements Comparable<SelectRule> {
    public final ContentSelector selector;
    public final OCSSStyleRule rule;
    public final int index;

    SelectRule(ContentSelector selector, OCSSStyleRule rule, int index) {
      this.selector = selector;
      this.rule = rule;
      this.index = index;
    }

    @Override
    public int compareTo(SelectRule selectRule) {
      return compareTo(selectRule, 0, 0);
    }

    /**
     * The base offsets let rules numbered in separate sequences be compared; index 3 on base 10
     * against index 5 on base 0 gives 13 - 5 = 8, so this one sorts after.
     */
    public int compareTo(SelectRule selectRule, int ruleBaseIndex, int otherRuleBaseIndex) {
      int rv = rule.getWeight() - selectRule.rule.getWeight();
      rv += selector.getSpecificity() - selectRule.selector.getSpecificity();
      if (rv == 0) {
        rv = ruleBaseIndex + index - (otherRuleBaseIndex + selectRule.index);
      }
      return rv;
    }

    @Override
    public boolean equals(Object obj) {
      if (! (obj instanceof SelectRule)) {
        return false;
      }
      return compareTo((SelectRule)obj) == 0;
    }
  }

  /**
   * Doubly linked list of select rules kept in ascending order, with a single cursor used both for
   * iteration and for inserting at the cursor position.
   */
  static class StyleRuleList {
    /**
     * Sentinel entry: it holds no rule, the ring of entries starts and ends at it, and an empty
     * list has it linked to itself.
     */
    private StyleRuleList.Entry header = new StyleRuleList.Entry();
    private int size = 0;
    /**
     * Cursor state: next is the entry next() will return, nextIndex its position from 0 to size,
     * and lastReturned the entry last handed out.
     */
    private Entry lastReturned;
    private Entry next;
    private int nextIndex;

    public StyleRuleList() {
      header.next = header.prev = header;
      reset();
    }

    public boolean isEmpty() {
      return size == 0;
    }

    public StyleRuleList reset() {
      lastReturned = header;
      next = header.next;
      nextIndex = 0;
      return this;
    }

    /**
     * No bounds check, so callers test hasNext first; at the end, next is the sentinel and its
     * rule is null.
     */
    public SelectRule next() {
      lastReturned = next;
      next = next.next;
      nextIndex++;
      return lastReturned.selectRule;
    }

    /**
     * Returns null when the cursor is at the end, because the sentinel holds no rule.
     */
    public SelectRule peek() {
      return next.selectRule;
    }

    public boolean hasNext() {
      return nextIndex != size;
    }

    /**
     * Steps the cursor back one entry, so the rule just returned by next() becomes the next one
     * again.
     */
    public SelectRule previous() {
      lastReturned = next = next.prev;
      nextIndex--;
      return lastReturned.selectRule;
    }

    public boolean hasPrevious() {
      return (nextIndex != 0);
    }

    public void add(SelectRule selectRule) {
      addBefore(selectRule, header);
    }

    /**
     * Places the rule just before the cursor's next entry and advances nextIndex, so the cursor
     * still faces the same following entry.
     */
    public void insert(SelectRule selectRule) {
      addBefore(selectRule, next);
      lastReturned = header;
      nextIndex++;
    }

    private void addBefore(SelectRule selectRule, StyleRuleList.Entry entry) {
      StyleRuleList.Entry newEntry = new StyleRuleList.Entry();
      newEntry.selectRule = selectRule;
      newEntry.next = entry;
      newEntry.prev = entry.prev;
      newEntry.prev.next = newEntry;
      newEntry.next.prev = newEntry;
      size++;
    }

    public static class Entry {
      Entry next;
      Entry prev;
      SelectRule selectRule;
    }
  }

  /**
   * Buckets are keyed by id value, single class name and element id; every other selector goes to
   * m_UniversalRules.
   */
  private Map<String, StyleRulesProcessor.StyleRuleList> m_IdRules = new HashMap<String, StyleRulesProcessor.StyleRuleList>();
  private Map<String, StyleRulesProcessor.StyleRuleList> m_ClassRules = new HashMap<String, StyleRulesProcessor.StyleRuleList>();
  private Map<String, StyleRulesProcessor.StyleRuleList> m_ElementRules = new HashMap<String, StyleRulesProcessor.StyleRuleList>();
  private StyleRulesProcessor.StyleRuleList m_UniversalRules = createList();
  /**
   * Counts filed selectors, not rules, and supplies each SelectRule's sequence number.
   */
  private int m_Size;
  /**
   * Lists chosen by startMatching, and the index of the list whose head comes next, or -1 once all
   * are exhausted.
   */
  private StyleRulesProcessor.StyleRuleList[] m_CurrentActiveRules;
  private int m_CurrentRulesIndex;

  /**
   * A rule with several selectors is filed once per selector; the count is raised before
   * construction, so the first index is 1.
   */
  public void addStyleRule(OCSSStyleRule rule) {
    for (Selector selector: rule.getSelectors()) {
      StyleRulesProcessor.StyleRuleList selectorList = getBucket((ContentSelector)selector);
      m_Size++;
      _insertContentRule(selectorList, new StyleRulesProcessor.SelectRule((ContentSelector)selector, rule, m_Size));
    }
  }

  public int getSize() {
    return m_Size;
  }

  /**
   * Bucket priority: an id anywhere in the conditions wins, then exactly one distinct class, then
   * the element id, else universal. Example: div.a.b has two classes, so it falls through to the
   * element-id check.
   */
  private StyleRulesProcessor.StyleRuleList getBucket(ContentSelector s) {
    String id = getSelectedID(s);
    if (id != null) {
      return _getList(m_IdRules, id);
    }
    Set<String> classes = new HashSet<String>();
    collectSelectedClasses(s, classes);
    // only selectors with exactly one class are bucketed by class
    if (!classes.isEmpty() && classes.size() == 1) {
      return _getList(m_ClassRules, classes.iterator().next());
    }
    Object key = s.getElementId();
    if (key != null) {
      return _getList(m_ElementRules, key);
    }
    return m_UniversalRules;
  }

  /**
   * The universal list is always added, so the active array is never empty. The element bucket is
   * looked up by the lower-cased node name, and class and id buckets are added only for nodes of
   * content type 1.
   */
  public void startMatching(ONode node, CascadingContext context) {
    List<StyleRulesProcessor.StyleRuleList> ruleLists = new LinkedList<StyleRulesProcessor.StyleRuleList>();
    m_UniversalRules.reset();
    ruleLists.add(m_UniversalRules);
    Object key = node.getContentInfo().getName().toLowerCase();
    StyleRulesProcessor.StyleRuleList typeRules = m_ElementRules.get(key);
    if (typeRules != null) {
      typeRules.reset();
      ruleLists.add(typeRules);
    }
    if (node.getOContentType() == 1) {
      // add registered rules for each class
      String[] classes = context.getClasses((OElement)node);
      if (classes != null) {
        for (int i = 0; i < classes.length; i++) {
          StyleRulesProcessor.StyleRuleList classRules = m_ClassRules.get(classes[i]);
          if (classRules != null) {
            classRules.reset();
            ruleLists.add(classRules);
          }
        }
      }
      // add registered rules for id
      String id = context.getID((OElement)node);
      if (id != null) {
        StyleRulesProcessor.StyleRuleList idRules = m_IdRules.get(id);
        if (idRules != null) {
          idRules.reset();
          ruleLists.add(idRules);
        }
      }
    } // else no class or id tags
    m_CurrentActiveRules = new StyleRulesProcessor.StyleRuleList[ruleLists.size()];
    ruleLists.toArray(m_CurrentActiveRules);
    m_CurrentRulesIndex = m_CurrentActiveRules.length == 0 ? -1 : 0;
    m_CurrentRulesIndex = findNextRuleListIndex();
  }

  /**
   * Same selection for W3C DOM nodes. Unlike the ONode variant, it needs a non-null class array
   * from the context and a non-null local name for the lower-casing.
   */
  public void startMatching(Node node, CascadingContext context) {
    List<StyleRulesProcessor.StyleRuleList> ruleLists = new LinkedList<StyleRulesProcessor.StyleRuleList>();
    m_UniversalRules.reset();
    ruleLists.add(m_UniversalRules);
    Object key = node.getLocalName().toLowerCase();
    StyleRulesProcessor.StyleRuleList typeRules = m_ElementRules.get(key);
    if (typeRules != null) {
      typeRules.reset();
      ruleLists.add(typeRules);
    }
    if (node.getNodeType() == Element.ELEMENT_NODE) {
      // add registered rules for each class
      String[] classes = context.getClasses((Element)node);
      for (int i = 0; i < classes.length; i++) {
        StyleRulesProcessor.StyleRuleList classRules = m_ClassRules.get(classes[i]);
        if (classRules != null) {
          classRules.reset();
          ruleLists.add(classRules);
        }
      }
      // add registered rules for id
      String id = context.getID((Element)node);
      if (id != null) {
        StyleRulesProcessor.StyleRuleList idRules = m_IdRules.get(id);
        if (idRules != null) {
          idRules.reset();
          ruleLists.add(idRules);
        }
      }
    } // else no class or id tags
    m_CurrentActiveRules = new StyleRulesProcessor.StyleRuleList[ruleLists.size()];
    ruleLists.toArray(m_CurrentActiveRules);
    m_CurrentRulesIndex = m_CurrentActiveRules.length == 0 ? -1 : 0;
    m_CurrentRulesIndex = findNextRuleListIndex();
  }

  public boolean hasMoreRules() {
    return m_CurrentRulesIndex != -1;
  }

  public StyleRulesProcessor.SelectRule getNextRule() {
    if (m_CurrentRulesIndex == -1) {
      return null;
    }
    StyleRulesProcessor.SelectRule nextRule = m_CurrentActiveRules[m_CurrentRulesIndex].next();
    m_CurrentRulesIndex = findNextRuleListIndex();
    return nextRule;
  }

  /**
   * First walks round from the current list to one that still has rules, giving -1 if it comes
   * back to the start. It then compares the heads of the other non-empty lists and keeps the
   * smallest, with ties staying on the list found first. Example: with equal weight and
   * specificity, heads of index 4 and 2 choose the list headed by 2.
   */
  private int findNextRuleListIndex() {
    if (m_CurrentRulesIndex != -1) {
      int index = m_CurrentRulesIndex;
      StyleRulesProcessor.StyleRuleList currList = m_CurrentActiveRules[index];
      while (! currList.hasNext()) {
        index = (index + 1) % m_CurrentActiveRules.length;
        if (index == m_CurrentRulesIndex) {
          return -1; // all rule-lists are exhausted
        }
        currList = m_CurrentActiveRules[index];
      }
      // pick the list whose next rule sorts first
      int nextRuleListIndex = index;
      StyleRulesProcessor.SelectRule selectRule = currList.peek();
      for (int i = (index + 1) % m_CurrentActiveRules.length; i != index; i = (i + 1) % m_CurrentActiveRules.length) {
        StyleRulesProcessor.StyleRuleList nextList = m_CurrentActiveRules[i];
        if (nextList.hasNext()) {
          StyleRulesProcessor.SelectRule nextSelectRule = nextList.peek();
          if (selectRule.compareTo(nextSelectRule) > 0) {
            nextRuleListIndex = i;
            selectRule = nextSelectRule;
          }
        }
      }
      return nextRuleListIndex;
    } else {
      return -1;
    }
  }

  /**
   * Returns the first id found in a conditional selector's condition, else in its simple selector,
   * and follows the sibling part of an adjacent selector; descendant, child and other selector
   * types give null.
   */
  private static String getSelectedID(Selector s) {
    switch (s.getSelectorType()) {
      case Selector.SAC_CONDITIONAL_SELECTOR: {
        Condition cond = ((ConditionalSelector)s).getCondition();
        String id = getSelectedID(cond);
        if (id != null) {
          return id;
        }
        return getSelectedID(((ConditionalSelector)s).getSimpleSelector());
      }
      case Selector.SAC_DIRECT_ADJACENT_SELECTOR:
        return getSelectedID(((SiblingSelector)s).getSiblingSelector());
      default:
        return null;
    }
  }

  /**
   * Searches AND trees left side first; an ID condition yields its value.
   */
  private static String getSelectedID(Condition cond) {
    switch (cond.getConditionType()) {
      case Condition.SAC_AND_CONDITION: {
        String id = getSelectedID(((CombinatorCondition)cond).getFirstCondition());
        if (id != null) {
          return id;
        }
        return getSelectedID(((CombinatorCondition)cond).getSecondCondition());
      }
      case Condition.SAC_ID_CONDITION:
        return ((AttributeCondition)cond).getValue();
      default:
        return null;
    }
  }

  /**
   * Collects class names from conditions. For descendant and child selectors only the
   * simple-selector side is searched, and for adjacent selectors only the sibling side. Because
   * the classes go into a set, .a.a counts as one class.
   */
  private static void collectSelectedClasses(Selector s, Collection<String> classes) {
    switch (s.getSelectorType()) {
      case Selector.SAC_CONDITIONAL_SELECTOR: {
        Condition cond = ((ConditionalSelector)s).getCondition();
        collectSelectedClasses(cond, classes);
        collectSelectedClasses(((ConditionalSelector)s).getSimpleSelector(), classes);
        break;
      }
      case Selector.SAC_DESCENDANT_SELECTOR:
      case Selector.SAC_CHILD_SELECTOR:
        collectSelectedClasses(((DescendantSelector)s).getSimpleSelector(), classes);
        break;
      case Selector.SAC_DIRECT_ADJACENT_SELECTOR:
        collectSelectedClasses(((SiblingSelector)s).getSiblingSelector(), classes);
        break;
      default:
        break;
    }
  }

  private static void collectSelectedClasses(Condition cond, Collection<String> classes) {
    switch (cond.getConditionType()) {
      case Condition.SAC_AND_CONDITION:
        collectSelectedClasses(((CombinatorCondition)cond).getFirstCondition(), classes);
        collectSelectedClasses(((CombinatorCondition)cond).getSecondCondition(), classes);
        break;
      case Condition.SAC_CLASS_CONDITION: {
        classes.add(((AttributeCondition)cond).getValue());
        break;
      }
      default:
        break;
    }
  }

  /**
   * Creates and stores an empty list the first time a key is used.
   */
  private static StyleRulesProcessor.StyleRuleList _getList(Map map, Object key) {
    StyleRulesProcessor.StyleRuleList selectorList = (StyleRulesProcessor.StyleRuleList)map.get(key);
    if (selectorList == null) {
      selectorList = createList();
      map.put(key, selectorList);
    }
    return selectorList;
  }

  /**
   * Keeps the list sorted by finding the first rule that sorts after the new one, stepping back
   * onto it and inserting before it, so equal rules stay in front. Example: [2, 5] with a new 3
   * stops at 5 and gives [2, 3, 5]. When nothing sorts after, the cursor ends at the sentinel and
   * the insert appends.
   */
  private static void _insertContentRule(StyleRulesProcessor.StyleRuleList rules, StyleRulesProcessor.SelectRule selectRule) {
    if (rules.isEmpty()) {
      rules.add(selectRule);
    } else {
      rules.reset();
      // insert before the first rule that sorts after the new one
      while (rules.hasNext()) {
        StyleRulesProcessor.SelectRule curr = rules.next();
        if (curr.compareTo(selectRule) > 0) {
          rules.previous();
          rules.insert(selectRule);
          return;
        }
      }
      rules.insert(selectRule);
    }
  }

  static final StyleRulesProcessor.StyleRuleList createList() {
    return new StyleRulesProcessor.StyleRuleList();
  }
}
