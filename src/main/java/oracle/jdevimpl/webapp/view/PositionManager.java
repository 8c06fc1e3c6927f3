package oracle.jdevimpl.webapp.view;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainter;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainterFactory;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionUsage;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.ONodeProxy;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.layout.LayoutListener;
import oracle.jdevimpl.webapp.view.plugin.PositionHandleAdapter;
import oracle.jdevimpl.webapp.view.plugin.PositionPainter;
import oracle.jdevimpl.webapp.view.plugin.PositionPainterProvider;
import oracle.jdevimpl.webapp.view.policy.PositionNavigationPolicy;
import oracle.jdevimpl.webapp.view.policy.PositionNavigationPolicy.Action;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Base for mapping between source DOM positions and positions in the rendered view. It also serves
 * as the painter factory for extended DOM positions. Subclasses supply the view manager, hit
 * testing, line tests and up/down movement.
 */
public abstract class PositionManager implements ExtDomPositionPainterFactory{
    protected enum RelativePosition{
        BEFORE, ON, AFTER, IN
    }
    
    /**
     * Sentinel cached by hitTest when a view position maps to no PositionInfo. It lets the cache
     * tell "known to map to nothing" apart from "not cached yet", which is a plain null from the
     * map.
     */
    protected static final Object _NULL_VALUE = "NULL-VALUE";
    
    protected static final EditPosition[] EMPTY_VIEW_POS = new EditPosition[0];
    
    // a source position: either a DOM position, or a node the position is on
    protected static class SourcePosition {
        /**
         * Exactly one of position and onNode is non-null, depending on which constructor built the
         * object.
         */
        final DomPosition position; 
        final Node onNode;

        public SourcePosition(DomPosition position) {
            this.position = position;
            this.onNode = null;
        }

        public SourcePosition(Node onNode) {
            this.onNode = onNode;
            this.position = null;
        }
    }
     
    // sorted by priority descending
    private final TreeMap<PositionNavigationPolicy, PositionNavigationPolicy> 
                                _mNavigationPolicies =
                              new TreeMap<PositionNavigationPolicy, PositionNavigationPolicy>
                                        (BY_RANK_POLICY_COMPARATOR); 

    /**
     * Maps hit-tested view positions to copies of their PositionInfo, or to _NULL_VALUE. The cache
     * owns the stored copies, and clearCache destroys them. It is emptied when layout starts,
     * because old hits may no longer be valid.
     */
    private final Map<EditPosition, Object> _mVewEditPositionToPositionInfoCache = 
            new HashMap<EditPosition, Object>();
    
    private final ArrayList<PositionPainterProvider> _mPainterProviders;
    
    private PositionInvalidator _mPositionInvalidator =
                                    new PositionInvalidator();
         
    private OViewDocument _mViewDocument;

    PositionInfo _mFirstPositionInfo;
    PositionInfo _mLastPositionInfo;
    
    public PositionManager() {
        _mPainterProviders = new ArrayList<PositionPainterProvider>();
    }
    
    public void setViewDocument(OViewDocument viewDocument){
        _mViewDocument = viewDocument;
    }
    
    public void reset(){ }
    
    public void destroy(){ }
    
    /*****************************************************
     * Painters section                                  *
     ****************************************************/
    
    public void addPainterProvider(PositionPainterProvider ppp) {
        _mPainterProviders.add(ppp);
    }
    
    public void removePainterProvider(PositionPainterProvider ppp) {
        _mPainterProviders.remove(ppp);
    }
    
    /**
     * Gets the painter to be used to paint a given position Info in the given view
     * position. Note the view position might not be accurate for the given
     * position info, but it has to be painted as if it was.
     * @param view  A view position to use for the positionInfo (might not be freshest)
     * @param info  The dom position to be used for paint.
     * @return the first painter offered by a provider, or null if none
     */
    public PositionPainter findPainter(EditPosition view, PositionInfo info) {
        // Providers are asked in the order they were added, and the first non-null painter wins.
        PositionPainter painter = null;
        for (PositionPainterProvider ppp : _mPainterProviders) {
            painter = ppp.getPainter(view, info, this);
            if (painter != null) {
                break;
            }
        }
        return painter;
    }
       
    /**{@inheritDoc}*/
    public ExtDomPositionPainter getPainter(ExtDomPositionHandle handle, 
                                            ExtendedDomPosition position,
                                            ExtDomPositionUsage extDomPositionUsage, 
                                            Map defaultPaintProperties){

        for (PositionPainterProvider ppp : _mPainterProviders) {
            ExtDomPositionPainter painter = 
                        ppp.getPainter(handle, position, extDomPositionUsage, 
                                       defaultPaintProperties);
            if (painter != null) {
                return painter;
            }
        }
        
        // If no provider handles the extended position, a fallback applies to selections only. The
        // DOM position is mapped to a view position, and a regular PositionPainter is wrapped
        // around the handle.
        if (ExtDomPositionUsage.SELECTION == extDomPositionUsage) {
            PositionInfo info = createDocumentPositionInfo(position);
            if (info != null) {
                PositionPainter painter = findPainter(info.getViewPosition(), info);
                if (painter != null) {
                    // The painter is installed on an adapter over the handle so that it paints
                    // through the view manager. The default properties are copied after install.
                    painter.install(new PositionHandleAdapter(handle, getViewManager()));
                    PositionPainter.copyProperties(painter, defaultPaintProperties);
                }
                return painter;
            }
        }
        return null;
    }
    
    /*****************************************************
     * Navigation section                                *
     ****************************************************/

    public void addPolicy(PositionNavigationPolicy policy) {
        _mNavigationPolicies.put(policy, policy);
    }
    
    public void removePolicy(PositionNavigationPolicy policy) {
        _mNavigationPolicies.remove(policy);
    }
     
    /**
     * Orders policies by descending priority.
     */
    public static final Comparator<PositionNavigationPolicy> BY_RANK_POLICY_COMPARATOR =
        new Comparator<PositionNavigationPolicy>() {
            // This sorts higher priority first. Policies with equal priority are ordered by hash
            // code, so distinct policies do not collapse into one TreeMap key. Two unequal
            // policies with equal priority and equal hash code would still compare as 0, and the
            // second would replace the first. The hash code difference can overflow int and flip
            // the sign, so the order among equal-priority policies is not guaranteed to be
            // consistent.
            public int compare(PositionNavigationPolicy policyA, PositionNavigationPolicy policyB) {
                float rankDiff = policyA.getPriority() - policyB.getPriority();
                if (rankDiff > 0) {
                    return -1;
                }
                if (rankDiff < 0) {
                    return 1;
                }
                if (policyA.equals(policyB)) {
                    return 0;
                }
                return policyA.hashCode() - policyB.hashCode();
            }
    };

    // createPositionInfo methods - those create a low-level position info, considered to 
    // be undecorated. Use cases for using those methods are cases where we already have 
    // the source position, and got the view position from it.
    // The view position should be final.

    /**
     * Creates a decorated position info with specified Dom and Edit positions.
     * The positions should be final and correct. If they are not, target decorated
     * position might not be correct (as the decorated position has a view position
     * and dom position).
     * @param docNode DOM node 
     * @param viewPosition View position as accurate as possible.
     * @return null if the view position is not visible, PositionInfo otherwise
     */
    public PositionInfo createPositionInfo(Node docNode, EditPosition viewPosition) {
        // An invisible view position yields null instead of an info that could not be painted or
        // navigated.
        if (!isVisible(viewPosition)) {
            return null;
        }
        return newPosition(docNode, viewPosition);
    }
    
    /**
     * Creates a decorated position info with specified Dom and Edit positions.
     * The positions should be final and correct. If they are not, target decorated
     * position might not be correct (as the decorated position has a view position
     * and dom position).
     * @param docPosition DOM position 
     * @param viewPosition View position as accurate as possible.
     * @return null if the view position is not visible, PositionInfo otherwise
     */
    public PositionInfo createPositionInfo(DomPosition docPosition, EditPosition viewPosition) {
        if (!isVisible(viewPosition)) {
            return null;
        }
        return newPosition(docPosition, viewPosition);
    }
    
    /**
     * Creates a decorated position info with specified Dom and Edit positions.
     * The positions should be final and correct. If they are not, target decorated
     * position might not be correct (as the decorated position has a view position
     * and dom position).
     * @param extPosition DOM position 
     * @param viewPosition View position as accurate as possible.
     * @return null if the view position is not visible, PositionInfo otherwise
     */
    public PositionInfo createPositionInfo(ExtendedDomPosition extPosition, EditPosition viewPosition) {
        if (!isVisible(viewPosition)) {
            return null;
            }
        return newPosition(extPosition, viewPosition);
    }
    
    /**
     * Creates a decorated position info with specified Dom and Edit positions.
     * The positions should be final and correct. If they are not, target decorated
     * position might not be correct (as the decorated position has a view position
     * and dom position).
     * @param docNode DOM node 
     * @param viewPositions View positions as accurate as possible.
     * @return null if there are no view positions or one of them is not visible,
     *  PositionInfo otherwise
     */
    public PositionInfo createPositionInfo(Node docNode, EditPosition[] viewPositions) {
        // Every view position must be visible. A single hidden one rejects the whole set, and an
        // empty array also gives null.
        if (viewPositions.length == 0) {
            return null;
        }
        for (int i = 0; i < viewPositions.length; i++) {
            if (!isVisible(viewPositions[i])) {
                return null;
            }
        }
        return newPosition(docNode, viewPositions);
    }
    
    /**
     * Creates a decorated position info with specified Dom and Edit positions.
     * The positions should be final and correct. If they are not, target decorated
     * position might not be correct (as the decorated position has a view position
     * and dom position).
     * @param docPosition DOM position 
     * @param viewPositions View positions as accurate as possible.
     * @return null if there are no view positions or one of them is not visible,
     *  PositionInfo otherwise
     */
    public PositionInfo createPositionInfo(DomPosition docPosition, EditPosition[] viewPositions) {
        if (viewPositions.length == 0) {
            return null;
        }
        for (int i = 0; i < viewPositions.length; i++) {
            if (!isVisible(viewPositions[i])) {
                return null;
            }
        }
        return newPosition(docPosition, viewPositions);
    }
    
    /**
     * Creates a decorated position info with specified Dom and Edit positions.
     * The positions should be final and correct. If they are not, target decorated
     * position might not be correct (as the decorated position has a view position
     * and dom position).
     * @param extPosition DOM position 
     * @param viewPositions View positions as accurate as possible.
     * @return null if there are no view positions or one of them is not visible,
     *  PositionInfo otherwise
     */
    public PositionInfo createPositionInfo(ExtendedDomPosition extPosition, EditPosition[] viewPositions) {
        if (viewPositions.length == 0) {
            return null;
        }
        for (int i = 0; i < viewPositions.length; i++) {
            if (!isVisible(viewPositions[i])) {
                return null;
            }
        }
        return newPosition(extPosition, viewPositions);
    }
    
