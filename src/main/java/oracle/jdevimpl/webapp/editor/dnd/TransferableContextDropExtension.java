package oracle.jdevimpl.webapp.editor.dnd;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.model.XmlModel;
import oracle.ide.datatransfer.TransferableContext;
import oracle.ide.model.Element;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;
import oracle.jdevimpl.webapp.common.datatransfer.URLToNodeTransformationUtils;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.view.DropCaret;
import oracle.jdevimpl.webapp.view.InvisibleDropCaret;

/**
 * Hides the drop caret when none of the dragged IDE elements can be turned into page content.
 */
public class TransferableContextDropExtension
    implements XmlGuiDropExtension
{
    /** Default constructor */
    public TransferableContextDropExtension()
    {
    }

    /** Returns true if the DropExtension has a preffered drop location */
    public boolean hasPrefferedDropLocation
        (XmlGui xmlGui, DomPosition dropLocation,
         TransferDataInfo dataInfo,
         ExtendedTransferable dropTransferable)
    {
        return false;
    }

    /** Returns a preffered drop location for the dropTransferable. */
    public DomPosition getPrefferedDropLocation
        (XmlGui xmlGui, Point xyPoint,
         DomPosition dropLocation,
         TransferDataInfo dataInfo,
         ExtendedTransferable dropTransferable)
    {
        return null;
    }

    /** Returns true if the DropExtension has a custumized DropCaret. */
    public boolean hasCustomDropCaret
        (XmlGui xmlGui, TransferDataInfo dataInfo,
         ExtendedTransferable dropTransferable)
    {
        // This applies only to context-flavor data dropped onto an Editor; the cast in
        // getCustomDropCaret relies on that.
        if (TransferableContext.contextFlavor.equals(dataInfo.getDataFlavor()) &&
            xmlGui instanceof oracle.jdevimpl.webapp.editor.Editor)
        {
            try {
                // The data is fetched without side effects, because this runs during drag-over.
                ArrayList transferableContextElements =
                    (ArrayList)dataInfo.getData(FetchMode.NO_SIDE_EFFECTS,
                                                true);
                if (transferableContextElements == null)
                    return false;
                else
                    return willOpenAllFiles(transferableContextElements, xmlGui.getView().getBaseModel());
            } catch (IOException ioe) {
                return false;
            }
        }
        return false;
    }

    /** Returns the customized DropCaret. It should return a non null object if
        hasCustomDropCaret returns true. */
    public DropCaret getCustomDropCaret
        (XmlGui xmlGui, TransferDataInfo dataInfo,
         ExtendedTransferable dropTransferable)
    {
        final oracle.jdevimpl.webapp.editor.Editor editor =
            (oracle.jdevimpl.webapp.editor.Editor)xmlGui;
        return new InvisibleDropCaret(editor.getViewManager());
    }

    /**
     * Returns true only when there are no elements or none are transferable. A mixed set or an
     * all-transferable set returns false, which keeps the visible caret.
     */
    protected static boolean willOpenAllFiles(ArrayList transferedElements,
                                              XmlModel baseModel)
    {
        // no transfered elements: treated as opening all files
        if (transferedElements == null || transferedElements.size() == 0)
        {
            return true;
        }

        int transferableElementsCount = 0;
        // check each transfered obect if it's transferable
        for (int i = 0; i < transferedElements.size(); i++)
        {
            Element element = (Element)transferedElements.get(i);
            
            if (URLToNodeTransformationUtils.isTransferable(element, baseModel, null))
                transferableElementsCount ++;
        }

        if (transferableElementsCount == transferedElements.size())
            // all elements can be dropped into the page
            return false;

        if (transferableElementsCount == 0)
            // no element can be dropped into the page
            return true;

        // only part of the elements can be dropped into the page
        return false;
    }
}
