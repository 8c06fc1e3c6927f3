package oracle.jdevimpl.webapp.editor.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.gui.XmlGui;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.TransferDataInfo;
import oracle.jdevimpl.webapp.view.DropCaret;

/**
 * This is the registry for XmlGuiDropExtension objects. XmlGuiDropExtension
 * can either provide custumized DropCarets, or provide preffered drop locations.
 */
public class XmlGuiDropExtensionRegistry
{
    /**
     * Registers a XmlGuiDropExtension for the xmlGuiClass. Note that any drop
     * extension must be registered with an XmlGui subclass. E.g., instead of registering
     * an extension with classname oracle.jdevimpl.webapp.editor.Editor, one needs to
     * register with a particular Gui subclass. For example,
     * Editor.class, oracle.jdevimpl.webapp.editor.dnd.TransferableContextDropExtension
     * is not correct; while
     * oracle.jdevimpl.browser.BrowserEditor.class, oracle.jdevimpl.webapp.editor.dnd.TransferableContextDropExtension
     * is correct.
     */
    public static void registerXmlGuiDropExtension
        (Class xmlGuiClass, XmlGuiDropExtension extension)
    {
        // The registry map is created lazily, and access to it is unsynchronized.
        if (_sDropExtensions == null)
        {
            _sDropExtensions = new HashMap<Class, List<XmlGuiDropExtension>>();
        }
        List<XmlGuiDropExtension> ext = _sDropExtensions.get(xmlGuiClass);
        if(ext == null)
        {
            ext = new ArrayList<XmlGuiDropExtension>();
            _sDropExtensions.put(xmlGuiClass, ext);
        }
        // Duplicates are not checked, so an extension registered twice is consulted twice.
        ext.add(extension);
    }

    /**
     * Unregisters a XmlGuiDropExtension for the xmlGuiClass.
     */
    public static void unregisterXmlGuiDropExtension
        (Class xmlGuiClass, XmlGuiDropExtension extension)
    {
        if (_sDropExtensions != null )
        {
            List<XmlGuiDropExtension> ext = _sDropExtensions.get(xmlGuiClass);
            if(ext != null)
            {
                ext.remove(extension);
                if ( ext.size () == 0  )
                {
                    // This leaves a null entry instead of removing the key; lookups treat null the
                    // same as absent.
                    _sDropExtensions.put(xmlGuiClass, null );
                }
            }
        }
    }


    /**
     * Returns a collection of XmlGuiDropExtension objects registered with the
     * xmlGuiClass.
     */
    public static Collection<XmlGuiDropExtension> getXmlGuiDropExtensions(Class xmlGuiClass)
    {
        ArrayList<XmlGuiDropExtension> list = new ArrayList<XmlGuiDropExtension>();
        if(_sDropExtensions != null )
        {
            // The walk goes from the exact class up through its superclasses, so subclass
            // extensions come first, followed by those of its ancestors.
            for (Class currCls = xmlGuiClass; currCls != null; currCls = currCls.getSuperclass())
            {
                List<XmlGuiDropExtension> ext = _sDropExtensions.get(currCls);
                if(ext != null)
                    list.addAll(ext);
            }
        }
        return list;
    }

    /**
     * Returns a custumized DropCaret, if the xmlGui has a drag extension, which provides a
     * custumized DropCaret for dropTransferable; otherwise, returns null.
     */
    public static DropCaret getCustomDropCaret
        (XmlGui xmlGui, ExtendedTransferable dropTransferable)
    {

        Collection xmlGuiDropExtensions = getXmlGuiDropExtensions
            (xmlGui.getClass());
        if(xmlGuiDropExtensions != null && !xmlGuiDropExtensions.isEmpty())
        {
            // Order of precedence: the transferable's flavor order, then each data info, then
            // extension order. The first extension to report a custom caret wins.
            for (Iterator flavIter =
                    dropTransferable.getOrderedFlavorIterator();
                 flavIter.hasNext ();)
            {
                final DataFlavor transferedFlavor = (DataFlavor)flavIter.next();
                for(Iterator dataInfoIter =
                        dropTransferable.getDataInfos(transferedFlavor).iterator();
                    dataInfoIter.hasNext();)
                {
                    final TransferDataInfo dataInfo =
                        (TransferDataInfo)dataInfoIter.next();
                    for(Iterator iter = xmlGuiDropExtensions.iterator();
                        iter.hasNext();)
                    {
                        final XmlGuiDropExtension ext =
                            (XmlGuiDropExtension)iter.next();
                        if (ext.hasCustomDropCaret(xmlGui, dataInfo, dropTransferable))
                            return ext.getCustomDropCaret(xmlGui, dataInfo, dropTransferable);
                    }
                }
            } // for flavIter
            return null;
        }
        else
            // there are no drop extension registered
            return null;
    }

    /**
     * Returns a preffered drop location. If the xmlGui has a drop extension, which
     * provides a preffered location for the dropTransferable, that location is
     * returned; otherwise, the location parameter passed in this method is returned.
     */
    public static DomPosition getPrefferedDropLocation
        (XmlGui xmlGui, Point xyPoint, DomPosition location,
         ExtendedTransferable dropTransferable)
    {
        // A null location is never adjusted, so extensions only see non-null positions.
        if (location == null)
            // nothing to adjust
            return null;

        Collection xmlGuiDropExtensions = getXmlGuiDropExtensions
            (xmlGui.getClass());
        if(xmlGuiDropExtensions != null && !xmlGuiDropExtensions.isEmpty())
        {
            for (Iterator flavIter =
                    dropTransferable.getOrderedFlavorIterator();
                 flavIter.hasNext ();)
            {
                final DataFlavor transferedFlavor = (DataFlavor)flavIter.next();
                for(Iterator dataInfoIter =
                        dropTransferable.getDataInfos(transferedFlavor).iterator();
                    dataInfoIter.hasNext();)
                {
                    final TransferDataInfo dataInfo =
                        (TransferDataInfo)dataInfoIter.next();
                    for(Iterator iter = xmlGuiDropExtensions.iterator();
                        iter.hasNext();)
                    {
                        final XmlGuiDropExtension ext =
                            (XmlGuiDropExtension)iter.next();
                        // The first extension that claims a preference decides the result, even if
                        // the location it returns is null.
                        if(ext.hasPrefferedDropLocation
                           (xmlGui, location, dataInfo, dropTransferable))
                        {
                            return ext.getPrefferedDropLocation
                                (xmlGui, xyPoint, location, dataInfo, dropTransferable);
                        }
                    }
                }
            } // for flavIter
            return location;
        }
        else
        {
            // there are no drop extension registered
            return location;
        }
    }

    private static HashMap<Class, List<XmlGuiDropExtension>> _sDropExtensions;
}
