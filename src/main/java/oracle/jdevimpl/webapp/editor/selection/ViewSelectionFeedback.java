/*
 * Draws selection feedback, meaning carets and dashed bounds outlines, for an ordered list of
 * selected positions in a visual editor view. Each PositionData pairs a PositionInfo with either
 * one painter and handle or parallel arrays of them, chosen by findPainters. A layout listener
 * invalidates shapes and rebuilds painters around each layout, and a renderer listener repaints
 * every painter onto the renderer's graphics when a render pass finishes. start and stop switch
 * blinking on and off, and caret and bounds colors follow VisualOptions through a change listener.
 * The listeners added by the constructor stay registered until destroy() is called.
 */
package oracle.jdevimpl.webapp.editor.selection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.layout.LayoutListener;
import oracle.jdevimpl.webapp.view.plugin.BoundsOrShapesPainter;
import oracle.jdevimpl.webapp.view.plugin.DefaultCaretPainter;
import oracle.jdevimpl.webapp.view.plugin.DomPositionHandle;
import oracle.jdevimpl.webapp.view.plugin.EditPositionHandle;
import oracle.jdevimpl.webapp.view.plugin.PositionHandle;
import oracle.jdevimpl.webapp.view.plugin.PositionPainter;
import oracle.jdevimpl.webapp.view.plugin.ReusableCaretPainter;
import oracle.jdevimpl.webapp.view.renderer.RendererListener;

class ViewSelectionFeedback {
  static final int DEFAULT_BLINK_RATE = 500;

  /**
   * Holds the rate saved by stop() so that start() can restore it; -1 means no rate is saved.
   */
  private int m_PrevBlinkRate = -1;
  /**
   * PositionData.start() does nothing while this is false, so a new instance draws without
   * blinking until start() is called.
   */
  private boolean m_Started = false;
  private int m_BlinkRate = DEFAULT_BLINK_RATE;
  private Color m_BoundsColor;
  private Color m_CaretColor;
  /**
   * Dashed stroke for default bounds painters: 2 units wide, drawn 3 on and 2 off;
   * getDefaultPainter also passes its width as the int line width 2.
   */
  private BasicStroke m_BoundsStroke =
    new BasicStroke(2.0f, // line width
                    BasicStroke.CAP_BUTT, // end caps
                    BasicStroke.JOIN_BEVEL, // line joins
                    0.0f, // miter limit
                    new float[] { 3.0f, 2.0f }, // dash array
                    0.0f); // dash phase

  private final ViewManager m_ViewManager;
  private final LayoutXmlViewContext m_XmlContext;
  /**
   * Shared caret painter, handed out by getDefaultPainter only while it has no handle; it outlives
   * the positions and is destroyed last in destroy().
   */
  private ReusableCaretPainter m_CaretPainter;
  private PositionPainter m_NodeSelectionPainter;
  /**
   * Order matters: the last entry is the "last position", and changePosition addresses entries by
   * index.
   */
  private final ArrayList<PositionData> m_PositionData = new ArrayList<PositionData>(7);
  private LayoutListener m_PositionInvalidator = new PositionInvalidator();
  private RendererListener m_PainterInvoker = new PositionPainterInvoker();


  /**
   * The two listeners registered here must be removed again by destroy().
   */
  ViewSelectionFeedback(ViewManager viewManager, LayoutXmlViewContext xmlContext)
  {
    m_ViewManager = viewManager;
    m_XmlContext = xmlContext;
    m_CaretPainter = new ReusableCaretPainter();
    m_NodeSelectionPainter = new BoundsOrShapesPainter();
    initColorOptions();

    m_ViewManager.getLayout().addLayoutListener(m_PositionInvalidator);
    m_ViewManager.getRenderer().addRendererListener(m_PainterInvoker);
  }


