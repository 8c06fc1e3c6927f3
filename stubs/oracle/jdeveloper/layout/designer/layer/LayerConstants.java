// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

/**
 * The z-indexes of the designer's layers. A higher index lies above (is painted later and
 * gets mouse events earlier).
 */
public final class LayerConstants
{
  public static final float SELECTION_FEEDBACK_LAYER_INDEX = 10.0f;
  public static final float INSPECTOR_LAYER_INDEX = 90.0f;
  public static final float SELECTION_LAYER_INDEX = 100.0f;
  public static final float ROLLOVER_LAYER_INDEX = 150.0f;
  public static final float TABLES_LAYER_INDEX = 200.0f;
  public static final float DYNAMIC_UI_LAYER_INDEX = 210.0f;
  public static final float EXPAND_COLLAPSE_TAG_LAYER_INDEX = 220.0f;
  public static final float CONTAINER_EDITING_LAYER_INDEX = 230.0f;
  public static final float NODE_STATUS_LAYER_INDEX = 250.0f;
  public static final float CONTEXTUAL_ACTIONS_LAYER_INDEX = 260.0f;
  public static final float COMPONENT_RESIZING_LAYER_INDEX = 300.0f;

  private static final float STEP = 0.01f;

  private LayerConstants()
  {
  }

  /** The next whole index above the given one. */
  public static float next(float index)
  {
    return (float)Math.floor(index) + 1.0f;
  }

  /** An index just above the given one (and below next(index)). */
  public static float increment(float index)
  {
    return index + STEP;
  }

  /** An index just below the given one. */
  public static float decrement(float index)
  {
    return index - STEP;
  }
}
