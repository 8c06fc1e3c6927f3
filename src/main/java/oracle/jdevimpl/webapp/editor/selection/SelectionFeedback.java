/*
 * Draws the selection feedback for selected DOM positions as a design-view layer. Each selected
 * position gets a PositionData record that holds either one painter/handle pair or parallel arrays
 * of painters and handles, one per edit position that the DOM position maps to. Painters come from
 * the view manager's handle factory and position manager, with fallbacks to dashed bounds painters
 * for positions that are on and caret painters for the rest, and each is bound to its handle
 * through a PositionHandleLimiter. Blinking follows m_Started and m_BlinkRate: stop() saves the
 * rate and sets it to zero, and start() restores it. After a reflow every record's painters are
 * rebuilt, and painting the layer asks each painter to repaint on the renderer's graphics, in
 * colors read from VisualOptions.
 */
package oracle.jdevimpl.webapp.editor.selection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.ide.config.ChangeEventSource;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.layer.DefaultLayer;
import oracle.jdeveloper.layout.designer.layer.LayerConstants;
import oracle.jdeveloper.layout.designer.positions.AbstractExtDomPositionPainter;
import oracle.jdeveloper.layout.designer.positions.DefaultNodePainter;
import oracle.jdeveloper.layout.designer.positions.DefaultPositionPainter;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainter;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionUsage;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.util.ChangeEventSourceListener;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.plugin.BoundsOrShapesPainter;
import oracle.jdevimpl.webapp.view.plugin.DefaultCaretPainter;
import oracle.jdevimpl.webapp.view.plugin.DomPositionHandle;
import oracle.jdevimpl.webapp.view.plugin.EditPositionHandle;
import oracle.jdevimpl.webapp.view.plugin.ExtDomPositionPainterAdapter;
import oracle.jdevimpl.webapp.view.plugin.PositionHandle;
import oracle.jdevimpl.webapp.view.plugin.PositionHandleAdapter;
import oracle.jdevimpl.webapp.view.plugin.PositionPainter;
import oracle.jdevimpl.webapp.view.plugin.ReusableCaretPainter;

import org.w3c.dom.Node;

/**
 * A layer which displays the feedback for a node selection.
 * 
 */

class SelectionFeedback extends DefaultLayer
{

    /**
     * Initial value of m_BlinkRate, which is handed to each painter when it is installed.
     */
    static final int DEFAULT_BLINK_RATE = 500;

    /**
     * A list of DOM positions to "watch" for selection.
     */
    private final ArrayList<PositionData> m_PositionData;

    /**
     * Supplies the handle factory, position manager, renderer, render component and the
     * layout-valid check used throughout the layer.
     */
    private final ViewManager m_ViewManager;

    /**
     * Used only for its grammar provider, when deciding whether a container node's namespace is
     * HTML.
     */
    private final LayoutXmlViewContext m_XmlContext;

    /**
     * Blink rate saved by stop() so that start() can restore it; -1 means nothing is saved.
     */
    private int m_PrevBlinkRate = -1;
    /**
     * Rate applied to painters at install time and by setBlinkRate; stop() sets it to 0 to halt
     * blinking.
     */
    private int m_BlinkRate;

    /**
     * True between start() and stop(); while it is false PositionData.start() does nothing, so
     * painters added during that time are not started.
     */
    private boolean m_Started;

    /**
     * Color for painters of positions that are on (node bounds); comes from VisualOptions or its
     * default and is replaced by the options listener.
     */
    private Color m_BoundsColor;

    /**
     * Color for caret painters of positions that are not on.
     */
    private Color m_CaretColor;

    /**
     * Dashed stroke 2 wide with 3-unit dashes and 2-unit gaps starting at phase 0; its width
     * truncates to the int 2 for setLineWidth and the "line-width" property.
     */
    private BasicStroke m_BoundsStroke = new BasicStroke(2.0f,
                                         BasicStroke.CAP_BUTT,
                                         BasicStroke.JOIN_BEVEL,
                                         0.0f, // miter limit
                                         new float[] { 3.0f, 2.0f }, // dash array
                                         0.0f);

    // Painters for caret during the selection phase
    private ReusableCaretPainter m_CaretPainter;

    // Painters for the node selection outline
    private PositionPainter m_NodeSelectionPainter;

