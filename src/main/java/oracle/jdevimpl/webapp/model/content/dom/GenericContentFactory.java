package oracle.jdevimpl.webapp.model.content.dom;

import java.util.HashMap;
import java.util.Map;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.jdevimpl.webapp.model.content.ContentFactory;

/**
 This Content factory is used for creating any content.
 The factory is retrieved using the method getInstance.

 Implementation:
 - For well-known static tag names, the mapping to the content class is stored in a table.
 - For other tags, it returns a LeafElement for EMPTY elements and a ContainerElement otherwise.
 */

public class GenericContentFactory implements ContentFactory
{
  /**
   * Lazily created without synchronization, so two threads racing on the first call may each build
   * an instance; the factory holds only a fixed table, so either works.
   */
  private static ContentFactory instance;
  
  public static ContentFactory getInstance()
  {
    if( instance == null)
      instance = new GenericContentFactory();

	  return instance;
  }
  /**
   * The hash table for the constant values
   */
  private final Map _mTagToClass = new HashMap();

  /**
   * Private so the single instance from getInstance is the only one; "+" and "-" are internal keys
   * for the fallback container and leaf classes.
   */
  private GenericContentFactory()
  {
    // Specialize base tag class
    _mTagToClass.put("#text", TextContent.class);
    _mTagToClass.put("#comment", CommentContent.class);
    _mTagToClass.put("xml-pi", ProcessingInstruction.class);
    _mTagToClass.put("xml", LeafElement.class);
    _mTagToClass.put("+", ContainerElement.class);
    _mTagToClass.put("-", LeafElement.class);
  }

  /**
   Create a new instance of GenericNode where:
   * if the tag name is well known, use its mapped class
   * else if the Grammar has correct info about this tag, find if it is an EMPTY type
   * else return a base Tag (ContainerElement or LeafElement)
   *
   * @param tagName The name of the element to create.
   * @param namespace The namespace of the element to create.
   * @param gr The grammar resolver, may be null.
   *
   * @return The new GenericNode, or null if it could not be created.
   */
  public GenericNode create(String tagName, String namespace, GrammarResolver gr) 
  {
    return createImpl(tagName, namespace, gr);
  }

 // The grammar resolver is used to find the ElementDef and whether the element is EMPTY.
 // gr can also be null. In this event, empty is false and a container element is created.
    private GenericNode createImpl(String tagName, String namespace, GrammarResolver gr) 
    {
    	// A known tag keeps its own mapping; any other tag is replaced by "+" or "-" so the lookup
    	// below always finds a class.
    	if ( !_mTagToClass.containsKey(tagName) ) 
    	{
    		Grammar grammar = gr != null ? gr.getGrammarForNamespace(namespace) : null;
    		ElementDef elementDef = grammar != null ? grammar.getElementDefByName(tagName) : null;
    		// variety 6 marks an EMPTY element
    		boolean empty = elementDef == null ? false : elementDef.getType().getVariety() == 6;
    		tagName = empty ? "-" : "+";           
    	}

    	Class clazz = (Class) _mTagToClass.get(tagName);

    	// A class that cannot be instantiated yields null instead of an exception, so callers must
    	// handle a null node.
    	return instantiate(clazz);
    }

  private static GenericNode instantiate(Class clazz) {
    if (clazz == null)
    	return null;
     
    GenericNode content = null;
    
    try 
    {
    	content = (GenericNode) clazz.newInstance();
    }
    catch (Exception ex) 
    {
    }
    
    return content;
    }
}