    /** 
     * Create PositionInfo (decorated) from non-decorated DOM node.
     * @param node Non null 
     * @return PositionInfo built of node, or null if no valid view position was found 
     *         for the DOM node.
     */
    public PositionInfo createDocumentPositionInfo(Node node) {        
        if (Debug.MAPPING_TRACE) {            
            // The result is discarded. With mapping tracing on, this lookup runs only for its side
            // effects in the view document.
            _mViewDocument.getViewNodesFromSourceNode(node);
        }
        return createDocumentPositionInfo(new ExtendedDomPosition(node));          
    }
    
    public PositionInfo createDocumentPositionInfo(DomPosition docPosition) {
        return createDocumentPositionInfo(new ExtendedDomPosition(docPosition, false));          
    }
    
    /**
     * Creates a position info from DOM position.
     * @param extPosition
     * @return decorated position info, or null if no valid view position was found
     *          for the DOM node.
     */
    public PositionInfo createDocumentPositionInfo(ExtendedDomPosition extPosition) {

        // The view positions found here are owned by this method. They are detached once
        // newPosition has used them.
        EditPosition[] viewPositions = getViewPositions(extPosition);
        if (viewPositions.length == 0) {
            return null;
        }

        PositionInfo retInfo = newPosition(extPosition, viewPositions);
        int size = viewPositions.length;
        for (int i = 0; i < size; i++) {
            // This detaches the lookup positions after the info is built. This assumes newPosition
            // keeps its own view positions instead of these array entries.
            viewPositions[i].detach();
        }
        
        // let the navigation policies validate the position
        if (retInfo != null) {
            // Positions created from the DOM are passed through the navigation policies as a
            // programmatic move. A policy may replace the result or reject it, which gives null.
            // The original info is destroyed if it is replaced.
            retInfo = checkPositionMove(null, retInfo, PositionNavigationPolicy.PROGRAMMATIC, true);
        }
        
        return retInfo;            
    }
    
    public PositionInfo createViewPositionInfo(EditPosition viewPosition) {
        return createViewPositionInfo(viewPosition, false);
    }
    
    /**
     * Creates a position info from a view position.
     * @param viewPosition A non null view position.
     * @param validatePos - if set, the position is validated by the navigation policies
     * before returning. Otherwise, it's returned as it is given.
     * @return the position info, or null if the view position is not valid or accurate
     *      enough. If no DOM position is known to map to the given view position, it's 
     *      considered as invalid.
     */
    public PositionInfo createViewPositionInfo(EditPosition viewPosition, boolean validatePos) {
        if (!isVisible(viewPosition)) {
            // This call's result is unused. It has no effect beyond whatever isVisible itself
            // does.
            isVisible(viewPosition);
            return null;
        }
        
        ONode viewContent = viewPosition.getNode();
        Node source = viewContent.getSourceNode();
        
        // A view node with no source node cannot be mapped back to the DOM, so it counts as
        // invalid.
        if (source == null) {
            return null;
        }
                
        SourcePosition docPosition;
        // Generated content goes through the generated-node graph. Other content, such as proxies
        // or the view document, is translated directly against its source node.
        if (viewContent.isGeneratedContent()) {
            docPosition = createGeneratedViewPosition(viewPosition);
        } else {
            docPosition = createProxySourcePosition(viewPosition, source);
        }
        PositionInfo retInfo = null;
        if (docPosition != null) {
            if (docPosition.onNode != null) {
                retInfo = newPosition(docPosition.onNode, viewPosition);
            } else {
                retInfo = newPosition(docPosition.position, viewPosition);
            }
        }
        
        if (validatePos && retInfo != null) {
            // Only validated callers, such as hitTest, go through the policies. With DIRECTLY as
            // the action, the policies know the position was picked rather than reached by
            // navigation.
            retInfo = checkPositionMove(null, retInfo, PositionNavigationPolicy.DIRECTLY, true);
        }
        
        return retInfo;
    }

    /**
     * Applies the current policies to transform a PositionInfo into a validated position.
     * @param from (optional) position from we're navigating. This can be used by navpolicies,
     * as they can know where we came from.
     * @param info2b The position info to be checked.
     * @param navAction Defines how the position was moved.
     * @param destroyNewIfOverriden whether to destroy info2b if a policy replaces it
     * @return The position validated by navpolicies, which might override the given value.
     *  Returns null if no valid position to map to.
     */
    public PositionInfo checkPositionMove(PositionInfo from, PositionInfo info2b, 
                                            Action navAction, 
                                            boolean destroyNewIfOverriden) {
        try {
            // This is a snapshot of the policies in descending priority, so policies can be added
            // or removed during the loop without affecting this pass.
            PositionNavigationPolicy[] pnPolicies = 
                (PositionNavigationPolicy[]) _mNavigationPolicies.keySet().toArray
                                                  (new PositionNavigationPolicy[_mNavigationPolicies.size()]);
            
            PositionInfo currSuggestedPosition = info2b;
            // The loop walks from the end of the array, so the lowest priority policy runs first
            // and the highest priority one gets the final say. Each policy sees the position
            // suggested by the one before it.
            for (int i = pnPolicies.length - 1; i >= 0 ; i--) {
                PositionNavigationPolicy currPolicy = pnPolicies[i];
                PositionInfo suggestedPosition = null;
                try { 
                    suggestedPosition = currPolicy.getPrefferablePosition(from, currSuggestedPosition, navAction);
                } catch (IllegalPositionException posExc) {
                    // IllegalPositionException rejects the position outright and aborts the whole
                    // chain. Other exceptions from a single policy are swallowed, so that policy
                    // is treated as having no opinion.
                    throw posExc;
                } catch (Exception e) {
                }
                
                if (suggestedPosition == null || suggestedPosition == currSuggestedPosition) {
                    continue;
                }
                
                // position has changed
                if (currSuggestedPosition != info2b) {
                    currSuggestedPosition.destroy();
                }
                currSuggestedPosition = suggestedPosition;
            }
            
            // No policy changed the position, so info2b is returned as is and is not destroyed.
            if (currSuggestedPosition == info2b) {
                return info2b;
            }

            // info2b was overridden. It is destroyed only if the caller handed over ownership.
            // Otherwise the caller must still destroy it.
            if (destroyNewIfOverriden) {
                info2b.destroy();
            }
            
            return currSuggestedPosition;        
            
        } catch (IllegalPositionException exc) {
            // On rejection the same ownership rule applies: info2b is destroyed only when the
            // caller allowed it.
            if (destroyNewIfOverriden) {
                info2b.destroy();
            }
            return null;
        }
    }
    
    /**
     * checks if the source node has any visible view node
     */
    public boolean isSourceNodeVisible(Node sourceNode) {
        if (sourceNode == null) {
            return false;
        }

        // The lookup returns null, a single ONode, or a List of ONodes. The source node is visible
        // if any of them is visible.
        Object view = _mViewDocument.getViewNodesFromSourceNode(sourceNode);        
        if (view instanceof ONode) {
            ONode viewNode = (ONode) view;
            return isVisible(viewNode);
        } else if (view instanceof List) {
            Iterator viewList = ((List)view).iterator();
            while (viewList.hasNext()) {
                ONode viewNode = (ONode) viewList.next();
                if (isVisible(viewNode)) {
                    return true;
                }    
            }
        }
        return false;
    }
         
    /*****************************************************************************
     * Section: Navigating from DOM Position
     ****************************************************************************/
    /**
     * finds the possible view positions that match the extended DOM position
     */ 
    protected EditPosition[] getViewPositions(ExtendedDomPosition extPosition) {
        // An extended position that is "on" a node maps to positions on that node. Otherwise the
        // wrapped DOM position is translated.
        return extPosition.isOn ? getViewPositions(extPosition.getRelatedDomNode()) :
                                     getViewPositions(extPosition.position);
    }
    
    /**
     * finds the possible view positions that match the DOM node
     */ 
    protected EditPosition[] getViewPositions(Node docNode) {
        return getViewPositions(docNode, -1, RelativePosition.ON);
    }
    
    /**
     * finds the possible view positions that match the Dom position
     */ 
    protected EditPosition[] getViewPositions(DomPosition docPosition) {
        int textOffset = -1;
        RelativePosition relPos;
        Node relNode;
        
        // Attribute positions map to the owner node itself, because the view has no separate
        // positions for attributes.
        if (docPosition.hasAttributeQName()) {
            relPos = RelativePosition.ON;
            relNode = docPosition.getTargetNode();
        } else if (docPosition.hasTextOffset()) {
            // Text offsets are carried as BEFORE together with the offset. The later code uses
            // that offset only for text view content.
            relPos = RelativePosition.BEFORE;
            relNode = docPosition.getTargetNode();
            textOffset = docPosition.getTextOffset();
        } else {  
            if (docPosition.isInside()) {
                relPos = RelativePosition.IN;
            } else if (docPosition.isBefore()) {
                relPos = RelativePosition.BEFORE;
            } else {
                relPos = RelativePosition.AFTER;
            }
            relNode = docPosition.getTargetNode();
        }
        return getViewPositions(relNode, textOffset, relPos);
    }
    
