/*
 * Debugging helpers that write a content DOM to a file, the console or a given Writer through
 * ContentVisitorImpl, optionally adding computed CSS per element or saving linked stylesheet text
 * beside the dump. Other helpers print a node's ancestor path, join the text of text nodes under a
 * node and count nodes. When Debug.DEBUG_VIEW_DUMP_2_SYSOUT is set, file output goes to System.out
 * instead, and that stream is flushed but never closed. Errors are printed rather than thrown, so
 * callers get no signal that a dump failed.
 */
package oracle.jdevimpl.webapp.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;

import oracle.ide.util.FastStringBuffer;
import oracle.jdevimpl.webapp.model.content.dom.ODocument;
import oracle.jdevimpl.webapp.model.content.dom.ODocumentFragment;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CSSValuesAssigner;
import oracle.jdevimpl.webapp.model.css.DocumentStylesManager;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;

public class DocumentUtil {
  /*
   * Utility class for dumping a document to a text file.
   */

  public static void dump (String dumpFile, ONode node) {
      // Dumps the tree only, without saving stylesheets.
      dump(dumpFile, node, false);
  }
  
  public static void dumpWithStyles (String dumpFile, ONode node, CSSValuesAssigner assigner) {
    PrintWriter dumpFilePWriter = null;
    
    try {
      if ( Debug.DEBUG_VIEW_DUMP_2_SYSOUT ) {
        //use System.out for tracing to console
        dumpFilePWriter = new PrintWriter (System.out);
      }
      else {
        File _dumpFile = new File(dumpFile);
        // createNewFile creates the file only if it is absent; the FileWriter then truncates any
        // existing content.
        _dumpFile.createNewFile();
        dumpFilePWriter = new PrintWriter(new FileWriter(_dumpFile));  
      }
      
      
      // The subclass appends a computed style attribute to each element's start tag.
      ContentVisitorWithStyles dump = new ContentVisitorWithStyles (dumpFilePWriter, assigner);
      dump.visitContent (node);
    }
    catch (Throwable t) {
      t.printStackTrace();
    } 
    finally {
        // Only file writers are closed, so System.out stays open for later output.
        if ( dumpFilePWriter != null ) {
            dumpFilePWriter.flush();
            if ( !Debug.DEBUG_VIEW_DUMP_2_SYSOUT ) {
                dumpFilePWriter.close();
            }
        }
    }    
    
  }
  
  public static void dump(String dumpFile, ONode node, boolean dumpStyles) {
    PrintWriter dumpFilePWriter = null;
    
    // Calculate the path.
    File folder = null;
    
    try {
      if ( Debug.DEBUG_VIEW_DUMP_2_SYSOUT ) {
        //use System.out for tracing to console
        dumpFilePWriter = new PrintWriter(System.out);
      }
      else {
        File _dumpFile = new File(dumpFile);
        _dumpFile.createNewFile();
        // Stays null in console mode, where dumpStyles never uses it.
        folder = _dumpFile.getParentFile();
        dumpFilePWriter = new PrintWriter(new FileWriter(_dumpFile));
      }
      if ( dumpStyles ) {
        ODocument doc = node.getDocument();
        if ( doc != null ) {
            DocumentStylesManager styleManager = doc.getStylesManager();
            // Stylesheets are written to files next to the dump before the DOM itself is visited.
            dumpStyles(folder, styleManager);
        }
      }
      
      ContentVisitorImpl dump = new ContentVisitorImpl (dumpFilePWriter);
      dump.visitContent (node);
    }
    catch (Throwable t) {
      t.printStackTrace();
    } 
    finally {
        if ( dumpFilePWriter != null ) {
            dumpFilePWriter.flush();
            if ( !Debug.DEBUG_VIEW_DUMP_2_SYSOUT ) {
                dumpFilePWriter.close();
            }
        }
    }    
  }
  
  
    /**
     * <p>
     * Utility for ripping out any linked stylesheets.
     */
    public static void dumpStyles(File folder, DocumentStylesManager styleManager) {
        // Numbers stylesheets without an href, so the first one is saved as linkedStyle1.css.
        int count = 1;
        Iterable<OCSSStyleSheet> styles = styleManager.getAllStyles();
        for (OCSSStyleSheet styleSheet : styles) {
            ResourceProducer styleProducer = styleSheet.getResourceProducer();
            if ( styleProducer != null ) {
                String style = styleProducer.getResourceText();
                if ( style != null ) {
                    String name = styleSheet.getHref();
                    PrintWriter fileWriter = null;
                    try {
                        if ( Debug.DEBUG_VIEW_DUMP_2_SYSOUT ) {
                            System.out.println("Linked style href: " + name);
                            fileWriter = new PrintWriter(System.out);
                        }
                        else {
                            if ( name == null || "".equals(name) ) {
                                name = "linkedStyle" + count++;
                            }
                            //Prevent directory inclusion
                            name = name.replace('/', '_');
                            name = name.replace(File.separatorChar, '_');
                            
                            // For example, href "css/main.css" becomes "css_main.css.css" inside
                            // folder, so no subdirectory is created.
                            File styleFile = new File(folder, name + ".css");
                            styleFile.createNewFile();
                            fileWriter = new PrintWriter(new FileWriter(styleFile));
                        }
                        
                        // Failures are caught per stylesheet, so the remaining sheets are still
                        // written.
                        fileWriter.write(style);
                    }
                    catch ( Throwable t ) {
                        t.printStackTrace();
                    }
                    finally {
                        if ( fileWriter != null ) {
                            fileWriter.flush();
                            if ( !Debug.DEBUG_VIEW_DUMP_2_SYSOUT ) {
                                fileWriter.close();
                            }
                        }
                    }
                }
            }
            
        }
    }
  
  
  public static void dumpVerbatim(Writer writer, ONode node) {
    try {
      // True suppresses the source node references, leaving only the document's own markup.
      ContentVisitorImpl dump = new ContentVisitorImpl (writer, true);
      dump.visitContent (node);
    }
    catch (Throwable t) {
      t.printStackTrace();
    } 
    finally {
          // For resource management
          try {
              // The writer is flushed but not closed; the caller keeps ownership of it.
              writer.flush();
          }
          catch ( IOException ioExc ) {
              // Can't throw it, so just lose it.
          }
    }    
  }
  
