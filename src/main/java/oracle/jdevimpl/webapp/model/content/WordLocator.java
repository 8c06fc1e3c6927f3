package oracle.jdevimpl.webapp.model.content;

/**
 * Finds the bounds of words around positions in a document's text.
 */
public final class WordLocator
{
  private WordLocator()
  {
  }
}