    /**
     * The layer name and index go to DefaultLayer; painters and the position list exist before the
     * colors are read.
     */
    SelectionFeedback(ViewManager viewManager, LayoutXmlViewContext xmlContext)
    {
        super("design.selection.feedback", LayerConstants.SELECTION_FEEDBACK_LAYER_INDEX);

        // 7 is only the initial capacity; the list grows with the selection.
        m_PositionData = new ArrayList<PositionData>(7);

        m_BlinkRate = DEFAULT_BLINK_RATE;
        m_Started = false;

        m_ViewManager = viewManager;

        m_XmlContext = xmlContext;

        // One caret painter shared across the selection; getDefaultPainter hands it out only while
        // it has no handle installed.
        m_CaretPainter = new ReusableCaretPainter();
        m_NodeSelectionPainter = new BoundsOrShapesPainter();

        // m_OptionsListener is a field initializer, so it is already built here because instance
        // initializers run after super(...) and before the rest of the constructor body.
        initColorOptions();
    }

    /**
     * Detaches the options listener first so later color changes no longer touch painters, then
     * tears down every record, and destroys the shared caret painter last, after clear() has
     * uninstalled it.
     */
    void destroy()
    {
        removeColorOptions();
        clear();
        m_CaretPainter.destroy();
    }

    /**
     * A reflow is treated as a finished, uninterrupted layout: shapes are invalidated and the
     * painters of every record are rebuilt.
     */
    public void designReflown()
    {
        layoutFinished(false);
    }

    /**
     * Repaints the painters of all current selection positions.
     */
    protected void defaultPaintLayer(Component c, Graphics g, Rectangle clipBounds)
    {
        // Passes a snapshot copy, so records added or removed while painting do not disturb the
        // loop; the given component, graphics and clip are not used, and the renderer's graphics
        // are used instead.
        renderingFinished(getPositionData());
    }

    private PositionManager getPositionManager()
    {
        return m_ViewManager.getPositionManager();
    }

    /**
     * Pushes the new rate to each installed painter, in single or array form, and while layout is
     * valid asks the handle to repaint a blinking painter's current bounds so the change shows at
     * once.
     */
    void setBlinkRate(int rate)
    {
        m_BlinkRate = rate;
        if (m_PositionData != null)
        {
            final int size = m_PositionData.size();
            for (int i = 0; i < size; i++)
            {
                PositionData data = (PositionData) m_PositionData.get(i);
                if (data.painter != null)
                {
                    data.painter.setBlinkRate(rate);
                    if (m_ViewManager.isLayoutValid() && data.painter.supportsBlinking())
                        data.handle.requestRepaint(data.painter.getBounds());
                }
                else if (data.painters != null)
                {
                    for (int p = 0; p < data.painters.length; p++)
                    {
                        if (data.painters[p] != null)
                        {
                            data.painters[p].setBlinkRate(rate);
                            if (m_ViewManager.isLayoutValid() && data.painters[p].supportsBlinking())
                                data.handles[p].requestRepaint(data.painters[p].getBounds());
                        }
                    }
                }
                // Records are restarted only while running and for a positive rate; stop() passes
                // 0, so its call leaves the painters stopped.
                if (m_Started && rate > 0)
                    data.start();
            }
        }
    }

    int getBlinkRate()
    {
        return m_BlinkRate;
    }

    /**
     * Example: started with rate 500 and nothing saved, m_PrevBlinkRate becomes 500,
     * setBlinkRate(0) pushes 0 to every painter, and m_Started becomes false; a second stop()
     * returns at once.
     */
    void stop()
    {
        if (!m_Started)
            return;

        // save the blink rate
        if (m_PrevBlinkRate == -1)
            m_PrevBlinkRate = m_BlinkRate;

        // if it is 0 already, no need to do anything
        if (m_BlinkRate != 0) setBlinkRate(0);

        m_Started = false;
    }

    /**
     * m_Started is set before setBlinkRate, so that call's restart check passes and each record's
     * painters start.
     */
    void start()
    {
        if (m_Started)
            return;

        m_Started = true;

        // Example: stop() saved 500 and the rate is now 0, so 500 is restored; if
        // setBlinkRate(300) ran while stopped, the rate is not 0, so 300 is used and the saved 500
        // is dropped.
        if (m_PrevBlinkRate != -1 && m_BlinkRate == 0)
            setBlinkRate(m_PrevBlinkRate);
        else
            setBlinkRate(m_BlinkRate);

        // Clears the saved rate so the next stop() saves afresh.
        m_PrevBlinkRate = -1;
    }

