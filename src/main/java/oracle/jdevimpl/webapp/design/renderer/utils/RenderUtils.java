package oracle.jdevimpl.webapp.design.renderer.utils;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.ide.model.Project;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.util.ModelUtil;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.xml.DomCommentFilter;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * RenderUtil contains static functions used by Renderers 
 * to the public.
 *
 */
public final class RenderUtils
{

  // Class Methods ......................................................

  /**
   * Returns the first Method with the given name that takes exactly one
   * parameter.
   * Note that this method may return a null instance of Method if no
   * match is found.  This method will return only the first method match.
   * <p />
   * @param methodArr <code>Method</code> array.
   * @param name of the desired method
   * @return instance of Method, may be null
   */
  public static Method findMethod ( Method[] methodArr,
                                    String name )
  {
    for (int i = 0; i < methodArr.length; i++)
    {
      Method method = methodArr[i];
      // Only methods with exactly one parameter qualify. Overloads with a different arity are
      // skipped even when the name matches.
      if (method.getParameterTypes().length == 1)
      {
        if (method.getName().equals (name))
        {
          return methodArr[i];
        }
      }
    }

    return null;
  }

  /**
   * Returns a Method whose parameter types match the specified classes.
   * Note that this method may return a null instance of Method if no
   * match is found.  This method will return only the first method match.
   * <p />
   * @param methodArr <code>Method</code> array.
   * @param name of the desired method
   * @param parmClassArray the wanted parameter types, or null for no parameters
   * @return instance of Method, may be null
   */
  public static Method findMethod ( Method[] methodArr,
                                    String name,
                                    @SuppressWarnings("unchecked") Class[] parmClassArray)
  {

    for (int i = 0; i < methodArr.length; i++)
    {
      Method method = methodArr[i];
      if (method.getName().equals (name))
      {
        @SuppressWarnings("unchecked") Class[] parameterTypes = method.getParameterTypes();

        // With no parameter types given, only the first method with this name is checked. If that
        // method takes parameters, the result is null, and later overloads are never looked at.
        if (parmClassArray == null)
        {
          if (parameterTypes.length == 0) return method;
          return null;
        }
        if (parameterTypes.length == parmClassArray.length)
        {
          boolean found = true;

          for (int j = 0; j < parameterTypes.length; j++)
          {
            // Types are compared with equals, so a subclass or a boxed or primitive counterpart
            // does not match.
            if (!parameterTypes[j].equals(parmClassArray[j]))
            {
              found = false;
              break;
            }
          }

          if (found)
          {
            return method;
          }
        }
      }

    }

    return null;
  }

  /**
   * @param docContext  DesignTimeDocumentContext
   * @param typeName The input type, possibly an abbreviation of a primitive class
   * @return The java class
   * @throws ClassNotFoundException
   */
  public static Class<?> getParamTypeClass(DesignTimeDocumentContext docContext, String typeName) throws ClassNotFoundException
  {
    Class<?> paramType;
    if (typeName.equals("boolean"))
    {
      paramType = boolean.class;
    }
    else if (typeName.equals("byte"))
    {
      paramType = byte.class;
    }
    else if (typeName.equals("int"))
    {
      paramType = int.class;
    }
    else if (typeName.equals("char"))
    {
      paramType = char.class;
    }
    else if (typeName.equals("double"))
    {
      paramType = double.class;
    }
    else if (typeName.equals("float"))
    {
      paramType = float.class;
    }
    else if (typeName.equals("long"))
    {
      paramType = long.class;
    }
    else
    {
      // Anything that is not one of these primitive names is loaded through the web app's context.
      // short is not handled above, so it is also passed to class loading.
      paramType = docContext.getDesignTimeWebApp().loadClassInContext(typeName);
    }
    return paramType;
  }

