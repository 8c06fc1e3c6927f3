package oracle.jdevimpl.webapp.editor.dnd;

import java.awt.Point;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.gui.XmlGui;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.TransferDataInfo;
import oracle.jdevimpl.webapp.view.DropCaret;

/**
 * A plugin hook, looked up by XmlGui class, that can replace the drop caret or redirect the drop
 * location for a given transfer.
 */
public interface XmlGuiDropExtension
{
    /** Returns true if the DropExtension has a custumized DropCaret. */
    public boolean hasCustomDropCaret
        (XmlGui xmlGui, TransferDataInfo dataInfo,
         ExtendedTransferable dropTransferable);

    /** Returns the customized DropCaret. It should return a non null object if
        hasCustomDropCaret returns true. */
    public DropCaret getCustomDropCaret
        (XmlGui xmlGui, TransferDataInfo dataInfo,
         ExtendedTransferable dropTransferable);

    /** Returns true if the DropExtension has a preffered drop location */
    public boolean hasPrefferedDropLocation
        (XmlGui xmlGui, DomPosition dropLocation,
         TransferDataInfo dataInfo,
         ExtendedTransferable dropTransferable);

    /** Returns a preffered drop location for the dropTransferable. */
    public DomPosition getPrefferedDropLocation
        (XmlGui xmlGui, Point xyPoint,
         DomPosition dropLocation,
         TransferDataInfo dataInfo,
         ExtendedTransferable dropTransferable);
}
