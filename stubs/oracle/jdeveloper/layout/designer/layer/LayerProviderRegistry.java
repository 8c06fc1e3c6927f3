// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

/**
 * The layers other add-ins contribute to every designer. Nothing in this project contributes
 * one, so a new layer manager gets none from here.
 */
public final class LayerProviderRegistry
{
  private LayerProviderRegistry()
  {
  }

  /** Adds the contributed layers to a new layer manager. */
  public static void addLayers(LayerManager layerManager)
  {
  }
}
