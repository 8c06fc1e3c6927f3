package oracle.jdevimpl.webapp.design.renderer.el.valueadapters;

import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ValueExpression;

import oracle.ide.util.FastStringBuffer;
import oracle.jdevimpl.webapp.design.renderer.el.ValueAdapter;
import oracle.jdevimpl.webapp.model.css.CSSOptions;
import oracle.jdevimpl.webapp.model.css.dom.DataboundCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.PropertyDecl;

import org.w3c.dom.Element;

/**
 * ValueAdapter class which evaluates the StyleExpression by simply grabbing the
 * CSS declarations so they can be forwarded to the host style attribute.
 */
public final class StyleExpressionValueAdapter
  extends ValueAdapter
{
  public StyleExpressionValueAdapter(Element styleElement, String attrName)
  {
    this.styleElement = styleElement;
    styleAttrName = attrName;
  }


  /**
   * Adapt an expression value.  If the expression has a problem, replace the
   * result with the CSS declarations parsed out of the expression text.
   * If no problem, just return the actual evaluation result.
   * @param context ELContext of the evaluating expression
   * @param expression the expression being evaluation
   * @param expressionValue the result of evaluating the expression
   * @param evaluationProblem true if a problem occurred with evaluating the
   *  expression
   * @return the value after being adapted
   */
  @Override
  public Object adaptValue(
    ELContext      context,
    ValueExpression expression,
    Object          expressionValue,
    boolean         evaluationProblem)
  {
    if (evaluationProblem)
    {
      // if there's a problem, get the declarations
      // out of the expression so that they can be
      // forwarded to the host:
      DataboundCSSStyleDeclaration data =
        new DataboundCSSStyleDeclaration(styleElement,
                                         styleAttrName,
                                         "#",
                                         CSSOptions.getOptions().getEditingMetadata().getNamespace());

      // The expression text is parsed as CSS so declarations that could not be evaluated still
      // reach the host style attribute.
      data.setCssText(expression.getExpressionString());

      FastStringBuffer styleBuffer = new FastStringBuffer();
      Iterator declIterator = data.getDecls();

      while (declIterator.hasNext())
      {
        PropertyDecl decl = (PropertyDecl)declIterator.next();
        String declStr = decl.toString();
        // Empty declarations are skipped so no stray ";" is emitted.
        if (declStr.length() > 0)
        {
          // append a separator if needed:
          if (styleBuffer.length() > 0)
            styleBuffer.append(" ");

          styleBuffer.append(declStr);
          styleBuffer.append(";");
        }
      }

      return styleBuffer.toString();
    }

    // Without a problem the evaluated value passes through unchanged, even if it is not a String.
    return expressionValue;
  }

  /**
   * Return the String type since that's what we want to get the evaluation
   * result back as.
   * @param expressionType the expression type
   * @param evaluationProblem true if a problem occurred with evaluating the
   *  expression
   * @return String.class
   */
  @Override
  public Class<?> adaptType(Class<?> expressionType, boolean evaluationProblem)
  {
    return String.class;
  }

  private final Element styleElement;
  private final String styleAttrName;
}