    /**
     * Translates a position relative to a source node into view positions. The result is never
     * null, and the empty result is EMPTY_VIEW_POS. The caller owns the returned positions and
     * must detach them.
     */
    private EditPosition[] getViewPositions(Node sourceNode, 
                                            int textOffset, RelativePosition relPos) {
        if (_mViewDocument != null) {
            Object view = _mViewDocument.getViewNodesFromSourceNode(sourceNode);        
            // The node was not rendered. BEFORE and AFTER fall back to the nearest rendered
            // sibling and then to the parent. ON and IN have nothing to anchor to.
            if (view == null) {
                // the source node has no view nodes
                if (relPos == RelativePosition.ON || relPos == RelativePosition.IN) {
                    return EMPTY_VIEW_POS;
                }
                
                // decide where to search for the next sibling based on whether we're searching before or after
                // the current source node
                Node sibling = relPos == RelativePosition.BEFORE ? 
                                        sourceNode.getPreviousSibling() : 
                                        sourceNode.getNextSibling();
                
                // skip siblings that have no visible view
                while (sibling != null && 
                       !isSourceNodeVisible(sibling)) {
                    sibling = relPos == RelativePosition.BEFORE ? 
                                        sibling.getPreviousSibling() : 
                                        sibling.getNextSibling();
                }
                
                if (sibling != null) {
                    // The direction is flipped for the sibling. Before this node means after the
                    // previous visible sibling, and after it means before the next one.
                    return getViewPositions(sibling, -1, relPos == RelativePosition.BEFORE ? 
                                                                        RelativePosition.AFTER : 
                                                                        RelativePosition.BEFORE);
                }
                
                // search on the other directions, inside the parent
                sibling = relPos == RelativePosition.BEFORE ? 
                                        sourceNode.getNextSibling(): 
                                        sourceNode.getPreviousSibling();
                if (sibling != null) {
                    return getViewPositions(sibling, -1, relPos);
                }
                
                // just get the view position inside the parent.
                return getViewPositions(sourceNode.getParentNode(), -1, RelativePosition.IN);
            }
            // A source node with exactly one view node, given as a bare ONode or a one-element
            // list.
            ONode singleViewNode = (ONode) getSingleNode(view);
            if (singleViewNode != null) {
                ONode viewNode = singleViewNode;            
                if (isVisible(viewNode)) {
                    EditPosition viewPosition;
                    // Proxy nodes may keep text offsets and proxy-specific placement, so
                    // createSingleSourcePosition is called with proxy set.
                    if (viewNode instanceof ONodeProxy) {
                         // proxy 
                         viewPosition = createSingleSourcePosition(sourceNode, relPos, textOffset, viewNode, true);
                    } else if (viewNode.getParent() == null) {                 
                         // not connected to the view.
                         if (viewNode == _mViewDocument) {
                             // we can create a position on the view document
                             viewPosition = createSingleSourcePosition(sourceNode, relPos, -1, _mViewDocument, true);
                         } else {
                              // A detached view node other than the document itself cannot host a
                              // position.
                              viewPosition = null;
                         }
                    } else {
                         // translate the relative position to a view position, 
                         // i.e. create a view position inside or around the node
                         viewPosition = createSingleSourcePosition(sourceNode, relPos, textOffset, viewNode, false);                     
                    }
                    
                    // A candidate that is not visible is detached, so it does not leak. The code
                    // then falls through to return EMPTY_VIEW_POS.
                    if (isVisible(viewPosition)) {
                        return new EditPosition[] { viewPosition };
                    } 
                    
                    if (viewPosition != null) {
                        viewPosition.detach();
                    }
                } else if (relPos == RelativePosition.ON || textOffset != -1) {
                    // not in the view, nothing was found
                } else {
                     // not in the view. Search for other matches.
                     ONode viewParent = viewNode.getParent();
                     if (isVisible(viewParent)) {
                         // find a matching view node, and use it to create the view position
                         if (relPos == RelativePosition.BEFORE) {
                             ONode prevSibling = viewNode.previous();
                             while (prevSibling != null) {
                                 if (isVisible(prevSibling)) {
                                     int index = viewParent.indexOf(prevSibling);
                                     // This is a position after the nearest visible previous
                                     // sibling. Modifier 8 is the same one used elsewhere for
                                     // after-placement.
                                     EditPosition viewPosition = 
                                         viewParent.getDocument().createPosition(index, 
                                              viewParent, 8);
                                     return new EditPosition[] { viewPosition };
                                 }
                                 prevSibling = prevSibling.previous();
                             }
                             // No visible sibling precedes the node, so the position goes to the
                             // start of the parent.
                             EditPosition viewPosition = 
                                 viewParent.getDocument().createPosition(0, viewParent);
                             return new EditPosition[] { viewPosition };
                         } 
                         // after
                         ONode nextSibling = viewNode.next();
                         while (nextSibling != null) {
                             if (isVisible(nextSibling)) {
                                 int index = viewParent.indexOf(nextSibling);
                                 EditPosition viewPosition = 
                                         viewParent.getDocument().createPosition(index, 
                                             viewParent);
                                 return new EditPosition[] { viewPosition };
                             }
                             
                             nextSibling = nextSibling.next();
                         }
                         // No visible sibling follows the node, so the position goes to the end of
                         // the parent, using modifier 4.
                         EditPosition viewPosition = 
                                         viewParent.getDocument().createPosition(viewParent.getLastOffset(), 
                                             viewParent, 4);
                
                         return new EditPosition[] { viewPosition };
                     }  else {
                         // the child is not visible, and neither is its parent.
                         // try to create a position in the shown content if it contains the node
                         ONode shownNode = getViewManager().getShownContent();
                         // Neither the node nor its parent is visible, but the node lies under the
                         // shown content. The position is built relative to the shown node, so
                         // navigation can still start somewhere.
                         if  (shownNode != null &&
                              ModelQueryUtils.isAncestor(shownNode, viewNode)) {
                             EditPosition viewPosition = 
                                         createSingleSourcePosition(sourceNode, relPos, textOffset, shownNode, false);                     
                             return new EditPosition[] { viewPosition };
                         }
                     }
                }
            } else if (view instanceof List) {
                Iterator viewList = ((List)view).iterator();
                List<ONode> visibleViewNodes = new ArrayList<ONode>();
                
                while (viewList.hasNext()) {
                    ONode viewNode = (ONode) viewList.next();
                    // Only visible view nodes that are attached to a parent count. Detached view
                    // nodes cannot host positions.
                    if (isVisible(viewNode)) {
                        if (viewNode.getParent() != null) {
                            visibleViewNodes.add(viewNode);
                        }
                    }
                }
                
                // With one match the single-node translation is used. With several,
                // createMultipleSourcePosition may merge them into one position or return one
                // position per node.
                if (visibleViewNodes.size() == 1) {
                    EditPosition[] viewPositions = new EditPosition[1];
                    ONode viewNode = visibleViewNodes.get(0);
                    viewPositions[0] = createSingleSourcePosition(sourceNode, relPos, textOffset, viewNode, false);
                    return viewPositions;
                } else if (visibleViewNodes.size() > 1) {
                    int size = visibleViewNodes.size();
                    ONode[] viewNodes = visibleViewNodes.toArray(new ONode[size]);                                 
                    EditPosition[] viewPositions = createMultipleSourcePosition(sourceNode, relPos, textOffset, viewNodes, false);
                    return viewPositions;
                }
            } 
        }
        
        return EMPTY_VIEW_POS;
    }
    
    /*****************************************************************************
     * Section: hit test
     ****************************************************************************/
    
    public PositionInfo hitTest(int x, int y) {
        EditPosition viewPos = viewHitTest(x, y);
        if (viewPos == null) {
            return null;
        }
        
        // The cached info is reused only while it is not destroyed. Callers always get a copy, so
        // the cached instance stays owned by the cache.
        Object cachedValue = _mVewEditPositionToPositionInfoCache.get(viewPos);
        if (cachedValue == _NULL_VALUE) {
            return null;
        }            
        
        if (cachedValue != null) {
            PositionInfo cachedPos = (PositionInfo) cachedValue;
            if (!cachedPos.destroyed()) {
                return cachedPos.copy();
            }
            // A destroyed entry means the cache is stale, so everything is dropped and recomputed.
            clearCache();
        }   
        
        PositionInfo info = createViewPositionInfo(viewPos, true);

        if (info == null) {
            _mVewEditPositionToPositionInfoCache.put(viewPos, _NULL_VALUE);
        } else {
            // The cache stores its own copy. The returned info belongs to the caller, who may
            // destroy it freely.
            _mVewEditPositionToPositionInfoCache.put(viewPos, info.copy());
        }
                
        return info;
    }
    
    /*****************************************************************************
     * Section: left/right/up/down (LRUD) handlers
     ****************************************************************************/
    
    public PositionInfo getLeftPosition(PositionInfo info) {
        return getLRUDPosition(info, PositionNavigationPolicy.MOVE_LEFT);
    }
    
    public PositionInfo getRightPosition(PositionInfo info) {
        return getLRUDPosition(info, PositionNavigationPolicy.MOVE_RIGHT);
    }
    
    public PositionInfo getUpPosition(PositionInfo info) {
        return getLRUDPosition(info, PositionNavigationPolicy.MOVE_UP);
    }
    
    public PositionInfo getDownPosition(PositionInfo info) {
        return getLRUDPosition(info, PositionNavigationPolicy.MOVE_DOWN);
    }
    
    // moves the view position in the given direction until it maps to a different valid position
    protected PositionInfo getLRUDPosition(PositionInfo info, Action action) {
        if (info == null) return null;
        checkPositionInfo(info);
        PositionInfo moved = null;
        
        EditPosition view = info.getViewPosition().copy();
        EditPosition movedView = moveViewPosition(view, action);
        
        if (movedView == null) {
            // There is no view position in that direction. The policies still get a chance to
            // supply a target when given a null candidate.
            moved = checkPositionMove(info, null, action, false);
        } else {    
            while (movedView != null) {
                moved = createViewPositionInfo(movedView);
                if (moved != null) {
                    PositionInfo checked = checkPositionMove(info, moved, action, false);
                    // A policy rejected this candidate. Stepping continues from it, because a
                    // later view position may still be accepted.
                    if (checked == null) {
                        // can't create movement event from here on
                        moved.destroy();
                        moved = null;
                        view.detach();
                        view = movedView;
                        movedView = null;
                    } else if (checked.getDomPosition().equals(info.getDomPosition())
                               && checked.isDomPositionOn() == info.isDomPositionOn()) {
                        // same position as before
                        checked.destroy();
                        moved = null;
                        view.detach();
                        view = movedView;
                        movedView = null;
                    } else {
                        moved = checked;
                        break;
                    }
                } else {
                    // The step had no DOM mapping. The old view position is not detached on this
                    // path before being replaced.
                    view = movedView;
                    movedView = null;
                }
                    
                if (view != null) {
                    movedView = moveViewPosition(view, action);
                }
            }
        }
        
        // Both working positions are released here, on the normal path and after a break.
        if (movedView != null) {
            movedView.detach();
        } 
        if (view != null) {           
            view.detach();
        } 
        
        return moved;
    }
    
    protected EditPosition moveViewPosition(EditPosition viewPos, Action action) {
        switch(action) {
            case LEFT:
                return getLeftViewPosition(viewPos);
            case RIGHT:
                return getRightViewPosition(viewPos);
            case UP:
                return getUpDownViewPosition(viewPos, true);
            case DOWN:
                return getUpDownViewPosition(viewPos, false);
        }
        // Unknown actions, including programmatic and direct ones, do not move.
        return null;
    }
    
    protected abstract ViewManager getViewManager();
    
    protected abstract EditPosition viewHitTest(int x, int y);
       
    // called when layout starts. Used to invalidate the mapping between (x,y) coordinates to 
    // target view nodes.
    protected abstract void invalidateHits();

    /* @param pos1
     * @param pos2
     * @return true if both positions are on the same line, false otherwise
     */
    protected abstract boolean inSameLine(EditPosition pos1, EditPosition pos2);
    
    // finds out if a position is in-line, i.e. shares its display line with other positions
    protected abstract boolean isInLine(EditPosition pos);
    