    /**
     * Only requests repaints over the painters' bounds; each record skips this while layout is
     * invalid.
     */
    void repaint()
    {
        if (m_PositionData != null)
        {
            int size = m_PositionData.size();
            for (int i = 0; i < size; i++)
            {
                PositionData data = m_PositionData.get(i);
                data.requestRepaint();
            }
        }
    }

    /**
     * Visible as soon as one position is recorded, even if no painter was found for it.
     */
    boolean isVisible()
    {
        return getNumberOfPositions() > 0;
    }

    int getNumberOfPositions()
    {
        return m_PositionData.size();
    }

    /**
     * Takes a snapshot and empties the list before tearing records down, so the list is already
     * empty while painters stop and uninstall.
     */
    void clear()
    {
        List datum = getPositionData();
        m_PositionData.clear();
        for (Iterator iter = datum.iterator(); iter.hasNext();)
        {
            PositionData data = (PositionData) iter.next();
            data.stop();
            // Repaint is requested while the painter still has its handle and bounds, so the area
            // it covered is redrawn after the record has left the list.
            data.requestRepaint();
            // Painters are detached by installing a null handle.
            data.uninstallPainters();
        }
    }

    /**
     * Replaces the selection with one ExtendedDomPosition per node, in list order; an empty list
     * only clears, and duplicate nodes produce separate records.
     */
    void set(List<Node> nodes)
    {
        clear();
        for (Iterator iter = nodes.iterator(); iter.hasNext();)
        {
            Node node = (Node) iter.next();
            ExtendedDomPosition extPosition = new ExtendedDomPosition(node);
            add(extPosition);
        }
    }

    /**
     * Replaces the whole selection with this single position.
     */
    void set(ExtendedDomPosition position)
    {
        clear();
        add(position);
    }

    /**
     * Painters are found before the record joins the list; start() respects m_Started, and the
     * repaint happens only while layout is valid. No check is made for positions already present.
     */
    void add(ExtendedDomPosition extPosition)
    {
        PositionData newData = new PositionData(extPosition);
        findPainters(newData);
        m_PositionData.add(newData);
        newData.start();
        newData.requestRepaint();
    }

    /**
     * Stops the old painters and clears both the single and array fields, so findPainters starts
     * from an empty record and fills exactly one of the two forms before restarting.
     */
    private void updatePainters(PositionData data)
    {
        data.stop();
        data.painter = null;
        data.painters = null;
        data.handle = null;
        data.handles = null;
        findPainters(data);
        data.start();
    }

    /**
     * A custom handle from the factory takes priority; otherwise the position manager builds a
     * PositionInfo, and when that is null the record keeps no painter and paints nothing.
     */
    private void findPainters(PositionData data)
    {

        ExtendedDomPosition extPosition = data.extPosition;

        // Check to see if this node has a custom handle

        ExtDomPositionHandle extHandle =
          m_ViewManager.getPositionHandleFactory().getCustomHandle(extPosition);

        if (extHandle != null)
            findPainter(data, extHandle);

        // Find the visual info for the bounds
        else
        {
            PositionInfo positionInfo =
              m_ViewManager.getPositionManager().createDocumentPositionInfo(extPosition);
            if (positionInfo != null) findPainters(data, positionInfo);
        }
    }

    /*
     * Find the painter and install it using the specified handle
     */
    private void findPainter(PositionData data, ExtDomPositionHandle extHandle)
    {

        // The painter comes from the position manager for SELECTION usage, or else a default node
        // or position painter, so it is never null.
        ExtDomPositionPainter extPainter = findPainter(extHandle, data.extPosition);

        // The ext painter and ext handle are used directly when they already implement the view
        // types; otherwise they are wrapped in adapters.
        PositionPainter painter = getPainter(extPainter);

        PositionHandle handle = getHandle(extHandle);

        // Bind the handle to the painter installing it

        installPositionPainter(painter, handle);

        // Records the single form; handle is the unwrapped one, while the painter holds the
        // limiter around it.
        data.handle = handle;
        data.painter = painter;
    }