  /**
   * Listeners are removed first so that no layout or render callback touches a position while
   * clear() destroys them; the shared caret painter goes last because default painters may still
   * refer to it until clear() ends.
   */
  void destroy() {
    m_ViewManager.getLayout().removeLayoutListener(m_PositionInvalidator);
    m_ViewManager.getRenderer().removeRendererListener(m_PainterInvoker);
    removeColorOptions();
    clear();
    m_CaretPainter.destroy();
  }


  private PositionManager getPositionManager()
  {
    return m_ViewManager.getPositionManager();
  }


  // *****************************************************************************
  //                                  Blinking
  // *****************************************************************************

  void setBlinkRate(int rate)
  {
    // Pushes the rate to every painter, single or in arrays, and requests a repaint of blinking
    // painters so the change shows; stop() passes 0 here to switch blinking off.
    ViewManager viewManager = m_ViewManager;
    m_BlinkRate = rate;

    if (m_PositionData != null) {
      int size = m_PositionData.size();

      for (int i = 0; i < size; ++i) {
        PositionData data = m_PositionData.get(i);

        if (data.painter != null) {
          data.painter.setBlinkRate(rate);

          // Repaint requests are skipped while the layout is invalid, matching
          // PositionData.requestRepaint.
          if (viewManager.isLayoutValid() && data.painter.supportsBlinking()) {
            data.handle.requestRepaint(data.painter.getBounds());
          }
        }
        else if (data.painters != null) {
          for (int p = 0; p < data.painters.length; ++p) {
            if (data.painters[p] != null) {
              data.painters[p].setBlinkRate(rate);

              if (viewManager.isLayoutValid() && data.painters[p].supportsBlinking()) {
                data.handles[p].requestRepaint(data.painters[p].getBounds());
              }
            }
          }
        }

        // Painters are restarted only while the feedback runs and the rate is positive, so
        // setBlinkRate(0) from stop() never restarts them.
        if (m_Started && rate > 0) {
          data.start();
        }
      }
    }
  }


  int getBlinkRate()
  {
    return m_BlinkRate;
  }


  /**
   * Stops the selection feedback; blinking is switched off until started again.
   */
  void stop()
  {
    if (!m_Started) {
      return;
    }

    // Example: stopping at rate 500 saves 500 here and drops the rate to 0; a later start() sees
    // rate 0 with 500 saved and restores 500.
    if (m_PrevBlinkRate == -1) {
      m_PrevBlinkRate = m_BlinkRate;
    }

    if (m_BlinkRate != 0) {
      setBlinkRate(0);
    }

    // Cleared after setBlinkRate(0) so that call still runs while started.
    m_Started = false;
  }


  void start()
  {
    if (m_Started)
      return;

    // Set before setBlinkRate so that the data.start() calls it makes are not skipped.
    m_Started = true;

    // If setBlinkRate set a nonzero rate while stopped, that newer rate wins over the saved one.
    if (m_PrevBlinkRate != -1 && m_BlinkRate == 0)
      setBlinkRate(m_PrevBlinkRate);
    else
      setBlinkRate(m_BlinkRate);

    // Nothing is saved once running again, so the next stop() saves afresh.
    m_PrevBlinkRate = -1;
  }


  /**
   * Only asks the handles to repaint the current painter bounds; the drawing itself happens in
   * renderingFinished.
   */
  void repaint() {
    if (m_PositionData != null) {
      int size = m_PositionData.size();

      for (int i = 0; i < size; ++i) {
        PositionData data = m_PositionData.get(i);
        data.requestRepaint();
      }
    }
  }


  // *****************************************************************************
  //                         Multiple Selections Related Features
  // *****************************************************************************

  boolean isVisible()
  {
    return getNumberOfPositions() > 0;
  }


  int getNumberOfPositions()
  {
    return m_PositionData.size();
  }


  /**
   * Returns the most recently appended position, or null when there is none.
   */
  PositionInfo getLastPositionInfo()
  {
    if (m_PositionData.isEmpty()) {
      return null;
    }

    return m_PositionData.get(m_PositionData.size() - 1).getInfo();
  }


