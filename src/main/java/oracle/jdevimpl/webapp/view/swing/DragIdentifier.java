package oracle.jdevimpl.webapp.view.swing;

/**
 * Tells a drag of the view's pane from a click.
 */
class DragIdentifier
{
  DragIdentifier(SwingComponentHandle handle)
  {
    // The handle of the pane whose drags this tells from clicks.
    _handle = handle;
  }

  private final SwingComponentHandle _handle;
}