    /** finds the view position to the left of the given one, or null if none.
     */
    protected EditPosition getLeftViewPosition(EditPosition pos) {
        EditPosition viewPos = pos.copy();
        ONode node = viewPos.getNode();
        
        // An "on" node position is first reduced to a caret inside its parent, either before the
        // node or further left for block content.
        if (viewPos.isOn()) {
            ONode parent = node.getParent();
            if (parent == null) {
                viewPos.detach();
                return null;
            }
            
            int index = parent.indexOf(node);
           
            // Block content, which is not in line with other positions, cannot move left along a
            // line. The search jumps to the nearest visible position left of the node inside its
            // parent's tree.
            if (!isInLine(pos)) {
                // means that we might not have a position on the left on the same
                // line, thus we'll have to jump 'in'
            
                // first, use the parent
                viewPos.detach();
                EditPosition leftPos = getLeftViewPosition(parent, index);            
                leftPos = leftPos != null ? leftPos : getFirstVisiblePosition(parent);
                return returnNonEqual(pos, leftPos); 
            }
            
            // first check on the text cursor inside the parent.
            viewPos.detach();
            // The plain index position in the parent lies just before the node.
            viewPos = node.getDocument().createPosition(index, parent);
            
            if (isVisible(viewPos)) {
                return viewPos;
            }
        }
        
        int offset = viewPos.getOffset();
        boolean isBefore = viewPos.isBefore();
        node = viewPos.getNode();
        
        // non-edge cases: if the position to the left is in-line but on another line,
        // move to it
        if (isBefore && offset > 0 && offset != node.getLastOffset()) {   
            EditPosition toTheLeft = (EditPosition) node.getDocument().
                                            createPosition(offset - 1, node, 8);
            
            if (isVisible(toTheLeft) && isInLine(toTheLeft) && !inSameLine(viewPos, toTheLeft)) {
                viewPos.detach();
                return toTheLeft;
            }
            
            toTheLeft.detach();          
        }
        
        viewPos.detach();
        
        // This is the child index or text offset just right of the caret. For example, an "after"
        // position at offset 3 gives index 4, so the left neighbour is index 3.
        int index = isBefore ? offset : offset + 1;
        // Content type 2 is text content, judging by the OTextContent cast elsewhere in this file.
        // Inside text, moving left is just one offset back.
        if (node.getOContentType() == 2 && index > 0) {
            return _mViewDocument.createPosition(index - 1, node);
        }
        
        if (node.mayHaveChildren()) {
            // This scans visible children leftwards from index. A text child gives its end. A leaf
            // child gives a position on it. A visible container child is skipped here and left to
            // the subtree search below.
            for (int leftSiblingIndex = index;
                    leftSiblingIndex != 0 && node.getChildCount() >= leftSiblingIndex; 
                    leftSiblingIndex--) {
                ONode leftNode = node.getChildAt(leftSiblingIndex - 1);
                leftNode = isVisible(leftNode) ? leftNode : null;
                
                if (leftNode != null) {
                    if (leftNode.getOContentType() == 2) {
                        return node.getDocument().createPosition(leftNode.getLastOffset(), 
                                                                  leftNode);
                    } else if (!leftNode.mayHaveChildren()) {
                        return node.getDocument().createPosition(leftNode);
                    }
                }
            }
        }
        
        EditPosition leftPos = getLeftViewPosition(node, index);
        leftPos = leftPos != null ? leftPos : getFirstVisiblePosition(node);
        // returnNonEqual turns a move that lands on the starting position into null, so callers do
        // not loop forever.
        return returnNonEqual(pos, leftPos); 
    }
    
    protected EditPosition getRightViewPosition(EditPosition pos) {
        EditPosition viewPos = pos.copy();
        ONode node = viewPos.getNode();

        if (viewPos.isOn()) {
            ONode parent = (ONode) node.getParent();
            if (parent == null) {
                viewPos.detach();
                return null;
            }
            
            int index = parent.indexOf(node);
            if (!isInLine(pos)) {
                // means that we might not have a position on the right on the same
                // line, thus we'll have to jump 'in'
                viewPos.detach();
                EditPosition rightPos = getRightViewPosition(parent, index);
                return returnNonEqual(pos, rightPos); 
            }
        
            viewPos.detach();
            // Modifier 8 places the caret after the node inside the parent. This mirrors the left
            // case, which uses the plain index.
            viewPos = node.getDocument().createPosition(index, parent, 8);
            if (isVisible(viewPos)) {
                return viewPos;
            }
        }
       
        int offset = viewPos.getOffset();
        boolean isAfter = viewPos.isAfter();
        node = viewPos.getNode();
      
        // This mirrors the left case. A soft wrap to the right within the same node is honoured
        // before moving to a neighbour.
        if (isAfter && offset + 1 < node.getLastOffset()
            && node.getLastOffset() > 0) {   

            EditPosition toTheRight = (EditPosition) node.getDocument().createPosition(offset + 1, node);
            if (isVisible(toTheRight) && isInLine(toTheRight) && !inSameLine(viewPos, toTheRight)) {
                viewPos.detach();
                return toTheRight;
            }
            
            toTheRight.detach();
        }
        
        viewPos.detach();

        // This is the child index or text offset right of the caret. For example, an "after"
        // position at offset 3 gives index 4.
        int index = isAfter ? offset + 1: offset;
        
        if (node.getOContentType() == 2 && node.getLastOffset() > index) {
            return _mViewDocument.createPosition(index + 1, node);
        }
        
        if (node.mayHaveChildren() && node.getChildCount() > index) {
            ONode rightNode = node.getChildAt(index);
            if (rightNode.getOContentType() == 2) {
                return node.getDocument().createPosition(0, rightNode);
            } else if (!rightNode.mayHaveChildren()) {
                return node.getDocument().createPosition(rightNode);
            }
        }
        // The index is rewound so that getRightViewPosition(node, index) looks right of the child
        // just passed. A "before" position at offset 0 gives -1, which that method treats as
        // "search from the first position in node".
        index = isAfter ? offset : offset - 1;
        EditPosition rightPos = getRightViewPosition(node, index);
        return returnNonEqual(pos, rightPos); 
    }
    
    // finds the view position to the left of the child at index of node, or null if none
    protected EditPosition getLeftViewPosition(ONode node, int index) {
        ONode posNode = node;
        if (node.mayHaveChildren()) {
            if (node.getChildCount() > index) {
                posNode = node.getChildAt(index);
            } else if (index != 0 && node.getChildCount() >= index) {
                posNode = null;
            }
            
            if (posNode == null) {
                EditPosition inner = getLastVisiblePositionIn(node);
                if (inner != null) {
                    return inner;
                }
                posNode = node;
            }
        }
       
        ONode leftNode = getLeftVisibleNode(posNode);
        if (leftNode == null) return null;
        
        if (leftNode.getOContentType() == 2) {
            return leftNode.getDocument().createPosition(leftNode.getLastOffset(), 
                                             leftNode);
        } else if (leftNode.mayHaveChildren() && 
                    isVisible(leftNode, leftNode.getChildCount())) {
            return leftNode.getDocument().createPosition(leftNode.getChildCount(), 
                                                              leftNode);
        } else {
            // does -not- walk up the path like regular in-out, sames as
            // regular in-on. This is what provides the horizontal effect
            ONode leftParent = leftNode.getParent();
            if (leftParent == null) return null;
            // A sibling under the same parent gets a position on it. Otherwise the position goes
            // after it in its own parent. This keeps the horizontal movement at the same depth.
            if (leftParent == posNode.getParent()) {
                return leftNode.getDocument().createPosition(leftNode);
            }
            int leftIndex = leftParent.indexOf(leftNode);
            return leftNode.getDocument().createPosition(leftIndex, leftParent, 8);
        } 
    }
    
    // finds the view position to the right of the child at index of node, or null if none
    protected EditPosition getRightViewPosition(ONode node, int index) {
        ONode posNode = node;
        if (node.mayHaveChildren()) {
            // A negative index comes from rewinding a "before" position at offset 0. It means the
            // first position inside the node.
            if (index < 0) {
                posNode = null;
            } else if (node.getChildCount() > index) {
                posNode = node.getChildAt(index);
            }
            if (posNode == null) {
                EditPosition inner = getFirstVisiblePositionIn(node);
                if (inner != null) {
                    return inner;
                }
                posNode = node;
            }
        }
        
        ONode rightNode = getRightVisibleNode(posNode);
        if (rightNode == null) return null;
        if (rightNode.getOContentType() == 2) {
            return rightNode.getDocument().createPosition(0, 
                                             rightNode);
        } else if (rightNode.mayHaveChildren() && isVisible(rightNode, 0)) {
            return rightNode.getDocument().createPosition(0, rightNode);
        } else {
            // does -not- walk up the path like regular in-out, sames as
            // regular in-on. This is what provides the horizontal effect
            ONode rightParent = rightNode.getParent();
            if (rightParent == null) return null;
            if (rightParent == posNode.getParent()) {
                return rightNode.getDocument().createPosition(rightNode);
            }
            int rightIndex = rightParent.indexOf(rightNode);
            // This is the plain index, which is the position before the node in its parent. It
            // mirrors the left case, which uses modifier 8.
            return rightNode.getDocument().createPosition(rightIndex, rightParent);
        }
    } 

    /**
     * Gets the first view position, inside the top most visible ancestor of the
     * given node, that the navigation policies accept.
     * Returns null if none is found.
     */
    protected EditPosition getFirstVisiblePosition(ONode anyViewNode) {
        ONode visibleAncestor = getTopVisibleAncestor(anyViewNode);
        if (visibleAncestor == null) {
            return null;
        }

        return _getFirstVisiblePosition(visibleAncestor);
        
    }

    private EditPosition _getFirstVisiblePosition(ONode node) {
        // Offsets are tried from the start. A visible offset must also survive the programmatic
        // policies. Otherwise the child at that index is searched depth first before trying the
        // next offset.
        for (int i = 0; i < node.getLastOffset(); i++) {
            EditPosition viewPos = _mViewDocument.createPosition(i, node);        
            if (isVisible(viewPos)) {
                PositionInfo info = createViewPositionInfo(viewPos);
                if (info != null) {
                    PositionInfo checked = checkPositionMove(null, info, 
                                                   PositionNavigationPolicy.PROGRAMMATIC, false);
                    if (checked != null) {
                        // The policies kept the candidate, so the view position itself is
                        // returned. Otherwise a copy of the substituted view position is returned,
                        // and both infos are destroyed because this method owns them.
                        if (checked == info) {
                            info.destroy();
                            return viewPos;
                        } 
                        
                        EditPosition rv = checked.getViewPosition().copy();
                        checked.destroy();
                        info.destroy();
                        return rv;
                    }
                    info.destroy();
                }
            }
            viewPos.detach();
            
            if (node.mayHaveChildren() && node.getChildCount() > i) {
                ONode child = node.getChildAt(i);
                if (isVisible(child)) {
                    EditPosition rv = _getFirstVisiblePosition(child);
                    if (rv != null) {
                        return rv;
                    }
                }
            }
        }
        return null;
    }
    
    protected EditPosition getLastVisiblePosition(ONode anyViewNode) {
        ONode visibleAncestor = getTopVisibleAncestor(anyViewNode);
        if (visibleAncestor == null) {
            return null;
        }

        return _getLastVisiblePosition(visibleAncestor);
    }
    