    /*
     * Find the painter and install it using the default handle
     */
    private void findPainters(PositionData data, PositionInfo info)
    {

        String containerNS =
          info.getDomPosition().getContainerNode().getNamespaceURI();

        // Before/after positions inside an HTML container don't get
        // a handle bound to the DOM position itself.

        boolean insideHtmlContainer =
          NamespaceManager.getInstance().isHtmlNamespace(containerNS,
                                                         m_XmlContext.getGrammarProvider());
        // Number of edit positions the DOM position maps to; 0 or 1 takes the single-painter
        // branch based on info.getViewPosition().
        int numberOfViewPos = info.getViewPositions().length;

        if (numberOfViewPos <= 1)
        {

            EditPosition singleViewPosition = info.getViewPosition();

            // The position manager is asked first, and findPainter colors its result by whether
            // the view position is on.
            data.painter = findPainter(singleViewPosition, info);

            // Fallback chain: a SELECTION handle and a position-manager painter with default
            // properties (caret properties when the view position is not on), and failing that a
            // default bounds or caret painter.
            if (data.painter == null)
            {
                // Find the Selection painter for the position

                ExtDomPositionHandle extHandle =
                  m_ViewManager.getPositionHandleFactory().getHandle(data.extPosition,
                                                                     ExtDomPositionUsage.SELECTION);

                ExtDomPositionPainter painter =
                  getPositionManager().getPainter(extHandle,
                                                  data.extPosition,
                                                  ExtDomPositionUsage.SELECTION,
                                                  getDefaultPaintProperties(!singleViewPosition.isOn()));

                if (painter != null)
                    data.painter = getPainter(painter);

                else
                    data.painter = getDefaultPainter(singleViewPosition);

                DomPosition pos = info.getDomPosition();

                // Returns early so that the handle on the extended position below is not created
                // for this case.
                if (!insideHtmlContainer &&
                    (pos.isBefore() || pos.isAfter()))
                {
                    data.handle =
                m_ViewManager.getPositionHandleFactory().getPositionHandle(pos);
                    installPositionPainter(data.painter, data.handle);
                    return;
                }
            }
            // Bound the handle to the painter installing it
            PositionHandle handle =
              m_ViewManager.getPositionHandleFactory().getPositionHandle(data.extPosition);
            // Reached both when the position manager supplied a painter and when a fallback
            // painter was used for a position that is not before/after or is inside HTML.
            data.handle = handle;
            installPositionPainter(data.painter, handle);
        }
        // At this point the DOM position is mapped to
        // TWO ore more edit positions, determine which edit positions
        // to show selection info against
        else
        {
            // With two or more view positions, a custom position handle collapses them into one
            // default painter for info.getViewPosition().
            PositionHandle handle =
              m_ViewManager.getPositionHandleFactory().getCustomPositionHandle(data.extPosition);
            if (handle != null)
            {
                data.handle = handle;
                data.painter = getDefaultPainter(info.getViewPosition());
                installPositionPainter(data.painter, handle);
            }
            // It still is two+ position mapping
            else
            {
                EditPosition[] viewPos = info.getViewPositions();
                PositionPainter[] painters = new PositionPainter[numberOfViewPos];

                // Stays true only if every view position lacks a position-manager painter.
                boolean noPaintersFound = true;
                for (int i = 0; i < numberOfViewPos; i++)
                {
                    painters[i] = findPainter(viewPos[i], info);
                    if (painters[i] != null)
                        noPaintersFound = false;
                }

                // With no manager painter at all, a before/after DOM position outside HTML is
                // painted once through a DomPositionHandle: the shared caret painter if the DOM
                // position is not on, else a fresh bounds painter.
                if (noPaintersFound)
                {
                    DomPosition pos = info.getDomPosition();
                    if (!insideHtmlContainer &&
                        (pos.isBefore() || pos.isAfter()))
                    {
                        data.handle = new DomPositionHandle(m_ViewManager, pos);
                        if (!info.isDomPositionOn())
                            data.painter = m_CaretPainter;
                        else
                            data.painter = new BoundsOrShapesPainter();
                        installPositionPainter(data.painter, data.handle);
                        return;
                    }
                }

                // Array form: painters[i] and handles[i] belong to viewPos[i]. Example: with 3
                // view positions and a painter found only at index 1, indices 0 and 2 get default
                // painters, and each of the 3 gets its own EditPositionHandle.
                data.painters = painters;
                data.handles = new PositionHandle[numberOfViewPos];
                // Install the handles
                for (int i = 0; i < numberOfViewPos; i++)
                {
                    // If no painter were provided, create a default one
                    if (painters[i] == null)
                        painters[i] = getDefaultPainter(viewPos[i]);

                    // getDefaultPainter never returns null, so every slot here gets a non-null
                    // handle.
                    data.handles[i] = installPositionPainter(painters[i], viewPos[i]);
                }
            }
        }

    }

