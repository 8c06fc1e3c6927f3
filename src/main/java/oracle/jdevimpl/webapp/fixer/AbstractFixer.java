/*
 * Base Fixer for an XML context. The Fixer callbacks here do nothing or return a neutral answer
 * (false, null or DONOT_IGNORE_END_TAG), and subclasses override the ones they need. The rest is
 * shared logic. The metadata lookups read '|'-separated name lists from the MetadataExceptions
 * tables, keyed by upper-cased names, and compare without regard to case. Container inference
 * walks grammar parent definitions upward from a tag toward a test element:
 * getMissingNestedContainerElements calls getMissingContainerElements once per level and keeps a
 * stack of FixerState so it can back out of dead ends. The ONode helpers pass tree edits straight
 * to the parent node.
 */
package oracle.jdevimpl.webapp.fixer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.model.XmlContext;
import oracle.jdevimpl.webapp.grammar.GrammarQueryUtil;
import oracle.jdevimpl.webapp.grammar.GrammarUtils;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataExceptions;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.util.ObjectArray;

public abstract class AbstractFixer implements Fixer
{
  /**
   * Set once by the constructor and used only to reach the grammar resolver that the grammar
   * queries below need.
   */
  private XmlContext _xmlContext;

  protected AbstractFixer(XmlContext xmlContext) {
    _xmlContext = xmlContext;
  }
  
  /**
   * Returns the grammar resolver of the XML context.
   */
  public GrammarResolver getGrammarResolver()
  {
    // Not cached; each call asks the context again.
    return _xmlContext.getGrammarResolver();
  }
  

  /**
   * Default is a no-op, so a subclass that inserts nothing needs no override.
   */
  public void insertMissingContainerElements(String targetNamespace,
                                             String currPrefix,
                                             String localName,
                                             String qualifiedName) throws Exception
  {
  }
	
	public boolean tagBalancer(String prefix,
  													 String localName,
  													 String qualifiedName, 
  													 String expandedName){
  	  	// False means no balancing was done.
  	  	return false;
  }

  public String checkSwappedTags(String tagName) throws Exception{
      // Null means no swapped tag was found.
      return null;
  }

  public boolean forceEndTag(String currTargetNamespace,
                             String currPrefix,
                             String currLocalName,
                             String currQualifiedName,
                             String matchTargetNamespace,
                             String matchExpandedName) throws Exception
  {
      // False leaves the current element open; nothing is forced closed.
      return false;
  }


  public boolean fixMissingEndTags(String targetNamespace, 
		                               String localName,
                                   String qualifiedName) throws Exception
  {
    // False means missing end tags were not fixed.
    return false;
  }


  public boolean ignoreExtraEmptyEndTag(String targetNamespace,
                                        String matchLocalName, 
                                        String matchQualifiedName) throws Exception
  {
    // False means the extra empty end tag is not ignored.
    return false;
  }

  public short ignoreExtraEndTag(String targetNamespace,
                                        String matchLocalName, 
                                        String matchQualifiedName) throws Exception{
    // DONOT_IGNORE_END_TAG (0) keeps the end tag in normal processing.
    return Fixer.DONOT_IGNORE_END_TAG;
  }
  
  /**
   * For the "jsp" prefix the qualified name is returned, built as
   * prefix:localname if qName carries no prefix; otherwise the local
   * name is returned.
   */
  public String getName(String targetns, 
                        String na, 
                        String qName)
  {
    // Example: targetns "jsp", na "include", qName "include" gives "jsp:include". With qName
    // already "jsp:include" the name is kept as given. Any other or null namespace returns na
    // unchanged.
    String tmpname = qName;
    if (targetns != null && targetns.length() > 0)
    {
      if(na.equals(qName)) tmpname = targetns + ":" + na;  
    }
    // The comparison ignores case, so "JSP" also takes the qualified form.
    if(targetns != null && targetns.equalsIgnoreCase("jsp")) return tmpname;
    
    return na;
  }
  
  public void applyAttributesToInsertedElement(String ref)
  {
  }


