/*
 * Installs a drag-gesture listener on the view manager of editors that are also XmlGui instances,
 * so that drags can start from them, and removes it on release. initExtension stores the editor
 * before it builds the inner handler, because the handler's constructor casts that stored field to
 * XmlGui. The handler lets a drag start only when both the base ModelDragHandler and the editor's
 * getCanStartDrag agree.
 */
package oracle.jdevimpl.webapp.editor.dnd;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.util.TooManyListenersException;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.swing.dnd.ModelDragHandler;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;

public class DragHandlerExtension implements EditorExtension 
{
    public DragHandlerExtension ()
    {
    }

    public void initExtension(Editor editor)
    {
        // Editors that are not XmlGui get no drag support and leave _webAppEditor null, so
        // releaseExtension then returns at once.
        if(!(editor instanceof XmlGui)) 
            return;

        _webAppEditor = editor;

        int actionsSupported = DnDConstants.ACTION_COPY_OR_MOVE |
            DnDConstants.ACTION_LINK;

        // Must come after the assignment above, because the handler's constructor reads
        // _webAppEditor.
        _dragHandler = new EditorDragHandler();

        try
        {
            _webAppEditor.getViewManager()
                .addDragGestureListener
                (actionsSupported, _dragHandler);
        }
        catch (TooManyListenersException tooManyExc)
        {
        }
    }

    public void releaseExtension(Editor editor)
    {
        if(_webAppEditor == null) 
            return;
        
        _webAppEditor.getViewManager()
            .removeDragGestureListener(_dragHandler);

        _webAppEditor = null;
    }
    
    protected boolean canStartDrag()
    {
        return _webAppEditor.getCanStartDrag ();
    }

    /*************************************************************************
     * ModelDragHandler overrides
     *************************************************************************/

    private class EditorDragHandler 
        extends ModelDragHandler 
    {
        public EditorDragHandler()
        {
            super((XmlGui) _webAppEditor, null, null);
        }

        protected boolean shouldStartDrag(DragGestureEvent ev)
        {
            // Short-circuits, so the editor is asked only after the base handler has accepted the
            // gesture.
            return super.shouldStartDrag(ev) && canStartDrag();
        }
    }

    private Editor _webAppEditor;
    private ModelDragHandler _dragHandler;
    
}