    // Given a EditPosition, find the painter to paint it,
    // the painter is expected to be a first time creation of painters
    // hence, we change the color to a known value
    private PositionPainter findPainter(EditPosition view, PositionInfo info)
    {
        // A null result passes through unchanged so callers can fall back to defaults.
        PositionPainter painter = getPositionManager().findPainter(view, info);
        if (painter != null)
        {
            if (view.isOn())
                painter.setColor(m_BoundsColor);
            else
                painter.setColor(m_CaretColor);
        }
        return painter;
    }

    // Get the painter to coordinate the painting of the caret or bounds
    private PositionPainter getDefaultPainter(EditPosition view)
    {
        PositionPainter painter;
        // Positions that are on get a fresh dashed bounds painter that paints on the bounds, with
        // line width 2 taken from the stroke.
        if (view.isOn())
        {
            BoundsOrShapesPainter boundsPainter = new BoundsOrShapesPainter();
            boundsPainter.setColor(m_BoundsColor);
            boundsPainter.setLineWidth((int) m_BoundsStroke.getLineWidth());
            boundsPainter.setStroke(m_BoundsStroke);
            boundsPainter.setPaintOnBounds(true);
            painter = boundsPainter;
        }
        else
        {
            // The shared caret painter is used only while it has no handle. Example: with two
            // caret view positions, the first gets m_CaretPainter, it is installed, and the second
            // then gets a new DefaultCaretPainter.
            if (m_CaretPainter.getPositionHandle() == null)
                painter = m_CaretPainter;
            else
                // use non shared caret painter
                painter = new DefaultCaretPainter();
            painter.setColor(m_CaretColor);

        }
        return painter;
    }

    // Install the painter to the edit position
    private PositionHandle installPositionPainter(PositionPainter painter, EditPosition viewPosition)
    {
        // A null painter yields a null handle, and no handle is created.
        if (painter == null)
            return null;

        // A new handle is made for each call, bound to this one edit position.
        PositionHandle handle = new EditPositionHandle(m_ViewManager, viewPosition);

        installPositionPainter(painter, handle);

        return handle;
    }

    // Acquire the default handle
    private PositionHandle getHandle(ExtDomPositionHandle extHandle)
    {
        // Reuses the ext handle when it already implements PositionHandle; otherwise it is wrapped
        // in an adapter with the view manager.
        if (extHandle instanceof PositionHandle)
            return (PositionHandle) extHandle;

        return new PositionHandleAdapter(extHandle, m_ViewManager);
    }

    // Acquire the painter which knows how to draw the
    // specified handle
    private PositionPainter getPainter(ExtDomPositionPainter extPainter)
    {
        // Reuses the ext painter when it already implements PositionPainter; otherwise it is
        // wrapped in an adapter.
        if (extPainter instanceof PositionPainter)
            return (PositionPainter) extPainter;

        return new ExtDomPositionPainterAdapter(extPainter);
    }

    // Install the handle to the painter
    private void installPositionPainter(PositionPainter painter, PositionHandle handle)
    {
        // Always use a handle limiter.
        handle = new PositionHandleLimiter(handle);

        // This is the only place a painter is installed on a non-null handle, so every painter
        // receives the limiter, never the raw handle stored in PositionData.
        painter.install(handle);
        // New painters take the current rate, which is 0 while stopped.
        painter.setBlinkRate(m_BlinkRate);
    }

    /**
     * Same SELECTION lookup as the single-view branch, keyed on the custom handle; it falls back
     * to createDefaultPainter, so the result is never null.
     */
    protected ExtDomPositionPainter findPainter(ExtDomPositionHandle handle,
                                                ExtendedDomPosition extPosition)
    {
        ExtDomPositionPainter painter =
            getPositionManager().getPainter(handle,
                                            extPosition,
                                            ExtDomPositionUsage.SELECTION,
                                            getDefaultPaintProperties(!extPosition.isOn));
        if (painter == null)
            painter = createDefaultPainter(handle, extPosition);

        return painter;
    }