  public boolean metadataExceptionMinusAny(final String currentNS,
                                           final String currentLN,
                                           final String targetNS,
                                           final String localName)
  {
    // Only applies when no target namespace is given; otherwise the result is always false.
    if (targetNS == null || targetNS.length() == 0)
    {
      String expNm = "";
      // Unlike metadataException, neither a value of "ANY" nor the table's "ANY" key gets special
      // treatment. "ANY" is just one more token here, so it only matches a local name "any".
      if ((expNm = (String)MetadataExceptions.parserMetadataExceptions.get(currentLN.toUpperCase())) != null)
      {
        StringTokenizer t2 = new StringTokenizer(expNm, "|");
        while (t2.hasMoreTokens())
        {
          String expNmx = t2.nextToken();
          // For a value such as "TR|TD" and localName "td", the second token matches and the
          // result is true.
          if (expNmx.equalsIgnoreCase(localName)) return true;
        }
      }
    }
    return false;
  }
  
  
  public boolean metadataException(final String currentNS,
                                   final String currentLN, 
                                   final String targetNS,
                                   final String localName)
  {
    // Rules apply only when targetNS is null or empty. Three checks follow in order: a whole-entry
    // "ANY", the per-element list, and the global "ANY" list.
    if (targetNS == null || targetNS.length() == 0)
    {
      String expNm = (String)MetadataExceptions.parserMetadataExceptions.get(currentLN.toUpperCase());
      if (expNm != null)
      {
        // This test is case-sensitive, while the token checks below ignore case. An entry of
        // exactly "ANY" lets currentLN hold any local name.
        if (expNm.equals("ANY")) return true;
        StringTokenizer t2 = new StringTokenizer(expNm, "|");
        while (t2.hasMoreTokens())
        {
          String expNmx = t2.nextToken();
          if (expNmx.equalsIgnoreCase(localName)) return true;
        }
      }
      // Reached when the per-element entry is missing or none of its tokens matched.
      if ((expNm = (String)MetadataExceptions.parserMetadataExceptions.get("ANY")) != null)
      {
        StringTokenizer t2 = new StringTokenizer(expNm, "|");
        while (t2.hasMoreTokens())
        {
          String expNmx = t2.nextToken();
          // A name on the global list is allowed unless the negation table for currentLN lists it.
          // For example, if the global list holds "script" and the negation entry for currentLN
          // also holds "script", the result is false.
          if (expNmx.equalsIgnoreCase(localName)) return !metadataNegation(currentLN, localName);
        }
      }
    }
    return false;
  }


  public boolean metadataNegation(final String localName,
                                  final String matchLN)
  {
    // The key is the upper-cased element name, so lookups ignore the caller's case. The match name
    // is compared to each token without regard to case.
    final String expNm = (String)MetadataExceptions.parserMetadataNegations.get(localName.toUpperCase());
    if (expNm != null)
    {
      final StringTokenizer t2 = new StringTokenizer(expNm, "|");
      while (t2.hasMoreTokens())
      {
        final String expNmx = t2.nextToken();
        if (expNmx.equalsIgnoreCase(matchLN)) return true;
      }
    }  
    return false;
  }


