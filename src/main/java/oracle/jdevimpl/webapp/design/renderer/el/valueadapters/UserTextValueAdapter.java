package oracle.jdevimpl.webapp.design.renderer.el.valueadapters;

import java.util.Map;
import java.util.regex.Pattern;

import javax.el.ELContext;
import javax.el.ValueExpression;

import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.design.renderer.el.UserTextELUtils;
import oracle.jdevimpl.webapp.design.renderer.el.ValueAdapter;

/**
 * ValueAdapter to substitute user friendly text values in place of the actual
 * values when value evaluation suppression is enabled. This class can be used
 * with either string or complex expressions depending on the constructor
 * used.
 * <p>
 */
public final class UserTextValueAdapter
  extends ValueAdapter
{
  /**
   * Only two shared instances exist, chosen by whether an inline attribute name is given; any
   * non-null name, even an empty one, selects INLINE_ATTR.
   */
  public static UserTextValueAdapter INSTANCE(String inlineAttrName)
  {
    return (inlineAttrName == null) ? NO_INLINE_ATTR : INLINE_ATTR;
  }

  private static final UserTextValueAdapter INLINE_ATTR =
    new UserTextValueAdapter(true);

  private static final UserTextValueAdapter NO_INLINE_ATTR =
    new UserTextValueAdapter(false);

  /**
   * Constructor for use when no data provider is available.
   */
  private UserTextValueAdapter(boolean hasInlineAttr)
  {
    // Instances from this constructor have no data provider, so user text is generated from the
    // expected type alone.
    dataProvider = null;
    this.hasInlineAttr = hasInlineAttr;
  }

  /**
   * Constructor for use when data about the property and its values is
   * available - through the dataProvider instance.  
   */
  public UserTextValueAdapter(UserTextELUtils.DataProvider dataProvider,
                              boolean                      hasInlineAttr)
  {
    this.dataProvider = dataProvider;
    this.hasInlineAttr = hasInlineAttr;
  }

  /**
   * Return whether the expression evaluation should be suppressed or not
   * based on the visual options configured by the user.  Evaluation is 
   * suppressed when the user has not chosen the option to show user 
   * friendly values.
   * @return true if evaluation should be suppressed
   */
  @Override
  public boolean suppressEvaluation()
  {
    VisualOptions options = VisualOptions.getOptions();

    // If the options object is null, suppress evaluation as well.
    if ((options == null) || (!options.getShowUserFriendlyValues()))
    {
      return true;
    }

    return false;
  }

  /**
   * Return null if value is the empty string, otherwise just return value.
   * @param base object containing the property
   * @param property property for which to get the value
   * @param value the property value
   * @return modified value
   */
  @Override
  public Object adaptValue(Object base, Object property, Object value)
  {
    // blank strings on a property of a base object are replaced by null
    if (base != null && 
        (value instanceof String) && 
        ((String)value).trim().length() == 0)
    {     
      return null;
    }
    return value;
  }

  /**
   * Adapt an expression value.  If the value is null, empty, a Map, the
   * expression has a problem, or the value only shows the "{}" sentinel,
   * replace the result with the user-friendly expression text. Otherwise,
   * just return the actual evaluation result.
   * @param context ELContext of the evaluating expression
   * @param expression the expression being evaluation
   * @param expressionValue the result of evaluating the expression
   * @param evaluationProblem true if a problem occurred with evaluating the
   *  expression
   * @return the value after being adapted
   */
  @Override
  public Object adaptValue(
    ELContext       context,
    ValueExpression expression,
    Object          expressionValue,
    boolean         evaluationProblem)
  {
    // if we have either a null value, an evaluation problem, an empty
    // string result OR the result is a Map, we
    // should return user text instead of the value.
    boolean needsHelp;

    // The checks are ordered so the null test comes first; the toString calls below need a
    // non-null value.
    if (evaluationProblem || 
        (expressionValue == null))
    {
      needsHelp = true;
    }
    else if (expressionValue.toString().trim().length() == 0)
    {
      needsHelp = true;
    }
    else if (expressionValue instanceof Map)
    {
      needsHelp = true;
    }
    else if ((expressionValue instanceof String) && 
             (((String)expressionValue).indexOf("{}") != -1))
    {
      // The result contains the "{}" sentinel. It only needs user text
      // if the value is exactly what substituting the sentinel into the
      // expression would produce.
      Object userFriendlyVersion = UserTextELUtils.substituteInExpression(
                                     expression.getExpressionString(),
                                     "{}");
      // Only a result that equals the expression with the "{}" sentinel substituted needs user
      // text; a string that merely contains "{}" elsewhere is kept.
      needsHelp = expressionValue.equals(userFriendlyVersion);
    }
    else
    {
      needsHelp = false;
    }

    if (needsHelp)
    {
      VisualOptions options = VisualOptions.getOptions();

      // display style 3: represent values by their runtime type
      if ((options != null) && 
          (options.getElExprDisplayStyle() == 3))
      {
        // Represent the expression by its expected type and
        // generate user text.
        Class<?> expectedType = _getExpectedType(expression);

        Object userData = 
                 UserTextELUtils.generateUserTextData(expectedType, 
                                                      dataProvider);

        // When generateUserTextData produces String output,
        // substitute it for the expression content.
        if (userData instanceof String)
        {
          expressionValue = 
            UserTextELUtils.substituteInExpression(
              expression.getExpressionString(),
              (String)userData);
        } 
        else 
        {
          expressionValue = userData;
        }
      }
      else
      {
        String shortenedExpr = 
                 UserTextELUtils.shortenExpression(
                   expression.getExpressionString());

        expressionValue = _escapeValue(hasInlineAttr, 
                                       shortenedExpr);
      }

      // A blank result is replaced by the "oracle.dte.nbsp" marker so the rendered value is never
      // empty; expressionValue must be non-null here or toString throws.
      if (expressionValue.toString().trim().length() == 0)
      {
        expressionValue = "oracle.dte.nbsp";
      }
    }

    return expressionValue;
  }

  /**
   * Return the String type.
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

  /**
   * Return the type of the expression to use to generate user text,
   * or null if the expected type is Object or String.
   */
  private static Class<?> _getExpectedType(ValueExpression expression)
  {
    Class<?> expectedType = expression.getExpectedType();
    
    // Object and String carry no useful type hint, so null is returned and the text generator gets
    // no type.
    if ((expectedType != Object.class) && (expectedType != String.class))
    {
      return expectedType;
    }
    
    return null;
  }

  private static final Pattern BRACE_PATTERN = Pattern.compile("\\{");
  private static final Pattern BRACE_DESIGN_TIME_PATTERN =
    Pattern.compile("oracle.dte.brace");
  private static final Pattern LEFT_PATTERN = Pattern.compile("<");
  private static final Pattern LEFT_DESIGN_TIME_PATTERN =
    Pattern.compile("oracle.dte.left");
  private static final Pattern RIGHT_PATTERN = Pattern.compile(">");
  private static final Pattern RIGHT_DESIGN_TIME_PATTERN =
    Pattern.compile("oracle.dte.right");

  /**
   * Escape special characters so that they are chosen for rendering rather
   * than treated as XHTML.
   *
   * @param isInlineAttr true if an inline attribute is present, in which
   *   case the design-time placeholders are kept
   * @param value the value to escape
   * @return the escaped value
   */
  private static String _escapeValue(
    boolean isInlineAttr,
    String value)
  {
    // Braces are replaced by a placeholder first; with no inline attribute they are restored
    // straight away, and with an inline attribute the placeholder stays in the value.
    value = BRACE_PATTERN.matcher(value).replaceAll(
              "oracle.dte.brace");

    if (!isInlineAttr)
    {
      value = BRACE_DESIGN_TIME_PATTERN.matcher(value).replaceAll(
                                                         "{");
    }

    value = LEFT_PATTERN.matcher(value).replaceAll(
              "oracle.dte.left");

    if (!isInlineAttr)
    {
      // Without an inline attribute the angle brackets come back with a leading space, for example
      // "a<b" becomes "a <b".
      value = LEFT_DESIGN_TIME_PATTERN.matcher(value).replaceAll(" <");
    }

    value = RIGHT_PATTERN.matcher(value).replaceAll(
              "oracle.dte.right");

    if (!isInlineAttr)
    {
      value = RIGHT_DESIGN_TIME_PATTERN.matcher(value).replaceAll(" >");
    }

    return value;
  }

  private final UserTextELUtils.DataProvider dataProvider;
  private final boolean hasInlineAttr;
}
