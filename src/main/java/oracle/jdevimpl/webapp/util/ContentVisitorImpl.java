/*
 * Serializes a content DOM tree as indented, tag-like text to a Writer. visitContent walks the
 * tree depth first, calling preAccept on a node, then recursing into its children, then calling
 * postAccept; the preVisit and postVisit overloads write start tags with attributes, end tags,
 * text, comments and processing instructions. The indentation depth is the static tabCount, raised
 * around each child loop, so every instance shares it. Nodes below a pre element get no
 * indentation or trailing line break, and written strings pass through normalizeEOL so their line
 * breaks match the chosen separator.
 */
package oracle.jdevimpl.webapp.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import oracle.bali.xml.grammar.Grammar;
import oracle.jdeveloper.xml.dtd.DtdRegistry;
import oracle.jdevimpl.webapp.grammar.GrammarUtils;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.AbstractContentVisitor;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.OCommentContent;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OProcessingInstruction;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;

/**
 * Visitor used to dump the DOM content to a writer
 */
public class ContentVisitorImpl extends AbstractContentVisitor {

  /**
   * Written once per level of tabCount before an indented line.
   */
  protected final static String TAB = "  ";

  protected Writer _mWriter;

  /**
   * Entity table taken from the HTML 4 loose grammar and used to expand entities in text nodes; it
   * is empty when the grammar cannot be loaded.
   */
  protected Map _mEntityMap;

  protected String eol = System.getProperty("line.separator");

  /**
   * While this is true, normalizeEOL returns strings unchanged; setEOL recomputes it.
   */
  private boolean usingUnixEOL = true;
  
  /**
   * When true, the sourceNode pseudo-attribute and the source comments before text are left out.
   */
  private final boolean _suppressSourceNodeRefs;

  /**
   * Static, so all visitors in the process share one depth counter.
   */
  protected static int tabCount;
  
  public ContentVisitorImpl (Writer writer) {
     this (writer, false);
  }
  
  public ContentVisitorImpl (Writer writer, boolean suppressSourceNodeRefs) {
    _mWriter = writer;
    _suppressSourceNodeRefs = suppressSourceNodeRefs;
    try {
      // An IOException from the grammar lookup falls back to an empty entity map, so construction
      // does not fail.
      Grammar grammar =
          DtdRegistry.getGrammarDefinition (null, "html",
                                            "http://www.w3.org/TR/html4/loose.dtd");
      _mEntityMap = GrammarUtils.getEntityValues (grammar);
    }
    catch (IOException ioExc) {
      _mEntityMap = Collections.EMPTY_MAP;
    }
  }

  /**
   * For example, setEOL("\r\n") makes normalizeEOL rewrite "\n", "\r" and "\r\n" each to "\r\n".
   */
  public void setEOL (String actualEOL) {
    eol = actualEOL;
    usingUnixEOL = "\n".equals (actualEOL);
  }

  /**
   * Depth rises only while a node's children are being visited, so children are indented one TAB
   * deeper than their parent, whose start and end tags share one level.
   */
  public void visitContent (ONode content) {
    content.preAccept (this);
    if (content.mayHaveChildren()) {
      int childCount = content.getChildCount();
      if (childCount > 0) {
        tabCount++;
        for (int i = 0; i < childCount; i++) {
          ONode child = content.getChildAt (i);
          visitContent (child);
        }
        tabCount--;
      }
    }
    content.postAccept (this);
  }