  public static void dump(Writer writer, ONode node) {
    try {
      // Source node references are included, unlike dumpVerbatim.
      ContentVisitorImpl dump = new ContentVisitorImpl (writer);
      dump.visitContent (node);
    }
    catch (Throwable t) {
      t.printStackTrace();
    } 
    finally {
      // For resource management
      try {
        writer.flush();
      }
      catch ( IOException ioExc ) {
        // Can't throw it, so just lose it.
      }
    }    
  }

  /**
   * Prints each ancestor with the child's index within it, for example "document path: td <-
   * [tr,0] <- [table,2]".
   */
  public static void printPath(ONode node, PrintStream to) {
    to.print("document path: ");
    to.print(node.getQualifiedName());
    ONode nd = node;
    ONode parent = nd.getParent();
    while (parent != null) {
      int index = parent.indexOf(nd);
      to.print(" <- [" + parent.getQualifiedName() + "," + index + "]");
      nd = parent;
      parent = nd.getParent();
    }
    to.println("");
  }
  
  public static String collectText(final ODocument document, final ONode node) {
    // Joins the text of every text node in the subtree of node, in iterator order.
    FastStringBuffer buffer = new FastStringBuffer(128);
    collectText(document, node, buffer);
    return buffer.toString();
  }
  
  public static String collectText(final ODocument document, final ODocumentFragment fragment) {
    // Each top-level child of the fragment is collected in turn into one buffer.
    FastStringBuffer buffer = new FastStringBuffer(128);
    int size = fragment.getChildCount();
    for(int i = 0; i < size; i++) {
      final ONode frNode = (ONode) fragment.getChildAt(i);
      collectText(document, frNode, buffer);
    }

    return buffer.toString();
  }
  
  private static void collectText(final ODocument document, final ONode node, FastStringBuffer buffer) {
    // A null document or node leaves the buffer untouched, so the public overloads return an empty
    // string.
    if( document == null || node == null) return;

    // accept text nodes (content type 2), skip everything else
    NodeIterator textIter = document.createNodeIterator(node, new NodeFilter() {
                                                                      // nextNode yields only the nodes this filter
                                                                      // accepts, which is what makes the cast to
                                                                      // OTextContent below valid.
                                                                      public short acceptNode(ONode node) {
                                                                          if(node.getOContentType() == 2)
                                                                            return 1;
                                                                          else
                                                                            return 2;
                                                                      }
                                                                 });
    ONode textNode = textIter.nextNode();
    while(textNode != null) {
        buffer.append(((OTextContent)textNode).getText());
        textNode = textIter.nextNode();
    }

    // Releases the iterator once traversal ends.
    textIter.detach();
    return;
  }
  
    /**
     * <p>
     * Return the count of nodes in an XML document.
     */
    public static int getNodeCount(ODocument doc) {
        // Adds one for the document itself. For a document with one element that has two leaf
        // children, the recursive count is 1 + 2 = 3, and this returns 4.
        return 1 + getNodeCount((ONode) doc);
    }
    
    /**
     * <p>
     * Recursively walk an XML document counting all nodes.  Does not count the root node.
     */
    public static int getNodeCount(ONode n) {
        // Nodes that cannot have children contribute nothing beyond being counted by their parent.
        if ( n.mayHaveChildren() ) {
            int childCount = n.getChildCount();
            int count = childCount;
            for (int i=0; i < childCount; i++) {
                count += getNodeCount( n.getChildAt(i) );
            }
            return count;
        }
        return 0;
    }
    
    
    /**
     * Holds the same writer as the superclass so the extra attribute lands inside the start tag
     * already being written.
     */
    private static class ContentVisitorWithStyles extends ContentVisitorImpl{
        private CSSValuesAssigner assigner;
        private Writer writer;
        
        public  ContentVisitorWithStyles(Writer writer, CSSValuesAssigner assigner) {
            super(writer);
            this.assigner = assigner;
            this.writer = writer;
        }
        
        @Override
        protected void writeAttributes(OElement content) throws IOException {
           super.writeAttributes(content);
           
           // Styles are computed per element, with a null second argument, after the normal
           // attributes are written.
           CSSValues values = assigner.createCSSValues(content, null);
           
           if ( values != null ) {
               String styleValue = values.toString();
               // Double quotes are backslash-escaped only in values longer than one character; a
               // one-character value is written as it is.
               if ( styleValue != null && styleValue.length() > 1 ) {
                   styleValue = styleValue.replace("\"", "\\\"");
               }
               writer.write(" style=\"" + styleValue + "\"");
           }
          
        }    
    }
    
}