    protected ExtDomPositionPainter createDefaultPainter(ExtDomPositionHandle handle,
                                                         ExtendedDomPosition extPosition)
    {
        AbstractExtDomPositionPainter painter = null;
        // A position that is on gets a node painter, and any other position gets a position
        // painter; both copy the same property map.
        if (extPosition.isOn)
            painter = new DefaultNodePainter(handle);

        else
            painter = new DefaultPositionPainter(handle);

        painter.copyProperties(getDefaultPaintProperties(!extPosition.isOn));

        return painter;
    }


    // Obtain the default paint properties
    protected Map getDefaultPaintProperties(boolean forInsertionCaret)
    {
        // A fresh map is built for each call, so painters never share one property map.
        Map map = new HashMap();

        if (!forInsertionCaret)
        {
            // Bounds properties are color, integer line width 2 and the dashed stroke; caret
            // properties are only the color.
            map.put("color", m_BoundsColor);
            map.put("line-width", (int) m_BoundsStroke.getLineWidth());
            map.put("line-stroke", m_BoundsStroke);
        }
        else
            map.put("color", m_CaretColor);

        return map;
    }

    // Access a snapshot of the list containing the DOM positions
    private List<PositionData> getPositionData()
    {
        // A copy of the list wrapped read-only, so loops over it are not affected by later changes
        // to m_PositionData.
        return Collections.unmodifiableList(new ArrayList<PositionData>(m_PositionData));
    }

    /**
     * Selection state for one position: either the single form (painter, handle) or the array form
     * (painters, handles, the same length and indexed together); updatePainters clears both before
     * refilling one.
     */
    class PositionData
    {
        PositionPainter painter;
        PositionHandle handle;
        PositionPainter[] painters;
        PositionHandle[] handles;
        ExtendedDomPosition extPosition;

        PositionData(ExtendedDomPosition extPosition)
        {
            this.extPosition = extPosition;
        }

        /**
         * Called for every record from layoutFinished after a reflow.
         */
        void updatePainters()
        {
            SelectionFeedback.this.updatePainters(this);
        }

        // Start the painter(s) so as to blink the caret
        private void start()
        {
            // Does nothing while the layer is stopped, so painters installed then stay idle until
            // start().
            if (!m_Started)
                return;

            // An exception from a painter ends this record's loop and is not propagated, so
            // callers' loops over other records continue.
            try
            {
                if (painters == null && painter != null)
                    painter.start();
                else if (painters != null)
                {
                    for (int i = 0; i < painters.length; i++)
                    {
                        if (painters[i] != null)
                        {
                            painters[i].start();
                        }
                    }
                }
            }
            catch (Exception exc)
            {
            }
        }

        // Stop the painter(s)
        private void stop()
        {
            try
            {
                if (painters == null && painter != null)
                    painter.stop();
                else if (painters != null)
                {
                    for (int i = 0; i < painters.length; i++)
                    {
                        if (painters[i] != null)
                        {
                            painters[i].stop();
                        }
                    }
                }
            }
            catch (Exception exc)
            {
            }
        }

        /**
         * Forwarded to each painter; invalidateShapes calls it before invalidating the handles'
         * shapes.
         */
        private void paintNextTime()
        {
            try
            {
                if (painters == null && painter != null)
                    painter.paintNextTime();
                else if (painters != null)
                {
                    for (int i = 0; i < painters.length; i++)
                    {
                        if (painters[i] != null)
                            painters[i].paintNextTime();
                    }
                }
            }
            catch (Exception exc)
            {
            }

        }

        /**
         * Skipped entirely while layout is invalid; each handle is asked to repaint the bounds of
         * its matching painter.
         */
        private void requestRepaint()
        {
            if (m_ViewManager.isLayoutValid())
            {
                try
                {
                    if (handles == null && handle != null)
                        handle.requestRepaint(painter.getBounds());
                    else if (handles != null)
                    {
                        for (int i = 0; i < handles.length; i++)
                        {
                            if (handles[i] != null)
                                handles[i].requestRepaint(painters[i].getBounds());
                        }
                    }
                }
                catch (Exception exc)
                {
                }
            }
        }

