/*
 * Builds thumbnail workers without starting them; callers run them through SwingWorker.execute.
 * There are four factory variants. Two capture the whole page with a PageSnapshotProducer sized by
 * thumbnailSize and scaling. The other two capture components chosen by a NodeFilter through a
 * ComponentSnapshotProducer. Each producer is paired with one of two workers: one resolves the XML
 * context from an IDE Context when the background step runs and fails if none exists; the other
 * uses a JDevXmlContext given up front. Every variant replaces null request attributes with an
 * empty map before building the worker.
 */
package oracle.jdevimpl.webapp.thumbnail;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.jdeveloper.webapp.designer.PageThumbnail;

import org.w3c.dom.traversal.NodeFilter;

public class ThumbnailUtil {
    public ThumbnailUtil() {
        super();
    }

    /**
     * Whole-page thumbnail for an IDE context, rendered at pageViewport size when the editor
     * offers none, then produced at thumbnailSize under the given scaling.
     */
    public static SwingWorker<List<Image>, ?>
        getThumbnailWorker(Context ideContext, 
                           Dimension thumbnailSize, Dimension pageViewport, PageThumbnail.Scaling scaling,
                           Map<String, Object> requestAttributes,
                           PageThumbnail.ThumbnailCallback callback) {
        ImageProducer imageProducer =
            new PageSnapshotProducer(thumbnailSize, scaling);
        // Needed because the worker calls isEmpty on the map; an empty map means no
        // "request_attributes" state is set on the editor.
        requestAttributes = requestAttributes == null ? Collections.EMPTY_MAP : requestAttributes;
        PageThumbnailWorker worker =  new IdePageThumbnailWorker(ideContext, pageViewport, requestAttributes, imageProducer, callback);
        return worker;
    }
    
    public static SwingWorker<List<Image>, ?>
        getThumbnailWorker(JDevXmlContext xmlContext, 
                           Dimension thumbnailSize, Dimension pageViewport, PageThumbnail.Scaling scaling,
                           Map<String, Object> requestAttributes,
                           PageThumbnail.ThumbnailCallback callback) {
        ImageProducer imageProducer =
            new PageSnapshotProducer(thumbnailSize, scaling);
        requestAttributes = requestAttributes == null ? Collections.EMPTY_MAP : requestAttributes;
        PageThumbnailWorker worker =  new XmlPageThumbnailWorker(xmlContext, pageViewport, requestAttributes, imageProducer, callback);
        return worker;
    }
    
    /**
     * Component variant: nodeFilter and all are handed to the producer, which decides what is
     * captured.
     */
    public static SwingWorker<List<Image>, ?> 
        getThumbnailWorker(Context context, NodeFilter nodeFilter, boolean all, Dimension pageViewport, 
                           Map<String, Object> requestAttributes,
                           PageThumbnail.ThumbnailCallback callback) {
        ImageProducer imageProducer =
            new ComponentSnapshotProducer(nodeFilter, all);
        requestAttributes = requestAttributes == null ? Collections.EMPTY_MAP : requestAttributes;
        PageThumbnailWorker worker =  new IdePageThumbnailWorker(context, pageViewport, requestAttributes, imageProducer, callback);
        return worker;
    }
    
    public static SwingWorker<List<Image>, ?> 
        getThumbnailWorker(JDevXmlContext xmlContext, NodeFilter nodeFilter, boolean all, Dimension pageViewport, 
                           Map<String, Object> requestAttributes,
                           PageThumbnail.ThumbnailCallback callback) {
        ImageProducer imageProducer =
            new ComponentSnapshotProducer(nodeFilter, all);
        requestAttributes = requestAttributes == null ? Collections.EMPTY_MAP : requestAttributes;
        PageThumbnailWorker worker =  new XmlPageThumbnailWorker(xmlContext, pageViewport, requestAttributes, imageProducer, callback);
        return worker;
    }
    
    /**
     * Defers context lookup to doInBackground, so a missing context becomes a worker failure
     * rather than a factory error.
     */
    private static class IdePageThumbnailWorker
        extends PageThumbnailWorker {
        
        private Context ideContext;
        
        IdePageThumbnailWorker(Context context, Dimension pageViewportSize,
                               Map<String, Object> requestAttributes, 
                               ImageProducer imageProducer,                                    
                               PageThumbnail.ThumbnailCallback callback) {
          super(pageViewportSize, requestAttributes, imageProducer, callback);
          this.ideContext = context;
        }

        @Override
        protected JDevXmlContext getXmlContext() throws ThumbnailFailedException {
            // Runs on the worker thread; a null lookup is reported as ThumbnailFailedException.
            JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(ideContext);
            if (xmlContext == null) {
              throw new ThumbnailFailedException("Can not create Xmlcontext.");
            }
            return xmlContext;
        }
    }
    
    private static class XmlPageThumbnailWorker
        extends PageThumbnailWorker {
        
        private JDevXmlContext xmlContext;
          
        XmlPageThumbnailWorker(JDevXmlContext xmlContext, Dimension pageViewportSize,
          Map<String, Object> requestAttributes, ImageProducer imageProducer,                                    
          PageThumbnail.ThumbnailCallback callback) {
            super(pageViewportSize, requestAttributes, imageProducer, callback);
            this.xmlContext = xmlContext;
        }

        @Override
        protected JDevXmlContext getXmlContext() throws ThumbnailFailedException {
            // Returns the context supplied at construction unchanged.
            return xmlContext;
        }
    }
}
