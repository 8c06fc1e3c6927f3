/*
 * Calls StandaloneAnnotationUtil.main in the same JVM with -d, an output directory and a palette
 * file written to a temporary directory, then parses the annotation files it writes with a
 * namespace-aware parser. The usage case runs main in a child JVM with this JVM's class path, so
 * that its exit status and merged output can be read.
 */
package oracle.jdevimpl.webapp.palette.util;

import java.io.File;
import java.io.FileWriter;

import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * One annotation file per tag library of a palette file; arguments it does not take
 * print the usage.
 */
public class StandaloneAnnotationUtilTest
{
  /**
   * Namespace of the metadata elements; the NS lookups below find nothing unless the parser is
   * namespace-aware.
   */
  private static final String MD = "http://xmlns.oracle.com/bali/xml/metadata";

  @Test
  public void writesOneAnnotationFilePerLibrary() throws Exception
  {
    File dir = Files.createTempDirectory("palette").toFile();
    File palette = new File(dir, "palette.xml");
    FileWriter w = new FileWriter(palette);
    // The second library's prefix is written with surrounding spaces, yet its file is expected as
    // jsp_annotation.xml, so the prefix must be trimmed before it forms a file name.
    w.write("<palette><page>" +
            "<jsplibrary><prefix>html</prefix><tag><name>table</name><label>Table</label></tag>" +
            "<tag><name>img</name></tag></jsplibrary>" +
            "<jsplibrary><prefix> jsp </prefix><tag><name>include</name></tag></jsplibrary>" +
            "</page></palette>");
    w.close();
    File out = new File(dir, "out");

    // Output must go only to the -d directory; the last check shows nothing is written beside the
    // palette.
    StandaloneAnnotationUtil.main(new String[] { "-d", out.getPath(), palette.getPath() });

    Element html = _root(new File(out, "html_annotation.xml"));
    assertEquals("html", html.getAttribute("library"));
    NodeList entries = html.getElementsByTagNameNS(MD, "elementMetadata");
    // The html library has two tags, so there are two entries, in palette order, with table first.
    assertEquals(2, entries.getLength());
    assertEquals("table", ((Element)entries.item(0)).getAttribute("elementName"));
    assertEquals("Table", ((Element)entries.item(0)).getElementsByTagNameNS(MD, "label").item(0).getTextContent());
    Element jsp = _root(new File(out, "jsp_annotation.xml"));
    assertEquals(1, jsp.getElementsByTagNameNS(MD, "elementMetadata").getLength());
    // Confirms that -d steers output away from the palette's own directory.
    assertTrue(!new File(dir, "html_annotation.xml").exists());
  }

  @Test
  public void anExtraArgumentPrintsTheUsageAndExitsWithOne() throws Exception
  {
    File dir = Files.createTempDirectory("palette").toFile();
    // Two file arguments where the tool takes one; the working directory is the empty temporary
    // directory.
    Process tool = new ProcessBuilder(
      new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
      System.getProperty("java.class.path"), StandaloneAnnotationUtil.class.getName(),
      "palette.xml", "extra.xml").directory(dir).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child cannot block on a full pipe;
    // redirectErrorStream puts usage printed to either stream into this text.
    String output = new String(tool.getInputStream().readAllBytes(), "UTF-8");
    assertEquals(output, 1, tool.waitFor());
    assertTrue(output, output.startsWith("Usage:"));
  }

  private static Element _root(File file) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Required for getElementsByTagNameNS to match the MD elements.
    factory.setNamespaceAware(true);
    Document doc = factory.newDocumentBuilder().parse(file);
    return doc.getDocumentElement();
  }
}