  /**
   * Collects the chain of containers needed between tagElementDef and testElementDef, nearest to
   * the tag first. The chain excludes both ends. An empty result means no chain was found. Each
   * emitted container has a matching FixerState on objStack, so the array and the stack stay the
   * same size.
   */
  public ObjectArray getMissingNestedContainerElements( Grammar grammar,
                                              String fixerType,
                                               ElementDef tagElementDef,
                                               Grammar testGrammar,                                               
                                               ElementDef testElementDef,
                                               boolean oneNamespace) throws Exception
  {
    // lastTestedElementDef holds the container just removed by backtracking, so that an immediate
    // repeat of it is not emitted again.
    ElementDef intermediateTagElementDef =  null,
               lastTestedElementDef = null;
    
    ObjectArray returnObjectArray = new ObjectArray();
    
    // no containers are inferred for the html element itself
    if (tagElementDef.getName().equalsIgnoreCase(HtmlMetadataKeys.HTML_EL_NAME))
      return returnObjectArray;

    Stack objStack = new Stack();
    // mContext records how far the current level's parent scan got, so a later call resumes past
    // parents already tried.
    FixerState mContext = new FixerState(); 
      
    intermediateTagElementDef = tagElementDef;
      
    // The loop ends when the test element may hold the current one by exception, when the search
    // reaches testElementDef or returns to the tag, or when backtracking runs out.
    for (;;)
    {
      if (metadataException("", testElementDef.getName(),
                             "", 
                             intermediateTagElementDef.getName())) break;
      
      intermediateTagElementDef  =
                  getMissingContainerElements(grammar,                                             
                                              fixerType,
                                              intermediateTagElementDef,
                                              testGrammar,                                              
                                              testElementDef, mContext);
      
      // When testElementDef itself comes back as a parent, the chain is complete; testElementDef
      // is not added to the result.
      if (intermediateTagElementDef == testElementDef || intermediateTagElementDef == tagElementDef) break;
      
      if (intermediateTagElementDef != null)
      {
        if (returnObjectArray.contains(intermediateTagElementDef))
        {
          // the container was already emitted in this pass, so the
          // chain loops: if it is the first one nothing is inserted,
          // otherwise continue from the last emitted container
         
          ElementDef test = (ElementDef)returnObjectArray.elementAt(0);
          // If the repeat is the first container, the chain loops back to the start and nothing is
          // inserted.
          if (test == intermediateTagElementDef)
            return new ObjectArray();
          intermediateTagElementDef =  (ElementDef)returnObjectArray.lastElement();
          // Otherwise the search restarts from the last emitted container with its current state.
          continue;
        }
        if (intermediateTagElementDef != lastTestedElementDef) 
        {          
          // we have a new implied parent record the stack conditions
          // in case we need to return at a later time (indicating
          // we've hit a fruitless invalid implied tree and bailing)
          
          returnObjectArray.addElement(intermediateTagElementDef);
          // The finished level's state is saved, and the next level's parent scan starts fresh at
          // index -1.
          objStack.push(mContext);
          mContext = new FixerState();
        }
            
        // Cleared after any non-null answer, so the guard only blocks an answer that repeats right
        // after a backtrack.
        lastTestedElementDef = null;        
      }
      else
      {
        // An empty stack means nothing was emitted, so an empty array is returned.
        if (objStack.empty()) break;
            
        // Restores the scan state of the level that produced the container being dropped, so that
        // level continues with its next parent.
        mContext = (FixerState)objStack.pop();
        
        // drop the last emitted container and remember it so it is
        // not emitted again
        
        int i = returnObjectArray.size();
        
        // With one container left, it is kept and returned instead of removed. Example: the result
        // is [A], the search above A finds nothing, the stack pops, and [A] is returned.
        if (i < 2) break;
              
        // Pre-decrement: with size 3, the element at index 2 (the last one) is taken.
        lastTestedElementDef =  (ElementDef)returnObjectArray.elementAt(--i);
        returnObjectArray.removeElementAt(i);
        
        // continue from the previous container
        
        intermediateTagElementDef =  (ElementDef)returnObjectArray.lastElement();
      }
    }
      
    return(returnObjectArray);
  }
  
  public boolean isFixerException(String currTemplateName,
                                  final String testTemplateName)
  {
    String expNm = null;
    // Looked up by the upper-cased test template name, then under the "ANY" key. Unlike
    // metadataException, a match under "ANY" is not checked against the negation table.
    if ((expNm = (String)MetadataExceptions.fixerMetadataExceptions.get(testTemplateName.toUpperCase())) != null)
    {
      StringTokenizer t2 = new StringTokenizer(expNm, "|");
      while (t2.hasMoreTokens())
      {
        String expNmx = t2.nextToken();
        if (expNmx.equalsIgnoreCase(currTemplateName)) return true;
      }
    }
    if ((expNm = (String)MetadataExceptions.fixerMetadataExceptions.get("ANY")) != null)
    {
      StringTokenizer t2 = new StringTokenizer(expNm, "|");
      while (t2.hasMoreTokens())
      {
        final String expNmx = t2.nextToken();
        if (expNmx.equalsIgnoreCase(currTemplateName)) return true;
      }
    }
    
    return false;
  }
    
