/*
 * Supplies thumbnail components for editors whose context node is a web document, rotating among
 * three panels: a whole-page thumbnail, stacked snapshots of JSF data tables, and a component
 * snapshot requested with an accept-all filter. Each panel works lazily from paintComponent. With
 * no pending request, it attaches a model listener and starts an asynchronous request sized to the
 * enclosing viewport, whose callback repaints the panel. Once the Future is done, a later paint
 * takes the result, resizes the panel and draws it. DOM changes cancel and drop the pending Future
 * so the next paint requests afresh, and removeNotify detaches the listener.
 */
package oracle.jdevimpl.webapp.thumbnail;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlModelListener;
import oracle.diagram.thumbnail.ThumbnailViewFactory;
import oracle.ide.Context;
import oracle.ide.editor.Editor;
import oracle.jdeveloper.webapp.WebDocumentNode;
import oracle.jdeveloper.webapp.designer.ComponentSnapshot;
import oracle.jdeveloper.webapp.designer.PageThumbnail;
import oracle.jdevimpl.webapp.model.xml.ElementNameFilter;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

public class PageThumbnailViewFactory implements ThumbnailViewFactory {
  /**
   * Shared by every factory instance and incremented only on calls that get a web document node,
   * so successive calls cycle through the three panel kinds.
   */
  static int count = 1;

  /**
   * @param editor the editor for which a thumbnail component should be returned
   * @return the component or null if this factory does not handle thumbnails of the given editor
   */
  public Component getThumbnailComponent(Editor editor) {
    Context ideContext = editor.getContext();

    if (ideContext != null && ideContext.getNode() instanceof WebDocumentNode) {

      // count starts at 1, so the first call yields 1 (data tables), the second 2 (accept-all
      // component panel) and the third 0 (page thumbnail), and then the cycle repeats. Once count
      // wraps past Integer.MAX_VALUE, the remainder can also be -1 or -2, and both take the last
      // branch.
      int order = count++ % 3;
      if (order == 0) {
        JScrollPane scrollPane = new JScrollPane(new PageThumbnailPanel(ideContext));

        return scrollPane;
      } else if (order == 1) {

        // showing the JSF data table components
        
        NodeFilter jsfTableFilter = new ElementNameFilter("http://java.sun.com/jsf/html",
                                                                "dataTable");
        JScrollPane scrollPane = new JScrollPane(new ComponentsThumbnailPanel(ideContext, 
                                                                              jsfTableFilter));
        return scrollPane;
      } else {
        // Accepts every node, so this filter excludes nothing from the snapshot request.
        NodeFilter allNodesFilter = new NodeFilter() {
            @Override
            public short acceptNode(Node n) {
              return NodeFilter.FILTER_ACCEPT;
            }
          };

        JScrollPane scrollPane = new JScrollPane(new ComponentThumbnailPanel(ideContext,
                                                                             allNodesFilter));

        return scrollPane;
      }
    }
    // Null means this factory does not handle the editor, either because it has no context or
    // because the node is not a WebDocumentNode.
    return null;
  }


  /**
   * Removes a panel's listener from the model of the context's XML context, as the panel leaves
   * its parent.
   * @return false if there is no XML context, and the listener is not removed
   */
  private static boolean removeModelListener(Context ideContext, XmlModelListener listener) {
    JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(ideContext);
    if (xmlContext == null) {
      return false;
    }
    xmlContext.getModel().removeModelListener(listener);
    return true;
  }

  /**
   * Shows one thumbnail of the whole page from PageThumbnail.getThumbnail. The two panels below
   * follow the same request, cache and redraw cycle.
   */
  private class PageThumbnailPanel extends JComponent {
    /**
     * Pending or finished request. Null means the next paint must start a new one.
     */
    private Future<Image> futureImage;
    /**
     * Last image received. It is kept and drawn while a newer request is still running, so the
     * panel does not go blank after an edit.
     */
    private Image image;
    private Context ideContext;
    /**
     * Null until the first paint that finds an XML context. removeNotify and listenerDetached
     * reset it, so a later paint attaches a new one.
     */
    private XmlModelListener xmlModelListener;

