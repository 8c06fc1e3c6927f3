/*
 * Builds the SAC condition objects used while parsing selectors, checking pseudo-classes against
 * the CSS level the factory was made for. getFactory looks up a factory per level string in a
 * weakly keyed cache; the private constructor resolves the level to its metadata and registers
 * itself in that cache, so the next request for the same string returns the same factory. One
 * special level string yields a nested subclass that also understands several custom function
 * conditions. Several condition kinds are refused with SAC_NOT_SUPPORTED_ERR, and error messages
 * come from a lazily loaded resource bundle.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import oracle.javatools.parser.css.CSSBundle;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSOptions;
import oracle.jdevimpl.webapp.model.css.ContentCondition;
import oracle.jdevimpl.webapp.model.css.customlevel.CustomCSS;
import oracle.jdevimpl.webapp.model.css.sacext.ExtendedConditionFactory;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.LangCondition;
import org.w3c.css.sac.NegativeCondition;
import org.w3c.css.sac.PositionalCondition;

public class SacConditionFactory
    implements ExtendedConditionFactory
{
    /**
     * Keyed by the level string passed to getFactory, not by the resolved metadata; values are
     * registered by the constructor rather than by getFactory.
     */
    private static WeakHashMap namespaceFactories = new WeakHashMap();
    
    /**
     * Returns the cached factory if one exists; otherwise the new factory's constructor puts
     * itself into the cache, so no explicit put is needed here.
     */
    public static ExtendedConditionFactory getFactory(String cssLevel)
    {
        ExtendedConditionFactory factory;
        // Factories are cached weakly; a collected one is rebuilt on the next request.
        if (namespaceFactories!=null)
        {
            factory = (ExtendedConditionFactory)namespaceFactories.get(cssLevel);
            if (factory!=null)
              return factory;
        }
          
        // The custom subclass passes this same string to the super constructor, so it is cached
        // under it and later calls hit the cache instead of reaching this branch.
        if ("http://xmlns.oracle.com/jdev/webapp/css".equals(cssLevel))
            return new CustomCSSSacConditionFactory();
        else
            return new SacConditionFactory(cssLevel);
        
    }

    /**
     * Metadata for the active CSS level; it decides which pseudo-class names are accepted by
     * createPseudoClassCondition and isPseudoClass.
     */
    private CSSMetadata cssLevel;
        
    private SacConditionFactory(String cssLevel)
    {
        this.cssLevel = CSSOptions.findMetadata(cssLevel);
        // default fall back to CustomCSS, which is the most inclusive of all types
        if (this.cssLevel == null)
            this.cssLevel = CustomCSS.INSTANCE;
        
        if (namespaceFactories==null)
        {
            namespaceFactories = new WeakHashMap();
        }
        // The original level string is the key even when the lookup failed and CustomCSS was
        // substituted, so an unknown string still gets its own cached factory.
        namespaceFactories.put(cssLevel,this);

    }
    
    public CombinatorCondition createAndCondition(Condition first,
                                                  Condition second)
        throws CSSException
    {
        // The casts require the parser to pass conditions produced by this factory; any other
        // Condition implementation throws ClassCastException.
        return new SacCombinatorCondition(CombinatorCondition.SAC_AND_CONDITION, (ContentCondition)first, (ContentCondition)second);
    }

    public CombinatorCondition createOrCondition(Condition first,
                                                 Condition second)
        throws CSSException
    {
        return new SacCombinatorCondition(CombinatorCondition.SAC_OR_CONDITION, (ContentCondition)first, (ContentCondition)second);
    }

    public AttributeCondition createAttributeCondition(String localName,
                                                       String namespaceURI,
                                                       boolean specified,
                                                       String value)
        throws CSSException
    {
        return new SacAttributeCondition(org.w3c.css.sac.Condition.SAC_ATTRIBUTE_CONDITION, localName, namespaceURI, specified, value);
    }

    public AttributeCondition createIdCondition(String value)
        throws CSSException
    {
        return new SacIdCondition(value);
    }

    public LangCondition createLangCondition(String lang)
        throws CSSException
    {
        return new SacLangCondition(lang);
    }

    public AttributeCondition createOneOfAttributeCondition(String localName,
                                                            String nsURI,
                                                            boolean specified,
                                                            String value)
        throws CSSException
    {
        return new SacAttributeCondition(org.w3c.css.sac.Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION, localName, nsURI, specified, value);
    }

    public AttributeCondition createBeginHyphenAttributeCondition(String localName,
                                                                  String namespaceURI,
                                                                  boolean specified,
                                                                  String value)
        throws CSSException
    {
        return new SacAttributeCondition(org.w3c.css.sac.Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION, localName, namespaceURI, specified, value);
    }

    /**
     * The namespace URI is not kept; only the class name takes part in matching.
     */
    public AttributeCondition createClassCondition(String namespaceURI, String value)
    	throws CSSException
    {
    	return new SacClassCondition(value);
    }

    public AttributeCondition createPseudoClassCondition(String namespaceURI,
                                                         String value)
        throws CSSException
    {
        // Ensure that this is a recognized pseudo class for the level of CSS currently active, otherwise 
        // we should throw an exception
        if (cssLevel.findPseudoClass(value) == null)
        {
          // The unknown name is substituted into the bundle's message pattern as its first
          // argument.
          throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR, MessageFormat.format(getBundle().getString("MSG_UNKNOWN_PSEUDO_CLASS"), value), null);
        }
        
        // The metadata is handed on so the condition can look up the pseudo-class definition
        // again.
        return new SacPseudoClassCondition(value, cssLevel);
    }

    public PositionalCondition createPositionalCondition(int position,
                                                         boolean typeNode,
                                                         boolean type)
        throws CSSException
    {
        // Only positions 0 and -1 are supported here.
        // CSS 3 structural conditions are created individually through createStructuralCondition.
        if ((position == 0 || position == -1) && !typeNode && !type)
        {
          // Position 0 becomes (0, true) and position -1 becomes (1, false): the absolute value is
          // the offset and the sign picks counting from the start or from the end.
          return (PositionalCondition)new SacPositionalCondition(Math.abs(position), position >= 0);
        }
        else
        {
          // Any other position, or a request to count by node type, is refused here.
          throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
        }
    }

    public org.w3c.css.sac.PositionalCondition createStructuralCondition(short type, int position, int repeating, boolean fromBegining, boolean ofType)
        throws CSSException
    {
      // Arguments are passed through without validation.
      return (PositionalCondition)new SacPositionalCondition(type, position, repeating, fromBegining, ofType);
    }

    public Condition createFunctionCondition(String functionName,
                                             String[] parameters)
        throws CSSException
    {
        // The base factory recognises no functions; the custom subclass handles its own names
        // first and falls back to this call for anything else.
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR, MessageFormat.format(getBundle().getString("MSG_UNKNOWN_FUNCTION"), functionName), null);
    }

    public NegativeCondition createNegativeCondition(Condition condition)
        throws CSSException
    {
        // not supported in CSS2
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    public Condition createOnlyChildCondition()
        throws CSSException
    {
        // not supported in CSS2
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    public Condition createOnlyTypeCondition()
        throws CSSException
    {
        // not supported in CSS2
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    public org.w3c.css.sac.ContentCondition createContentCondition(String data)
        throws CSSException
    {
        // not supported in CSS2
        throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }

    /**
     * Lets the parser ask whether a name is a pseudo-class at this level without having to catch
     * an exception.
     */
    public boolean isPseudoClass(String name)
    {
        return cssLevel.findPseudoClass(name) != null;
    }
    
    public AttributeCondition createBeginsExactlyAttributeCondition(String localName, 
                                                         String namespaceURI,
                                                         boolean specified,                                           
                                                         String value) throws CSSException
    {
      return new SacAttributeCondition((short) 20, localName, namespaceURI, specified, value);
    }
    
    public AttributeCondition createEndsExactlyAttributeCondition(String localName, 
                                                         String namespaceURI,
                                                         boolean specified,                                           
                                                         String value) throws CSSException
    {
      return new SacAttributeCondition((short) 21, localName, namespaceURI, specified, value);
    }
    
    public AttributeCondition createContainsAttributeCondition(String localName, 
                                                         String namespaceURI,
                                                         boolean specified,                                           
                                                         String value) throws CSSException
    {
      return new SacAttributeCondition((short) 22, localName, namespaceURI, specified, value);
    }
    
    /**
     * Factory for the custom level; only createFunctionCondition differs, adding functions that
     * the standard levels reject.
     */
    private static class CustomCSSSacConditionFactory
        extends SacConditionFactory
    {
        private CustomCSSSacConditionFactory()
        {
            super("http://xmlns.oracle.com/jdev/webapp/css");
        }
        
        public Condition createFunctionCondition(String functionName,
                                                 String[] parameters)
            throws CSSException
        {
            if ("undefined-property".equals(functionName))
            {
                return new UndefinedPropertyCondition(parameters);
            }
            if ("defined-property".equals(functionName))
            {
                return new DefinedPropertyCondition(parameters);
            }
            if ("normal-flow".equals(functionName))
            {
                return NormalFlowCondition.getInstance();
            }
            if ("inline-box".equals(functionName))
            {
                // With no argument the condition defaults to inline; with one, Boolean.valueOf
                // makes "true" in any letter case select inline and every other text select
                // non-inline.
                boolean isInline = true;
                if (parameters.length > 0)
                {
                    isInline = Boolean.TRUE.equals(Boolean.valueOf(parameters[0]));
                }
                return InlineDisplayCondition.getInstance(isInline);
            }
            if ("source".equals(functionName))
            {
                return new SourceNodeCondition(parameters);
            }
            // Unrecognised function names still produce the base factory's unknown-function error.
            return super.createFunctionCondition(functionName, parameters);
        }
    }

    /**
     * Loaded on first use and then kept for this factory, so the locale is fixed by the default in
     * force at that first call.
     */
    private ResourceBundle bundle;
    
    private ResourceBundle getBundle()
    {
        if (bundle == null)
        {
            bundle =
                    ResourceBundle.getBundle(CSSBundle.class.getName(), Locale.getDefault());
        }
        return bundle;
    }
}
