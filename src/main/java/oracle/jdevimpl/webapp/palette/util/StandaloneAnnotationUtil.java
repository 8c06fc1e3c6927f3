/*
 * Command-line tool that turns one palette XML file into one annotation XML file per library by
 * running the bundled palette-to-annotation.xsl stylesheet over it. main reads the arguments in a
 * fixed order, builds an instance holding the output directory, library list and palette path, and
 * calls transform(), which walks getLibraries() and transforms once per name. Library names come
 * from the -t argument when it is given, else from the prefix children of jsplibrary elements in
 * the palette file itself. Each library's run parses the palette file again and writes a file
 * named after that library.
 */
package oracle.jdevimpl.webapp.palette.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XSLProcessor;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * This class is designed to run as a standalone application from the command
 * line.
 *
 * It parses a palette XML file and transforms it with an XSL stylesheet
 * into one annotation file per library.
 *<br><br>
 * Usage is performed as follows:<br><br>
 * java oracle.jdevimpl.webapp.palette.util.StandaloneAnnotationUtil [-clean] [-d <output directory>] [-t <libraries>] <palette filename>
 */
public final class StandaloneAnnotationUtil
{
  /**
   * @param outputDirectory The destination for all transformed files; If null, the palette file's directory is used
   * @param libraries comma separated library names; If null, they are read from the palette file
   * @param paletteFile the palette file to transform
   */
  private StandaloneAnnotationUtil(String outputDirectory,
                                   String libraries,
                                   String paletteFile)
  {
    // A null directory becomes the empty string, which getOutputFilename reads as "use the palette
    // file's directory"; any other value gets a trailing slash, so -d out with library html yields
    // out/html_annotation.xml.
    m_outputDirectory = (outputDirectory == null?"":outputDirectory + "/");
    m_paletteFile = paletteFile;
    m_libraries = libraries;
  }


  
  /**
   * Transforms the palette file once for each library.
   * @throws Exception
   */
  private void transform()
    throws Exception
  {
    for (Iterator i = getLibraries(); i.hasNext(); )
    {
      String lib = (String)i.next();
      transform(lib, m_paletteFile);
    }
  }
 
  /**
   * With no output directory the result sits beside the palette file: with '/' as the separator,
   * docs/palette.xml and library html give docs/html_annotation.xml, and a bare palette.xml gives
   * html_annotation.xml relative to the working directory. Only the platform separator character
   * is searched for.
   */
  private String getOutputFilename(String paletteFile, String library)
  {
    if(m_outputDirectory == null || "".equals(m_outputDirectory))
    {
      int lastSlash = paletteFile.lastIndexOf(File.separatorChar);
      if (lastSlash < 0)
        return library+"_annotation.xml";
      return paletteFile.substring(0, lastSlash) + File.separator+library+"_annotation.xml";
    }
    return m_outputDirectory+library+"_annotation.xml";
  }
  private void transform(String library, String paletteFile) throws Exception
  {
    System.out.println("Transforming "+library);
    XSLProcessor xslp = new XSLProcessor();
    // Wrapping the name in single quotes hands the stylesheet parameter a string literal rather
    // than an XPath expression to evaluate.
    String libParamValue = "'" + library + "'";
    xslp.setParam("http://xmlns.oracle.com/bali/xml/metadata", "library", libParamValue);
    // The relative name resolves against this class's package, so the stylesheet has to be on the
    // class path next to this class.
    URL xsl = StandaloneAnnotationUtil.class.getResource("palette-to-annotation.xsl");
    XSLStylesheet sheet = xslp.newXSLStylesheet(xsl);

    String destFile = getOutputFilename(paletteFile, library);
    System.out.println(destFile);
    FileReader inR = new FileReader(new File(paletteFile));
    DOMParser parser = new DOMParser();
    parser.parse(new InputSource(inR));
    
    // Missing parent directories are created before writing; the writer is closed in finally so
    // the output file is released even when the XSL processing throws.
    File out = new File(destFile);
    if (out.getParentFile() != null)
      out.getParentFile().mkdirs();
    PrintWriter pw = new PrintWriter(new FileWriter(out));
    try
    {
      xslp.processXSL(sheet, parser.getDocument(), pw);
    }
    finally
    {
      pw.close();
    }
  }
  
