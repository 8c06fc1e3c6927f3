package oracle.jdevimpl.webapp.jsp.grammar;

import java.util.Map;
import java.util.WeakHashMap;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.jdeveloper.webapp.DelegatingXMLSourceNode;

/**
 * Hands out the tag library grammar provider of a project.
 */
public final class JspProjectGrammarRegistry
{
  private JspProjectGrammarRegistry()
  {
  }

  public static JspProjectGrammarRegistry getRegistry()
  {
    return _INSTANCE;
  }

  /**
   * The provider of the context's project for the document node, or null without a project.
   */
  public synchronized JspProjectGrammarProvider getGrammarProvider(Context context,
                                                                   DelegatingXMLSourceNode node)
  {
    // The method is synchronized, so concurrent callers for one project always get the same
    // provider.
    Project project = context == null ? null : context.getProject();
    if (project == null)
    {
      return null;
    }
    JspProjectGrammarProvider provider = _providers.get(project);
    if (provider == null)
    {
      provider = new JspProjectGrammarProvider(project);
      _providers.put(project, provider);
    }
    return provider;
  }

  private static final JspProjectGrammarRegistry _INSTANCE = new JspProjectGrammarRegistry();

  /**
   * Weak keys let the entry of an unreachable project be dropped. This works because the provider
   * refers to its project only weakly.
   */
  private final Map<Project, JspProjectGrammarProvider> _providers =
    new WeakHashMap<Project, JspProjectGrammarProvider>();
}