    private EditPosition _getLastVisiblePosition(ONode node) {
        // This mirrors _getFirstVisiblePosition from the end. Modifier 8 places the caret after
        // each offset.
        for (int i = node.getLastOffset() - 1; i >= 0; i--) {
            EditPosition viewPos = _mViewDocument.createPosition(i, node, 8);        
            if (isVisible(viewPos)) {
                PositionInfo info = createViewPositionInfo(viewPos);
                if (info != null) {
                    PositionInfo checked = checkPositionMove(null, info, 
                                                   PositionNavigationPolicy.PROGRAMMATIC, false);
                    if (checked != null) {
                        if (checked == info) {
                            info.destroy();
                            return viewPos;
                        } 
                        
                        EditPosition rv = checked.getViewPosition().copy();
                        checked.destroy();
                        info.destroy();
                        return rv;
                    }
                    info.destroy();
                }
            }
            viewPos.detach();
            
            if (node.mayHaveChildren() && node.getChildCount() > i) {
                ONode child = node.getChildAt(i);
                if (isVisible(child)) {
                    EditPosition rv = _getLastVisiblePosition(child);
                    if (rv != null) {
                        return rv;
                    }
                }
            }
        }
        return null;
    } 
                                  
    /**
     * Comfort method that creates a mapping from a view node to the first position 
     * inside of it, using the view nodes graph (not the DOM mapping).
     * If no such position can be found, returns null
     */
    public EditPosition getFirstVisiblePositionIn(ONode viewNode) {
        ONode visibleChild = getLeftMostVisibleChild(viewNode);
        if (visibleChild == null) {
            return null;
        }
        // The visible child is entered at offset 0 when it is a container or text and that offset
        // is visible. Otherwise the position is on the child.
        if ((visibleChild.mayHaveChildren() || 
             visibleChild.getOContentType() == 2) && 
            isVisible(visibleChild, 0)) { 
                return viewNode.getDocument().createPosition(0, visibleChild);
        }
        return viewNode.getDocument().createPosition(visibleChild);
    }
 
    /**
     * Comfort method that creates a mapping from a view node to the last position 
     * inside of it, using the view nodes graph (not the DOM mapping).
     * If no such position can be found, returns null
     */
    public EditPosition getLastVisiblePositionIn(ONode viewNode) 
    {
        ONode visibleChild = getRightMostVisibleChild(viewNode);
        if (visibleChild == null) {
            return null;
        }
        if (visibleChild.mayHaveChildren() || visibleChild.getOContentType() == 2) {
            int lastOffset = visibleChild.getLastOffset();
            if (isVisible(visibleChild, lastOffset)) {
                // A zero-length node has only offset 0. Otherwise the position goes after the last
                // offset, using modifier 8.
                if (lastOffset == 0) {
                    return viewNode.getDocument().createPosition(0, visibleChild);
                } else {
                    return viewNode.getDocument().createPosition(lastOffset - 1, 
                                                             visibleChild, 8);
                }
            }
            return viewNode.getDocument().createPosition(visibleChild);
        }
        return viewNode.getDocument().createPosition(visibleChild);
    }
    
    private EditPosition returnNonEqual(EditPosition starting, EditPosition retValue) {
        if (retValue != null && retValue.equals(starting)) {
            retValue.detach();
            retValue = null;
        }
        return retValue;
    }
            
    /**
     * Gets the top most ancestor of the node such that it and all nodes on the way
     * are visible.
     * @return the ancestor, or null if the node itself is not visible
     */
    private ONode getTopVisibleAncestor(ONode node) {
        if (!isVisible(node)) {
            return null;
        }
        ONode visibleAncestor = node;
        
        // The walk stops at the first invisible parent, so only a fully visible chain of ancestors
        // counts.
        while (visibleAncestor.getParent() != null && 
               isVisible(visibleAncestor.getParent())) {
            visibleAncestor = visibleAncestor.getParent();
        }

        return visibleAncestor;
    }

    protected abstract EditPosition getUpDownViewPosition(EditPosition viewPos, boolean up);
        
    // returns the right most visible descendant of the closest visible node to the left
    protected ONode getLeftVisibleNode(ONode node) {  
        // The cast assumes the parent of any view node is an OElement.
        OElement ancestor = (OElement) node.getParent();
        if (ancestor == null) {
            return null;
        }
        int index = ancestor.indexOf(node);
        
        // find the visible ancestor that has a visible child left of index
        int leftChildIndex = -1;
            
        // The walk climbs through visible ancestors until one has a visible child left of the
        // current branch. It stops at an invisible ancestor or at the root and returns null.
        while (leftChildIndex == -1 && (ancestor != null && isVisible(ancestor))) {
            for (int offset = index - 1; offset >= 0; offset--) {
                if (isVisibleChild(ancestor, offset)) {
                    leftChildIndex = offset;
                    break;
                }
            }
            
            if (leftChildIndex == -1) {
                ONode tmp = ancestor;
                ancestor = (OElement) ancestor.getParent();
                
                if (ancestor != null) {
                    index = ancestor.indexOf(tmp);
                }
            }
        }
        
        if (leftChildIndex != -1) {
            // walk down the right side of its sub-tree, find out the right most visible descendant, 
            // and return it as the left visible node.
            ONode leftSibling = ancestor.getChildAt(leftChildIndex);
            // Descends through the last visible child at each level. The node where no visible
            // child remains is the result.
            while (leftChildIndex != -1) {
                leftChildIndex = -1;
                if (leftSibling.mayHaveChildren() && 
                    getVisibleChildCount((ONode)leftSibling) != 0) {
                    // walk down via the right most visible child descendants as much as you can
                    
                    for (int offset = leftSibling.getChildCount() - 1; offset >= 0; offset--) {
                        if (isVisibleChild(leftSibling, offset)) {
                            leftChildIndex = offset;
                            break;
                        }
                    }
                    
                    if (leftChildIndex != -1) {
                        leftSibling = leftSibling.getChildAt(leftChildIndex);
                    }
                }
                
                if (leftChildIndex == -1) {
                    return leftSibling;
                }
            }
        } 

        return null;
    }
    
    
    public ONode getLeftMostVisibleChild(ONode viewNode) {
        return getLeftMostVisibleChild(viewNode, viewNode.getSourceNode());
    }
     
    // finds the left most visible descendant, preferring one whose source differs
    // from the source of viewNode
    public ONode getLeftMostVisibleChild(ONode viewNode, Node startSourceNode) {
        
        if (viewNode.mayHaveChildren()) {
             ONode child;
             ONode leftMostVisible = null;
             int count = viewNode.getChildCount();
             for (int i = 0; i < count; i++) {
                 child = viewNode.getChildAt(i);
                 
                 if (isVisible(child)) {
                     ONode childLeftMostVisible = getLeftMostVisibleChild(child, startSourceNode);
                     if (childLeftMostVisible != null) {
                         if (leftMostVisible == null) {
                             leftMostVisible = childLeftMostVisible;
                         }
                         // The search returns early at the first descendant whose source differs
                         // from viewNode's. When there is none, the first visible candidate found
                         // is used.
                         if (childLeftMostVisible.getSourceNode() != viewNode.getSourceNode()) {
                             // there's a descendant for which source is different.
                             return childLeftMostVisible;
                         }
                     } else if (child.getSourceNode() != startSourceNode) {
                         if (leftMostVisible == null) {
                             leftMostVisible = child;
                         }
                         if (child.getSourceNode() != viewNode.getSourceNode()) {
                             return child;
                         }
                    }
                }
             }
             return leftMostVisible;
        }
        return null;
    }
    
    public ONode getRightMostVisibleChild(ONode viewNode) {
        if (viewNode.mayHaveChildren()) {
             ONode child;
             for (int i = viewNode.getChildCount() - 1; i >= 0; i--) {
                 child = viewNode.getChildAt(i);
                 if (isVisible(child)) {
                     ONode rightMostVisible = getRightMostVisibleChild(child);
                     if (rightMostVisible != null) {
                         return rightMostVisible;
                     }
                     return child;
                 }
             }
        }    
        return null;
    }
    
    /**
     * returns the left most visible descendant of the closest visible node to the right.
     */
    protected ONode getRightVisibleNode(ONode node) {
        OElement ancestor = (OElement) node.getParent();
        if (ancestor == null) {
            return null;
        }
        
        int currChildIndex = ancestor.indexOf(node);
            
        // find the visible ancestor that has a visible child right of currChildIndex
        int rightChildIndex = -1;
            
        // This mirrors getLeftVisibleNode, climbing until an ancestor has a visible child right of
        // the current branch.
        while (rightChildIndex == -1 && (ancestor != null && isVisible(ancestor))) {
            int numOfChildren = ancestor.getChildCount();

            for (int index = currChildIndex + 1; 
                 index <numOfChildren; index++) {
                if (isVisibleChild(ancestor, index)) {
                    rightChildIndex = index;
                    break;
                }
            }
            
            if (rightChildIndex == -1) {
                ONode tmp = ancestor;
                ancestor = (OElement) ancestor.getParent();
                
                if (ancestor != null) {
                    currChildIndex = ancestor.indexOf(tmp);
                }
            }
        }
        
        if (rightChildIndex != -1) {
            // walk down the left side of its sub-tree, find out the left most visible descendant, 
            // and return it as the right visible node.
            ONode rightSibling = ancestor.getChildAt(rightChildIndex);
            // This descends through the first visible child at each level. The descent stops at a
            // leaf, or at a container with no visible children.
            while(rightSibling.mayHaveChildren() && rightChildIndex != -1) {
                rightChildIndex = -1;
                // walk down via the first visible child descendant as much as you can
                if (rightSibling.mayHaveChildren() && 
                    getVisibleChildCount(rightSibling) != 0) {
                    
                    int numOfChildren = rightSibling.getChildCount();
                    for (int i = 0; i < numOfChildren; i++) {                  
                        if (isVisibleChild(rightSibling, i)) {
                            rightChildIndex = i;
                            break;
                        }
                    }
                    
                    if (rightChildIndex != -1) {
                        rightSibling = rightSibling.getChildAt(rightChildIndex);
                    }
                }
                
                if (rightChildIndex == -1) {
                    return rightSibling;
                }
            }
                
            return rightSibling;
        }
        
        return null;
    }
    
    protected boolean isVisibleChild(ONode content, int offset) {
        if (content == null || content.getDocument() != _mViewDocument) {
            return false;
        }
        
        // For text, offsets are characters rather than children, so any offset counts as visible
        // when the text itself is.
        if (content.getOContentType() == 2) {
            return isVisible(content);
        } else if (content.mayHaveChildren() && content.getChildCount() > offset) {
            ONode child = content.getChildAt(offset);
            return isVisible(child);
        } 
        return false;
    }
        
