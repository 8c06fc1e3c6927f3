package oracle.jdevimpl.webapp.design.support.jsf;

import java.io.IOException;
import java.io.Writer;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

import oracle.jdevimpl.webapp.design.renderer.utils.DesignTimeFacesMarkerUtils;
import oracle.jdevimpl.webapp.design.renderer.utils.DesignTimeNodeUtils;

/**
 * ResponseWriter decorator used at design time.
 *
 * - Elements started for a component with an id are surrounded by
 * design-time markers carrying that id.
 *
 * - Comments written between BEGIN_DTE_COMPONENT_DATA and
 * END_DTE_COMPONENT_DATA are not written out but stored as component data
 * for the nearest enclosing component with an id.
 */
public final class DesignTimeResponseWriter
    extends ResponseWriter
{
    /**
     * Comment that starts a sequence of component data comments.
     */
    public static final String BEGIN_DTE_COMPONENT_DATA = "_dte_component_data_begin";

    /**
     * Comment that ends a sequence of component data comments.
     */
    public static final String END_DTE_COMPONENT_DATA = "_dte_component_data_end";

    public DesignTimeResponseWriter(ResponseWriter decorated)
    {
        _decorated = decorated;
    }

    protected ResponseWriter getResponseWriter()
    {
        return _decorated;
    }

    public String getCharacterEncoding()
    {
        return getResponseWriter().getCharacterEncoding();
    }

    public String getContentType()
    {
        return getResponseWriter().getContentType();
    }

    public void startDocument()
        throws IOException
    {
        getResponseWriter().startDocument();
        // This drops any component-data capture left open by a previous document. Without it, a
        // BEGIN with no END would swallow ordinary comments in the next document.
        _componentDataComments = null;
    }

    public void endDocument()
        throws IOException
    {
        getResponseWriter().endDocument();
        _componentDataComments = null;
    }

    public void flush()
        throws IOException
    {
        getResponseWriter().flush();
    }

    public void close()
        throws IOException
    {
        getResponseWriter().close();
    }

    public void startElement(String name,
                             UIComponent component)
        throws IOException
    {
        String id = null;

        // We need to continue even if we don't find an id, so that endElement() parity can
        // be maintained.
        if (component != null)
        {
            if (component.getId() != null)
            {
                id = component.getId();
                String beforeMarker = DesignTimeFacesMarkerUtils.getElementBeforeMarker(id);
                String beginRendererMarker = DesignTimeFacesMarkerUtils.getElementBeginRendererMarker();
                // The before marker and then the begin marker come ahead of the element's own tag.
                // endElement writes the end marker and then the after marker, in mirror order.
                getResponseWriter().write(beforeMarker);
                getResponseWriter().write(beginRendererMarker);
            }
        }

        // A null is pushed for an element without an id, so each endElement pops its own start's
        // entry.
        _pushId(id);
        getResponseWriter().startElement(name, component);
        _startElement = true; // note we are in the context of startElement()
        // Starting an element ends any open data capture. A later END is then written out as an
        // ordinary comment.
        _componentDataComments = null;
    }

    public void endElement(String name)
        throws IOException
    {
        // The id is popped before delegating. An unmatched endElement finds the stack empty, gets
        // null and writes no markers.
        String id = _popId();

        getResponseWriter().endElement(name);

        if (id != null)
        {
            String endRendererMarker = DesignTimeFacesMarkerUtils.getElementEndRendererMarker();
            String afterMarker = DesignTimeFacesMarkerUtils.getElementAfterMarker(id);
            getResponseWriter().write(endRendererMarker);
            getResponseWriter().write(afterMarker);
        }

        _startElement = false; // note we are not in the context of startElement()
        _componentDataComments = null;
    }

    /**
     * Attributes are only delegated while in the context of startElement();
     * otherwise an error comment is written instead.
     */
    public void writeAttribute(String name,
                               Object value,
                               String componentPropertyName)
        throws IOException
    {
        // The flag is set only by startElement, and any write, text, comment or endElement clears
        // it. Attributes must therefore follow startElement immediately, though several in a row
        // are fine.
        if (_startElement)
        {
            getResponseWriter().writeAttribute(name, value, componentPropertyName);
        }
        else
        {
            getResponseWriter().write("<!-- **ERROR** "+
              " DesignTimeResponseWriter.writeAttribute(): "+
              "Ignoring attempt to write attribute '"+name+
              "' outside context of startElement. -->");
        }
    }

    public void writeURIAttribute(String name,
                                  Object value,
                                  String componentPropertyName)
        throws IOException
    {
        if (_startElement)
        {
            getResponseWriter().writeURIAttribute(name, value, componentPropertyName);
        }
        else
        {
            getResponseWriter().write("<!-- **ERROR** "+
              " DesignTimeResponseWriter.writeURIAttribute(): "+
              "Ignoring attempt to write attribute '"+name+
              "' outside context of startElement. -->");
        }
    }

    /**
     * Gobble up component-data comment "fragments" that are marked between the
     * BEGIN_DTE_COMPONENT_DATA/END_DTE_COMPONENT_DATA markers.
     */
    public void writeComment(Object comment)
        throws IOException
    {
        _startElement = false; // note we are not in the context of startElement()

        // While capturing, the field holds the id that the data belongs to, and the data comments
        // never reach the output.
        if (_componentDataComments != null)
        {
          // equals is called on the constant, so only a String comment exactly equal to the END
          // value closes the capture.
          if (END_DTE_COMPONENT_DATA.equals(comment))
          {
            _componentDataComments = null;
          }
          else
          {
            _addComponentData(_componentDataComments, comment);
          }
        }
        else if (BEGIN_DTE_COMPONENT_DATA.equals(comment))
        {
            // remember the nearest enclosing component id
            _componentDataComments = _peekId();
        }
        else
        {
            getResponseWriter().writeComment(comment);
        }
    }

    public void writeText(Object text,
                          String componentPropertyName)
        throws IOException
    {
        _startElement = false; // note we are not in the context of startElement()

        getResponseWriter().writeText(text, componentPropertyName);
    }

    public void writeText(char[] text,
                          int off, int len)
        throws IOException
    {
        _startElement = false; // note we are not in the context of startElement()

        getResponseWriter().writeText(text, off, len);
    }

    public void write(char[] cbuf,
                      int off, int len)
        throws IOException
    {
        _startElement = false; // note we are not in the context of startElement()

        getResponseWriter().write(cbuf, off, len);
    }

    public void write(String str)
        throws IOException
    {
        _startElement = false; // note we are not in the context of startElement()

        getResponseWriter().write(str);
    }

    public void write(int c)
        throws IOException
    {
        _startElement = false; // note we are not in the context of startElement()

        getResponseWriter().write(c);
    }

    public ResponseWriter cloneWithWriter(Writer writer)
    {
        // The clone starts with no pending attribute context and no capture in progress.
        return new DesignTimeResponseWriter(getResponseWriter().cloneWithWriter(writer));
    }

// ------------------------ PRIVATE HELPER METHODS ------------------------

    private String _popId()
    {
        // An empty stack yields null rather than throwing EmptyStackException.
        Stack<String> ids = getIds();
        if (ids.empty())
          return null;

        return ids.pop();
    }

    private void _pushId(String id)
    {
        getIds().push(id);
    }

    /**
     * Gets the top-most ID on the ID stack that is NOT null
     * (i.e. ignore ID stack items that are interleaved and are null)
     */
    private String _peekId()
    {
        Stack<String> ids = getIds();
        // This walks from the top of the Stack, which is the end of its list, toward the bottom.
        ListIterator<String> iter = ids.listIterator(ids.size());
        while (iter.hasPrevious())
        {
            String id = iter.previous();
            if (id != null)
                return id;
        }
        return null;
    }

    private Stack<String> getIds()
    {
        // The stack is fetched on first use and cached for the writer's lifetime. This needs a
        // current FacesContext at that moment.
        if (_ids == null)
        {
            Map<String, Object> requestMap =
              FacesContext.getCurrentInstance().getExternalContext().getRequestMap();

            _ids = DesignTimeNodeUtils.getNodeIdsStack(requestMap);
        }
        return _ids;
    }

    private void _addComponentData(String componentId,
                                   Object componentData)
    {
        Map<String, Object> requestMap =
          FacesContext.getCurrentInstance().getExternalContext().getRequestMap();
        DesignTimeNodeUtils.addComponentData(requestMap, componentId, componentData);
    }

// --------------------------- PRIVATE VARIABLES --------------------------

    private Stack<String> _ids = null;

    private final ResponseWriter _decorated;
    private boolean _startElement = false;
    /**
     * This is the component id while data comments are being captured, and null otherwise.
     */
    private String _componentDataComments = null;
}