  void setPositions(List<PositionInfo> infos)
  {
    // check all positions before any painters are created for them
    for( final PositionInfo info : infos ) {
      checkPositionInfo(info);
    }

    changePositions(infos);
  }


  void setPosition(PositionInfo info)
  {
    checkPositionInfo(info);
    // Replacing index 0 removes and destroys every later position, leaving a single selection; on
    // an empty list the info is appended instead.
    changePosition(info, 0);
  }


  void removeLastPosition()
  {
    if (!isVisible()) {
      return;
    }

    // Passing null at the last index removes that entry and destroys its info.
    changePosition(null, getNumberOfPositions() - 1);
  }


  void clear()
  {
    // Each pass removes and destroys one position, so the loop ends when the list is empty.
    while (isVisible()) {
      removeLastPosition();
    }
  }


  /**
   * Takes effect only when data is the last entry; an entry not in the list, or not last, is left
   * as it is.
   */
  private void removePosition(PositionData data)
  {
    // The view is live, so the index reflects the list as it is now.
    List<PositionData> datum = getPositionData();
    int index = datum.indexOf(data);

    if (index == -1) {
      return;
    }

    if (index == datum.size() - 1) {
      changePosition(null, index);
    }
  }


  private void updatePainters(PositionData data)
  {
    // Old painters are stopped and every reference is cleared before findPainters, which fills
    // only the fields its chosen case needs.
    data.stop();
    data.painter = null;
    data.painters = null;
    data.handle = null;
    data.handles = null;

    findPainters(data);

    data.start();
  }


  private void findPainters(PositionData data)
  {
    // With no info every field stays null and nothing is installed.
    PositionInfo info = data.getInfo();

    if (info == null) {
      return;
    }

    String containerNS = info.getDomPosition().getContainerNode().getNamespaceURI();
    // Outside an HTML container, a before or after DOM position is painted at the DOM position
    // itself instead of through its view position.
    boolean insideHtmlContainer =
      NamespaceManager.getInstance().isHtmlNamespace(containerNS,
                                                     m_XmlContext.getGrammarProvider());
    int numberOfViewPos = info.getViewPositions().length;

    // Single view position: a plug-in painter from the position manager, otherwise a default
    // painter.
    if (numberOfViewPos <= 1) {
      data.painter = findPainter(info.getViewPosition(), data.getInfo());

      if (data.painter == null) {
        data.painter = getDefaultPainter(info.getViewPosition());
        DomPosition pos = info.getDomPosition();

        if (!insideHtmlContainer && (pos.isBefore() || pos.isAfter())) {
          data.handle =
              m_ViewManager.getPositionHandleFactory().getPositionHandle(pos);
          installPositionPainter(data.painter, data.handle);
          return;
        }
      }

      // An "on" position gets a handle for its related node; otherwise the handle is built from
      // the DOM position.
      boolean isOn = info.isDomPositionOn();
      PositionHandle handle;

      if (isOn) {
        handle =
            m_ViewManager.getPositionHandleFactory().getPositionHandle(info.getRelatedDomNode());
      } else {
        handle =
            m_ViewManager.getPositionHandleFactory().getPositionHandle(info.getDomPosition());
      }

      data.handle = handle;

      installPositionPainter(data.painter, handle);
    }
    else {
      // Several view positions: a custom handle from the factory, if there is one, covers them all
      // with one default painter.
      boolean isOn = info.isDomPositionOn();
      PositionHandle handle;

      if (isOn) {
        handle =
            m_ViewManager.getPositionHandleFactory().getCustomPositionHandle(info.getRelatedDomNode());
      } else {
        handle =
            m_ViewManager.getPositionHandleFactory().getCustomPositionHandle(info.getDomPosition());
      }

      if (handle != null) {
        data.handle = handle;
        data.painter = getDefaultPainter(info.getViewPosition());
        installPositionPainter(data.painter, handle);
      }
      else {
        // Otherwise a painter is looked up for each view position; any slot may stay null.
        EditPosition[] viewPos = info.getViewPositions();
        PositionPainter[] painters = new PositionPainter[numberOfViewPos];
        boolean noPaintersFound = true;

        for (int i = 0; i < numberOfViewPos; ++i) {
          painters[i] = findPainter(viewPos[i], info);

          if (painters[i] != null) {
            noPaintersFound = false;
          }
        }

        if (noPaintersFound) {
          DomPosition pos = info.getDomPosition();

          // When no view position has a plug-in painter, a before or after position outside HTML
          // gets one DomPositionHandle, with the caret painter when not "on" and a bounds painter
          // when "on".
          if (!insideHtmlContainer && (pos.isBefore() || pos.isAfter())) {
            // outside an HTML container, paint the before/after DOM position directly
            data.handle = new DomPositionHandle(m_ViewManager, pos);

            if (!info.isDomPositionOn()) {
              data.painter = m_CaretPainter;
            } else {
              data.painter = new BoundsOrShapesPainter();
            }

            installPositionPainter(data.painter, data.handle);
            return;
          }
        }

        // painters[i] and handles[i] are paired by index, and both arrays have one slot per view
        // position; empty slots are filled with default painters.
        data.painters = painters;
        data.handles = new PositionHandle[numberOfViewPos];

        for (int i = 0; i < numberOfViewPos; ++i) {
          if (painters[i] == null) {
            painters[i] = getDefaultPainter(viewPos[i]);
          }

          data.handles[i] = installPositionPainter(painters[i], viewPos[i]);
        }
      }
    }

    // Trace-only step that forces each handle to compute its bounds.
    if (Debug.DEBUG_VIEWER && Debug.SELECTION_TRACE && info.isDomPositionOn() ) {
      if ( data.handles != null ) {
        for (PositionHandle handle : data.handles) {
          handle.getBounds();
        }
      }
      else {
        data.handle.getBounds();
      }
    }
  }


