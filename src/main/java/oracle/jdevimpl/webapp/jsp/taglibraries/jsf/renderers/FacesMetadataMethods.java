/*
 * Builds design-time placeholder models for Faces tags whose bound values are empty or missing.
 * getFallbackTableModel returns a ListDataModel of empty row maps unless the evaluated value
 * already has rows. getFallbackSelectItemsModel returns a one-element list holding a SelectItem,
 * unless the value already has items. The two expression methods build these models with no value
 * and register them under a model expression through registerModelExpression. Faces classes are
 * loaded through the document context and used by reflection.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.renderer.el.ELUtils;
import oracle.jdevimpl.webapp.design.renderer.el.UserTextELUtils;
import oracle.jdevimpl.webapp.design.renderer.utils.MetadataMethods;
import oracle.jdevimpl.webapp.design.util.DebugUtil;
import oracle.jdevimpl.webapp.design.util.MethodUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FacesMetadataMethods extends MetadataMethods
{
    /**
     * Instances come only from subclasses; every member shown is static.
     */
    protected FacesMetadataMethods()
    {
        super();
    }

    /**
     * Register a value expression for a fallback table model
     *
     * @param docContext the document context we are working in
     * @param jspNode the node which needs the expression
     */
    public static String getTableModelExpression(DesignTimeDocumentContext docContext,
                                                 Node jspNode)
    {
        // A null value skips the emptiness checks, so a fallback is built unless the class cannot
        // be loaded or creation fails.
        Object fallbackValueObject = getFallbackTableModel(docContext, jspNode, null);
        if (fallbackValueObject == null)
            return null;

        return registerModelExpression(docContext, jspNode, fallbackValueObject, "TableModel");
    }

    public static Object getFallbackTableModel(DesignTimeDocumentContext docContext,
                                               Node jspNode, Object expressionValue)
    {
        // check to see if value can be used for TableModel
        if (expressionValue != null)
        {
            // A non-empty array or list, or a DataModel with rows, means the real value is usable,
            // and null tells the caller no fallback is needed.
            if (expressionValue.getClass().isArray())
            {
                if (((Object[])(Object[])expressionValue).length > 0)
                    return null;
            }
            else
            {
                if (List.class.isInstance(expressionValue))
                {
                    if (!_isEmptyCollection(docContext, expressionValue))
                        return null;
                }
                else
                {
                    Class listModelClass = docContext.loadActionClass("javax.faces.model.DataModel");
                    if (listModelClass.isInstance(expressionValue))
                    {
                        try
                        {
                            // A failure while reading the row count is ignored and leads to a
                            // fallback.
                            int rowCount = (Integer)MethodUtils.invokeOnObject(expressionValue, "getRowCount");
                            if (rowCount > 0)
                                return null;
                        }
                        catch (Throwable t)
                        {
                        }                        
                    }
                }
            }
        }

        // return TableModel as a ListDataModel
        Class listModelClass = docContext.loadActionClass("javax.faces.model.ListDataModel");
        if (listModelClass == null)
            return null;

        try
        {
            // Default of three rows. For example, rows="10" gives ten empty maps, while rows="0",
            // rows="-2" or an unevaluable value gives three.
            int numRows = 3;
            // see if rows attribute for value expression
            String rowsStr = ((Element)jspNode).getAttribute("rows");
            // Evaluation handles both a literal number and an EL expression; any failure keeps the
            // current count.
            if (rowsStr != null)
            {
                try
                {
                    // could be an attribute or an expression
                    numRows = (Integer)ELUtils.evaluateValueExpression(docContext, rowsStr, Integer.class);
                    if (numRows <= 0)
                        numRows = 3;
                }
                catch (Throwable t)
                {
                }
            }
            List rows = new ArrayList();
            for (int i=0; i<numRows; i++)
                rows.add(new HashMap());
            // Each row is an empty HashMap, and the list is passed to ListDataModel's List
            // constructor by reflection.
            return MethodUtils.newInstance(listModelClass, List.class, rows);
        }
        catch (Throwable t)
        {
            // Failure is logged as severe and yields null, the same result as a missing class.
            DebugUtil.logSevereThrowable(docContext, "Error in getFallbackTableModel", t);
            return null;
        }
    }

    public static String getSelectItemsModelExpression(DesignTimeDocumentContext docContext,
                                                       Node jspNode)
    {
        Object fallbackValueObject = getFallbackSelectItemsModel(docContext, jspNode, null, null);
        if (fallbackValueObject == null)
            return null;

        return registerModelExpression(docContext, jspNode, fallbackValueObject, "SelectItemsModel");
    }

    public static Object getFallbackSelectItemsModel(DesignTimeDocumentContext docContext,
                                                     Node jspNode, Attr attr, Object expressionValue)
    {
        // check to see if value can be used for SelectItems
        if (expressionValue != null)
        {
            // A non-empty array, collection or map, or a single SelectItem, counts as usable data
            // and yields null; any other value, such as a String, still gets a fallback.
            if (expressionValue.getClass().isArray())
            {
                if (((Object[])(Object[])expressionValue).length > 0)
                    return null;
            }
            else
            {
                if (Collection.class.isInstance(expressionValue))
                {
                    if (!_isEmptyCollection(docContext, expressionValue))
                        return null;
                }
                else
                {
                    if (Map.class.isInstance(expressionValue))
                    {
                        if (!_isEmptyMap(docContext, expressionValue))
                            return null;                    
                    }
                    else
                    {
                        Class selectItemModelClass =
                            docContext.loadActionClass("javax.faces.model.SelectItem");
                        if (selectItemModelClass.isInstance(expressionValue))
                        {
                            return null;
                        }
                    }
                }
            }
        }

        // return SelectItems as an ArrayList
        Class selectItemClass = docContext.loadActionClass("javax.faces.model.SelectItem");
        if (selectItemClass == null)
            return null;

        // find the component.  The component may have the correct label value
        Node parentNode = jspNode.getParentNode();
        // The parent tag's node id is used to find its live component inside the design-time web
        // app.
        String parentNodeId = DesignTimeRenderer.INSTANCE.getNodeId(parentNode);
        String label = null;
        try
        {
            // The lookup runs inside the design-time web app through invokeInContext; any failure
            // just leaves the label null.
            Class<?> facesUtils =
                docContext.loadActionClass("oracle.jdevimpl.webapp.design.support.jsf.FacesUtils");
            Object component =
                docContext.getDesignTimeWebApp().invokeInContext(facesUtils,
                                                                 "findComponent",
                                                                 String.class, parentNodeId);
            if (component != null)
            {
                Object selectedValue =
                    docContext.getDesignTimeWebApp().invokeInContext(component,
                                                                     "getValue");
                // Only a String value becomes the label; for example, a component whose value is
                // "Red" gives one item labelled "Red".
                if (selectedValue instanceof String)
                    label = (String)selectedValue;
            }
        } catch (Throwable t)
        {
        }

        try
        {
            // The label comes from the first available source: the component value, then the
            // attribute text with EL shortened for display, then "".
            if (label == null)
            {
                if (attr != null)
                {
                    label = attr.getNodeValue();
                    if (ELUtils.isEvalExpression(label))
                    {
                        label = UserTextELUtils.shortenExpression(label);
                    }
                }
                if (label == null)
                    label = "";
            }
            // SelectItem is built through its single-Object constructor, so the label is the
            // item's value and its display label is that value's string form.
            Object selectItem = MethodUtils.newInstance(selectItemClass, Object.class, label);
            List fallbackValueObject = new ArrayList();
            fallbackValueObject.add(selectItem);
            return fallbackValueObject;
        }
        catch (Throwable t)
        {
            DebugUtil.logSevereThrowable(docContext, "Error in getFallbackSelectItemsModel", t);
            return null;
        }
    }

    // Returns alternateValue only when the node has neither a width nor a style.
    public static String getAlternateWidthAndStyleValue(Node jspNode, String alternateValue)
    {
        // For example, width="" with style absent returns alternateValue, while width="100"
        // returns null.
        String width = ((Element)jspNode).getAttribute("width");
        String style = ((Element)jspNode).getAttribute("style");
        if (((width == null) || (width.length() == 0)) &&
            ((style == null) || (style.length() == 0)))
        {
            return (alternateValue);
        }
        return (null);
    }

    private static boolean _isEmptyCollection(DesignTimeDocumentContext docContext, Object expressionValue)
    {
        // The collection comes from the design-time web app, so that app's loader is the context
        // loader while isEmpty runs; the finally block restores the original loader on every path.
        Thread.currentThread().setContextClassLoader(docContext.getDesignTimeWebApp().getClassLoader());
        try {
            return (((Collection)expressionValue).isEmpty());
        } catch (Throwable t)
        {
            // An isEmpty that throws counts as empty, so a fallback is built.
            return true;
        } finally {
            Thread.currentThread().setContextClassLoader(docContext.getDesignTimeWebApp().getOriginalContextLoader());
        }
    }

    private static boolean _isEmptyMap(DesignTimeDocumentContext docContext, Object expressionValue)
    {
        Thread.currentThread().setContextClassLoader(docContext.getDesignTimeWebApp().getClassLoader());
        try {
            return (((Map)expressionValue).isEmpty());
        } catch (Throwable t)
        {
            // As with collections, a map whose isEmpty throws counts as empty.
            return true;
        } finally {
            Thread.currentThread().setContextClassLoader(docContext.getDesignTimeWebApp().getOriginalContextLoader());
        }
    }
}
