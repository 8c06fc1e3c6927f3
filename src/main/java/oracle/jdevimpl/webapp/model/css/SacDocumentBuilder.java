package oracle.jdevimpl.webapp.model.css;

/**
 * Builds style sheets and declaration blocks from CSS text through a SAC parser.
 */
public class SacDocumentBuilder
{
  public static final SacDocumentBuilder INSTANCE = new SacDocumentBuilder();
}