  /**
   * Returns the position manager's painter for the view position, or null, colored with the bounds
   * color when the position is "on" and the caret color otherwise.
   */
  private PositionPainter findPainter( EditPosition view, PositionInfo info ) {
    PositionPainter painter = getPositionManager().findPainter( view, info );

    if ( painter != null ) {
      if (view.isOn()) {
        painter.setColor(m_BoundsColor);
      } else {
        painter.setColor(m_CaretColor);
      }
    }
    return painter;
  }


  private PositionPainter getDefaultPainter(EditPosition view)
  {
    PositionPainter painter;
    // An "on" position gets a dashed bounds painter that paints on its bounds; any other position
    // gets a caret painter.
    if (view.isOn()) {
      BoundsOrShapesPainter boundsPainter = new BoundsOrShapesPainter();
      boundsPainter.setColor(m_BoundsColor);
      boundsPainter.setLineWidth((int) m_BoundsStroke.getLineWidth());
      boundsPainter.setStroke(m_BoundsStroke);
      boundsPainter.setPaintOnBounds(true);
      painter = boundsPainter;
    } else {
      // the shared caret painter is used only while it is not attached to a handle
      if (m_CaretPainter.getPositionHandle() == null)
        painter = m_CaretPainter;
      else
        painter = new DefaultCaretPainter();
      painter.setColor(m_CaretColor);
    }
    return painter;
  }


  /**
   * Returns null without installing anything when painter is null; otherwise returns the new
   * handle so findPainters can store it in data.handles.
   */
  private PositionHandle installPositionPainter( PositionPainter painter,
                                                 EditPosition viewPosition )
  {
    if (painter == null) {
      return null;
    }

    PositionHandle handle = new EditPositionHandle(m_ViewManager, viewPosition);
    installPositionPainter(painter, handle);

    return handle;
  }


