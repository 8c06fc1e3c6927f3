/*
 * Static helpers that edit a proxy view tree and report changes to it. The append, insert and
 * replace helpers first check whether a text view node sits inside preformatted content, but only
 * when a model is passed. moveChildren reuses them with a null model, so moved nodes skip that
 * check. The template-region helpers build begin and end view nodes for a source node. getEvents
 * turns the view nodes mapped to a source node into NodeEvents. Most operations come in two forms,
 * one keyed by an ONode source and one keyed by a DOM Node source.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.model.XmlModel;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.WebAppXmlModel;
import oracle.jdevimpl.webapp.model.content.dom.GenericNode;
import oracle.jdevimpl.webapp.model.content.dom.ODocument;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.events.NodeEvent;
import oracle.jdevimpl.webapp.util.ObjectArray;

import org.w3c.dom.Node;

/**
 * Only static members are used; the private constructor keeps instances from being created.
 */
public class ProxyViewDocumentUtils {

    /**
     * A null model skips the preformat check entirely. The check runs before the append, so the
     * in-pre flag is already set when the child joins the parent.
     */
    public static void appendChildTo( XmlModel model, ONode viewParent, ONode viewChild ) {
        if( model != null ) {
            _checkPreFormat( model, viewChild );
        }
        viewParent.appendChildTo( viewChild );
    }

    public static void insertChildAt( XmlModel model, ONode viewParent, ONode viewChild, int index ) {
        if( model != null ) {
            _checkPreFormat( model, viewChild );
        }
        viewParent.insertChildAt( viewChild, index );
    }

    public static void replaceChild( XmlModel model, ONode viewParent, ONode oldChild, ONode newChild ) {
        if( model != null ) {
            _checkPreFormat( model, newChild );
        }
        viewParent.replaceChild( oldChild, newChild );
    }

    public static void moveChildren( ONode oldParent, ONode newParent, int index ) {
        // Returns without doing anything when the old parent cannot hold children or has none.
        if(!oldParent.mayHaveChildren() || oldParent.getChildCount() <= 0) return;

        int count = oldParent.getChildCount();

        // An index of -1 means append. Removing from position 0 each time keeps the original
        // order: with children A,B,C, A is moved first, then B, then C.
        if( index == -1 ) {
            while( count > 0 ) {
                count--;
                ONode child = oldParent.removeChildAt( 0 );
                appendChildTo( null, newParent, child );
            }
        }
        else {
            // Children are taken from the end and each one is inserted at the same index. If
            // insertion shifts later children right, the order is kept: for A,B,C at index 2, C
            // goes to 2, then B takes 2 and pushes C to 3, then A takes 2, giving A,B,C.
            while( count > 0 ) {
                count--;
                ONode child = oldParent.removeChildAt( count );
                insertChildAt( null, newParent, child, index );
            }
        }
    }

    /**
     * Creates an element named oraJdevEditableTemplateRegion in the source's namespace, sets flag
     * 4, clears flag 0 and links the source node as its foreign source. The casts require
     * doc.createNode to return a GenericNode.
     */
    public static ONode createTemplateEditableRegionBeginViewNode( ODocument doc, ONode sourceNode ) {
        ONode viewNode = doc.createNode( sourceNode.getContentInfo().getNamespaceUri(), "oraJdevEditableTemplateRegion" );
        ((GenericNode) viewNode).setFlag( (short) 4 );
        ((GenericNode) viewNode).unsetFlag( (short) 0 );
        ((GenericNode) viewNode).setForeignSource( sourceNode );
        return viewNode;
    }

    /**
     * The end marker is simply the proxy that NodeProxyFactory builds for the source node.
     */
    public static ONode createTemplateEditableRegionEndViewNode( ONode sourceNode ) {
        return NodeProxyFactory.createProxy( sourceNode );

    }