  //--------------------------------------------------------------------------
  //----- AbstractContentVisitor support
  //--------------------------------------------------------------------------
  public void preVisit (OElement element) {
    // Only ancestors are checked, so a pre element's own tag is still indented while everything
    // inside it keeps its whitespace.
    boolean inPre = insidePre (element);
    try {
      if (!inPre) {
        for (int i = 0; i < tabCount; i++)
          _mWriter.write (TAB);
      }
      _mWriter.write ("<" + normalizeEOL(element.getQualifiedName()));
      writeAttributes (element);
      if ( !_suppressSourceNodeRefs ) {
          writeSourceNodeRef(element);
      }
      _mWriter.write (">");
      if (!inPre)
        _mWriter.write (eol);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void postVisit (OElement element) {
    boolean inPre = insidePre (element);
    try {
      if (!inPre) {
        for (int i = 0; i < tabCount; i++)
          _mWriter.write (TAB);
      }
      _mWriter.write ("</" + normalizeEOL(element.getQualifiedName()) + ">");
      if (!inPre)
        _mWriter.write (eol);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void writeAttributes (OElement content) throws IOException {
    Iterator attributes = content.getElementAttributes();
    while (attributes.hasNext()) {
      OAttribute attr = (OAttribute)attributes.next();
      String name = normalizeEOL(attr.getQualifiedName());
      String value = normalizeEOL(attr.getValue());
      // A null value writes a bare attribute name, such as " checked".
      if (value != null)
        _mWriter.write (" " + name + "=\"" + value + "\"");
      else
        _mWriter.write (" " + name);
    }
  }

  protected void writeSourceNodeRef (ONode content) throws IOException {
    // Nodes without a source node are labelled "none".
    String source = "none";
    if (content.getSourceNode() != null) {
      source = content.getSourceNode().getNodeName();
    }
    _mWriter.write (" sourceNode=\"" + source + "\"");
  }

  public void preVisit (OTextContent text) {
    boolean inPre = insidePre (text);
    try {
      if (!inPre) {
        for (int i = 0; i < tabCount; i++)
          _mWriter.write (TAB);
      }
      // A text node has no tag, so its source reference goes into a comment in front of it.
      if ( !_suppressSourceNodeRefs ) {
          _mWriter.write("<!--");
          writeSourceNodeRef(text);
          _mWriter.write("-->");
      }
      
      // Line breaks are normalized before entity expansion, and the namespace comes from the
      // parent's content info, so the text node must have a parent.
      char[] textArray =
          MetadataUtils.expandEntities (normalizeEOL (text.getText()), null,
                                        _mEntityMap,
                                        text.getParent().getContentInfo().getNamespaceUri(),
                                        true);
      _mWriter.write(textArray);
      if (!inPre)
        _mWriter.write (eol);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Comments are neither indented nor checked for pre, and always end with the line separator.
   */
  public void preVisit (OCommentContent comment) {
    try {
      _mWriter.write ("<!--");
      String commentText = normalizeEOL(comment.getText());
      _mWriter.write (commentText);
      _mWriter.write ("-->" + eol);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void preVisit (OProcessingInstruction content) {
    try {
      boolean inPre = insidePre (content);
      if (!inPre) {
        for (int i = 0; i < tabCount; i++)
          _mWriter.write (TAB);
      }
      _mWriter.write ("<?");
      _mWriter.write (normalizeEOL(content.getTarget()));
      _mWriter.write (" ");
      _mWriter.write (normalizeEOL(content.getPIData()));
      _mWriter.write ("?>");
      if (!inPre)
        _mWriter.write (eol);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Processing instructions are written whole in preVisit, so nothing follows them.
   */
  public void postVisit (OProcessingInstruction content) {
  }

  protected boolean insidePre (ONode content) {
    // walk up DOM tree looking for pre element
    OElement parent = content.getParent();
    while (parent != null) {
      if (oracle.jdevimpl.webapp.model.content.MetadataUtils.getContentMetadataKey (parent) ==
          HtmlMetadataKeys.PRE_EL)
        return true;
      parent = parent.getParent();
    }

    return false;
  }

  /**
   * A two-state scan: status 0 copies characters, and status 1 means a '\r' was just seen. With
   * eol "\r\n", "a\rb" becomes "a\r\nb", while "a\r\nb" gives "a", then status 1, then eol on the
   * '\n', then "b". A null input returns null.
   */
  protected String normalizeEOL (String str) {
    StringBuffer buff = null;
    if (str != null) {
        if (usingUnixEOL)
          return str;
      buff = new StringBuffer (str.length());
      char[] line = str.toCharArray();
      int i = 0, status = 0;
      while (i < line.length) {
        switch (status) {
        case 0:
          if (line[i] == '\r')
            status = 1;
          else if (line[i] == '\n')
            buff.append (eol);
          else
            buff.append (line[i]);
          i++;
          break;
        case 1:
          if (line[i] == '\r') {
            status = 1;
          }
          else if (line[i] == '\n') {
            buff.append (eol);
            status = 0;
          }
          else { // line[i] is normal char
            buff.append (eol).append (line[i]);
            status = 0;
          }
          i++;
        }
      }
    }
    return buff != null ? buff.toString() : null;
  }
}