  private void installPositionPainter( PositionPainter painter, PositionHandle handle)
  {
    // Each handle is wrapped in a PositionHandleLimiter before install, so the painter holds the
    // wrapper rather than the handle kept in PositionData.
    handle = new PositionHandleLimiter(handle);
    painter.install( handle );
    // A painter installed while stopped gets rate 0 and so does not blink.
    painter.setBlinkRate( m_BlinkRate );
  }


  // *****************************************************************************
  //                            Changing of PositionInfo
  // *****************************************************************************
  private synchronized void changePosition( PositionInfo newPosition, int index )
  {
    if ( index >= 0 && index < m_PositionData.size() ) {
      // Check for no change
      PositionInfo oldPosition = m_PositionData.get(index).getInfo();
      // Shortcut for an unchanged info, taken only at the last index.
      if ( (index == m_PositionData.size() - 1) && oldPosition == newPosition ) {
        return;
      }

      // De-install painters for any overridden old position
      PositionData oldData = m_PositionData.get(index);
      // The old painters are stopped and their area repainted to erase them, then detached from
      // their handles.
      if ( oldData != null ) {
        oldData.stop();
        oldData.requestRepaint();
        oldData.uninstallPainters();
      }

      // Invalidate any positions following this one being overridden
      for ( int i = m_PositionData.size() - 1; i > index; i-- ) {
        PositionData data = m_PositionData.get(i);
        data.stop();
        data.requestRepaint();

        PositionInfo positionToDestroy = data.getInfo();
        m_PositionData.remove(i);
        // Destroy the position since it is being removed
        positionToDestroy.destroy();
      }

      // Add the new position
      if ( newPosition == null ) {
        // Once later entries are gone, index is the last slot, so a null info shortens the list by
        // one.
        m_PositionData.remove(index);
      }
      else {
        PositionData newData = new PositionData(newPosition);
        // Painters are found before the entry is stored, and started and repainted after.
        findPainters(newData);
        m_PositionData.set(index, newData);

        newData.start();
        newData.requestRepaint();
      }

      // The replaced info is destroyed only after its entry has been removed or replaced.
      oldPosition.destroy();
    }
    else if ( newPosition != null ) { // Append the position
      if ( index == -1 ) {
        index = 0;
      }
      PositionData newData = new PositionData(newPosition);
      findPainters(newData);
      m_PositionData.add(newData);

      newData.start();
      newData.requestRepaint();
    }
  }

  /**
   * Example: current [a, b] and new [b, c] destroys only a, since b is matched by identity; the
   * list becomes [b, c] with new PositionData and painters for both.
   */
  private synchronized void changePositions( List<PositionInfo> newPositions )
  {
    // Remove the current positions, destroying only those that are not being shown again
    while (isVisible()) {
      PositionData oldData = m_PositionData.get(m_PositionData.size() - 1);
      oldData.stop();
      oldData.requestRepaint();
      oldData.uninstallPainters();
      m_PositionData.remove(m_PositionData.size() - 1);

      PositionInfo oldInfo = oldData.getInfo();
      boolean kept = false;
      for (PositionInfo newPosition : newPositions) {
        if (newPosition == oldInfo) {
          kept = true;
          break;
        }
      }
      if (!kept) {
        oldInfo.destroy();
      }
    }
    for (PositionInfo newPosition : newPositions) {
      PositionData newData = new PositionData(newPosition);
      findPainters(newData);
      m_PositionData.add(newData);

      newData.start();
      newData.requestRepaint();
    }
  }


  /**
   * A read-only live view, not a copy; renderingStarted keeps it for the following
   * renderingFinished.
   */
  private List<PositionData> getPositionData()
  {
    return Collections.unmodifiableList(m_PositionData);
  }

  // *****************************************************************************
  //                          Types and Classes
  // *****************************************************************************
  class PositionData
  {
    PositionPainter painter;
    PositionHandle handle;
    PositionPainter[] painters;
    PositionHandle[] handles;
    PositionInfo info;


    PositionData( PositionInfo info ) {
      this.info = info;
     }


