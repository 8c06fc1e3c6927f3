package oracle.jdevimpl.webapp.fixer;

public interface Fixer
{
  /**
   * Return codes of ignoreExtraEndTag; AbstractFixer always returns DONOT_IGNORE_END_TAG.
   */
  final short DONOT_IGNORE_END_TAG  = 0;
  final short IGNORE_END_TAG = 1;
  final short NORMALLY_PROCESS_END_TAG = 2;
  final short FORCE_END_TAG = 3; 
  
    /**
   * insertMissingContainerElements is used to insert container elements
   * missing around the given tag.
   *
   */
  public void insertMissingContainerElements(String targetNamespace,
                                             String currPrefix,
                                             String localName,
                                             String qualifiedName)
                                             throws Exception;
																						 
  /**
   * TagBalancer is used check the tags and sets the current expected parents of
   * the tag
   *
   */
	public boolean tagBalancer(String prefix,
														 String localName,
														 String qualifiedName, 
														 String expandedName);

    /**
   * checkSwappedTags is used to check whether the given tag was swapped
   * with another one.
   *
   */
  public String checkSwappedTags(String qualifiedName) throws Exception;
	
    /**
   * ForceEndTag is used to get parser to consider current children of
   * current element as a child of parent - thereby forcing an endtag
   *
   */
  public boolean forceEndTag(String currTargetNamespace,
                             String currPrefix,
                             String currLocalName,
                             String currQualifiedName,
                             String tagName,
                             String tagQualifiedName) throws Exception;

  
  /**
   * Returns true when missing end tags were handled; AbstractFixer always returns false.
   */
  public boolean fixMissingEndTags(String targetNamespace,
                                  String tagExpandedName, 
                                  String tagQualifiedName) throws Exception;


  /**
   * Returns true when an extra empty end tag should be dropped; AbstractFixer always returns
   * false.
   */
  public boolean ignoreExtraEmptyEndTag(String targetNamespace,
                                  String tagExpandedName, 
                                  String tagQualifiedName) throws Exception;
 
 
  /**
   * Returns one of the end-tag codes declared above.
   */
  public short ignoreExtraEndTag(String targetNamespace,
                                  String tagExpandedName, 
                                  String tagQualifiedName) throws Exception;


}