  /**
   * Only computes the chain; nothing is changed here. The chain is returned only if its outermost
   * container can sit directly in testElementDef, either by metadata exception or by grammar;
   * otherwise an empty array is returned.
   */
  public ObjectArray insertMissingNestedContainerElements(Grammar grammar,
                                                          String fixerType,
                                                          ElementDef tagElementDef,
                                                          Grammar testGrammar,
                                                          ElementDef testElementDef,
                                                          boolean oneNamespace) throws Exception
  {  
    ObjectArray nestedContainers =  getMissingNestedContainerElements(grammar,
                                                                      fixerType, 
                                                                      tagElementDef,  
                                                                      testGrammar,
                                                                      testElementDef,
                                                                      oneNamespace); 

    if (0 == nestedContainers.size()) return(nestedContainers);
    // The last element is the outermost container, the one that would become the direct child of
    // testElementDef.
    ElementDef tstElementDef = (ElementDef)nestedContainers.elementAt(nestedContainers.size() - 1);

    if (metadataException("", testElementDef.getName(), "", tstElementDef.getName()) ||
        GrammarQueryUtil.canBeParent(this.getGrammarResolver(), 
                                     testElementDef, 
                                     tstElementDef) == true)
        return(nestedContainers);

    return(new ObjectArray());
  }

    
  protected boolean canContainBlockElement(ElementDef testElementDef)
  {
    // True when testElementDef lists any child element in blocks, other than object, map and
    // iframe. A null child collection gives false.
    Collection specialMatchList = testElementDef.getElementDefs();
    boolean specialDialog = false;
    if (specialMatchList != null)
    {
      final Iterator specialIterator = specialMatchList.iterator();
      while (specialIterator.hasNext())
      {
        final String objectname = ((ElementDef)specialIterator.next()).getName();
        // These three are skipped even though object and map are in blocks, so they alone never
        // make the result true.
        if (objectname.equalsIgnoreCase(HtmlMetadataKeys.OBJECT_EL_NAME) || 
            objectname.equalsIgnoreCase(HtmlMetadataKeys.MAP_EL_NAME) ||
            objectname.equalsIgnoreCase(HtmlMetadataKeys.IFRAME_EL_NAME)) continue;

        // The name is lower-cased before the lookup, so a match needs the blocks entries to be
        // lower case.
        if (blocks.contains(objectname.toLowerCase()))
        {
          specialDialog = true;
          break;
        }
      }
    }
    return(specialDialog);
  }
 
  /**
   * This and the helpers below forward to the ONode method of the same name on the parent,
   * returning its result where there is one.
   */
  protected void appendChildTo( ONode viewParent, ONode newViewChild)
  {
  	viewParent.appendChildTo( newViewChild);
  }
  
  protected void replaceChild(ONode viewParent, 
                              ONode oldViewChild, 
                              ONode newViewChild)
  {
    viewParent.replaceChild(oldViewChild, newViewChild);
  }
  
  
  protected void replaceChildAt(ONode viewParent, 
                                ONode viewChild,
                                int index)
  { 
    viewParent.replaceChildAt(viewChild, index);
  }

  
  protected void insertChildAt(ONode viewParent, 
                               ONode viewChild,
                               int index)
  { 
    viewParent.insertChildAt(viewChild, index);
  }

  
  protected ONode removeChildAt(ONode viewParent, int index)
  {
    return viewParent.removeChildAt(index);
  }
  
  
  protected ONode removeChild(ONode viewParent, 
                              ONode viewChild)
  {
    return viewParent.removeChild(viewChild);
  }
  
  /***************************************************************************
   * INTERNAL CLASS SUPPORT
   **************************************************************************/
  
  static class FixerState
  {
    /**
     * Scan positions for the two passes of getMissingContainerElements. A value of -1 means no
     * parent has been examined, so the next scan starts at the first one. implicit records which
     * pass gave the last answer.
     */
    int  implicitStartIndex = -1, explicitStartIndex = -1;  
    boolean implicit = false;
  }
  
    /***************************************************************************
   * PRIVATE SUPPORT
   **************************************************************************/

