package oracle.jdevimpl.webapp.design.classloader;

/**
 * Answers whether one class path location (a directory or an archive) holds a given entry.
 * Entry names use '/' separators, as in "javax/servlet/Servlet.class"; directory names end with
 * '/', as in "javax/servlet/".
 */
public interface Locator
{
  /**
   * Returns true if the location holds the entry.
   */
  public boolean contains(String entryName);

  /**
   * Returns true if the location holds at least one entry in the directory.
   */
  public boolean containsDirectory(String directoryName);
}
