/*
 * Helpers over the current FacesContext that return it or its Application, or find a component by
 * id in the view tree. The search walks facets and children depth-first and returns the first
 * match.
 */
package oracle.jdevimpl.webapp.design.support.jsf;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import javax.faces.application.Application;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

public final class FacesUtils
{
    public static FacesContext getCurrentFacesContext()
    {
        return FacesContext.getCurrentInstance();
    }

    public static Application getFacesApplicationObject()
        throws NoSuchMethodException,
               IllegalAccessException,
               InvocationTargetException
    {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        return facesContext.getApplication();
    }

    public static UIComponent findComponent(String componentId)
    {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        UIViewRoot uiViewRoot = facesContext.getViewRoot();

        // The view root itself is never compared with componentId; only its descendants are
        // searched.
        return findComponent(uiViewRoot, componentId);
    }

    public static UIComponent findComponent(UIComponent parent,
                                            String componentId)
    {
        // Each child is tested before its own subtree, so with duplicate ids the first one reached
        // in iteration order wins.
        for (Iterator<UIComponent> children = parent.getFacetsAndChildren(); children.hasNext();)
        {
            UIComponent child = (UIComponent)children.next();
            // A null componentId throws NullPointerException here; children without an id never
            // match.
            if (componentId.equals(child.getId()))
                return child;

            UIComponent component = findComponent(child, componentId);

            if (component != null)
                return component;
        }
        // Reached when no descendant has the id, including when parent has no facets or children.
        return null;
    }
}
