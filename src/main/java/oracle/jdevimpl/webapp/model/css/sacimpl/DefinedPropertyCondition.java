/*
 * Matches a node only when every property name given to the constructor is reported as specified
 * by the values already matched for it. Both match overloads ignore the node and the context and
 * pass those values to the private match method. A null value set fails, while an empty name array
 * matches any non-null set. Equality is by identity, so two instances built from the same names
 * are not equal.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentCondition;

import org.w3c.dom.Node;

/**
 * A condition that matches when all the given properties are defined in this
 * element
 */
class DefinedPropertyCondition extends ContentCondition
{
  /**
   * The property names
   */
  private final String[] m_PropertyNames;

  DefinedPropertyCondition(String[] properties)
  {
    // The array is kept by reference, so later changes to the caller's array change which
    // properties are tested.
    this.m_PropertyNames = properties;
  }

  
  // ContentCondition interface
  
  @Override
  public boolean match(
                    Node                                node,
                    CSSValues                           currentlyMatchedValues,
                    CascadingContext<org.w3c.dom.Node>  context)
  {
	  return match(currentlyMatchedValues);
  }
 
  @Override
  public boolean match(
                    ONode               content, 
                    CSSValues               currentlyMatchedValues,
                    CascadingContext<ONode> context)
  {
	  return match(currentlyMatchedValues);
  }

  @Override
  public int getDynamicPseudoClasses() 
  {
    return 0;
  }

  @Override
  public int getConditionSpecificity() 
  {
    // The same fixed specificity is reported whatever the number of property names.
    return 40000;
  }

  @Override
  public final short getConditionType() 
  {
    // -1 is not one of the SAC Condition type constants, so this condition is kept apart from the
    // standard SAC kinds.
    return -1;
  }
  
  @Override
  public String toString() 
  {
    // For the names {"color", "width"} this builds ":defined-property(color, width)". The
    // separator goes after each name except the last.
    StringBuffer str = new StringBuffer(":defined-property(");
    for(int i = 0; i < m_PropertyNames.length; i++)
    {
      str.append(m_PropertyNames[i]);
      if (i < m_PropertyNames.length - 1)
        str.append(", ");
    }
    str.append(")");
    return str.toString();
  }

  
  // Impl 
  
  private final boolean match(CSSValues css)
  {
	// With no matched values nothing can be specified, so the condition fails.
	if (css == null)
	  return false;
	  
	for (int i = 0; i < m_PropertyNames.length; i++) 
	{
      // The loop stops at the first name that is not specified.
      if (!css.isSpecified(m_PropertyNames[i]))
		return false;
	}
    return true;
  }
  
  
  @Override
  protected int getHashCode() 
  {
    // Uses the array's identity hash, which agrees with the identity test in equalsImpl.
    return m_PropertyNames.hashCode();
  }

  @Override
  protected final boolean equalsImpl(ContentCondition condition) 
  {
    return condition == this;
  }
}