    private PositionInfo getInfo()
    {
      return info;
    }


    /**
     * An exception from a painter ends this call silently, leaving later painters of this position
     * unstarted.
     */
    private void start()
    {
      if (!m_Started)
        return;

      try {
        if (painters == null && painter != null)
          painter.start();
        else if (painters != null) {
          for (int i = 0; i < painters.length; ++i) {
            if (painters[i] != null) {
              painters[i].start();
            }
          }
        }
      }
      catch (Exception exc) {
      }
    }


    /**
     * With neither form set, painter.stop() fails and the exception is swallowed, so the call does
     * nothing.
     */
    private void stop()
    {
      try {
        if (painters == null)
          painter.stop();
        else {
          for (int i = 0; i < painters.length; ++i) {
            if (painters[i] != null) {
              painters[i].stop();
            }
          }
        }
      }
      catch (Exception exc) {
      }
    }


    /**
     * Marks each painter's shapes to be recreated on its next paint.
     */
    private void paintNextTime()
    {
      try {
        if (painters == null)
          painter.paintNextTime();
        else {
          for (int i = 0; i < painters.length; ++i) {
            if (painters[i] != null) {
              painters[i].paintNextTime();
            }
          }
        }
      }
      catch (Exception exc) {
      }
    }


    /**
     * Each handle repaints the area given by its paired painter's bounds.
     */
    private void requestRepaint()
    {
      // Broadcast the requestRepaint methods to all painters
      if (m_ViewManager.isLayoutValid()) {
        try {
          if (handles == null) {
            handle.requestRepaint(painter.getBounds());
          } else {
            for (int i = 0; i < handles.length; ++i) {
              if (handles[i] != null) {
                handles[i].requestRepaint( painters[i].getBounds() );
              }
            }
          }
        }
        catch (Exception exc) {
        }
      }
    }

    // detaches all painters from their handles
    private void uninstallPainters() {
      try {
        if (painters == null) {
          painter.install(null);
        }
        else {
          for (int i = 0; i < painters.length; ++i) {
            if (painters[i] != null) {
              painters[i].install(null);
            }
          }
        }
      }
      catch (Exception exc) {
      }
    }
  }


  // *****************************************************************************
  //                            Invalidate Positions
  // *****************************************************************************

  private class PositionInvalidator implements LayoutListener
  {
    /**
     * Forwards layout events to the outer instance.
     */
    public void layoutStarted()
    {
      ViewSelectionFeedback.this.layoutStarted();
    }


    public void layoutFinished( boolean interrupted )
    {
      ViewSelectionFeedback.this.layoutFinished( interrupted );
    }
  }


  private void layoutStarted()
  {
    invalidateShapes();
  }


  /**
   * Shapes are invalidated again, and painters are then rebuilt for every position from its
   * current info.
   */
  private void layoutFinished( boolean interrupted )
  {
    invalidateShapes();

    for( PositionData posData : m_PositionData ) {
      updatePainters( posData );
    }
  }


  /**
   * Marks the internal shapes of all painters as invalid and therefore
   * to paint next time forcing them to be recreated.
   */
  private void invalidateShapes() {
      for ( PositionData data : m_PositionData ) {
        data.paintNextTime();

        if ( data.handle != null ) {
          data.handle.invalidateShapes();
        }

        if ( data.handles != null ) {
          for ( PositionHandle handle : data.handles ) {
            if ( handle != null ) {
              handle.invalidateShapes();
            }
          }
        }
      }
  }


  // *****************************************************************************
  //                                Repaint
  // *****************************************************************************
  private class PositionPainterInvoker extends RendererListener
  {
    /**
     * Null when nothing was visible as rendering started, which makes renderingFinished do
     * nothing.
     */
    private List m_CurrentPositionData;


    public void renderingStarted()
    {
      if ( isVisible() ) {
        m_CurrentPositionData = getPositionData();
      }
      else {
        m_CurrentPositionData = null;
      }
    }