  /**
   * convenience method to convert a String value to its wrapper type.
   * @param paramType  the <code>Class</code> to be converted to
   * @param paramValue the string representation of the data. THIS PARAMVALUE
   * MAY BE AN EL EXPRESSION!
   */
  public static Object convertParamToType ( @SuppressWarnings("unchecked") final Class paramType,
                                            String paramValue)
  {
    if ( (paramType == boolean.class) ||
         (paramType == Boolean.class))
    {
      // If paramValue is null, we will return here Boolean(false)
      // this is the behaviour of the JSP Spec
      return Boolean.valueOf( paramValue );
    }
    else if ( (paramType == byte.class) ||
              (paramType == Byte.class))
    {
      // A null or empty value becomes 0 for every numeric type. Any other text that does not parse
      // throws a NumberFormatException.
      return ( (paramValue == null) || (paramValue.length() == 0)) ?
        new Byte( (byte) 0) : Byte.valueOf( paramValue );
    }
    else if ( (paramType == char.class) ||
              (paramType == Character.class))
    {
      // Only the first character is kept. For example, "xyz" becomes 'x'.
      return ( (paramValue == null) || (paramValue.length() == 0)) ?
        new Character( (char) 0) : new Character(paramValue.charAt(0));
    }
    else if ( (paramType == double.class) ||
              (paramType == Double.class))
    {
      return ( (paramValue == null) || (paramValue.length() == 0)) ?
        new Double(0.0) : Double.valueOf( paramValue );
    }
    else if ( (paramType == int.class) ||
              (paramType == Integer.class))
    {
      return ( (paramValue == null) || (paramValue.length() == 0)) ?
        new Integer(0) : new Integer(paramValue);
    }
    else if ( (paramType == float.class) ||
              (paramType == Float.class))
    {
      return ( (paramValue == null) || (paramValue.length() == 0)) ?
        new Float(0.0) : new Float(paramValue);
    }
    else if ( (paramType == long.class) ||
              (paramType == Long.class))
    {
      return ( (paramValue == null) || (paramValue.length() == 0)) ?
        new Long(0) : new Long(paramValue);
    }
    // Now try to convert to String if paramValue contains "<%="
    if ((paramValue != null) && (paramValue.indexOf("<%=") != -1))
    {
      // We cannot convert paramValue to paramType so make it null
      paramValue = null;
    }

    return paramValue;
  }


  /**
   * @param project the project the URL belongs to
   * @param url URL to check
   * @return true if the URL represents a JSP Tag File (.tag or .tagx)
   */

  public static boolean isJspTagFileNode(Project project, URL url)
  {
    if (URLFileSystem.isRegularFile(url))
    {
      String relSpec = getContextRelativeURL(project,url);
      if (!ModelUtil.hasLength(relSpec))
      {
        return false;
      }
      final String ext = URLFileSystem.getSuffix(url);
      // is this a valid JSP Tag File
      if ((relSpec.startsWith("/WEB-INF/tags/")) && (ext.equalsIgnoreCase(".tag") ||
                                                     ext.equalsIgnoreCase(".tagx")))
      {
        return true;
      }
    }
    return false;
  }

  //
  // Returns the URL relative to the project's HTML root directory, with a
  // leading slash.  Without an HTML root directory the path of the URL is
  // returned.
  //
  private static String getContextRelativeURL(Project project, URL url)
  {
    final URL appRoot = J2eeSettings.getInstance(project).getHtmlRootDirectory();

    if (appRoot == null)
    {
      return URLFileSystem.getPath(url);
    }
    else
    {
      final String relURL = URLFileSystem.toRelativeSpec(url, appRoot);
      // Adds the leading slash that the /WEB-INF/tags/ check expects.
      return "/" + relURL;
    }
  }

  /**
   * constructs the setter name from the passed-in property name.
   * For example, for "foo", returns "setFoo".
   */
  public static String getSetterName( String propertyName)
  {
    if ((propertyName == null) || (propertyName.length() == 0))
    {
      return null;
    }
    // Only the first character is upper-cased. For example, "foo" gives "setFoo" and "fOO" gives
    // "setFOO".
    String setterName =  "set" + propertyName.substring(0,1).toUpperCase() +
          propertyName.substring(1);
    return setterName;
  }

  /**
   * Underscores are dropped, and the letter after each one is upper-cased. For example, "foo_bar"
   * gives "FooBar". The first letter is also upper-cased because prevCh starts as '_'. A null
   * input gives "".
   */
  public static String capitalize(String attrName)
  {
    StringBuilder ret = new StringBuilder();
    if (attrName != null)
    {
      char prevCh = '_';
      for (int batIndex = 0; batIndex < attrName.length(); batIndex++)
      {
        char ch = attrName.charAt(batIndex);
        if (ch != '_')
        {
          if (prevCh == '_')
          {
            ret.append(Character.toUpperCase(ch));
          }
          else
          {
            ret.append(ch);
          }
        }
        prevCh = ch;
      }
    }
    return ret.toString();
  }
  
