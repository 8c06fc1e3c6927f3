package oracle.jdevimpl.webapp.template;

/**
 * Marks the node of a template document: a page whose editable regions other pages fill in.
 * Templates are not applied to templates.
 */
public interface TemplateNode
{
}