  /**
   * Finds a parent element of tagElementDef that may be inserted below
   * testElementDef. Parents with an optional start tag are tried first,
   * then parents with a required start tag; the position reached in
   * each pass is kept in the given state.
   */
  ElementDef getMissingContainerElements(Grammar grammar,
                                      String fixerType, 
                                      ElementDef tagElementDef,
                                      Grammar testGrammar, 
                                      ElementDef testElementDef,
                                      FixerState mContext) throws Exception
    {
      
      // Null tells the caller this level is a dead end, which makes it backtrack.
      if (tagElementDef == null || tagElementDef.getParentElementDefs() == null)
        return(null);

      ElementDef retVal = null;
      // Resuming by index requires getParentElementDefs to return the same order on every call.
      Iterator parents = tagElementDef.getParentElementDefs().iterator();      
      // index is reset before each skip loop, so each pass skips from the start of the list.
      int index = -1;
      if (parents != null)
      {
        // Skips the parents already examined. With implicitStartIndex 2, the index goes from -1 to
        // 2, skipping three parents, so the fourth parent is examined next.
        for (;index < mContext.implicitStartIndex && parents.hasNext(); index++) parents.next();
 
        while (parents.hasNext()) 
        {
          // The index is advanced before the parent is tested, so a parent returned now is skipped
          // when the scan resumes.
          mContext.implicitStartIndex++;
          retVal = (ElementDef)parents.next();        
          // Finding the test element itself ends the whole chain search in the caller.
          if (retVal == testElementDef) return retVal;

          // First pass: a parent whose start tag may be omitted, other than the tag itself, is
          // accepted if it can appear anywhere below testElementDef.
          if (retVal != tagElementDef &&
             ((GrammarUtils.isStartTagRequired(getGrammarResolver(), retVal.getTargetNamespace(), retVal.getName()) == false) &&  
             GrammarQueryUtil.canBeAncestor(getGrammarResolver(), testElementDef, retVal) == true)) 
          {
            mContext.implicit = true;
            return(retVal);
          }
        } 
        
        // Second pass: a fresh iterator, skipped ahead by explicitStartIndex, considers only
        // parents whose start tag is required.
        parents = tagElementDef.getParentElementDefs().iterator();
        index = -1;
        
        for (;index < mContext.explicitStartIndex && parents.hasNext(); index++) parents.next();        
        
        while (parents.hasNext()) 
        {
          mContext.explicitStartIndex++;          
          retVal = (ElementDef)parents.next();  
          if (retVal == testElementDef) return retVal;
          if (retVal == tagElementDef) continue;
          // Parents with an optional start tag were already handled in the first pass.
          if (GrammarUtils.isStartTagRequired(getGrammarResolver(), retVal.getTargetNamespace(), retVal.getName()) == false) continue;
          
          boolean x = (GrammarUtils.isStartTagRequired(getGrammarResolver(), 
                                                       retVal.getTargetNamespace(), 
                                                       retVal.getName())) &&
                      (GrammarUtils.isEndTagRequired(getGrammarResolver(), 
                                                     retVal.getTargetNamespace(),
                                                     retVal.getName()));

          boolean y = (GrammarUtils.isStartTagRequired(getGrammarResolver(), 
                                                       testElementDef.getTargetNamespace(), 
                                                       testElementDef.getName())) &&
                      (GrammarUtils.isEndTagRequired(getGrammarResolver(), 
                                                     testElementDef.getTargetNamespace(),
                                                     testElementDef.getName()));                            
          
          // z is true only when the candidate and the test element both require start and end
          // tags; a grammar-allowed parent is then refused.
          boolean z = (x && y);  
          
          boolean r = false;       
          
          // An html or body test element accepts any remaining candidate.
          if (testElementDef.getName().equalsIgnoreCase(
                                 HtmlMetadataKeys.HTML_EL_NAME)) r = true;          
          if (testElementDef.getName().equalsIgnoreCase(
                                 HtmlMetadataKeys.BODY_EL_NAME)) r = true;
          
          // && binds tighter than ||, so this reads (canBeParent && !z) || exception-without-ANY
          // || r.
          if (GrammarQueryUtil.canBeParent(this.getGrammarResolver(), testElementDef, retVal) == true && 
              !z                                            || 
              this.metadataExceptionMinusAny("", 
                                             testElementDef.getName(), 
                                             "", 
                                             retVal.getName()) || 
              (r)) 
          {
            mContext.implicit = false;
            // By precedence, ol and menu candidates are always replaced by ul, and dir is replaced
            // only when the tag is li.
            if (retVal.getName().equalsIgnoreCase(HtmlMetadataKeys.OL_EL_NAME) ||
                retVal.getName().equalsIgnoreCase(HtmlMetadataKeys.MENU_EL_NAME) ||
                retVal.getName().equalsIgnoreCase(HtmlMetadataKeys.DIR_EL_NAME) && 
                tagElementDef.getName().equalsIgnoreCase(HtmlMetadataKeys.LI_EL_NAME))
                  retVal = grammar.getElementDefByName(HtmlMetadataKeys.UL_EL_NAME);
            
            // A th candidate below a tr test element is replaced by td.
            if (retVal.getName().equalsIgnoreCase(HtmlMetadataKeys.TH_EL_NAME) &&
                testElementDef.getName().equalsIgnoreCase(HtmlMetadataKeys.TR_EL_NAME))
                  retVal = grammar.getElementDefByName(HtmlMetadataKeys.TD_EL_NAME);
            
            return retVal;
          }
        }

        // Fallback after both passes: a tag with exactly one possible parent uses it when the
        // grammar allows it as parent. This is not counted in the state, so later calls can return
        // it again.
        int size = tagElementDef.getParentElementDefs().size();

        // a single possible parent is used if it can contain the tag
        if (1 == size) 
        {
          parents = tagElementDef.getParentElementDefs().iterator();
          retVal = (ElementDef) parents.next();
          if (GrammarQueryUtil.canBeParent(this.getGrammarResolver(), retVal, tagElementDef) == true)
          {
            mContext.implicit = false;
            return(retVal);
          }
        } 
      }
      return(null);
    }