    public void renderingFinished( int status )
    {
      try {
        ViewSelectionFeedback.this.renderingFinished(m_CurrentPositionData);
      }
      finally {
        m_CurrentPositionData = null;
      }
    }
  }


  /**
   * For each position whose view position moved, the view positions are revalidated: with none
   * left the position is removed, otherwise its painters are rebuilt; then every painter draws
   * onto the renderer's graphics.
   */
  private void renderingFinished( List currentPositionData )
  {
      if ( isVisible() && currentPositionData != null ) {
        int size = currentPositionData.size();

        for ( int i = 0; i < size; i++ ) {
          PositionData data = (PositionData)currentPositionData.get( i );
          if ( data == null ) {
            continue;
          }

          PositionInfo info = data.getInfo();

          if ( info.viewPositionMoved() ) {
            // view position changed
            EditPosition[] viewPos = info.getValidatedViewPositions();

            if ( viewPos == null || viewPos.length == 0 ) {
              // There's no corresponding view, remove the position
              removePosition(data);
              continue;
            }
            else {
              updatePainters( data );
            }
          }

          Graphics2D gr = (Graphics2D)m_ViewManager.getRenderer().getGraphics();

          // A single painter takes precedence over the array form.
          if ( data.painter != null ) {
            data.painter.repaint( gr );
          }
          else if ( data.painters != null ) {
            for ( int j = 0; j < data.painters.length; j++ ) {
              PositionPainter painter = data.painters[ j ];

              if ( painter != null ) {
                painter.repaint( gr );
              }
            }
          }
        }
    }
  }


  private ChangeListener m_OptionsListener = new ChangeListener()
  {
    public void stateChanged(ChangeEvent e)
    {
      Object obj = e.getSource();

      if (obj instanceof VisualOptions) {
        VisualOptions options = (VisualOptions)obj;

        // Rebuilds both colors from the option values and recolors the painters in place.
        m_BoundsColor = new Color(options.getBoxSelectionColor());
        m_CaretColor = new Color(options.getCaretColor());

        resetPainterProperties();
      }
    }
  };


  private void initColorOptions()
  {
    // Get color options
    VisualOptions options = VisualOptions.getOptions();

    // Without options the default constants are used and no listener is added.
    if (options != null) {
      // Subscribe to changes in color options
      options.addChangeListener(m_OptionsListener);

      m_BoundsColor = new Color(options.getBoxSelectionColor());
      m_CaretColor = new Color(options.getCaretColor());
    }
    else {
      m_BoundsColor = VisualOptions.DEFAULT_BOX_SELECTION_COLOR;
      m_CaretColor = VisualOptions.DEFAULT_CARET_COLOR;
    }
  }


  private void removeColorOptions()
  {
    VisualOptions options = VisualOptions.getOptions();

    if (options != null) {
      // Remove listener for color option changes
      options.removeChangeListener(m_OptionsListener);
    }
  }


  /**
   * Only each position's single painter is recolored: blinking painters take the caret color,
   * others the bounds color.
   */
  private void resetPainterProperties()
  {
    if ( m_PositionData == null )
      return;

    int size = m_PositionData.size();

    for (int i = 0; i < size; ++i) {
      PositionPainter painter = m_PositionData.get(i).painter;

      if (painter != null) {
        if (painter.supportsBlinking()) {
          painter.setColor(m_CaretColor);
        } else {
          painter.setColor(m_BoundsColor);
        }
      }
    }

    // The component is repainted only when there is a position to show.
    if (size > 0) {
      m_ViewManager.getRenderComponent().repaint();
    }
  }

  private static void checkPositionInfo(PositionInfo info)
    throws IllegalArgumentException {
    // Rejects a destroyed info; a null info fails here as well, since destroyed() is called on it.
    if (info.destroyed()) {
      throw new IllegalArgumentException("PositionInfo was destroyed");
    }
  }

}