        // Uninstall the painter(s)
        private void uninstallPainters()
        {
            // Installing a null handle detaches each painter; exceptions are swallowed as in
            // start() and stop().
            try
            {
                if (painters == null && painter != null)
                    painter.install(null);

                else if (painters != null)
                {
                    for (int i = 0; i < painters.length; i++)
                    {
                        if (painters[i] != null)
                        {
                            painters[i].install(null);
                        }
                    }
                }
            }
            catch (Exception exc)
            {
            }
        }
    }

    // Called after the layout is finished
    private void layoutFinished(boolean interrupted)
    {
        // Shapes are invalidated before the painters are rebuilt against the new layout.
        invalidateShapes();

        // Now update the painters
        for(PositionData posData : m_PositionData)
            posData.updatePainters();
    }

    // Invalidate the shapes in the painters that may have changed
    private void invalidateShapes()
    {
        // Invalidates the single handle and every non-null array handle of each record.
        for(PositionData data : m_PositionData)
        {
            data.paintNextTime();
            if (data.handle != null)
                data.handle.invalidateShapes();
            if (data.handles != null)
            {
                for(PositionHandle handle : data.handles)
                    if (handle != null)
                        handle.invalidateShapes();
            }
        }
    }

    // Called after the rendering has finished and the painters
    // need to be invoked
    private void renderingFinished(List currentPositionData)
    {

        // Returns when the live list is empty or no snapshot was given.
        if (!isVisible() || currentPositionData == null)
            return;

        PositionData data;

        final int size = currentPositionData.size();

        for (int i = 0; i < size; i++)
        {
            data = (PositionData) currentPositionData.get(i);
            if (data == null)
                continue;

            // Graphics are fetched from the renderer for each record and cast to Graphics2D.
            Graphics2D gr = (Graphics2D) m_ViewManager.getRenderer().getGraphics();

            // The single form is checked first; array painters are used only when painter is null.
            if (data.painter != null)
            {
                data.painter.repaint(gr);
            }
            else if (data.painters != null)
            {
                for (int p = 0; p < data.painters.length; p++)
                {
                    PositionPainter painter = data.painters[p];
                    if (painter != null)
                        painter.repaint(gr);
                }
            }
        }
    }

    /**
     * Recolors painters whenever the attached VisualOptions change.
     */
    private ChangeEventSourceListener m_OptionsListener =
        new ChangeEventSourceListener(true)
      {
        protected void sourceChanged(ChangeEventSource source)
        {
            // Only VisualOptions sources are handled; both colors are rebuilt from the option
            // values, and then existing painters are recolored.
            if (source instanceof VisualOptions)
            {
                VisualOptions options = (VisualOptions) source;
                m_BoundsColor = new Color(options.getBoxSelectionColor());
                m_CaretColor = new Color(options.getCaretColor());
                resetPainterProperties();
            }
        }
    };

    /**
     * Without an options object the default colors are used and no listener is attached;
     * removeColorOptions then does nothing either.
     */
    private void initColorOptions()
    {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
            m_OptionsListener.attach(options);
            m_BoundsColor = new Color(options.getBoxSelectionColor());
            m_CaretColor = new Color(options.getCaretColor());
        }
        else
        {
            m_BoundsColor = VisualOptions.DEFAULT_BOX_SELECTION_COLOR;
            m_CaretColor = VisualOptions.DEFAULT_CARET_COLOR;
        }
    }

    private void removeColorOptions()
    {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
            m_OptionsListener.dettach(options);
    }

    /**
     * Only the single-form painter of each record is recolored here: blinking painters get the
     * caret color and the others get the bounds color.
     */
    private void resetPainterProperties()
    {
        if (m_PositionData == null)
            return;

        final int size = m_PositionData.size();
        for (int i = 0; i < size; i++)
        {
            PositionData data = m_PositionData.get(i);
            PositionPainter painter = data.painter;
            if (painter != null)
            {
                if (painter.supportsBlinking())
                    painter.setColor(m_CaretColor);
                else
                    painter.setColor(m_BoundsColor);
            }
        }
        // The whole render component is repainted, but only when at least one record exists.
        if (size > 0)
            m_ViewManager.getRenderComponent().repaint();
    }
}
