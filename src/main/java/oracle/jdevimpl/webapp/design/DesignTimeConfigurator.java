/*
 * Callback that is given a DesignTimeDocumentContext to configure.
 */
package oracle.jdevimpl.webapp.design;

public interface DesignTimeConfigurator
{
  void configure(DesignTimeDocumentContext designTimeDocumentContext);
}