    PageThumbnailPanel(Context context) {
      ideContext = context;
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);

      // isDone is checked first, so get() below returns at once instead of blocking the painting
      // thread.
      if (futureImage != null && futureImage.isDone()) {
        try {
          Image newImage = futureImage.get();

          // Only a new, non-null result resizes the panel. Repeated paints of the same finished
          // Future skip the resize and invalidate.
          if (image != newImage && newImage != null) {
            image = newImage;

            Dimension imgSize = new Dimension(image.getWidth(null), image.getHeight(null));
            setPreferredSize(imgSize);
            setMinimumSize(imgSize);

            // Marks this component's layout invalid so the new preferred size is used at the next
            // validation.
            invalidate();

          }

        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (ExecutionException e) {
          e.printStackTrace();
        }

      } else if (futureImage == null && ideContext != null) {
        JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(ideContext);

        if (xmlContext != null) {
          // The guard makes requests that follow model changes reuse one listener instead of
          // adding another.
          if (xmlModelListener == null) {
            xmlModelListener = new ThumbnailModelListener();

            xmlContext.getModel().addModelListener(xmlModelListener);
          }

          PageThumbnail.ThumbnailCallback callback = 
            new PageThumbnail.ThumbnailCallback() {
              @Override
              public void done() {
                // Runs when the thumbnail is ready. The repaint brings paintComponent back to the
                // isDone branch to collect the result.
                PageThumbnailPanel.this.repaint();
              }
            };

          JScrollPane scrollPane = findScrollPane();
          // The requested size is the visible viewport area, or null when the panel is not yet
          // inside a scroll pane.
          Dimension pageDim = scrollPane == null ? null : scrollPane.getViewport().getExtentSize();
          
          futureImage = PageThumbnail.getThumbnail(ideContext, null, pageDim, callback);
        }
      }
      
      // Draws whatever image is cached, including the previous one while a new request is pending.
      if (image != null) {
        g.drawImage(image, 0, 0, null);
      }
    }

    @Override
    public void removeNotify() {
      // The fields are cleared only if removeModelListener found the XML context; otherwise the
      // listener and the Future are kept.
      if (xmlModelListener != null && ideContext != null &&
          removeModelListener(ideContext, xmlModelListener)) {
        xmlModelListener = null;
        futureImage = null;
      }
      super.removeNotify();
    }

    /**
     * Walks up from this component through its parents and returns the first JScrollPane, or null
     * after the top of the hierarchy.
     */
    private JScrollPane findScrollPane() {
      for (Component comp = this; comp != null; comp = comp.getParent()) {
        if (comp instanceof JScrollPane) {
          return (JScrollPane) comp;
        }
      }

      return null;
    }

    private class ThumbnailModelListener implements XmlModelListener {
      public ThumbnailModelListener() {
        super();
      }

      public void listenerAttached(XmlModelEvent event) {
        PageThumbnailPanel.this.repaint();
      }

      public void invalidate(XmlModelEvent event) {
      }

      /**
       * Only changes to the DOM document or tree start a new thumbnail; other model events keep
       * the current image.
       */
      public void modelChanged(XmlModelEvent event) {
        if (event.isDomDocumentChanged() || 
            event.isDomTreeChanged()) {
          Future<Image> oldFutureImage = PageThumbnailPanel.this.futureImage;
          // The field is cleared before cancelling, so a paint in between never calls get() on the
          // cancelled Future, and the next paint starts a new request.
          PageThumbnailPanel.this.futureImage = null;
          if (oldFutureImage != null) {
            oldFutureImage.cancel(true);
          }
          PageThumbnailPanel.this.repaint();
        }
      }

      public void noChange(XmlModelEvent event) {
      }

      public void listenerDetached(XmlModelEvent event) {
        // Clearing the field lets the next paint register a fresh listener.
        PageThumbnailPanel.this.xmlModelListener = null;
      }
    }

  }