  /**
   * Replaces the matches of the LEFT, RIGHT, DQUOTE and HASH patterns of
   * <code>DesignTimeRenderer</code> in the string <code>text</code>.
   * @param   text text to escape
   * @return  the modified string where those matches have been replaced by <code>oracle.dte.left</code>,
   * <code>oracle.dte.right</code>, <code>oracle.dte.DQUOTE</code> and <code>oracle.dte.hash</code>.
   */
  public static String escape(
    final String text)
  {
    String result = text;
    
    // Replacements run in this order, and each one works on the output of the one before it.
    result = DesignTimeRenderer.LEFT_PATTERN.matcher(result).replaceAll("oracle.dte.left");
    result = DesignTimeRenderer.RIGHT_PATTERN.matcher(result).replaceAll("oracle.dte.right");
    result = DesignTimeRenderer.DQUOTE_PATTERN.matcher(result).replaceAll("oracle.dte.DQUOTE");
    result = DesignTimeRenderer.HASH_PATTERN.matcher(result).replaceAll("oracle.dte.hash");
    
    return result;
  }

  // Constructors .......................................................

  private RenderUtils()
  {
    super();
  }

  /**
   * return the tag class name associated with the given URI and local name.
   *
   * @param docContext
   *            current document being processed
   * @param uri
   *            the URI to search for
   * @param localName
   *            the local name of the tag
   * @return the tag class name, or null if not found.
   */
  public static String getQualifiedActionName(DesignTimeDocumentContext docContext,
                                              String uri, 
                                              String localName)
  {
    XmlKey xmlKey = ImmutableXmlKey.createElementKey(uri, localName);
    String tagClassName = DesignTimeWebAppMetadataUtils.getTagClass(docContext, xmlKey);

    return tagClassName;
  }


  

  /**
   * @param docContext  current document being processed
   * @param jspNode node to use
   * @return true if the node has no children, or only children accepted by
   * a <code>DomCommentFilter</code>
   */
  public static boolean emptyContainer(DesignTimeDocumentContext docContext, Node jspNode)
  {
    docContext.getXmlView().getXmlMetadataResolver().allowsChildren(jspNode);
  
    TreeTraversal treeTraversal = docContext.getXmlView().getTreeTraversal();
    int countChildren = treeTraversal.getChildCount(jspNode);
    // A node with children still counts as empty when every child passes DomCommentFilter. One
    // child that is not accepted makes it non-empty.
    boolean empty = (countChildren==0);
    if (!empty)
    {
      NodeFilter filter = new DomCommentFilter();
      Node child = treeTraversal.getFirstChild(jspNode);
      empty = true;
      while (child!=null)
      {
        if (filter.acceptNode(child)!=NodeFilter.FILTER_ACCEPT)
        {
          empty = false;
          break;
        }
        child = treeTraversal.getNextSibling(child);
      }
    }
    return empty;
  }
  
  public static boolean isCDATAVerbatim(Node jspNode)
    {
      if (jspNode == null)
      {
        return false;
      }
      String localName = jspNode.getLocalName();
      // Only the first child is checked. A verbatim element whose CDATA comes after other content
      // returns false.
      if ("verbatim".equals(localName))
      {
        Node firstChild = jspNode.getFirstChild();
        if (firstChild != null && Node.CDATA_SECTION_NODE == firstChild.getNodeType())
        {
          return true;
        }
      }
      return false;
    }

  // Adds the editor's disabled class to the view nodes of the given
  // source node whose content type is 1
  @SuppressWarnings("unchecked")
  public static void disableViewNodes(OViewDocument viewDoc, Node sourceNode)
  {
    List<ONode> viewNodes = null;
    Object result = viewDoc.getViewNodesFromSourceNode(sourceNode);
    if (result != null)
    {
      // The view lookup returns either a single ONode or a List of them. A single node is wrapped
      // so that both cases go through the same loop.
      if (result instanceof ONode)
      {
        viewNodes = new ArrayList<ONode>(1);
        viewNodes.add((ONode)result);
      }
      else
      {
        viewNodes = (List)result;
      }
      for (ONode viewNode : viewNodes)
      {
        if (viewNode.getOContentType() == 1)
        {
          oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.addNodeClass(viewNode,
              "_oracleJdevWebAppEditorDisabled");
        }
      }
    }
    
  }


}