    /**
     * The view document may map one source node to a single ONode or to a List of them. An
     * unmapped source gives an empty array. Mapped nodes without a parent produce no event.
     */
    public static ObjectArray getEvents( OViewDocument viewDocument, ONode sourceNode, short type ) {
        ObjectArray events = new ObjectArray();
        Object viewObject = viewDocument.getViewNodesFromSourceNode( sourceNode );
        NodeEvent event = null;
        if( viewObject != null ) {
            if( viewObject instanceof ONode ) {
                event = getEvent( viewDocument, (ONode) viewObject, type );
                if( event != null ) {
                    events.addElement( event );
                }
            }
            else {
                // Any mapping that is not an ONode is cast to a List of ONodes.
                for( Iterator viewNodes = ( (List) viewObject ).iterator(); viewNodes.hasNext(); ) {
                    event = getEvent( viewDocument, (ONode) viewNodes.next(), type );
                    if( event != null ) {
                        events.addElement( event );
                    }
                }
            }
        }
        return events;
    }

    /**
     * The event records the child's current index within its parent. A detached child yields null,
     * so callers must skip it.
     */
    private static NodeEvent getEvent( OViewDocument viewDocument, ONode child, short type ) {

        OElement parent = child.getParent();
        if( parent != null ) {
            int index = parent.indexOf( child );
            return new NodeEvent( type, viewDocument, parent, child, index );
        }
        return null;
    }


    private ProxyViewDocumentUtils() {
    }

    /**
     * Acts only on text content, meaning content type 2 or an OTextContentProxy, whose DOM source
     * is a text node. It also requires a WebAppXmlModel, because the preformat test comes from
     * that model's metadata resolver. The in-pre flag is set only on OTextContentProxy nodes.
     */
    private static void _checkPreFormat( XmlModel model, ONode node ) {
        if( node.getOContentType() != 2 && !( node instanceof OTextContentProxy ) ) {
            return;
        }

        Node dNode = node.getSourceNode();
        if( dNode == null || dNode.getNodeType() != Node.TEXT_NODE ) {
            return;
        }

        if( !( model instanceof WebAppXmlModel ) ) return;
        WebAppXmlModel wAppModel = (WebAppXmlModel) model;
        WebAppMetadataResolver wResolver = wAppModel.getMetadataResolver();
        if( node instanceof OTextContentProxy && wResolver.isPreformated( dNode ) ) {
            ( (OTextContentProxy) node ).setInPre( true );
        }
    }

     /**
      * Same as the ONode overload, except that the namespace is read from the DOM node and the
      * link is made through setForeignSourceDomNode.
      */
     public static ONode createTemplateEditableRegionBeginViewNode( ODocument doc, Node sourceNode ) {
        ONode viewNode = doc.createNode( sourceNode.getNamespaceURI(), "oraJdevEditableTemplateRegion" );
        ((GenericNode) viewNode).setFlag( (short) 4 );
        ((GenericNode) viewNode).unsetFlag( (short) 0 );
        ((GenericNode) viewNode).setForeignSourceDomNode( sourceNode );
        return viewNode;
    }

    public static ONode createTemplateEditableRegionEndViewNode( Node sourceNode ) {
        return NodeProxyFactory.createProxy( sourceNode );
    }

    /**
     * Same as the ONode overload but looks up the view nodes by DOM source node.
     */
    public static ObjectArray getEvents( OViewDocument viewDocument, Node sourceNode, short type ) {
        ObjectArray events = new ObjectArray();
        Object viewObject = viewDocument.getViewNodesFromSourceNode( sourceNode );
        NodeEvent event = null;
        if( viewObject != null ) {
            if( viewObject instanceof ONode ) {
                event = getEvent( viewDocument, (ONode) viewObject, type );
                if( event != null ) {
                    events.addElement( event );
                }
            }
            else {
                for( Iterator viewNodes = ( (List) viewObject ).iterator(); viewNodes.hasNext(); ) {
                    event = getEvent( viewDocument, (ONode) viewNodes.next(), type );
                    if( event != null ) {
                        events.addElement( event );
                    }
                }
            }
        }
        return events;
    }
}