  /**
   * Shows a single component snapshot from ComponentSnapshot.getSnapshot, restricted by the filter
   * given at construction. Its fields and cycle match PageThumbnailPanel.
   */
  private class ComponentThumbnailPanel extends JComponent {
    private Future<Image> futureImage;
    private Image image;
    private Context ideContext;
    private NodeFilter componentFilter;
    private XmlModelListener xmlModelListener;

    ComponentThumbnailPanel(Context context, NodeFilter nodeFilter) {
      ideContext = context;
      componentFilter = nodeFilter;
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      
      if (futureImage != null && futureImage.isDone()) {
        try {
          Image newImage = futureImage.get();

          if (image != newImage && newImage != null) {
            image = newImage;

            Dimension imgSize = new Dimension(image.getWidth(null), image.getHeight(null));
            setPreferredSize(imgSize);
            setMinimumSize(imgSize);

            invalidate();
            
          }

        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (ExecutionException e) {
          e.printStackTrace();
        }

      } else if (futureImage == null && ideContext != null) {
        JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(ideContext);

        if (xmlContext != null) {
          if (xmlModelListener == null) {
            xmlModelListener = new ThumbnailModelListener();

            xmlContext.getModel().addModelListener(xmlModelListener);
          }

          PageThumbnail.ThumbnailCallback callback = 
            new PageThumbnail.ThumbnailCallback() {
              @Override
              public void done() {
                ComponentThumbnailPanel.this.repaint();
              }
            };

          JScrollPane scrollPane = findScrollPane();
          Dimension pageDim = scrollPane == null ? null : scrollPane.getViewport().getExtentSize();
          
          // Unlike the page panel, this passes the constructor's node filter along with the
          // context and viewport size.
          futureImage = ComponentSnapshot.getSnapshot(ideContext, componentFilter, pageDim, callback);
        }
      }
      
      if (image != null) {
        g.drawImage(image, 0, 0, null);
      }
    }

    @Override
    public void removeNotify() {
      if (xmlModelListener != null && ideContext != null &&
          removeModelListener(ideContext, xmlModelListener)) {
        xmlModelListener = null;
        futureImage = null;
      }
      super.removeNotify();
    }

    private JScrollPane findScrollPane() {
      for (Component comp = this; comp != null; comp = comp.getParent()) {
        if (comp instanceof JScrollPane) {
          return (JScrollPane) comp;
        }
      }

      return null;
    }

    private class ThumbnailModelListener implements XmlModelListener {
      public ThumbnailModelListener() {
        super();
      }

      public void listenerAttached(XmlModelEvent event) {
        ComponentThumbnailPanel.this.repaint();
      }

      public void invalidate(XmlModelEvent event) {
      }

      public void modelChanged(XmlModelEvent event) {
        if (event.isDomDocumentChanged() || 
            event.isDomTreeChanged()) {
          Future<Image> oldFutureImage = ComponentThumbnailPanel.this.futureImage;
          ComponentThumbnailPanel.this.futureImage = null;
          if (oldFutureImage != null) {
            oldFutureImage.cancel(true);
          }
          ComponentThumbnailPanel.this.repaint();
        }
      }

      public void noChange(XmlModelEvent event) {
      }

      public void listenerDetached(XmlModelEvent event) {
        ComponentThumbnailPanel.this.xmlModelListener = null;
      }
    }

  }

  /**
   * Shows a list of component snapshots from ComponentSnapshot.getSnapshots, stacked from top to
   * bottom. A Future of a list takes the place of the single-image Future used by the other
   * panels.
   */
  private class ComponentsThumbnailPanel extends JComponent {
    private Future<List<Image>> futureImages;
    private List<Image> images;
    private Context ideContext;
    private NodeFilter componentFilter;
    private XmlModelListener xmlModelListener;

