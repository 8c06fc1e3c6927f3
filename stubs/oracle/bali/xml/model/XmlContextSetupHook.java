// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

/**
 * Registered with XmlContext.registerSetupHook; set up is called for each new context.
 */
public interface XmlContextSetupHook
{
  void setup(XmlContext context);
}