  private static void die()
  {
    System.err.println("Usage:");
    System.err.println(StandaloneAnnotationUtil.class.getName() +
                       " [-clean] [-d <output directory>] " +
                       "[-t <commaSeperatedlibraryNames>] <palette-filename>");
    System.exit(1);
  }

  /**
   * Options are recognised only in the order -clean, -d, -t, then exactly one palette file; each
   * option may be left out, but a missing option value, a missing palette file or any extra
   * trailing argument calls die, which exits with status 1. For example -t html,core pal.xml sets
   * library to html,core. A failed transform prints its message and main returns normally.
   */
  public static void main(String[] args)
    throws Exception
  {
    int currentArg = 0;

    boolean clean = false;
    String outputDir = null;
    String library = null;
    String paletteFile = null;

    if (currentArg == args.length)
      die();

    if ("-clean".equalsIgnoreCase(args[currentArg]))
    {
      currentArg++;
      clean = true;
    }
    
    if (currentArg == args.length)
      die();
    
    if ("-d".equalsIgnoreCase(args[currentArg]))
    {
      currentArg++;
      
      if (currentArg == args.length)
        die();
      
      outputDir = args[currentArg++];
    }

    if (currentArg == args.length)
      die();
    
    if ("-t".equalsIgnoreCase(args[currentArg]))
    {
      currentArg++;
      
      if (currentArg == args.length)
        die();

      library = args[currentArg++];
    }

    if (currentArg == args.length)
      die();
  
    paletteFile = args[currentArg++];

    if (currentArg < args.length)
      die();

    StandaloneAnnotationUtil builder = 
      new StandaloneAnnotationUtil(outputDir, library, paletteFile);

    try
    {
      builder.transform();
    }
    catch (Exception e)
    {
      System.err.println("Failed to create annotation from " + paletteFile);
      System.err.println(e.getMessage());
    }
  }

  /**
   * Helper method to return all libraries.
   */
  private Iterator getLibraries() 
    throws Exception
  {
    // StringTokenizer drops empty tokens but keeps spaces, so a,,b gives a and b while a, b gives
    // a and " b".
    if (m_libraries != null)
    {
      StringTokenizer tokenizer = new StringTokenizer(m_libraries, ",");
      ArrayList libs = new ArrayList();
      while (tokenizer.hasMoreTokens())
        libs.add(tokenizer.nextToken());
      return libs.iterator();
    }

    FileInputStream fis = new FileInputStream(m_paletteFile);
    return parsePaletteFile(new InputSource(fis));
  }

  /**
   * Helper method to return the library prefixes found in the palette file.
   */
  private Iterator parsePaletteFile(InputSource in)
    throws Exception
  {
    DOMParser parser = new DOMParser();
    parser.parse(in);
    Document doc = parser.getDocument();
             
    Element e = doc.getDocumentElement();
    ArrayList libs = new ArrayList();
    // getElementsByTagName matches jsplibrary elements at any depth in document order, and only
    // their direct children named prefix are read. When a prefix has several text children the
    // last one, trimmed, wins; with none, an empty name is added. Duplicate prefixes are kept, so
    // that library is transformed twice into the same file.
    NodeList libNodes = e.getElementsByTagName("jsplibrary");
    for (int i = 0; i < libNodes.getLength(); i ++)
    {
      Node libNode = libNodes.item(i);
      NodeList libSpecs = libNode.getChildNodes();
      for (int k = 0; k < libSpecs.getLength(); k++)
      {
        Node libSpec = libSpecs.item(k);
        if ("prefix".equals(libSpec.getNodeName()))
        {
          // got it
          String libName = "";
          NodeList kids = libSpec.getChildNodes();
          for (int j = 0; j < kids.getLength(); j++)
          {
            Node kid = kids.item(j);
            if (kid.getNodeType() == Node.TEXT_NODE)
            {
              libName = ((Text)kid).getData();
              libName = libName.trim();
            }
          }
          libs.add(libName);
        }
      }
    }
    return libs.iterator(); 
  }

  /**
   * Holds either the empty string or a directory path ending in a slash.
   */
  private String m_outputDirectory;
  private String m_paletteFile;
  private String m_libraries;
}