    ComponentsThumbnailPanel(Context context, NodeFilter nodeFilter) {
      ideContext = context;
      componentFilter = nodeFilter;
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      
      if (futureImages != null && futureImages.isDone()) {
        try {
          List<Image> newImages = futureImages.get();

          // Any non-null list is taken, even the same one again, so every paint after completion
          // recomputes the size and invalidates.
          if (newImages != null) {
            images = newImages;

            // Preferred size is at least 100x100, grown to the widest image and the stacked
            // height of all images.
            Dimension thumbSize = new Dimension(100, 100);
            int totalHeight = 0;

            for (Image image: newImages) {
              if (image != null) {
                Dimension imgSize = new Dimension(image.getWidth(null), image.getHeight(null));
                thumbSize.setSize(Math.max(thumbSize.width, imgSize.width), 
                                  Math.max(thumbSize.height, imgSize.height));
                totalHeight += imgSize.height;
              }
            }
            // For example, images of 80x50 and 120x70 give a width of 120 and a tallest height of
            // 100 (the floor). The height then becomes max(100, 120) = 120, so the size is
            // 120x120. Null entries add nothing.
            thumbSize.setSize(thumbSize.width, Math.max(thumbSize.height, totalHeight));
            setPreferredSize(thumbSize);
            setMinimumSize(thumbSize);

            invalidate();            
          }

        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (ExecutionException e) {
          e.printStackTrace();
        }

      } else if (futureImages == null && ideContext != null) {
        JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(ideContext);

        if (xmlContext != null) {
          if (xmlModelListener == null) {
            xmlModelListener = new ThumbnailModelListener();

            xmlContext.getModel().addModelListener(xmlModelListener);
          }

          PageThumbnail.ThumbnailCallback callback = 
            new PageThumbnail.ThumbnailCallback() {
              @Override
              public void done() {
                ComponentsThumbnailPanel.this.repaint();
              }
            };

          JScrollPane scrollPane = findScrollPane();
          Dimension pageDim = scrollPane == null ? null : scrollPane.getViewport().getExtentSize();
          
          futureImages = ComponentSnapshot.getSnapshots(ideContext, componentFilter, pageDim, 
                                                        callback);
        }
      }
      
      if (images != null) {
        int yOffset = 0;
        // Each non-null image is drawn at the left edge below the previous one, matching the total
        // height used for the preferred size. Null entries take no space.
        for (Image image: images) {
          if (image != null) {
            g.drawImage(image, 0, yOffset, null);
            yOffset += image.getHeight(null);
          }
        }
      }
    }

    @Override
    public void removeNotify() {
      if (xmlModelListener != null && ideContext != null &&
          removeModelListener(ideContext, xmlModelListener)) {
        xmlModelListener = null;
        futureImages = null;
      }
      super.removeNotify();
    }

    private JScrollPane findScrollPane() {
      for (Component comp = this; comp != null; comp = comp.getParent()) {
        if (comp instanceof JScrollPane) {
          return (JScrollPane) comp;
        }
      }

      return null;
    }

    private class ThumbnailModelListener implements XmlModelListener {
      public ThumbnailModelListener() {
        super();
      }

      public void listenerAttached(XmlModelEvent event) {
        ComponentsThumbnailPanel.this.repaint();
      }

      public void invalidate(XmlModelEvent event) {
      }

      public void modelChanged(XmlModelEvent event) {
        if (event.isDomDocumentChanged() || 
            event.isDomTreeChanged()) {
          // The field is cleared before cancelling, so paint never calls get() on a cancelled
          // Future and instead starts a fresh getSnapshots request.
          Future<List<Image>> oldFutureImages = ComponentsThumbnailPanel.this.futureImages;
          ComponentsThumbnailPanel.this.futureImages = null;
          if (oldFutureImages != null) {
            oldFutureImages.cancel(true);
          }
          ComponentsThumbnailPanel.this.repaint();
        }
      }

      public void noChange(XmlModelEvent event) {
      }

      public void listenerDetached(XmlModelEvent event) {
        // Clearing the field lets the next paint attach a new listener to the model.
        ComponentsThumbnailPanel.this.xmlModelListener = null;
      }
    }

  }
}