    protected boolean isVisible(ONode content) {
        if (content == null) {
             return false;
         }
         ONode shownNode = getViewManager().getShownContent();
         // A node is visible only when it lies under the shown content and the view manager has
         // laid out bounds for it.
         if (shownNode != null &&
             ModelQueryUtils.isAncestor(content, shownNode)) {
             return getViewManager().getBounds(content) != null;
         }
         return false;
    }
    
    
    protected boolean isVisible(ONode content, int offset) {
        if (content == null || content.getDocument() != _mViewDocument) {
            return false;
        }
        ONode shownNode = getViewManager().getShownContent();
         if (shownNode != null &&
             ModelQueryUtils.isAncestor(content, shownNode)) { 
                // The position created here is detached after the check.
                EditPosition pos = _mViewDocument.createPosition(offset, content);
                boolean visible = isVisible(pos);
                pos.detach();
                return visible;
        }
        return false;   
    }
    
    protected boolean isVisible(EditPosition pos) { 
        if (pos == null) {
            return false;
        }        
        ONode shownNode = getViewManager().getShownContent();
         if (shownNode != null &&
             ModelQueryUtils.isAncestor(pos.getNode(), shownNode)) {
                // A position is visible when it lies under the shown content and has a painted
                // shape.
                return getViewManager().getShape(pos) != null;
        }
        return false;
    }
   
