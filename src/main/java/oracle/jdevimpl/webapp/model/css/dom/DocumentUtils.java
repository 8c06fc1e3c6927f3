package oracle.jdevimpl.webapp.model.css.dom;

import java.util.Collection;
import java.util.Map;

import oracle.bali.xml.model.XmlContext;
import oracle.jdevimpl.webapp.model.css.CSSOptions;
import oracle.jdevimpl.webapp.model.css.CSSValues;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.NegativeCondition;
import org.w3c.css.sac.NegativeSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * CSS helpers over source DOM nodes: the inline style declarations of elements, the class names
 * the rules of style sheets use, and the designer's CSS context for a node of an open page.
 */
public class DocumentUtils
{
  private static CSSContextProvider s_ContextProvider;

  private DocumentUtils()
  {
  }

  /** CSS information the designer gives for a node of an open page. */
  public static interface CSSContext
  {
    /** The class names the page's style sheets use. */
    public Collection<String> getUsedClasses();

    /** The values the node would get with each of the classes. */
    public Map<String, CSSValues> resolveClassStyles(Collection<String> classNames);
  }

  /** Gives the CSSContext of a source node. */
  public static interface CSSContextProvider
  {
    public CSSContext getCSSContext(XmlContext xmlContext, Node sourceNode);
  }

  public static void setCSSContextProvider(CSSContextProvider provider)
  {
    s_ContextProvider = provider;
  }

  /** The CSS context of the node, or null when no open page gives one. */
  public static CSSContext getCSSContext(XmlContext xmlContext, Node sourceNode)
  {
    return s_ContextProvider == null ? null : s_ContextProvider.getCSSContext(xmlContext, sourceNode);
  }

  /**
   * The declarations of the element's attribute (its "style"), parsed with the editing CSS
   * level. Changing them writes the new text to the attribute (removes it when empty).
   */
  public static OCSSStyleDeclaration getStyleDeclaration(Element element, String attributeName)
  {
    ElementStyleDeclaration decl = new ElementStyleDeclaration(element, attributeName);
    String text = element.hasAttributeNS(null, attributeName) ? element.getAttributeNS(null, attributeName) : null;
    try
    {
      decl.setCssText(text);
    }
    catch (CSSException e)
    {
      // what could be parsed is kept
    }
    return decl;
  }

  /** Adds the class names the rules of the style sheet (and of its imports) select on. */
  public static void collectClasses(OCSSStyleSheet styleSheet, Collection<String> classes)
  {
    if (styleSheet == null)
      return;
    collectClasses(styleSheet.getRules(), classes);
  }

  private static void collectClasses(Iterable<OCSSRule> rules, Collection<String> classes)
  {
    for (OCSSRule rule : rules)
    {
      if (rule instanceof OCSSStyleRule)
      {
        for (Selector s : ((OCSSStyleRule)rule).getSelectors())
          collectClasses(s, classes);
      }
      else if (rule instanceof OCSSMediaRule)
      {
        collectClasses(((OCSSMediaRule)rule).getRules(), classes);
      }
      else if (rule instanceof OCSSImportRule)
      {
        collectClasses(((OCSSImportRule)rule).getOStyleSheet(), classes);
      }
    }
  }

  private static void collectClasses(Selector s, Collection<String> classes)
  {
    if (s instanceof ConditionalSelector)
    {
      collectClasses(((ConditionalSelector)s).getSimpleSelector(), classes);
      collectClasses(((ConditionalSelector)s).getCondition(), classes);
    }
    else if (s instanceof DescendantSelector)
    {
      collectClasses(((DescendantSelector)s).getAncestorSelector(), classes);
      collectClasses(((DescendantSelector)s).getSimpleSelector(), classes);
    }
    else if (s instanceof SiblingSelector)
    {
      collectClasses(((SiblingSelector)s).getSelector(), classes);
      collectClasses(((SiblingSelector)s).getSiblingSelector(), classes);
    }
    else if (s instanceof NegativeSelector)
    {
      collectClasses(((NegativeSelector)s).getSimpleSelector(), classes);
    }
  }

  private static void collectClasses(Condition c, Collection<String> classes)
  {
    if (c == null)
      return;
    if (c.getConditionType() == Condition.SAC_CLASS_CONDITION && c instanceof AttributeCondition)
    {
      String value = ((AttributeCondition)c).getValue();
      if (value != null)
        classes.add(value);
    }
    else if (c instanceof CombinatorCondition)
    {
      collectClasses(((CombinatorCondition)c).getFirstCondition(), classes);
      collectClasses(((CombinatorCondition)c).getSecondCondition(), classes);
    }
    else if (c instanceof NegativeCondition)
    {
      collectClasses(((NegativeCondition)c).getCondition(), classes);
    }
  }

  /** The declarations of an attribute of a source DOM element. */
  private static class ElementStyleDeclaration extends AbstractCSSStyleDeclaration
  {
    private final Element _mElement;
    private final String _mAttributeName;

    ElementStyleDeclaration(Element element, String attributeName)
    {
      super(null);
      _mElement = element;
      _mAttributeName = attributeName;
    }

    protected String getCSSVersion()
    {
      return CSSOptions.getOptions().getEditingMetadata().getNamespace();
    }

    protected void textChanged(String newText)
    {
      if (newText == null || newText.length() == 0)
        _mElement.removeAttributeNS(null, _mAttributeName);
      else
        _mElement.setAttributeNS(null, _mAttributeName, newText);
    }
  }
}