  /**
   * Block-level element names checked by canContainBlockElement. The set is static, so every fixer
   * shares it, and the repeated body entry is stored once.
   */
  protected static Set blocks = new HashSet<>();

  static
  {
    blocks.add(HtmlMetadataKeys.HTML_EL_NAME);
    blocks.add(HtmlMetadataKeys.BODY_EL_NAME);
    blocks.add(HtmlMetadataKeys.HEAD_EL_NAME);
    blocks.add(HtmlMetadataKeys.META_EL_NAME);
    blocks.add(HtmlMetadataKeys.TITLE_EL_NAME);
    blocks.add(HtmlMetadataKeys.STYLE_EL_NAME);
    blocks.add(HtmlMetadataKeys.LINK_EL_NAME);
    blocks.add(HtmlMetadataKeys.BODY_EL_NAME);
    blocks.add(HtmlMetadataKeys.OBJECT_EL_NAME);
    blocks.add(HtmlMetadataKeys.FRAME_EL_NAME);
    blocks.add(HtmlMetadataKeys.FRAMESET_EL_NAME);
    blocks.add(HtmlMetadataKeys.NOFRAMES_EL_NAME);
    blocks.add(HtmlMetadataKeys.MAP_EL_NAME);
    blocks.add(HtmlMetadataKeys.AREA_EL_NAME);
    blocks.add(HtmlMetadataKeys.CENTER_EL_NAME);
    blocks.add(HtmlMetadataKeys.DIR_EL_NAME);
    blocks.add(HtmlMetadataKeys.MENU_EL_NAME);
    blocks.add(HtmlMetadataKeys.ADDRESS_EL_NAME);
    blocks.add(HtmlMetadataKeys.P_EL_NAME);
    blocks.add(HtmlMetadataKeys.PRE_EL_NAME);
    blocks.add(HtmlMetadataKeys.DIV_EL_NAME);
    blocks.add(HtmlMetadataKeys.BLOCKQUOTE_EL_NAME);
    blocks.add(HtmlMetadataKeys.H1_EL_NAME);
    blocks.add(HtmlMetadataKeys.H2_EL_NAME);
    blocks.add(HtmlMetadataKeys.H3_EL_NAME);
    blocks.add(HtmlMetadataKeys.H4_EL_NAME);
    blocks.add(HtmlMetadataKeys.H5_EL_NAME);
    blocks.add(HtmlMetadataKeys.H6_EL_NAME);
    blocks.add(HtmlMetadataKeys.HR_EL_NAME);
    blocks.add(HtmlMetadataKeys.DD_EL_NAME);
    blocks.add(HtmlMetadataKeys.DL_EL_NAME);
    blocks.add(HtmlMetadataKeys.DT_EL_NAME);
    blocks.add(HtmlMetadataKeys.UL_EL_NAME);
    blocks.add(HtmlMetadataKeys.OL_EL_NAME);
    blocks.add(HtmlMetadataKeys.LI_EL_NAME);
    blocks.add(HtmlMetadataKeys.TABLE_EL_NAME);
    blocks.add(HtmlMetadataKeys.THEAD_EL_NAME);
    blocks.add(HtmlMetadataKeys.TBODY_EL_NAME);
    blocks.add(HtmlMetadataKeys.TFOOT_EL_NAME);
    blocks.add(HtmlMetadataKeys.TR_EL_NAME);
    blocks.add(HtmlMetadataKeys.TH_EL_NAME);
    blocks.add(HtmlMetadataKeys.TD_EL_NAME);
    blocks.add(HtmlMetadataKeys.COLGROUP_EL_NAME);
    blocks.add(HtmlMetadataKeys.COL_EL_NAME);
    blocks.add(HtmlMetadataKeys.CAPTION_EL_NAME);
    blocks.add(HtmlMetadataKeys.FORM_EL_NAME);
    blocks.add(HtmlMetadataKeys.FIELDSET_EL_NAME);
    blocks.add(HtmlMetadataKeys.LEGEND_EL_NAME);
    blocks.add(HtmlMetadataKeys.OPTION_EL_NAME);
    blocks.add(HtmlMetadataKeys.OPTGROUP_EL_NAME);
  }
}
