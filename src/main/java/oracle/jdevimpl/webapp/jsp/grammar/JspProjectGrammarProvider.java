package oracle.jdevimpl.webapp.jsp.grammar;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.bali.xml.grammar.Grammar;
import oracle.ide.model.Project;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdevimpl.webapp.jsp.libraries.LocalJspLibraryManager;

/**
 * The tag library grammars a JSP document of a project can use, by namespace URI.
 */
public class JspProjectGrammarProvider
{
  JspProjectGrammarProvider(Project project)
  {
    // Held weakly, so the provider, which is kept per project in a WeakHashMap, does not keep its
    // project alive. getProject returns null once the project is collected.
    _project = new WeakReference<Project>(project);
  }

  public Project getProject()
  {
    return _project.get();
  }

  /**
   * Maps the URI of each tag library of the project to its grammar; a library whose grammar is
   * not built yet maps to null.
   */
  public Map<String, Grammar> getGrammarMap()
  {
    // Keys follow the project's library order. When two libraries share a URI, only the first is
    // listed.
    Map<String, Grammar> grammars = new LinkedHashMap<String, Grammar>();
    // A collected project gives a null manager and so an empty map.
    LocalJspLibraryManager manager = LocalJspLibraryManager.getManager(getProject());
    if (manager != null)
    {
      for (JspLibrary library : manager.getAllLibraries())
      {
        String uri = library.getURI();
        if (uri != null && !grammars.containsKey(uri))
        {
          // The key is present even when no grammar has been recorded, so a caller can tell a
          // known URI from an unknown one.
          grammars.put(uri, _grammars.get(uri));
        }
      }
    }
    return Collections.unmodifiableMap(grammars);
  }

  /**
   * Records the grammar built for the tag library with the URI.
   */
  public void putGrammar(String uri, Grammar grammar)
  {
    // Replaces any earlier grammar for the URI. A URI that is not a project library is kept but
    // never listed by getGrammarMap.
    _grammars.put(uri, grammar);
  }

  private final WeakReference<Project> _project;
  private final Map<String, Grammar> _grammars = new LinkedHashMap<String, Grammar>();
}