    /**
     * Returns number of visible children under this entity  
     */
    private int getVisibleChildCount(ONode viewNode) {
        if (viewNode.mayHaveChildren()) {
            int count = 0;
            for (int i = 0; i < viewNode.getChildCount(); i++) {
                if (isVisible(viewNode.getChildAt(i))) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }
    
    /**
     * index counts visible children only. For example, index 1 is the second visible child,
     * wherever it sits among hidden children. The early check against the raw child count is only
     * a cheap bound.
     */
    private ONode getVisibleChildAt(ONode viewNode, int index) {
        if (viewNode.mayHaveChildren() && 
            viewNode.getChildCount() > index) {
            
            int count = 0;
            for (int i = 0; i < viewNode.getChildCount(); i++) {
                if (isVisible(viewNode.getChildAt(i))) {
                    count++;
                }
                if (count == index + 1) {
                    return (ONode) viewNode.getChildAt(i);
                }
            }
        }
        return null;
    }
    
    /*****************************************************************************
     * Section: translating view position to PositionInfos
     ****************************************************************************/
     
    /**
     * creates a source position for a position in a proxy node (or the view document)
     */
    protected SourcePosition createProxySourcePosition(EditPosition proxyPos, Node source) {
        // Positions "on" a node, and positions in content that is neither a proxy nor the
        // document, map to the source node as a whole.
        if (proxyPos.isOn()) {
            return new SourcePosition(source);
        }
        
        ONode proxyNode = proxyPos.getNode();
        if (!(proxyNode instanceof ONodeProxy || 
              proxyNode == proxyNode.getDocument())) {
            return new SourcePosition(source);
        } 
        
        // Text offsets in a proxy map one to one onto the source text.
        if (proxyNode.getOContentType() == 2) {
            return new SourcePosition(
                       XmlDomUtils.createDomPosition(source, proxyPos.getOffset(), 
                                                     proxyPos.isBefore())
                       );
        } else if (proxyNode.mayHaveChildren()) {
            // A container with no visible children is treated like text, and its raw offset is
            // mapped directly.
            if (this.getVisibleChildCount(proxyNode) == 0) {
                return new SourcePosition(
                     XmlDomUtils.createDomPosition(source, proxyPos.getOffset(), 
                                                   proxyPos.isBefore())
                     );
            } 
            
            int proxyOffset = proxyPos.getOffset();
            // The end offset has no child to look up, so it maps to the end of the source.
            if (proxyOffset == proxyNode.getLastOffset()) {             
                return new SourcePosition(XmlDomUtils.createPositionAtEnd(source));
            } 
            
            ONode proxyChild = proxyNode.getChildAt(proxyOffset);
            Node sourceChild = proxyChild.getSourceNode();

            
            // Fixed children are looked through to a descendant that is not fixed, or to one from
            // another source. Flag 3 marks a fixed node. The DOM child index is taken from that
            // descendant.
            proxyChild = getNonFixedDescendant(proxyChild, sourceChild, proxyPos.isBefore());
            sourceChild = proxyChild.getSourceNode(); // if it was fixed, can change
            
            // The child must be a direct DOM child of source for its index to apply. Otherwise the
            // code falls back to a position on source, which needs source to be attached.
            int sourceOffset = sourceChild.getParentNode() == source ? 
                                   DomUtils.getChildIndex(sourceChild) : -1;  
                                   
            if (sourceOffset == -1) {
                if (source.getParentNode() != null) {
                    return new SourcePosition(source);
                }
                return null;
            }

            return new SourcePosition(XmlDomUtils.createDomPosition(source, 
                                                                    sourceOffset,
                                                                    proxyPos.isBefore())
                                                                    );           
        } 
        
        if (source.getParentNode() != null) {
            return new SourcePosition(source);
        }
        return null;
    }
  
    /**
     * returns the first (or last) descendant of a flagged node that is not flagged or
     * has another source, or the node itself if it's not flagged
     * @param fixedNode
     * @param source
     * @param first - whether to descend via first children, or last ones
     */
    private ONode getNonFixedDescendant(ONode fixedNode, Node source, boolean first) {
        if (!fixedNode.getFlag((short) 3)) {
            return fixedNode;
        }
        
        // The descent stays inside the fixed chain that belongs to the same source. getLastOffset
        // - 1 is taken as the last child index.
        while (fixedNode.getFlag((short) 3) && fixedNode.mayHaveChildren() && 
            fixedNode.getChildCount() > 0 && 
            fixedNode.getSourceNode() == source) {
            if (first) {
                fixedNode = fixedNode.getChildAt(0);
            } else {
                fixedNode = fixedNode.getChildAt(fixedNode.getLastOffset() - 1);
            }
        }
            
        return fixedNode;
    } 
    
    
    /**
     * Given the generated nodes graph and a view position, finds a matching position
     * in the source.
     */
    protected SourcePosition createGeneratedViewPosition(EditPosition viewPos) {
        ONode relNode;
        RelativePosition relPos;
        int textOffset = -1;
        
        if (viewPos.isIn()) {
            ONode viewNode = viewPos.getNode();
            if (viewNode.mayHaveChildren()) {
                int viewChildCount = viewNode.getChildCount();
                int offset = viewPos.getOffset();
                // At offset 0 the first child anchors the position when it is visible. Otherwise
                // the position is "in" the node.
                if (offset == 0 && viewChildCount > 0) {
                    ONode firstViewNode = viewNode.getChildAt(0);
                    if (isVisible(firstViewNode)) {
                        relNode = firstViewNode;
                        if (viewPos.isBefore()) {
                            relPos = RelativePosition.BEFORE;
                        } else {
                            relPos = RelativePosition.AFTER;
                        }
                    } else {
                        relNode = viewNode;
                        relPos = RelativePosition.IN;
                    }
                } else if (viewChildCount > offset) {
                    relNode = (ONode)viewNode.getChildAt(offset);
                    if (viewPos.isBefore()) {
                        relPos = RelativePosition.BEFORE;
                    } else {
                        relPos = RelativePosition.AFTER;
                    }
                } else if (viewChildCount > 0) {
                    // find the last visible child
                    ONode lastVisibleViewNode = viewNode.getChildAt(viewChildCount - 1);
                    while (lastVisibleViewNode != null) {
                        if (isVisible(lastVisibleViewNode)) {
                          break;
                        } 
                        lastVisibleViewNode = lastVisibleViewNode.previous();
                    }                   
                    if (lastVisibleViewNode != null) {
                      relNode = (ONode) lastVisibleViewNode;
                      relPos = RelativePosition.AFTER;
                    } else {
                      relNode = viewNode;
                       relPos = RelativePosition.IN;
                    }
                  
                } else {
                    relNode = viewNode;
                    relPos = RelativePosition.IN;
                }
            } else if (viewNode.getOContentType() == 2) {
                // can use text offset if possible
                relNode = viewNode;
                if (viewPos.isBefore()) {
                    relPos = RelativePosition.BEFORE;
                } else {
                    relPos = RelativePosition.AFTER;
                }
                textOffset = viewPos.getOffset();
            } else {
                relNode = viewNode;
                relPos = RelativePosition.ON;
            }
        } else {
            relNode = viewPos.getNode();
            relPos = RelativePosition.ON;
        }

        SourcePosition rv = createGeneratedViewPosition(relNode, relPos, textOffset);

        return rv;
    }
    
    /**
     * attempts to translate a view-only position into a source dom position.
     * @param viewNode Generated ONode (gen-node). not null. may be root
     * @param relPos The view position to the gen-node
     * @param textOffset -1, if not relative to the text.
     * @return source position, or null if the view node has no source node or its
     *         source node has no parent
     */
    protected SourcePosition createGeneratedViewPosition(ONode viewNode, RelativePosition relPos, 
                                                         int textOffset) {
        Node sourceNode = viewNode.getSourceNode();
        if (sourceNode == null) {
            return null;
        } 
        
        if (sourceNode.getParentNode() == null) {
            // not connected to the source yet
            return null;
        }
        
        // A source node that may not have children cannot hold an inside position, so the position
        // falls back to "on" the node.
        if ((relPos == RelativePosition.IN || relPos == RelativePosition.ON) && 
            !_mViewDocument
                    .getContext()
                    .getXmlView()
                    .getXmlMetadataResolver().allowsChildren(sourceNode)) {
                // you can not be in a leaf
                return new SourcePosition(sourceNode);
        }
        
        boolean topMostGenerated = isTopMostGenerated(viewNode);
       
        if (topMostGenerated) {
            Object generatedNodes = _mViewDocument.getViewNodesFromSourceNode(sourceNode);
            ONode singleGeneratedNode = getSingleNode(generatedNodes);
            // The view position can be translated straight onto the source when the node has
            // exactly this one view node, or when every view node's parent comes from the source
            // node's own parent.
            boolean directlyTranslate = singleGeneratedNode == viewNode;
                
            directlyTranslate |= doesSourceAndViewParentsMatch(sourceNode);
                
            if (directlyTranslate) {
                switch (relPos) {
                    case ON:
                        // do nothing, sourceNode is good.
                    break;
                    case IN:
                        // containers can use non-textual offsets
                        if (! DomPosition.isContainerNode(sourceNode)) {
                            break;
                        }
                        
                        // An inside position is used only when the whole subtree comes from the
                        // single view node. Otherwise the position goes to the end of the source.
                        if (singleGeneratedNode != null && 
                            ModelQueryUtils.isSubtreeGeneratedBySingleNode(singleGeneratedNode)) {
                            return new SourcePosition(DomPositionFactory.inside(sourceNode));
                        } else {
                            return new SourcePosition(XmlDomUtils.createPositionAtEnd(sourceNode));
                        }
                    case BEFORE:
                    case AFTER:
                        // A text offset maps into source text only for proxies over text nodes. An
                        // "after" position moves one further. For example, after offset 2 gives
                        // DOM offset 3.
                        if (textOffset != -1) {
                             int offset = relPos == RelativePosition.BEFORE ? textOffset : textOffset + 1;
                             if (sourceNode.getNodeType() == Node.TEXT_NODE && viewNode instanceof ONodeProxy) {
                                 return new SourcePosition(
                                    DomPositionFactory.createTextPosition((Text)sourceNode, offset)
                                );
                             } else {
                                return new SourcePosition(sourceNode);
                             }                                
                        } else if (sourceNode.getNodeType() == Node.TEXT_NODE) {
                            if (relPos == RelativePosition.BEFORE) {
                                return new SourcePosition(XmlDomUtils.createPositionAtStart(sourceNode));
                            } else {
                                return new SourcePosition(XmlDomUtils.createPositionAtEnd(sourceNode));
                            }
                        } else {                                 
                            if (relPos == RelativePosition.BEFORE) {        
                                return new SourcePosition(DomPositionFactory.before(sourceNode));
                            } else {
                                return new SourcePosition(DomPositionFactory.after(sourceNode));
                            }
                        }
                }
                return new SourcePosition(sourceNode);
            } else if (singleGeneratedNode == null &&
                      areTopmostGeneratedSiblings(sourceNode)) {
                ONode sibling = viewNode.previous();

                while (sibling != null && sibling.getSourceNode() == sourceNode) {
                    ONode leftViewNode = getRightMostFromOtherSource(sibling, sourceNode);
                    if (leftViewNode != null) {
                        Node prevSourceNode = leftViewNode.getSourceNode(); 
                        return new SourcePosition(DomPositionFactory.after(prevSourceNode));
                    }                   
                    sibling = sibling.previous();
                }
                sibling = viewNode.next();
                while (sibling != null && sibling.getSourceNode() == sourceNode) {
                    ONode rightViewNode = getLeftMostFromOtherSource(sibling, sourceNode);
                    if (rightViewNode != null) {
                        Node nextSourceNode = rightViewNode.getSourceNode(); 
                        return new SourcePosition(DomPositionFactory.before(nextSourceNode));
                    }     
                    sibling = sibling.next();
                }
            }
            return new SourcePosition(sourceNode);
        } else {       
            // not top-most generated: an empty visible list leaf maps to the start of the source
            if (relPos == RelativePosition.IN) {
                ONode generatedLeaf = getVisibleGeneratedListLeaf(sourceNode);
                if (generatedLeaf == viewNode && getVisibleChildCount(viewNode) == 0) {
                    return new SourcePosition(XmlDomUtils.createPositionAtStart(sourceNode));                
                }
            }
        }  
        
        // With a text offset, the offset is dropped and the node is treated as "on".
        if (textOffset != -1) {
            relPos = RelativePosition.ON;
        }

        // if the parent is generated entirely by one source node and is not top most generated,
        // translate a position on the parent instead
        ONode viewParent = (ONode) viewNode.getParent();
    
        // When the parent subtree comes from one source and is not top-most, the whole position
        // moves up to the parent. This recursion continues until a top-most or mixed parent is
        // reached.
        if (ModelQueryUtils.isSubtreeGeneratedBySingleNode(viewParent)
            && !isTopMostGenerated(viewParent)) {
            return createGeneratedViewPosition(viewParent, RelativePosition.ON, -1);
        }
        
        int index = viewParent.indexOf(viewNode);
        
        if (relPos == RelativePosition.AFTER) {
            index++;
        }
   
        // use the nearest view node from another source which is a child of the source node
        ONode prevViewNode = findLeftNodeFromOtherSource(viewParent, index, sourceNode); 
        if (prevViewNode != null) {
            Node prevSourceNode = prevViewNode.getSourceNode();
            if (prevSourceNode.getParentNode() == sourceNode) {
                return new SourcePosition(DomPositionFactory.after(prevSourceNode));
            }
        }
        
        // For ON, index still points at the node itself. Because it has the same source it is
        // skipped, and the search reaches the right neighbour.
        int nextIndex = relPos == RelativePosition.ON ? index : index + 1;
        
        ONode nextViewNode = findRightNodeFromOtherSource(viewParent, nextIndex, sourceNode);

        if (nextViewNode != null) {
            Node nextSourceNode = nextViewNode.getSourceNode();
            if (nextSourceNode.getParentNode() == sourceNode) {
                return new SourcePosition(DomPositionFactory.before(nextSourceNode));
            }
        }

        return new SourcePosition(sourceNode);
    }
    
    private EditPosition createSingleSourcePosition(Node sourceNode, 
                                          RelativePosition relPos, int textOffset, 
                                          ONode singleGenNode, boolean proxy) {
        if (relPos == RelativePosition.ON) {
            if (singleGenNode.getParent() != null) {
                return singleGenNode.getDocument().createPosition(singleGenNode);
            }
            return null;
        } else if (sourceNode.getNodeType() == Node.TEXT_NODE) {
            // Modifier 4 is used for BEFORE and 8 for AFTER. The same pairing appears throughout
            // this file.
            int modifier = relPos == RelativePosition.BEFORE ? 4 : 8;
            if (proxy && textOffset != -1 && singleGenNode.getOContentType() == 2) {
                return singleGenNode.getDocument().createPosition(textOffset, singleGenNode, modifier);
            } 
            if (textOffset == -1) {
                if (relPos == RelativePosition.BEFORE) {
                    return singleGenNode.getDocument().createPosition(0, singleGenNode);
                } else {
                    return singleGenNode.getDocument().createPosition(singleGenNode.getLastOffset(), singleGenNode);
                }
            } 
            return singleGenNode.getDocument().createPosition(singleGenNode);
        } else if (relPos == RelativePosition.IN) {
            if (!singleGenNode.mayHaveChildren()) {
                if (singleGenNode.getParent() != null) {
                    // this is a leaf - position on it
                    return singleGenNode.getDocument().createPosition(singleGenNode);
                }
                return null;
            }
            
            // A single visible child may hold the generated list leaf, such as an empty text cell.
            // The caret goes into it instead of beside the container.
            if (!proxy && 
                getVisibleChildCount(singleGenNode) == 1) {
                ONode listLeaf = getVisibleGeneratedListLeaf(sourceNode);
                    
                if (listLeaf != null && 
                    getVisibleChildCount(listLeaf) == 0) {
                    if (listLeaf.getOContentType() == 2) {
                        String text = ((OTextContent)listLeaf).getText();
                        if ("".equals(text) || 
                            "\u00A0".equals(text)) {
                            return singleGenNode.getDocument().createPosition(0, listLeaf);
                        }
                    } else if (listLeaf.mayHaveChildren()) {
                        return singleGenNode.getDocument().createPosition(0, listLeaf);
                    }
                }
            } 
            
            int visibleChildren = getVisibleChildCount(singleGenNode);                                
            int childCount = singleGenNode.getChildCount();
            if (visibleChildren == 0) {
                return singleGenNode.getDocument().createPosition(0, singleGenNode);
            }
            
            // visibleChildren is always positive here, so the position is after the visible count.
            // That count may differ from the raw child index when hidden children come first.
            int count = visibleChildren > 0 ? visibleChildren : childCount;
            return singleGenNode.getDocument().createPosition(count, singleGenNode);
        } else {
            if (isVisible(singleGenNode)) {
                int modifier = relPos  == RelativePosition.AFTER ? 8 : 4;
                // The position is placed around the visible view node in its parent. Modifier 8 is
                // used for AFTER and 4 for BEFORE.
                int viewIndex = singleGenNode.getParent().indexOf(singleGenNode);
                return singleGenNode.getDocument().createPosition(viewIndex,
                                                 singleGenNode.getParent(), modifier);
                } else {
                    // The view node is hidden, so the search looks across source siblings toward
                    // the anchor side for a rendered one. The modifiers are swapped because the
                    // anchor lies on the opposite side.
                    Node sourceSibling = relPos == RelativePosition.AFTER ? 
                                            sourceNode.getPreviousSibling(): 
                                            sourceNode.getNextSibling();
                    while (sourceSibling != null) {
                        Object sourceSiblingViewNode = 
                            _mViewDocument.getViewNodesFromSourceNode(sourceSibling);
                        if (sourceSiblingViewNode != null) {
                            ONode singleSiblingViewNode = (ONode) getSingleNode(sourceSiblingViewNode);
                            // A sibling with several view nodes cannot give a single anchor. The
                            // position goes on the grandparent when it is attached.
                            if (singleSiblingViewNode == null) {
                                ONode singleGenNodeParent = singleGenNode.getParent();
                                if (singleGenNodeParent != null &&
                                    singleGenNodeParent.getParent() != null) {
                                    return singleGenNode.getDocument().createPosition(singleGenNodeParent);
                                } 
                                break;
                            } else if (isVisible(singleSiblingViewNode)) {
                                int modifier = relPos == RelativePosition.AFTER ? 4 : 8;
                                int viewIndex = singleSiblingViewNode.getParent().indexOf(singleSiblingViewNode);
                                return singleGenNode.getDocument().createPosition(viewIndex,
                                singleSiblingViewNode.getParent(), modifier);
                            }
                        }
                        sourceSibling = relPos == RelativePosition.AFTER ? 
                                                sourceSibling.getPreviousSibling(): 
                                                sourceSibling.getNextSibling();
                    }
                // No source sibling gave an anchor, so the position goes to the edge of the view
                // parent.
                if (relPos == RelativePosition.AFTER) {
                    return singleGenNode.getDocument().createPosition(0, singleGenNode.getParent());
                } 
                return singleGenNode.getDocument().createPosition(singleGenNode.getParent().getLastOffset(), 
                                                      singleGenNode.getParent());
            } 
        }
    }
     
    /**
     * Creates view positions for a source node with several generated nodes.
     * For BEFORE/AFTER, if all generated nodes share the same parent, a single
     * position is created around the first/last of them.
     */                 
    private EditPosition[] createMultipleSourcePosition(Node sourceNode, 
                                                RelativePosition relPos, int textOffset, 
                                                ONode[] genNodes, boolean proxy) {
        int size = genNodes.length;
        
        if (relPos == RelativePosition.BEFORE || 
            relPos == RelativePosition.AFTER) {           
            // The nodes count as continuous here only because they share one parent. The indices
            // need not be adjacent.
            ONode commonViewParent = genNodes[0].getParent();
            boolean continousNodes = true;
            int minIndex = Integer.MAX_VALUE;
            int maxIndex = 0;
            for (int i = 0; continousNodes && i < size; i++) {
                continousNodes = genNodes[i].getParent() == commonViewParent;
                if (continousNodes) {
                    minIndex = Math.min(minIndex, commonViewParent.indexOf(genNodes[i]));
                    maxIndex = Math.max(maxIndex, commonViewParent.indexOf(genNodes[i]));
                }
            }
            
            if (continousNodes) { 
                // return single element if they're continous
                EditPosition[] viewPositions = new EditPosition[1];
                
                if (relPos == RelativePosition.BEFORE) { 
                    viewPositions[0] = 
                    createSingleSourcePosition(sourceNode, relPos, textOffset, 
                                               (ONode) commonViewParent.getChildAt(minIndex), proxy);
                } else {
                    viewPositions[0] = 
                    createSingleSourcePosition(sourceNode, relPos, textOffset, 
                                               (ONode) commonViewParent.getChildAt(maxIndex), proxy);
                }
                return viewPositions;
            }
        } 

        EditPosition[] viewPositions = new EditPosition[size];
        
        // Only the first generated node gets a relative position. The others get plain positions
        // on them.
        viewPositions[0] = createSingleSourcePosition(sourceNode, relPos, textOffset, genNodes[0], proxy);

        for (int i = 1; i < size; i++) {
            viewPositions[i] = _mViewDocument.createPosition(genNodes[i]);
        }

        return viewPositions;
    }
    
    /**
     * invalidates the infos we've created.
     */ 
    private void invalidateInfos() {
        clearCache();
    }

    private void checkPositionInfo(PositionInfo info) {
        if (info.destroyed()) {
            throw new IllegalArgumentException("PositionInfo was destroyed");
        }
    }
    
    /**
     * Clears the cache off its values.
     */
    protected void clearCache() {
        // Values are copied before the map is cleared, so the map is already empty while destroy
        // runs. Any reentrant access then sees an empty cache.
        List<Object> cachedValues = 
                            new LinkedList<Object>(_mVewEditPositionToPositionInfoCache.values());
        _mVewEditPositionToPositionInfoCache.clear();
        
        // destroy them now that they are detached from the cache
        for (Object cached : cachedValues) {
            if (_NULL_VALUE != cached) {
                PositionInfo info = (PositionInfo) cached;
             
                if (!info.destroyed()) {
                    info.destroy();
                }
            }
        }
    }
    
    protected abstract PositionInfo newPosition(ExtendedDomPosition domPos, EditPosition[] viewPos);
    
    protected PositionInfo newPosition(DomPosition domPos, boolean isOn, EditPosition[] viewPos) {
        return newPosition(new ExtendedDomPosition(domPos, isOn), viewPos);
    }
    
    protected PositionInfo newPosition(DomPosition domPos, EditPosition[] viewPos) {    
        return newPosition(new ExtendedDomPosition(domPos, false), viewPos);
    }
    
    protected PositionInfo newPosition(Node node, EditPosition[] viewPos) {    
        return newPosition(new ExtendedDomPosition(node), viewPos);
    }
    
    protected PositionInfo newPosition(ExtendedDomPosition pos, EditPosition viewPos) {    
        return newPosition(pos, new EditPosition[]{viewPos});
    }
    
    protected PositionInfo newPosition(DomPosition domPos, EditPosition viewPos) {    
        return newPosition(domPos, new EditPosition[]{viewPos});
    }  
    
    protected PositionInfo newPosition(Node node, EditPosition viewPos) {    
        return newPosition(node, new EditPosition[]{viewPos});
    }  
    
    protected LayoutListener getPositionInvalidator() {
        return _mPositionInvalidator;
    }

    protected void layoutStarted() {
        invalidateInfos();
        invalidateHits();
    }
    
    protected void layoutFinished() {
    }
    
    private class PositionInvalidator implements LayoutListener {
        public void layoutStarted() {
            PositionManager.this.layoutStarted();
        }
        
        public void layoutFinished(boolean interrupted) {
            // An interrupted layout skips the finished hook. Positions were already invalidated
            // when the layout started.
            if (!interrupted) {
                PositionManager.this.layoutFinished();
            }
        }
    }

    /**
     * True when viewNode is one of the view nodes registered for its own source node, meaning it
     * is not nested generated content.
     */
    private boolean isTopMostGenerated(ONode viewNode) {
        Object viewNodes = _mViewDocument.getViewNodesFromSourceNode(viewNode.getSourceNode());
        if (viewNodes == viewNode) {
            return true;
        } else if (viewNodes instanceof List && 
                  ((List)viewNodes).contains(viewNode)) {
            return true;
        }
        return false;
    }
    
    private boolean areTopmostGeneratedSiblings(Node sourceNode) {
        Object viewNodes = _mViewDocument.getViewNodesFromSourceNode(sourceNode);
        if (viewNodes instanceof List) {
            List genList = (List) viewNodes;
            if (genList.size() > 1) {
                ONode parent = ((ONode)genList.get(0)).getParent(); 
                for (int i = 1; i < genList.size(); i++) {
                    if (((ONode)genList.get(i)).getParent() != parent) {
                        return false;
                    }
                }
                return true;
            }
        } 
        return false;
    }

    private boolean doesSourceAndViewParentsMatch(Node sourceNode) {
        Node sourceParent = sourceNode.getParentNode();
        if (sourceParent == null) {
            return false;
        }
                
        Object generatedNodes = _mViewDocument.getViewNodesFromSourceNode(sourceNode);
        if (generatedNodes instanceof ONode) {
            ONode viewNode = (ONode) generatedNodes;
            if (viewNode.getParent() == null) {
                // can't translate a view position to the source if
                // the match does not have any parent.
                return false;
            }
            return viewNode.getParent().getSourceNode() == sourceParent;
        } else if (generatedNodes instanceof List) {
            List list = (List) generatedNodes;            
            int size = list.size();
            for (int i = 0; i < size; i++) {
                ONode viewNode = (ONode) list.get(i);
                if (viewNode.getParent() == null) {
                    // can't translate a view position to the source if
                    // the match does not have any parent.
                    return false;
                }
                if (viewNode.getParent().getSourceNode() != sourceParent) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Searches leftwards from index - 1 for the nearest descendant of another source, looking
     * right-most first inside each child.
     */
    private static ONode findLeftNodeFromOtherSource(ONode viewParent, int index, Node sourceNode) {
        if (index == 0) {
            return null;
        }
        
        for (ONode child = viewParent.getChildAt(index - 1); 
             child != null; 
             child = child.previous()) {    
            ONode currViewNode = getRightMostFromOtherSource(child, sourceNode);
            if (currViewNode != null) {
                return currViewNode;
            }
        }
        return null;
    }
    
    private static ONode findRightNodeFromOtherSource(ONode viewParent, int index, Node sourceNode) {
        // Searches rightwards from index for the nearest descendant of another source, looking
        // left-most first inside each child.
        if (index >= viewParent.getChildCount()) {
            return null;
        }
        
        for (ONode child = (ONode) viewParent.getChildAt(index); 
             child != null; 
             child = child.next()) {    
            ONode currViewNode = getLeftMostFromOtherSource(child, sourceNode);
            if (currViewNode != null) {
                return currViewNode;
            }
        }
        return null;
    }

    private static ONode getRightMostFromOtherSource(ONode rootViewNode, Node sourceNode) {
        ONode child;
        
        if (rootViewNode.getSourceNode() != sourceNode) {
            return rootViewNode;
        }        

        if (rootViewNode.mayHaveChildren() && rootViewNode.getChildCount() > 0) {
            for (child = rootViewNode.getChildAt(rootViewNode.getChildCount() - 1); 
                 child != null; 
                 child = child.previous()) {    
                ONode currViewNode = getRightMostFromOtherSource(child, sourceNode);
                if (currViewNode != null) {
                    return currViewNode;
                }
            }
        }
        
        return null;
    }
    
    private static ONode getLeftMostFromOtherSource(ONode rootViewNode, Node sourceNode) {
        ONode child;
        if (rootViewNode.getSourceNode() != sourceNode) {
            return rootViewNode;
        }        
        
        if (rootViewNode.mayHaveChildren() && rootViewNode.getChildCount() > 0) {
              for (child = rootViewNode.getChildAt(0); 
                   child != null; 
                   child = child.next()) {    
                  ONode currViewNode = getLeftMostFromOtherSource(child, sourceNode);
                  if (currViewNode != null) {
                      return currViewNode;
                  }
              }
        }
        
        return null;
    }
    
    private static ONode getSingleNode(Object generatedNodes) {
        if (generatedNodes instanceof ONode) {
            return (ONode) generatedNodes;
        } else if (generatedNodes instanceof List) {
            List list = (List) generatedNodes;       
            if (list.size() == 1) {                
                return (ONode) list.get(0);
            }                       
        } 
        return null;
    }
    
    /**
     * Returns the one visible view node for a source, or null if there is none or there are
     * several. A node hidden under shown content from the same source counts as the shown node.
     */
    private ONode getVisibleSingleNode(Object generatedNodes) {
        ONode shownNode = getViewManager().getShownContent();
        if (shownNode == null) {
             return null;
        }
        
        if (generatedNodes instanceof ONode) {
            ONode generatedNode = (ONode) generatedNodes;
            if (isVisible(generatedNode)) {
                return generatedNode;
            }
            if (ModelQueryUtils.isAncestor(shownNode, generatedNode) && 
                    shownNode.getSourceNode() == generatedNode.getSourceNode()) {
                 return generatedNode;
             }
            return null;
        } else if (generatedNodes instanceof List) {
            List<ONode> list = (List) generatedNodes;       
            ONode visibleNode = null;
            for (ONode generatedNode : list) {
                boolean visible = isVisible(generatedNode);
                if (!visible && ModelQueryUtils.isAncestor(shownNode, generatedNode) && 
                    shownNode.getSourceNode() == generatedNode.getSourceNode()) {
                     visible = true;
                     generatedNode = shownNode;
                     
                }
                if (visible) {
                    if (visibleNode == null) {
                        visibleNode = generatedNode;
                    } else if (visibleNode != generatedNode) {
                        return null;
                    }
                }
            }
            return visibleNode;
        }
                
        return null;
    }
    
    /**
     * Descends from the single visible view node of sourceNode while it has exactly one visible
     * child with the same source. Returns the deepest such node, or null when it has several
     * children from that source.
     */
    public ONode getVisibleGeneratedListLeaf(Node sourceNode) {
        Object generatedSource = _mViewDocument.getViewNodesFromSourceNode(sourceNode);
        ONode listRoot = getVisibleSingleNode(generatedSource);

        if (listRoot != null) {
             // descend while there is exactly one visible child with this source node
             ONode generatedNode = listRoot;

             int visibleChildCount = getVisibleChildCount(generatedNode);
             while(visibleChildCount <= 1) {
                 if (visibleChildCount == 0) {
                     return generatedNode;
                 } 
                 if (visibleChildCount != 1) {
                     break;
                 }
                ONode visibleChild = getVisibleChildAt(generatedNode, 0);
                if (visibleChild.getSourceNode() != sourceNode) {
                      return generatedNode;
                  }
                 generatedNode = visibleChild;
                 visibleChildCount = getVisibleChildCount(generatedNode);
             }
              
             // several visible children: this is a leaf only if none of them has this source node
             for (int i = 0; i < visibleChildCount; i++) {
                 ONode visibleChild = getVisibleChildAt(generatedNode, i);
                 if (visibleChild.getSourceNode() == sourceNode) {
                     return null;    
                 }
             }
            return generatedNode;
        } 
        
        return null;
    }

}
