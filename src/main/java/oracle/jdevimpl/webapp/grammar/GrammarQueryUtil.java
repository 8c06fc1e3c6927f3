package oracle.jdevimpl.webapp.grammar;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.resolver.GrammarResolver;

/**
 * Questions about what the grammar allows where: parent and child, ancestor and descendant,
 * text content, document roots.
 */
public final class GrammarQueryUtil
{
  private GrammarQueryUtil()
  {
  }

  /**
   * Whether childDef may be a child of parentDef: it is one of parentDef's children, or parentDef
   * takes any element.
   */
  public static boolean canBeParent(GrammarResolver resolver, ElementDef parentDef,
                                    ElementDef childDef)
  {
    if (parentDef == null || childDef == null)
      return false;
    ComplexType type = parentDef.getType();
    // A wildcard parent accepts every element without looking at its listed children.
    if (type != null && type.getVariety() == GrammarUtils.VARIETY_ANY)
      return true;
    for (Iterator it = GrammarUtils.iterate(parentDef.getElementDefs()); it.hasNext(); )
    {
      // Definitions are compared by identity, so an equal but distinct definition does not count.
      if (it.next() == childDef)
        return true;
    }
    return false;
  }

  /**
   * Whether descendantDef may appear anywhere below ancestorDef.
   */
  public static boolean canBeAncestor(GrammarResolver resolver, ElementDef ancestorDef,
                                      ElementDef descendantDef)
  {
    if (ancestorDef == null || descendantDef == null)
      return false;
    // This is a breadth-first walk over child definitions. seen stops cycles in recursive
    // grammars, so each definition is expanded at most once.
    Set<ElementDef> seen = new HashSet<ElementDef>();
    Deque<ElementDef> queue = new ArrayDeque<ElementDef>();
    queue.add(ancestorDef);
    seen.add(ancestorDef);
    while (!queue.isEmpty())
    {
      ElementDef def = queue.poll();
      // Each reached definition is tested as a direct parent, so a wildcard anywhere below
      // ancestorDef answers true.
      if (canBeParent(resolver, def, descendantDef))
        return true;
      for (Iterator it = GrammarUtils.iterate(def.getElementDefs()); it.hasNext(); )
      {
        Object child = it.next();
        if (child instanceof ElementDef && seen.add((ElementDef)child))
          queue.add((ElementDef)child);
      }
    }
    return false;
  }

  /**
   * Whether the element may hold text: its content is mixed, text only, or anything.
   */
  public static boolean canHaveNestedText(ElementDef elementDef)
  {
    ComplexType type = (elementDef == null) ? null : elementDef.getType();
    // A missing definition, or one without a type, is taken to allow text.
    if (type == null)
      return true;
    int variety = type.getVariety();
    return variety == GrammarUtils.VARIETY_MIXED || variety == GrammarUtils.VARIETY_SIMPLE ||
           variety == GrammarUtils.VARIETY_ANY;
  }

  /**
   * Whether the element may be a document's root: no element of the grammar contains it.
   */
  public static boolean canBeRoot(GrammarResolver resolver, ElementDef elementDef)
  {
    if (elementDef == null)
      return false;
    // True when the grammar lists no parent for the element. A null parent list counts as none.
    return !GrammarUtils.iterate(elementDef.getParentElementDefs()).hasNext();
  }
}
