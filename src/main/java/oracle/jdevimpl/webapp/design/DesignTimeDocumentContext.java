package oracle.jdevimpl.webapp.design;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlModel;
import oracle.ide.Context;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.status.Issue;
import oracle.jdevimpl.webapp.IdeHelper;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeIconRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.utils.RenderUtils;
import oracle.jdevimpl.webapp.design.util.DesignTimeIssue;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.model.producer.ResourceProducerFactory;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.XMLFragmentParser;
import oracle.jdevimpl.webapp.view.PositionManager;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
   <p>Tracks design-time context information related to the design-time
   artifacts which are common to the document being rendered with some
   browser activity. This object allows access to the XML view, workspace
   context and grammar provider for the document.</p>

   <p>This object also holds the instances of <code>DesignTimeRenderer</code>s
   used in the document and URL namespace to <code>DesignTimeRenderer</code>
   mapping information obtained from the artifacts of the document.</p>
 */
public final class DesignTimeDocumentContext
implements ResourceProducerFactory
{


	static public final String DESIGN_TIME_DOCUMENT_CONTEXT = "DESIGN_TIME_DOCUMENT_CONTEXT";
	static public final String MAIN_DESIGN_TIME_DOCUMENT_CONTEXT = "MAIN_DESIGN_TIME_DOCUMENT_CONTEXT";
        
	static public final String DESIGN_TIME_PAGE_CONTEXT = "DESIGN_TIME_PAGE_CONTEXT";

	private static final String _NODEINFO_SEPARATOR = "-";

	/**
		Processes the view nodes generated for a source node.
	*/
	public interface ONodeProcessor
	{
		boolean shouldPredecorate();

		boolean shouldProcessChildren();

		List<ONode> process(DesignTimeDocumentContext docContext, Node sourceNode, OViewDocument viewDocument,
		                    List<ONode> viewNodes);
	}

	/**
		Create a document context.
	*/
	DesignTimeDocumentContext(DesignTimeWebApp webApp,
                                  DesignTimeWorkspaceContext workspaceContext,
                                  Context ideNodeContext,
                                  TextNode ideNode,
	                          OViewDocument layoutDocument )
	{
		_webApp = webApp;
		_workspaceContext = workspaceContext;
		_ideNode = ideNode;
		_layoutDocument  = layoutDocument;
		_ideNodeContext = ideNodeContext;
		_xmlView = layoutDocument.getContext().getXmlView();
	}

	/**
		Get the design-time context of the design-time engine.
		@return the <code>DesignTimeContext</code>
		@see #getDesignTimeWorkspaceContext
	*/
	public DesignTimeContext getDesignTimeContext()
	{
		// The design-time context is a single engine-wide instance shared by every document.
		return DesignTimeEngine._mINSTANCE.getContext();
	}

	public DesignTimeWorkspaceContext getDesignTimeWorkspaceContext()
	{
		return _workspaceContext;
	}

	public LayoutXmlView getXmlView()
	{
		return _xmlView;
	}

	public LayoutXmlViewContext getViewContext()
	{
		return _xmlView.getViewContext();
	}

	public JDevXmlContext getXmlContext()
	{
		return _xmlView.getWebAppContext();
	}

	/**
		Get the URL of the document for this object.
		@return the document URL
		@see #getBaseURL
	*/
	public URL getURL()
	{
		return _ideNode.getURL();
	}

	/**
		Get the real base URL for this context.
		@return the base URL
	*/
	public URL getBaseURL()
	{
		return IdeHelper.getRealBaseURL(getURL());
	}

	/**
	 * Returns the project that owns this document.
	 * @return the project
	 */
	public Project getProject()
	{
		return  _ideNodeContext.getProject();
	}

	/**
		Get the <code>GrammarProvider</code> for the context.
		<b>Note:</b> This may be <code>null</code>
		@return the grammar provider
	*/
	public GrammarProvider getGrammarProvider()
	{
		return getXmlContext().getGrammarProvider();
	}

	/**
		Get the <code>Editor</code> associated with this document.
		<b>Note:</b> Be ware that this may return <code>null</code>
		@return the associated editor.
		@see #getXmlContext
	*/
	public Editor getEditor()
	{
		// This is null when no layout editor is open for the document.
		return (Editor)getXmlContext().getGui(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
	}

	/**
	   Get the <code>PositionManager</code> for this context.
	   The information in the position manager is only guaranteed
	   to be up to date during the design-time build/render cycle.

	  @return the position manager, or <code>null</code> if there is no editor
	*/
	@Deprecated
	public PositionManager getPositionManager()
	{
		return getEditor() != null ? getEditor().getViewManager().getPositionManager() : null;
	}

	/**
	 * Get the view document from this document context.
	 * @return The view document from this document context.
	 */
	public OViewDocument getViewDocument()
	{
		return _layoutDocument;
	}

	/**
	 * Get a view document from include file URL or a context-relative path.
	 */
	public OViewDocument getViewDocument(URL includeURL, String relativeURL)
	{
		if (includeURL != null)
		{
			// An include counts as existing when it is open in the IDE or present on the file
			// system. A URL that refers to this document itself gives null.
			boolean exists = NodeFactory.find(includeURL) != null || URLFileSystem.exists(includeURL);
			if (exists)
			{
				if (!URLFileSystem.equals(includeURL, getIdeNode().getURL()))
				{
					return getEditorViewDocument(includeURL);
				}
			}
			else if (DesignTimeEngine._mINSTANCE.getContext().isLoadResourcesFromClassLoaderFeatureEnabled(_webApp))
			{
				// Try include file from class loader.
				URL mappedURL = _webApp.getClassLoader().getResource(relativeURL);
				if (mappedURL != null)
				{
					exists = NodeFactory.find(mappedURL) != null || URLFileSystem.exists(mappedURL);
					if (exists && !URLFileSystem.equals(mappedURL, getIdeNode().getURL()))
					{
						return getEditorViewDocument(mappedURL);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get view document from document URL.
	 */
	public OViewDocument getEditorViewDocument(URL requestURL)
	{
		oracle.ide.model.Node urlNode = null;
		try
		{
			// Reflection failures from node creation are reported as null rather than thrown.
			urlNode = NodeFactory.findOrCreate(requestURL);
		}
		catch(IllegalAccessException iae)
		{
			return null;
		}
		catch(InstantiationException ie)
		{
			return null;
		}

		if (urlNode != null)
		{
			Context context = new Context(getIdeNodeContext());
			context.setNode(urlNode);
			context.setElement(urlNode);
			JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
			if (xmlContext != null)
			{
				// Includes served from a jar get their node watched by the workspace context, so
				// external changes to the jar are noticed.
				if (JarUtil.isJarURL(requestURL))
				{
					// Listen for changes to .jar file in the workspace context.
					DesignTimeWorkspaceContext wsContext = getDesignTimeWorkspaceContext();
					wsContext.listenForExternalChanges(urlNode);
				}
				Editor editor = (Editor)xmlContext.getGui(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
				if (editor != null)
				{
					return editor.getViewDocument();
				}
			}
		}
		return null;
	}

	public ResourceProducer getResourceProducer(String filePath)
	{
		return _webApp.getResourceProducer(this, filePath);
	}

	/**
		Get the associated IDE <code>Context</code>
		@return the IDE context
	*/
	public Context getIdeNodeContext()
	{
		return _ideNodeContext;
	}

	/**
		Get the associated IDE node.
		@return the IDE node.
	*/
	public TextNode getIdeNode()
	{
		return _ideNode;
	}

	/**
		Gets the URL of this document as a string, used as the
		web application root.
		@return the web application root.
	*/
	public String getWebAppRoot()
	{
		return _ideNode.getURL().toString();
	}

	public String getRequestURI()
	{
		Set<String> namespacesUsedSet;
		// The namespace scan reads the document tree, so it runs under the view's read lock. The
		// lock is released before the engine is asked for the URI.
		_xmlView.acquireReadLock();
		try
		{
			Document doc = _xmlView.getDocument();
			namespacesUsedSet = DomUtils.getNamespacesInSubtree(doc);
		}
		finally
		{
			_xmlView.releaseReadLock();
		}

		String requestURI = null;
		Set<String> namespaces = (Set<String>) _configurationAttributes.get(NAMESPACES);
		// The cached request URI is reused only while the set of namespaces used in the document
		// is unchanged. Any added or removed namespace drops the cache and recomputes the URI. For
		// example, cached {a, b} against used {a, b, c} differ in size and trigger a recompute.
		if (namespaces == null || namespaces.size() != namespacesUsedSet.size() || ! namespaces.containsAll(namespacesUsedSet))
		{
			_configurationAttributes.put(NAMESPACES, namespacesUsedSet);
		}
		else
		{
			requestURI = (String)_configurationAttributes.get(REQUEST_URI);
		}

		if (requestURI == null)
		{
			requestURI = DesignTimeEngine._mINSTANCE.getRequestURI(_ideNodeContext);
			_configurationAttributes.put(REQUEST_URI, requestURI);
		}
		return requestURI;
	}

	public String getPhysicalURI()
	{
		return DesignTimeEngine._mINSTANCE.getPhysicalURI(_ideNodeContext);
	}

	public DesignTimeWebApp getDesignTimeWebApp()
	{
		return _webApp;
	}

	public Object getConfigurationAttribute(String name)
	{
		return _configurationAttributes.get(name);
	}

	public void setConfigurationAttribute(String name, Object value)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("Attribute name cannot be null");
		}
		_configurationAttributes.put(name, value);
	}


	/**
		Register an instance of a design-time renderer under its class name.

		@param dtr a design-time renderer
	*/
	public static void registerRendererInstance(DesignTimeRenderer dtr)
	{
		Class dtrClass = dtr.getClass();
		String dtrClassName = dtrClass.getName();
		// Both the class and the instance are keyed by class name in static caches, so a later
		// registration under the same name replaces the earlier one for all documents.
		_sRendererClasses.put(dtrClassName, dtrClass);
		_sRenderers.put(dtrClassName, dtr);
	}
	

	/**
		Add a design-time renderer name for an XML key.
	*/
	public void addRenderer(XmlKey xmlKey, String rendererName)
	{
		if (_xmlkeyToRendererNameMap == null)
		{
			_xmlkeyToRendererNameMap = new HashMap<XmlKey, String>();
		}
		if (_xmlkeyToRendererMap == null)
		{
			_xmlkeyToRendererMap = new HashMap<XmlKey, Class>();
		}
		_xmlkeyToRendererNameMap.put(xmlKey, rendererName);
	}

	/**
		Add a design-time namespace to renderer name mapping.
	*/
	public void addRenderer(String namespace, String rendererName)
	{
		LinkedList<String> rendererNames = _namespaceToRendererNamesMap.get(namespace);
		if (rendererNames == null)
		{
			rendererNames = new LinkedList<String>();
			_namespaceToRendererNamesMap.put(namespace, rendererNames);
			_namespaceToRenderersMap.remove(namespace);
		}
		// Clear the class list for the namespace.
		else
		{
			// Registering a name for a namespace drops the cached class list for it, so
			// _getRenderers rebuilds the list with the new name included.
			_namespaceToRenderersMap.remove(namespace);
		}
		// A duplicate name is ignored, so registration order is decided by the first addition.
		if (! rendererNames.contains(rendererName))
		{
			rendererNames.add(rendererName);
		}
	}

	/**
		Add a design-time renderer class to the document.
	*/
	@Deprecated
	public void addRenderer(String namespace, Class rendererClass)
	{
		String rendererName = rendererClass.getName();
		addRenderer(namespace, rendererName);
		// Only the class is cached here. The instance is created on first use by _getRenderer.
		_sRendererClasses.put(rendererName, rendererClass);
	}

	/**
		Add a design-time renderer to the document.
	*/
	public void addRenderer(String namespace, DesignTimeRenderer renderer)
	{
		Class rendererClass = renderer.getClass();
		String rendererName = rendererClass.getName();
		addRenderer(namespace, rendererName);
		_sRendererClasses.put(rendererName, rendererClass);
		_sRenderers.put(rendererName, renderer);
	}

	/**
		Get a named design-time renderer for this context.
		<b>Note</b>:The <code>name</code> might be the class name.
		@param name the renderer class
		@return a <code>DesignTimeRenderer</code> instance or <code>null</code> if it cannot be located
	*/
	public DesignTimeRenderer getRenderer(String name)
	{
		return _getRenderer(name, null);
	}

	/**
	 * Returns the renderer class for a name; a class that cannot be loaded is cached as null.
	 */
	private static Class _getRendererClass(String rendererName)
	{
		Class rendererClass = _sRendererClasses.get(rendererName);
		if (rendererClass != null)
		{
			return rendererClass;
		}
		// A key that is present with a null value marks a class that already failed to load.
		// Returning null here prevents repeated load attempts and repeated severe log entries.
		if (_sRendererClasses.containsKey(rendererName))
		{
			return null;
		}
		try
		{
			rendererClass = Class.forName(rendererName);
		}
		catch (Throwable t)
		{
			Debug.logSevereThrowable("Error Getting Renderer : " + rendererName, t);
		}
		// The result is cached even when it is null, which gives the negative-cache behaviour
		// checked above.
		_sRendererClasses.put(rendererName, rendererClass);

		return rendererClass;
	}

	/**
	 * Returns the shared renderer instance for a name, creating it on first use;
	 * a renderer that cannot be created is cached as null.
	 */
	private static DesignTimeRenderer _getRenderer(String rendererName, Class clazz)
	{
		DesignTimeRenderer renderer = _sRenderers.get(rendererName);
		if (renderer != null)
		{
			return renderer;
		}
		// A null entry records a renderer that could not be created earlier, so creation is not
		// retried.
		if (_sRenderers.containsKey(rendererName))
		{
			return null;
		}
		try
		{
			if (clazz == null)
			{
				clazz = _getRendererClass(rendererName);
			}
			// Any failure here is caught and logged, including a class that could not be found.
			// The null result is then cached below.
			renderer = (DesignTimeRenderer) (clazz.newInstance());
		}
		catch (Throwable t)
		{
			Debug.logSevereThrowable("Error Initializing Renderer : " + rendererName, t);
		}
		// Renderer instances are static and shared by every document context, so each renderer
		// class is created at most once per name.
		_sRenderers.put(rendererName, renderer);

		return renderer;
	}
	
	public DesignTimeRenderer getActionRenderer(Node node)
	{
		// XmlKey-based lookup applies only after addRenderer(XmlKey, String) has created both
		// maps. Without that call, only the namespace renderers below are tried.
		if (_xmlkeyToRendererMap != null)
		{
			XmlKey xmlKey = _xmlView.getNodeXmlKey(node);
			Class rendererClass = _getRendererClass(xmlKey);
			if (rendererClass != null)
			{
				DesignTimeRenderer dtr = _getRenderer(rendererClass.getName(), rendererClass);
				if (dtr != null && dtr.canRender(this, node))
				{
					return dtr;
				}
			}

			// For an attribute key, a general key for its owning element is derived, so a renderer
			// registered for the element also covers its attributes. Non-attribute keys map to
			// null. Both results are cached in a static map shared across contexts.
			XmlKey generalKey = _sXmlKeyToGeneralKeyMap.get(xmlKey);
			if (generalKey == null && !_sXmlKeyToGeneralKeyMap.containsKey(xmlKey))
			{
				List elementQNamePath = xmlKey.getElementQNamePath();
				// The last entry in the element path is the node's own name. An attribute key
				// keeps its attribute name there.
				int lastQNameIndex = elementQNamePath.size() - 1;
				QualifiedName qNameLast = (QualifiedName) elementQNamePath.get(lastQNameIndex);
				if (qNameLast.getAttributeName() != null)
				{
					qNameLast = QualifiedName.getQualifiedName(qNameLast.getNamespace(), qNameLast.getName());
					generalKey = ImmutableXmlKey.createElementKey(qNameLast);
				}
				_sXmlKeyToGeneralKeyMap.put(xmlKey, generalKey);
			}
			if (generalKey != null)
			{
				rendererClass = _getRendererClass(generalKey);
			}

			// Whatever class was finally chosen for this key, possibly the element's or null, is
			// cached against the specific key. The next lookup then skips the general-key step.
			_xmlkeyToRendererMap.put(xmlKey, rendererClass);
			if (rendererClass != null)
			{
				DesignTimeRenderer dtr = _getRenderer(rendererClass.getName(), rendererClass);
				if (dtr != null && dtr.canRender(this, node))
				{
					return dtr;
				}
			}
		}

		String namespace = node.getNamespaceURI();
		List<Class> renderers = _getRenderers(namespace);
		for (Class r : renderers)
		{
			DesignTimeRenderer dtr = _getRenderer(r.getName(), r);
			// Only renderers whose type is 4 are tried here. getNonActionRenderer tries the others
			// from the same list, so together they split each namespace's renderers between them.
			if (dtr != null && dtr.getRendererType() == 4)
			{
				if (dtr.canRender(this, node))
				{
					return dtr;
				}
			}
		}
		return null;
	}

	private Class _getRendererClass(XmlKey xmlKey)
	{
		Class rendererClass = _xmlkeyToRendererMap.get(xmlKey);
		if (rendererClass != null)
		{
			return rendererClass;
		}
		// A present null entry means a lookup for this key already found nothing.
		if (_xmlkeyToRendererMap.containsKey(xmlKey))
		{
			return null;
		}
		String rendererName = _xmlkeyToRendererNameMap.get(xmlKey);
		if (rendererName == null)
		{
			return null;
		}
		rendererClass = _getRendererClass(rendererName);

		_xmlkeyToRendererMap.put(xmlKey, rendererClass);

		return rendererClass;
	}

	public DesignTimeRenderer getNonActionRenderer(Node node)
	{
		String namespace = node.getNamespaceURI();
		List<Class> renderers = _getRenderers(namespace);
		for (Class r : renderers)
		{
			DesignTimeRenderer dtr = _getRenderer(r.getName(), r);
			if (dtr != null && dtr.getRendererType() != 4)
			{
				if (dtr.canRender(this, node))
				{
					return dtr;
				}
			}
		}
		return null;
	}

	private LinkedList<Class> _getRenderers(String namespace)
	{
		LinkedList<Class> rendererClasses = _namespaceToRenderersMap.get(namespace);
		if (rendererClasses != null)
		{
			return rendererClasses;
		}

		// A key present with a null value is treated as cached and returned as is.
		if (_namespaceToRenderersMap.containsKey(namespace))
		{
			// The cached entry is null.
			return rendererClasses;
		}

		boolean hasActionRenderer = false;
		rendererClasses = new LinkedList<Class>();

		LinkedList<String> rendererNames = _namespaceToRendererNamesMap.get(namespace);
		if (rendererNames != null)
		{
			// The names are walked from last to first and each class is inserted at the front. The
			// final list keeps registration order, and names whose class failed to load are
			// skipped.
			ListIterator<String> iter = rendererNames.listIterator(rendererNames.size());
			while (iter.hasPrevious())
			{
				String rendererName = iter.previous();
				Class rendererClass = _getRendererClass(rendererName);
				if (rendererClass != null)
				{
					hasActionRenderer = hasActionRenderer || DesignTimeUtil.isActionRenderer(rendererClass);
					rendererClasses.add(0, rendererClass);
				}
			}
		}

		// When no registered renderer for the namespace is an action renderer, the configured
		// default action renderer is appended. This attribute must be set before the first lookup,
		// because the list is cached.
		if (!hasActionRenderer)
		{
			Class defaultRenderer = (Class) getConfigurationAttribute("DesignTimeTagRenderer.DEFAULT_ACTION_RENDERER");
			rendererClasses.add(defaultRenderer);
		}
 
		// The icon renderer is always last, so it is tried only after every other renderer has
		// declined the node.
		rendererClasses.add(DesignTimeIconRenderer.class);

		// The list is cached per namespace until addRenderer(String, String) removes it.
		_namespaceToRenderersMap.put(namespace, rendererClasses);

		return rendererClasses;
	}

	public String getCharset()
	{
		if (_encoding == null)
		{
			_encoding = _ideNode.getSaveEncoding();
		}

		return _encoding;
	}

	/**
		Create the render context for a given JSP document node.
		@param jspNode a JSP document node
		@return a render context or null if no appropriate design-time renderer
	*/
	public RenderContext createRenderContext(Node jspNode)
	{
		return _createRenderContext(jspNode);
	}

	public RenderContext createAlternateRenderContext(DesignTimeRenderer dtr, Node jspNode, String alternateFragment)
	{
		return this.createAlternateRenderContext(dtr, jspNode, alternateFragment,
		                                         RenderContext.ContextType.ALTERNATE_NODE);
	}

	/**
		Create the render context for an alternate node structure.
		@param jspNode  the node representing the original design-time artifact
		@param alternateFragment a string of a tree-building XML fragment (e.g. <x:y/>)
		@return a render context or null if no appropriate design-time renderer
	*/
	public RenderContext createAlternateRenderContext(DesignTimeRenderer dtr,
	                                                  Node jspNode,
			                                          String alternateFragment,
			                                          RenderContext.ContextType contextType)
	{
		Document fragment = XMLFragmentParser.parse(alternateFragment);
		// Only the first top-level node of the parsed fragment is used. Further top-level siblings
		// in the string are ignored.
		return createAlternateRenderContext(dtr, jspNode, fragment.getFirstChild(), contextType);
	}

	public RenderContext createAlternateRenderContext(DesignTimeRenderer dtr, Node jspNode, Node alternateNode)
	{
		return _createAlternateRenderContext(dtr, jspNode,
		                                     RenderContext.ContextType.ALTERNATE_NODE,
		                                     alternateNode, 0);
	}

	public RenderContext createAlternateRenderContext(DesignTimeRenderer dtr,
	                                                   Node jspNode,
	                                                   Node alternateNode,
	                                                   RenderContext.ContextType contextType)
	{
		return _createAlternateRenderContext(dtr, jspNode, contextType, alternateNode, 0);
	}

	private RenderContext _createAlternateRenderContext(DesignTimeRenderer dtr,
	                                                    Node jspNode,
	                                                    RenderContext.ContextType contextType,
	                                                    Node alternateNode,
	                                                    int actionLevel)
	{
		DesignTimeRenderer actionRenderer = DesignTimeEngine._mINSTANCE.getRenderer(this, alternateNode, dtr);
		RenderContext renderContext = actionRenderer.createAlternateRenderContext(this, dtr, jspNode, contextType, alternateNode, actionLevel);
		if (renderContext != null)
		{
			for (Node childNode = alternateNode.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
			{
				// Children are built with actionLevel increased by one per depth. A child for
				// which no context is created is left out, but its siblings are still processed.
				RenderContext childRenderContext = _createAlternateRenderContext(dtr, jspNode, contextType, childNode, actionLevel+1);
				if (childRenderContext != null)
				{
					renderContext.addChild(childRenderContext);
				}
			}
		}
		return renderContext;
	}

	/**
	   States this context's render model can be in. INVALID means
	   the model is unusable and must be rebuilt before a render.
	*/
	private enum ModelState
	{
		INVALID,
		BUILT,
		UPDATED,
		MULTI_UPDATED;
	}

	/**
	   Determine whether the current render model is built and has been rendered.

	   @return A boolean indicating that the current model is built and rendered.
	   @see #invalidateRenderModel
	   @see #updateRenderModel
	   @see #buildRenderModel
	*/
	boolean isRendered()
	{
		// A model that is not in the BUILT state is never reported as rendered. A stale RENDERED
		// flag is reset to NOT_RENDERED here, so it cannot outlive a model that was invalidated or
		// partially updated.
		if (!modelState.is(ModelState.BUILT))
		{
			// A model that is not built is never reported as rendered.
			renderState.compareAndSet(DesignTimeWebApp.RenderState.RENDERED,
			                          DesignTimeWebApp.RenderState.NOT_RENDERED);
			return false;
		}

		if (!renderState.is(DesignTimeWebApp.RenderState.RENDERED))
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Invalidates the render model so that it is rebuilt on the next render.
	   @see #isRendered
	   @see #updateRenderModel
	   @see #buildRenderModel
	 */
	void invalidateRenderModel()
	{
		modelState.set(ModelState.INVALID);
	}

	/**
	   Update the render model for the subtree rooted at <code>changeRoot</code>.
	   @param changeRoot The root node that has changed, it's RenderContext subtree will be replaced
	   @return <code>true</code> if a partial render of the updated subtree is possible,
	           <code>false</code> if the caller has to do a full render

	   @see #invalidateRenderModel
	   @see #isRendered
	   @see #buildRenderModel
	*/
	boolean updateRenderModel(Node changeRoot)
	{
		if (modelState.is(ModelState.INVALID))
		{
			return false;
		}

		// A stopped web app cannot reuse any render contexts, so the model is marked INVALID
		// rather than left in its current state.
		if (!_webApp.isStarted())
		{
			// Web app not started, the model must be rebuilt
			modelState.set(ModelState.INVALID);
			return false;
		}

		RenderContext renderContext = _webApp.getRenderContext(_layoutDocument);
		if (renderContext == null)
		{
			return false;
		}

		Node changeParent = changeRoot.getParentNode();

		RenderContext changeParentRenderContext = _webApp.getRenderContext(changeParent);
		// Without a parent context the new child context has nowhere to be attached. Invalidating
		// makes the next render rebuild the whole model.
		if (changeParentRenderContext == null)
		{
			// No context for the parent: invalidate the model and do a full rebuild
			modelState.set(ModelState.INVALID);
			return false;
		}

		RenderContext changeRootRenderContext = _webApp.getRenderContext(changeRoot);
		if (changeRootRenderContext == null)
		{
			return false;
		}

		// Replace the changed subtree in the parent's render context
		boolean partialUpdate = false;
		// The new child context is built under the read lock, so the source tree cannot change
		// while the subtree is replaced.
		_xmlView.acquireReadLock();
		try
		{
			RenderContext newRenderContext = changeParentRenderContext.getRenderer()
					.createChildRenderContext(this, changeParent, changeRoot);
			partialUpdate = changeParentRenderContext.replaceChild(changeRootRenderContext, newRenderContext);
		}
		finally
		{
			_xmlView.releaseReadLock();
		}

		if (partialUpdate)
		{
			// Only the first successful replacement after a full build allows a partial render.
			// The first update moves BUILT to UPDATED and keeps the partial render. Any later
			// update moves UPDATED to MULTI_UPDATED, or stays in MULTI_UPDATED, and forces a full
			// render.
			if (modelState.compareAndSet(ModelState.BUILT, ModelState.UPDATED))
			{
				// Only the first update after a build allows a partial render
				partialUpdate = true;
			}
			else if (modelState.compareAndSet(ModelState.UPDATED, ModelState.MULTI_UPDATED))
			{
				partialUpdate = false;
			}
			else
			{
				partialUpdate = false;
			}
		}
		else
		{
			// A failed subtree replacement leaves the model inconsistent, so it is invalidated and
			// the next render rebuilds it.
			modelState.set(ModelState.INVALID);
		}
		if (partialUpdate)
		{
			// Even after a successful replacement, the partial render still depends on finding a
			// usable render root. If no root is found, this returns false and the caller does a
			// full render.
			partialUpdate = _setRenderRootNode(changeRoot);
		}
		else
		{
			// Required node ids already published on the layout document are kept (false). Only
			// the pending set and the partial root are dropped.
			this.clearRenderRootNode(false);
			this.clearRenderErrorNodeId();
		}

		return partialUpdate;
	}

	private static final String _JSP_ROOT_RENDERER = "oracle.jdevimpl.webapp.jsp.renderers.JSPCoreSyntaxRenderer";

	/**
	   Build the render model completely, discarding the old model
	   in the process.

	   @return the root render context, or <code>null</code> if the web app is not started
	   @see #isRendered
	   @see #invalidateRenderModel
	   @see #updateRenderModel
	*/
	RenderContext buildRenderModel()
	{
		// The model is invalidated before anything else. If the web app is not started, or
		// building throws, the state stays INVALID and the next render tries a full build again.
		modelState.set(ModelState.INVALID);
		// This also clears the required render node ids stored on the layout document, because a
		// full build starts from nothing.
		clearRenderRootNode(true);
		clearRenderErrorNodeId();

		if (!_webApp.isStarted())
		{
			return null;
		}

		// Render configuration must run before the traversal, because renderers chosen for each
		// node below may depend on it.
		DesignTimeEngine._mINSTANCE.configureRender(this);
		_xmlView.acquireReadLock();
		try
		{
			Document root = _xmlView.getDocument();
			RenderContext renderContext = _createRenderContext();
			TreeTraversal t = _xmlView.getTreeTraversal();
			// The document of a page in standard syntax is its root: the JSP root's renderer
			// renders it (preludes and codas around the page).
			DesignTimeRenderer rootRenderer = DesignTimeUtil.isJspRoot(root) ? getRenderer(_JSP_ROOT_RENDERER) : null;
			if (rootRenderer != null)
			{
				RenderContext rootRenderContext = rootRenderer.createRenderContext(this, root);
				_webApp.registerRenderContext(root, rootRenderContext);
				rootRenderer.createChildrenRenderContexts(this, rootRenderContext);
				renderContext.addChild(rootRenderContext);
			}
			else
			for (Node jspNodeChild = t.getFirstChild(root); jspNodeChild != null; jspNodeChild = t.getNextSibling(jspNodeChild))
			{
				RenderContext childRenderContext = _createRenderContext(jspNodeChild);
				if (childRenderContext != null)
				{
					renderContext.addChild(childRenderContext);
				}
			}
			// The state becomes BUILT only after every top-level child has a context. An exception
			// during the loop leaves it INVALID.
			modelState.set(ModelState.BUILT);
			return renderContext;
		}
		finally
		{
			_xmlView.releaseReadLock();
		}
	}

	/**
	 * Creates a root render context for the document.
	 *
	 * @return The root render context.
	 */
	private RenderContext _createRenderContext()
	{
		RenderContext renderContext = new RenderContext(DesignTimeRenderer.INSTANCE, _xmlView.getDocument());
		// The root context is registered under the layout document itself. render and
		// updateRenderModel use that entry to tell whether a model exists.
		_webApp.registerRenderContext(_layoutDocument, renderContext);
		return renderContext;
	}

	/**
	 * Creates a child render context given a node in the JSP document.
	 *
	 * @param jspNode The jspNonde
	 * @return The render context or null if no appropriate design-time renderer
	 * was found for the node.
	 */
	private RenderContext _createRenderContext(Node jspNode)
	{
		DesignTimeRenderer dtr = DesignTimeEngine._mINSTANCE.getRenderer(this, jspNode);
		// Child contexts are created only after the node's own context is registered. Children
		// looking up their parent through the web app can then find it.
		RenderContext renderContext = dtr.createRenderContext(this, jspNode);
		if (renderContext != null)
		{
			_webApp.registerRenderContext(jspNode, renderContext);
			dtr.createChildrenRenderContexts(this, renderContext);
		}
		return renderContext;
	}

	/**
		Find the render context for a given JSP document node.
		@param jspNode a JSP document node
		@return a render context or null if no appropriate design-time renderer
		@see #createAlternateRenderContext
	*/
	public RenderContext findRenderContext(Node jspNode)
	{
		if (jspNode == null)
		{
			return null;
		}
		return _webApp.getRenderContext(jspNode);
	}

	public DesignTimeRenderer findDesignTimeRenderer(Node jspNode)
	{
		RenderContext renderContext = findRenderContext(jspNode);
		if (renderContext == null)
		{
			return null;
		}
		return renderContext.getRenderer();
	}

	/**
		Determine the node a renderer would use as the render root. If this node is
		the same as a partial-render-root node, the source modificatations
		have occurred within the region visible to the end user.
		@param partialRenderRootNode a partial-render-root node
		@return a node
	*/
	public Node determineRenderRootNode (Node partialRenderRootNode)
	{
		DesignTimeRenderer dtr = findDesignTimeRenderer(partialRenderRootNode);
		if (dtr == null)
		{
			return null;
		}
		Node rootNode = dtr.getRenderRootNode(this, partialRenderRootNode);
		if (rootNode == null)
		{
			return null;
		}

		// The render root must have a view node mapping
		Object viewNodes = _layoutDocument.getViewNodesFromSourceNode(rootNode);
		// A root with no view node cannot be located in the view for a partial update, so no
		// partial render is possible.
		if (viewNodes == null)
		{
			return null;
		}

		/*
		 * If the node and its parent are displayed on the page, retain the
		 * rootNode; otherwise walk up to the parent.
		 */
		Node parentNode = rootNode.getParentNode();
		ViewManager viewManager = _xmlView.getViewContext().getGui().getViewManager();
		// The root is kept only when both it and its parent are shown in the view. Otherwise the
		// search climbs to the parent, and a null parent ends it with null via
		// findDesignTimeRenderer.
		if (viewManager.isSourceNodeDisplayed(rootNode) && viewManager.isSourceNodeDisplayed(parentNode))
		{
			ONode viewNode;
			if (viewNodes instanceof List)
			{
				// A source node may map to several view nodes. Only the first is used to decide
				// whether it is a table part.
				viewNode = (ONode) ((List)viewNodes).get(0);
			}
			else
			{
				viewNode = (ONode)viewNodes;
			}
			/*
			 * Passing up the parent in case the node is one of the
			 * given table parts.
			 */
			String nodeName = viewNode.getName();
			// Table parts cannot be re-rendered on their own, so the search moves up to the parent
			// until it reaches a non-table-part node.
			if (HtmlMetadataKeys.CAPTION_EL_NAME.equals(nodeName) || HtmlMetadataKeys.COLGROUP_EL_NAME.equals(nodeName) || HtmlMetadataKeys.COL_EL_NAME.equals(nodeName) || HtmlMetadataKeys.THEAD_EL_NAME.equals(nodeName) || HtmlMetadataKeys.TBODY_EL_NAME.equals(nodeName) || HtmlMetadataKeys.TR_EL_NAME.equals(nodeName) || HtmlMetadataKeys.TH_EL_NAME.equals(nodeName) || HtmlMetadataKeys.TD_EL_NAME.equals(nodeName) || HtmlMetadataKeys.TFOOT_EL_NAME.equals(nodeName))
			{
				return determineRenderRootNode(parentNode);
			}
			//Getting the table node if one exists.
			parentNode = DesignTimeWebAppMetadataUtils.findTable(this, rootNode);
			// A node inside a table is rendered from the enclosing table, so the search restarts
			// from the table node.
			if ((parentNode != null) && (parentNode != rootNode))
			{
				return determineRenderRootNode(parentNode);
			}
			return rootNode;
		}
		//If either of node or it's parent is missing on the page.
		return determineRenderRootNode(parentNode);
	}

	private boolean _setRenderRootNode(Node partialRenderRootNode)
	{
		// A recorded renderer error forces a full render. Both the root and the error id are
		// cleared, so this returns false.
		if (getRenderErrorNodeId() != null)
		{
			// A renderer had an error, so no partial update is possible;
			// clear the render root node and error node so the whole page is rendered
			clearRenderRootNode(false);
			this.clearRenderErrorNodeId();
		}
		else
		{
			// No error node, find the node a partial render can start from
			_partialRenderRootNode = determineRenderRootNode(partialRenderRootNode);
		}
		return _partialRenderRootNode != null;
	}

	public Node getRenderRootNode()
	{
		return _partialRenderRootNode;
	}

	/**
		Set a required render node id allowing runtime acquisition
		of render targets from the client.
		@param nodeId a node identifier
	*/
	public void addRequiredRenderNode(String nodeId)
	{
		if (_nextRequiredRenderNodeIds == null)
		{
			// The pending set is created lazily and set back to null when published or cleared.
			_nextRequiredRenderNodeIds = new HashSet<String>();
		}

		_nextRequiredRenderNodeIds.add(nodeId);

		// Add the ids of the including nodes of the nested include document contexts.
		if (!_includeDocContextStack.empty())
		{
			DesignTimeDocumentContext lastDocContext = this;
			for (DesignTimeDocumentContext includeDocContext : _includeDocContextStack)
			{
				String includeNodeId = _includeDocContextNodeIds.get(includeDocContext);
				_nextRequiredRenderNodeIds.add(includeNodeId);

				lastDocContext = includeDocContext;
			}
		}
	}

	/**
		Determine if a node id is required during acquisition.
		@param nodeId a node id
		@return <code>true</code> if required or <code>false</code> otherwise
	*/
	public boolean isRequiredRenderNode(String nodeId)
	{
		// Only the set published by setRequiredRenderNodes is read. Ids added during the current
		// pass are not visible yet.
		HashSet<String> requiredRenderNodeIds = (HashSet<String>) _layoutDocument.getProperties().getProperty(REQUIRED_RENDER_NODE_IDS);
		return (requiredRenderNodeIds != null && requiredRenderNodeIds.contains(nodeId));
	}

	/**
		Set the required render node details
	*/
	public void setRequiredRenderNodes()
	{
		// The pending set is handed over to the layout document and a new one is started for the
		// next pass. isRequiredRenderNode reads only the published set.
		_layoutDocument.getProperties().setProperty(REQUIRED_RENDER_NODE_IDS, _nextRequiredRenderNodeIds);
		_nextRequiredRenderNodeIds = null;
	}

	/**
		Clear the render root node details
		@param clearRequired clear required node list
	*/
	public void clearRenderRootNode(boolean clearRequired)
	{
		_partialRenderRootNode = null;
		_nextRequiredRenderNodeIds = null;
		if (clearRequired)
		{
			// Clearing the published set makes every node count as not required until the next
			// render publishes a new set.
			_layoutDocument.getProperties().setProperty(REQUIRED_RENDER_NODE_IDS, null);
		}
	}

	/** A catch-all place for attributes that may used by the renderers */
	private HashMap _attributes = new HashMap();

	/** Indicates if the renderers supporting
			the necessary behavior should rebuild
	*/
	private boolean _rebuild = true;

	private final DesignTimeWebApp _webApp;
	private final DesignTimeWorkspaceContext _workspaceContext;
	private final LayoutXmlView _xmlView;
	private final OViewDocument _layoutDocument;
	private final Context _ideNodeContext;
	private final TextNode _ideNode;
	private String _encoding;
	private HashMap<String, LinkedList<String>> _namespaceToRendererNamesMap = new HashMap<String, LinkedList<String>>();
	private HashMap<String, LinkedList<Class>> _namespaceToRenderersMap = new HashMap<String, LinkedList<Class>>();
	private HashMap<XmlKey, String> _xmlkeyToRendererNameMap;
	private HashMap<XmlKey, Class> _xmlkeyToRendererMap;
	private HashMap<String, Object> _configurationAttributes = new HashMap<String, Object>();
	// Namespaces whose design-time configuration has been read
	private Set<String> _mDTCReadStatus = null;

	// State of the render model
	private final DesignTimeWebApp.AtomicState<ModelState> modelState =
					new DesignTimeWebApp.AtomicState<ModelState>(ModelState.INVALID);

	final DesignTimeWebApp.AtomicState<DesignTimeWebApp.RenderState> renderState =
					new DesignTimeWebApp.AtomicState<DesignTimeWebApp.RenderState>(DesignTimeWebApp.RenderState.NOT_RENDERED);

	// Shared caches of general keys, renderer classes and renderer instances
	private static HashMap<XmlKey, XmlKey> _sXmlKeyToGeneralKeyMap = new HashMap<XmlKey, XmlKey>();
	private static final HashMap<String, Class> _sRendererClasses = new HashMap<String, Class>();
	private static final HashMap<String, DesignTimeRenderer> _sRenderers = new HashMap<String, DesignTimeRenderer>();

	// Root node that render update must occur from
	private Node _partialRenderRootNode = null;

	// The node id of the renderer that had an error while rendering
	private String _renderErrorNodeId = null;

	private static final String REQUEST_URI = "DesignTimeDocumentContext.REQUEST_URI";
	private static final String NAMESPACES = "DesignTimeDocumentContext.NAMESPACES";
	private static final String REQUIRED_RENDER_NODE_IDS = "DESIGNTIMEDOCUMENTCONTEXT.REQUIREDRENDERNODEIDS";

	// The next required node id set
	private HashSet<String> _nextRequiredRenderNodeIds = null;

	// Document specific renderer used to map source nodes.
	private DesignTimeRenderer _mappingRenderer = null;

	private final HashMap<String, Class> _localActionClasses = new HashMap<String, Class>();

	/*
	 Map of container node address to its placeholder view node, or to a
	 list of placeholder view nodes if there is more than one.
	*/
	private HashMap<String, Object> _templateTextPlaceHolderMap = new HashMap<String, Object>();

	// map source addresses to view node(s) in the ONode-Tree
	private HashMap<String, List<ONode>> _mapSourceAdressToView = new HashMap<String, List<ONode>>();
	private HashMap<String, List<ONode>> _mapSourceAdressToBrowserView = new HashMap<String, List<ONode>>();


	// map name to the view node of the map element
	private HashMap<String, ONode> _MapNameViewNodeMapping = new HashMap<String, ONode>();
	private HashMap<String, ONode> _MapNameBrowserViewNodeMapping = new HashMap<String, ONode>();

	// map each usemap value to the img view nodes using it
	private HashMap<String, List<ONode>> _ImgUseMapValueViewNodesMapping = new HashMap<String, List<ONode>>();
	private HashMap<String, List<ONode>> _ImgUseMapValueBrowserViewNodesMapping = new HashMap<String, List<ONode>>();

	// List of include/multiple documents in the layout
	private ArrayList<OViewDocument> _includeDocuments = new ArrayList<OViewDocument>();

	// Map of include node to its URL in the layout
	private HashMap<Node, URL> _includeNodeToURLs = new HashMap<Node, URL>();

	// Map of include document context to the node (and node id) which includes it.
	private HashMap<DesignTimeDocumentContext, Node> _includeDocContextNodes = new HashMap<DesignTimeDocumentContext, Node>();
	private HashMap<DesignTimeDocumentContext, String> _includeDocContextNodeIds = new HashMap<DesignTimeDocumentContext, String>();
	private Stack<DesignTimeDocumentContext> _includeDocContextStack = new Stack<DesignTimeDocumentContext>();

	// Beans by foreign source node, and foreign source nodes by bean id
	private HashMap<Node, Object> _useBeanMap = new HashMap<Node, Object>();
	private HashMap<String, Node> _useBeanIdMap = new HashMap<String, Node>();

	// Additional ids registered for a node id
	private HashMap<String, Set<String>> _extraIds = new HashMap<String, Set<String>>();

	// Replacement markup by node address
	private HashMap<String, String> _replacementMarkup = new HashMap<String, String>();
	private HashMap<String, Boolean> _replaceIndividually = new HashMap<String, Boolean>();

	private ArrayList<Node> _onodeProcessorNodes = new ArrayList<Node>();
	private HashMap<Node, ONodeProcessor[]> _onodeProcessors = new HashMap<Node, ONodeProcessor[]>();

	// Node issues logged during rendering
	private HashMap<Node, ArrayList<Issue>> _nodeIssues = null;

	// Node information (original source node and an optional identifier
	// specific to the node that might be required during a render pass)
	private Map<String, Object> _nodeInfo = null;

	private boolean released = false;

	/** Object instance used to indicate that NULL is a valid attribute info value */
	public static final Object NULL_NODEINFO = new Object();

	// RenderContext stack attribute
	private static final String RENDER_CONTEXT_STACK_ATTRIBUTE = "RENDER_CONTEXT_STACK_ATTRIBUTE";

	/** Document class loader. */
	private DesignTimeDocumentClassLoader _docClassLoader;

	/**
	 * Returns the class loader for the document. It is recreated when the
	 * web app's class loader has changed.
	 *
	 * @return The class loader.
	 */
	public ClassLoader getClassLoader()
	{
		// Clean up old classLoader and acquire a new one
		synchronized (this)
		{
			// The document loader is a child of the web app's loader. When the web app's loader is
			// replaced, the old document loader is cleaned up and a new one is created over the
			// new parent.
			if (_docClassLoader == null || _docClassLoader.getParent() != _webApp.getClassLoader())
			{
				_cleanUpClassLoader();
				_docClassLoader = new DesignTimeDocumentClassLoader(_ideNodeContext.getProject(), _webApp.getClassLoader());
			}
			return _docClassLoader;
		}
	}

	/** Named prop for the render future */
	private static final String RENDER_FUTURE = "render.future";

	/**
		Clean up a document context after rendering.
	*/
	public void postRenderCleanup()
	{
		// Cleanup releases the class loader and per-render caches and marks the context released.
		// Action classes cached in the web app and the renderer settings survive.
		_cleanUpClassLoader();
		_attributes.clear();

		this.clearRenderErrorNodeId();
		clearRenderRootNode(false);
		_mappingRenderer = null;
		_localActionClasses.clear();
		clearAllTemplateTextPlaceHolders();
		clearMappedViewNodes(_layoutDocument);
		clearMapNameViewNodeMapping(_layoutDocument);
		clearImgUseMapValueViewNodesMapping(_layoutDocument);
		clearIncludeDocuments();
		clearIncludeNodeToURLs();
		_useBeanMap.clear();
		_useBeanIdMap.clear();
		_extraIds.clear();
		clearReplacementMarkup();
		clearONodeProcessors();
		_nodeIssues = null;
		_nodeInfo = null;

		released = true;
	}

	private void _cleanUpClassLoader()
	{
		synchronized (this)
		{
			if (_docClassLoader != null)
			{
				// Set current thread's loader to webapp's loader while cleaning up
				Thread currentThread = Thread.currentThread();
				// Cleanup runs with the web app's loader as the context loader. Afterwards the
				// thread gets the web app's original context loader, not whatever loader it had
				// before.
				currentThread.setContextClassLoader(_webApp.getClassLoader());
				try
				{
					DesignTimeUtil.helpCleanUpClassLoader(_docClassLoader);
				}
				finally
				{
					currentThread.setContextClassLoader(_webApp.getOriginalContextLoader());
				}
			}
			_docClassLoader = null;
		}
	}

	/**
	 * Loads the class in the document class loader context.
	 *
	 * @param className The name of the class.
	 * @return The class.
	 * @throws ClassNotFoundException If the class cannot be loaded.
	 */
	public Class<?> loadClassInContext(String className) throws ClassNotFoundException
	{
		ClassLoader docClassLoader = getClassLoader();
		Thread currentThread = Thread.currentThread();
		// The document loader is made the context loader while loading, so code run during class
		// initialization resolves resources through it. The original context loader is restored
		// even on failure.
		currentThread.setContextClassLoader(docClassLoader);
		try
		{
			return docClassLoader.loadClass(className);
		}
		finally
		{
			currentThread.setContextClassLoader(_webApp.getOriginalContextLoader());
		}
	}

	/**
	 * Instantiates an instance of the class in the document class loader context.
	 *
	 * @param clazz The class.
	 * @return The new instance.
	 * @throws InstantiationException If the class cannot be instantiated.
	 * @throws IllegalAccessException If the class cannot be instantiated for access reasons.
	 */
	public Object newInstanceInContext(Class<?> clazz) throws InstantiationException, IllegalAccessException
	{
		Thread currentThread = Thread.currentThread();
		// Constructors run with the document loader as the context loader, and the original loader
		// is restored even if instantiation throws.
		currentThread.setContextClassLoader(getClassLoader());
		try
		{
			return clazz.newInstance();
		}
		finally
		{
			currentThread.setContextClassLoader(_webApp.getOriginalContextLoader());
		}
	}

	/**
		Log a message during design-time of the application. The
		state of the context <code>rebuild</code> variable is ignored.

		@param message a message
	*/
	public void logMessage(Node jspNode, String message)
	{
		logNodeIssue(jspNode, message, DesignTimeIssue.WARNING);
		DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(32, message));
	}
        
	public String logMessage(Node jspNode, String message, Object... args)
        {
            message = MessageFormat.format(message, args);
            logMessage(jspNode,message);
            return message;
        }

	/**
		Log a message during design-time of the application. The
		state of the context <code>rebuild</code> variable is ignored.

		@param message a message
		@param t	a throwable
	*/
	public void logMessage(Node jspNode, String message, Throwable t)
	{
		logNodeIssue(jspNode, message, DesignTimeIssue.ERROR);
		DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(32, message), this, t);
	}
        
	public String logMessage(Node jspNode, String message, Object[] args, Throwable t)
        {
            message = MessageFormat.format(message,args);
            logMessage(jspNode,message,t);
            return message;
        }

	/**
		Add an issue to the list of issues associated with jspNode.
		@param jspNode a JSP document node
		@param message an issue message
		@param level a message severity
	*/
	public void logNodeIssue(Node jspNode, String message, Level level)
	{
		XmlModel xmlModel = getXmlContext().getModel();
		DesignTimeIssue issue = new DesignTimeIssue(xmlModel, jspNode, message, level);
		if (_nodeIssues == null)
		{
			// Issues are grouped per source node in insertion order. reportNodeIssues publishes
			// all of them together, and postRenderCleanup discards them.
			_nodeIssues = new HashMap<Node, ArrayList<Issue>>();
		}
		ArrayList<Issue> nodeIssues = _nodeIssues.get(jspNode);
		if (nodeIssues == null)
		{
			nodeIssues = new ArrayList<Issue>();
			_nodeIssues.put(jspNode, nodeIssues);
		}
		nodeIssues.add(issue);
	}

	/**
		Helper method to report the JSP issues using the JDev xml view.
	*/
	public void reportNodeIssues()
	{
		ArrayList<Issue> issuesList = new ArrayList<Issue>();
		if (_nodeIssues != null)
		{
			for (Iterator nodeIssuesIterator = _nodeIssues.values().iterator(); nodeIssuesIterator.hasNext();)
			{
				List<Issue> nodeIssues = (ArrayList<Issue>)nodeIssuesIterator.next();
				issuesList.addAll(nodeIssues);
			}
		}
		// The view's issue list is replaced, not appended to. An empty list clears previously
		// shown issues.
		_xmlView.setDesignTimeIssues(issuesList);
	}

	/**
		Determine if the context requires rebuilding
		@return <code>true</code> if blind rebuild is the preferred approach
	*/
	public boolean isRebuild()
	{
		return _rebuild;
	}

	/**
		Set the rebuild flag
		@param flag <code>true</code> if blind rebuild is the preferred approach
	*/
	public void setRebuild(boolean flag)
	{
		_rebuild = flag;
	}

	/**
		Set a mapping renderer for this context.
		@param dtr a renderer
	*/
	public void setMappingRenderer(DesignTimeRenderer dtr)
	{
		_mappingRenderer = dtr;
	}

	/**
		Get the mapping renderer for this context. If no
		mapping renderer is explicitly set, this will
		return the default (i.e. do-nothing) renderer.
		@return a renderer
	*/
	public DesignTimeRenderer getMappingRenderer()
	{
		// Without an explicit mapping renderer, the shared default instance is returned, never
		// null.
		return _mappingRenderer == null
				? DesignTimeRenderer.INSTANCE
				: _mappingRenderer;
	}

	//Get whether the DTC of the namespace has been read
	public boolean getDTCReadStatus(String namespace)
	{
		// A namespace counts as read only after setDTCReadStatus(namespace, true). Before any
		// call, every namespace reports false.
		return (_mDTCReadStatus == null ? false : _mDTCReadStatus.contains(namespace));
	}

	//Set the state of the DTC as has been read or not
	public void setDTCReadStatus(String namespace, boolean readStatus)
	{
		if (_mDTCReadStatus == null)
		{
			_mDTCReadStatus = new HashSet<String>();
		}
		if (readStatus)
		{
			if (!_mDTCReadStatus.contains(namespace))
			{
				_mDTCReadStatus.add(namespace);
			}
		}
		else
		{
			_mDTCReadStatus.remove(namespace);
		}
	}

	/**
	 * Returns the action class from the local document cache, or else
	 * from the web app.
	 */
	public Class getActionClass(String name)
	{
		Class aClass = _localActionClasses.get(name);
		return (aClass != null ? aClass : _webApp.getActionClass(name));
	}

	/**
	 * Caches the class in the web app unless it is null or was loaded by
	 * the document class loader, in which case it is cached locally.
	 */
	private void addActionClass(String name, Class _class)
	{
		// Classes from the shared web app loader are cached in the web app for all documents.
		// Classes from this document's loader, and null results, stay in the local cache, which
		// postRenderCleanup empties.
		if ((_class != null) && _class.getClassLoader() != getClassLoader())
		{
			_webApp.addActionClass(name, _class);
		}
		else
		{
			_localActionClasses.put(name, _class);
		}
	}

	/** 
	 * Determine whether an action class is known to be missing.
	 * 
	 * @param name the class name
	 * @return <code>true</code> if the class is known to be missing
	 */
	public boolean isMissingActionClass(String name)
	{
		Class aClass = _localActionClasses.get(name);
		if (aClass != null)
		{
			return false;
		}
		// A present null entry records a class that this document already failed to load.
		if (_localActionClasses.containsKey(name))
		{
			return true;
		}
		return _webApp.isMissingActionClass(name);
	}

	/** 
	 * Loads the tag handler class of a tag node, logging a node issue
	 * when the class cannot be located or loaded.
	 * 
	 * @param tagNode
	 * @return the tag handler class or <code>null</code>
	 */
	public Class loadTagClass(Node tagNode)
	{
		String tagNamespace = tagNode.getNamespaceURI();
		String tagName = DomUtils.getLocalName(tagNode);
		String tagClassName = getQualifiedActionName(tagNamespace, tagName);
		if (tagClassName == null)
		{
			// The name is resolved through RenderUtils only when the web app has no cached
			// mapping. A found mapping is stored so later nodes with the same tag skip this step.
			if (tagNamespace != null && tagName != null)
			{
				tagClassName = RenderUtils.getQualifiedActionName(this, tagNamespace, tagName);
			}
			if (tagClassName == null)
			{
				logMessage(tagNode, DesignTimeMessagesArb.format(18, tagNamespace, tagName));
				return null;
			}
			addQualifiedActionName(tagNamespace, tagName, tagClassName);
		}
		Class actionClass = getActionClass(tagClassName);
		if (actionClass == null)
		{
			try
			{
				actionClass = loadClassInContext(tagClassName);
			}
			catch (Throwable th)
			{
				logMessage(tagNode, DesignTimeMessagesArb.format(19, tagNamespace, tagName, tagClassName), th);
				return null;
			}
			// The loaded class is cached by addActionClass, so the next node with this tag skips
			// loading.
			addActionClass(tagClassName, actionClass);
		}
		return actionClass;
	}

	/** 
	 * Returns the cached action class, or loads it in the document
	 * class loader context.
	 * 
	 * @param className 
	 * @return Class
	 */
	public Class loadActionClass(String className)
	{
		Class actionClass = getActionClass(className);
		if (actionClass == null)
		{
			if (actionClass == null)
			{
				try
				{
					actionClass = loadClassInContext(className);
					// A load failure is logged and returns null, and nothing is cached for the
					// name, so the next call tries loading again.
					addActionClass(className, actionClass);
				}
				catch (Throwable th)
				{
					DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(14, className), this, th);
				}
			}
		}
		return actionClass;
	}

	/**
		Get the qualified combination of <code>namespace</code> and <code>name</code>
		@param namespace a namespace
		@param name a tag name
		@return a qualified name
	*/
	public String getQualifiedActionName(String namespace, String name)
	{
		return _webApp.getQualifiedActionName(namespace, name);
	}

	/**
		Add qualified combination of <code>namespace</code> and <code>name</code>
		@param namespace a namespace
		@param name a tag name
		@param qualifiedName the qualified name for key
	*/
	public void addQualifiedActionName(String namespace, String name, String qualifiedName)
	{
		_webApp.addQualifiedActionName(namespace, name, qualifiedName);
	}

	/** 
	 * Remove qualified combination of namespace and tagName.
	 * 
	 * @param namespace 
	 * @param name 
	 */
	public void removeQualifiedActionName(String namespace, String name)
	{
		_webApp.removeQualifiedActionName(namespace, name);
	}

	/**
	 * Returns the value of a design time attribute.
	 *
	 * @param name The attribute's name.
	 * @return The atribute's value.
	 */
	public Object getAttribute(String name)
	{
		synchronized (_attributes)
		{
			return _attributes.get(name);
		}
	}

	public Enumeration getAttributeNames()
	{
		return Collections.enumeration(_attributes.keySet());
	}

	/** 
	 * Sets the value of a design time attribute.
	 * 
	 * @param name  The atribute's name.
	 * @param value The attribute's value.
	 */
	public void setAttribute(String name, Object value)
	{
		if (name == null)
		{
			// A null value removes the attribute instead of storing null, so getAttribute
			// returning null always means absent.
			throw new IllegalArgumentException("Attribute name cannot be null");
		}

		if (value == null)
		{
			removeAttribute(name);
		}
		else
		{
			synchronized (_attributes)
			{
				_attributes.put(name, value);
			}
		}
	}

	/**
	 * Removes a design time attribute.
	 *
	 * @param name The attribute's name.
	 * @return The atribute's value.
	 */
	public Object removeAttribute(String name)
	{
		synchronized (_attributes)
		{
			return _attributes.remove(name);
		}
	}

	/**
	 * Pushes an object into an attribute array list.
	 *
	 * @param name The attribute's name.
	 */
	public void pushAttribute(String name, Object value)
	{
		// The stack is a plain list stored as an attribute. The last element is the top.
		ArrayList attributeStack = (ArrayList) getAttribute(name);
		if (attributeStack == null)
		{
			attributeStack = new ArrayList();
			setAttribute(name, attributeStack);
		}

		attributeStack.add(value);
	}

	/**
	 * Pops an object out of an attribute array list.
	 *
	 * @param name The attribute's name (must be the same as one passed into pushAttribute)
	 * @return The object at the top of the stack.
	 */
	public Object popAttribute(String name)
	{
		ArrayList attributeStack = (ArrayList)getAttribute(name);
		// This requires an earlier pushAttribute under the same name that left at least one
		// element. A missing or empty stack throws.
		int count = attributeStack.size();
		return attributeStack.remove(count-1);
	}

	/**
	 * Peeks at the top of an attribute array list.
	 *
	 * @param name The attribute's name (must be the same as one passed into pushAttribute)
	 * @return The object at the top of the stack.
	 */
	public Object peekAttribute(String name)
	{
		ArrayList attributeStack = (ArrayList)getAttribute(name);
		// A missing or empty stack gives null rather than an exception.
		if (attributeStack == null)
		{
			return null;
		}
		int count = attributeStack.size();
		if (count == 0)
		{
			return null;
		}
		return attributeStack.get(count-1);
	}

	private HashMap<String, List<ONode>> _getAddressMap(OViewDocument viewDocument)
	{
		// The JSP visual editor and the browser view keep separate address maps, selected by the
		// kind of the given view document.
		return viewDocument.isJSPVE() ? _mapSourceAdressToView : _mapSourceAdressToBrowserView;
	}

	/** Return the view node corresponding to the source node address. The view node is created during page rendering (design-time). */
	public List<ONode> getMappedViewNodes(String address, OViewDocument viewDocument)
	{
		// Source addresses must not contain an underscore. getNodeId appends "_" plus a
		// request-specific suffix to node ids, so the two forms stay distinct.
		assert address.indexOf("_") == -1;
		HashMap<String, List<ONode>> addressMap = _getAddressMap(viewDocument);
		List<ONode> mappedNodes;
		synchronized (addressMap)
		{
			mappedNodes = addressMap.get(address);
		}
		return mappedNodes == null ? Collections.<ONode>emptyList() : mappedNodes;
	}

	public void mapViewNode(String address, OViewDocument viewDocument, ONode viewNode)
	{
		assert address.indexOf("_") == -1;
		HashMap<String, List<ONode>> addressMap = _getAddressMap(viewDocument);
		List<ONode> mappedViewNodes;
		synchronized (addressMap)
		{
			mappedViewNodes = addressMap.get(address);
			if (mappedViewNodes == null)
			{
				mappedViewNodes = new LinkedList<ONode>();
				addressMap.put(address, mappedViewNodes);
			}
		}
		// The list itself is changed outside the map lock, so callers mapping the same address
		// must not run concurrently.
		if (!mappedViewNodes.contains(viewNode))
		{
			// Skip view nodes below an already mapped view node
			boolean exists = false;
			// A view node that lies below a view node already mapped for this address is not
			// added. Only the outermost view nodes are recorded.
			for (ONode mappedViewNode : mappedViewNodes)
			{
				if (ModelQueryUtils.isStrictlyAncestor(mappedViewNode, viewNode))
				{
					exists = true;
					break;
				}
			}
			if (!exists)
			{
				mappedViewNodes.add(viewNode);
			}
		}
	}

	public void clearMappedViewNodes(String address, OViewDocument viewDocument)
	{
		assert address.indexOf("_") == -1;
		HashMap<String, List<ONode>> addressMap = _getAddressMap(viewDocument);
		synchronized (addressMap)
		{
			addressMap.remove(address);
		}
	}

	/* Clears all address mappings for the kind of view of the given document */
	public void clearMappedViewNodes(OViewDocument viewDocument)
	{
		if (viewDocument == null)
		{
			return;
		}

		if (viewDocument.isJSPVE())
		{
			synchronized (_mapSourceAdressToView)
			{
				_mapSourceAdressToView.clear();
			}
		}
		else
		{
			synchronized (_mapSourceAdressToBrowserView)
			{
				_mapSourceAdressToBrowserView.clear();
			}
		}
	}

	/**
		Add replacement markup for the node.
		@param nodeAddress a node address
		@param replacementMarkup a String representing rendered markup for a block type node
		@param replaceIndividually true if markup should replace the root nodes individually versus replace the block
		of root nodes as a group
	*/
	public void addReplacementMarkup(String nodeAddress, String replacementMarkup, boolean replaceIndividually)
	{
		_replacementMarkup.put(nodeAddress, replacementMarkup);
		_replaceIndividually.put(nodeAddress, replaceIndividually);
	}

	/**
		Get replacement markup
		@return a Set of Map.Entry objects where the key is the address and value is the markup
	*/
	public Collection<Map.Entry<String, String>> getReplacementMarkup()
	{
		return _replacementMarkup.entrySet();
	}

	/**
		Get a flag indicating whether the replacement markup should replace individual nodes
		@param nodeAddress a node address
		@return true if markup should replace the root nodes individually versus replace the group of root nodes
	*/
	public boolean getReplaceIndividually(String nodeAddress)
	{
		Boolean replaceIndividually = _replaceIndividually.get(nodeAddress);
		// With no flag recorded for an address, nodes are replaced individually.
		return replaceIndividually == null ? true : replaceIndividually.booleanValue();
	}

	/**
		Clear replacement markup
	*/
	public void clearReplacementMarkup()
	{
		_replacementMarkup.clear();
		_replaceIndividually.clear();
	}

	public void addONodeProcessor(Node sourceNode, ONodeProcessor onodeProcessor)
	{
		ONodeProcessor[] onodeProcessors = _onodeProcessors.get(sourceNode);
		if (onodeProcessors == null)
		{
			// A node is added to the node list only on its first processor, so the list has no
			// duplicates and keeps first-registration order.
			_onodeProcessorNodes.add(sourceNode);
			onodeProcessors = new ONodeProcessor[1];
		}
		else
		{
			// The array grows by one each time and the new processor goes last, keeping processors
			// in the order they were added.
			onodeProcessors = Arrays.copyOf(onodeProcessors, onodeProcessors.length + 1);
		}
		onodeProcessors[onodeProcessors.length - 1] = onodeProcessor;
		_onodeProcessors.put(sourceNode, onodeProcessors);
	}

	public List<Node> getONodeProcessorNodes()
	{
		return _onodeProcessorNodes;
	}

	public ONodeProcessor[] getONodeProcessors(Node sourceNode)
	{
		return _onodeProcessors.get(sourceNode);
	}

	public void clearONodeProcessors()
	{
		_onodeProcessorNodes.clear();
		_onodeProcessors.clear();
	}

	/**
	 * Collect the placeholder ONodes of a container node.  The value in the map is either
	 * (1) itemList <List<ONode>> if the container jsp node has multiple placeholder Nodes attached. or
	 * (2) item <ONode> if the container jsp node has one placeholder Node attached.
	 *
	 * @param address a string value representing the container node's address
	 * @param templateTextPlaceHolderNode a placeholder onode of the container node.
	 */
	public void addTemplateTextPlaceHolder(String address, ONode templateTextPlaceHolderNode)
	{
		// One placeholder is stored as a bare ONode. A second one turns the entry into a list
		// holding both, and later ones are appended. Readers must handle both forms.
		Object o = _templateTextPlaceHolderMap.get(address);
		if (o == null)
		{
			_templateTextPlaceHolderMap.put(address, templateTextPlaceHolderNode);
		}
		else if (o instanceof ONode)
		{
			List<ONode> placeHolderNodes = new LinkedList<ONode>();
			placeHolderNodes.add((ONode)o) ;
			placeHolderNodes.add(templateTextPlaceHolderNode) ;
			_templateTextPlaceHolderMap.put(address, placeHolderNodes);
		}
		else
		{
			((List<ONode>)o).add(templateTextPlaceHolderNode) ;
		}
	}

	/** Returns an instance of ONode or a List of ONode that represents the placeHolder mapped to the source node. 
	 * 	@param  sourceNode the Node the place holders are mapped to.
	 */

	public Object getTemplateTextPlaceHolder(Node sourceNode)
	{
		String id = DesignTimeUtil.getAddress(sourceNode);
		return _templateTextPlaceHolderMap.get(id);
	}

	/**   
	 *   @param sourceNode the Node the placeHolder is mapped to.
	 */
	public void removeTemplateTextPlaceHolder(Node sourceNode)
	{
		String id = DesignTimeUtil.getAddress(sourceNode);
		_templateTextPlaceHolderMap.remove(id);
	}

	public void clearAllTemplateTextPlaceHolders()
	{
		_templateTextPlaceHolderMap.clear();
	}

	/**
		Use this method to set a page node ID of the renderer that had
		an error while rendering it/its children.
	*/
	public void setRenderErrorNodeId(String renderErrorNodeId)
	{
		_renderErrorNodeId = renderErrorNodeId;
	}

	/**
		Use this method to check if any render nodes had an error while
		rendering them/their children. Returns the page node id if set, null otherwise.
	*/
	public String getRenderErrorNodeId()
	{
		return _renderErrorNodeId;
	}

	/**
		Use this method to clean context of any render nodes that
		had an error while rendering them/their children.
	*/
	public void clearRenderErrorNodeId()
	{
		_renderErrorNodeId = null;
	}

	/**
	 * Pushes an include document view document and its document context.
	 */
	public void pushIncludeDocument(OViewDocument viewDocument, DesignTimeDocumentContext docContext, HttpServletRequest request)
	{
		// Each included view document is recorded and activated only once per render, however
		// often it is included. clearIncludeDocuments deactivates it.
		if (! _includeDocuments.contains(viewDocument))
		{
			_includeDocuments.add(viewDocument);

			// Activate the included document.
			viewDocument.activate();
		}

		RenderContext renderContext = peekRenderContext();
		// The including node and its id are recorded only when a render context is on the stack.
		// Pushing outside a render skips the mapping but still pushes the context.
		if (renderContext != null)
		{
			Node includingNode = renderContext.getNode();
			_includeDocContextNodes.put(docContext, includingNode);

			// Get node id from topmost include document context (jsp), and add the id to this include document context (jsp).
			DesignTimeDocumentContext includeDocContext = peekIncludeDocContext();
			// The id is computed by the current innermost include context before the new one is
			// pushed, so it belongs to the document that contains the include node.
			String includingNodeId = includeDocContext.getNodeId(includingNode, request);
			_includeDocContextNodeIds.put(docContext, includingNodeId);
		}

		// The push must be matched by popIncludeDocument. peekIncludeDocContext and the
		// top-include lookups depend on the stack depth.
		_includeDocContextStack.push(docContext);
	}

	/**
	 * Pops the current include document view document and its document context.
	 */
	public void popIncludeDocument()
	{
		_includeDocContextStack.pop();
	}

	/**
	 * Returns a list of included document view document as an iterator.
	 */
	public Iterator<OViewDocument> getIncludeDocuments()
	{
		return _includeDocuments.iterator();
	}

	/**
	 * Clears the list of included document view document. Also, clears the attributes
	 * in the document context for each include document.
	 */
	public void clearIncludeDocuments()
	{
		for (OViewDocument viewDocument : _includeDocuments)
		{
			// false is passed, so no new context is created here just to clear its attributes.
			DesignTimeDocumentContext includeDocContext = _webApp.getDocumentContext(viewDocument, false);
			if (includeDocContext != null)
			{
				// Attributes of each included document's context are cleared, because those
				// contexts hold state only for the render that included them.
				includeDocContext._attributes.clear();
			}
			if (viewDocument.isActive())
			{
				viewDocument.deactivate();
			}
		}

		_includeDocuments.clear();
		_includeDocContextNodes.clear();
		_includeDocContextNodeIds.clear();
	}

	/**
		Get the current include document context or this if the stack is empty
		@return a current include document context
	*/
	DesignTimeDocumentContext peekIncludeDocContext()
	{
		if (_includeDocContextStack.isEmpty())
		{
			return this;
		}

		return _includeDocContextStack.peek();
	}

	/**
	 * Returns the node (on MainDocContext) which contains the document
	 * for which this document context is registered.  e.g, the jsp:include which references this jspx
	 */
	public Node getIncludeDocContextNode(DesignTimeDocumentContext docContext)
	{
		return _includeDocContextNodes.get(docContext);
	}

	/**
	 * Returns the node id of the first node built in the include document hierarchy.
	 */
	public String getTopIncludeDocContextNodeId()
	{
		if (_includeDocContextStack.isEmpty())
		{
			return null;
		}

		// Index 0 is the bottom of the stack, so this is the outermost include, not the innermost
		// one.
		DesignTimeDocumentContext topIncludeDocContext = _includeDocContextStack.get(0);
		return _includeDocContextNodeIds.get(topIncludeDocContext);
	}

	/**
	 * Returns the node which contains the document for which this document context is registered.
	 */
	public Node getTopIncludeDocContextNode()
	{
		if (_includeDocContextStack.isEmpty())
		{
			return null;
		}

		DesignTimeDocumentContext topIncludeDocContext = _includeDocContextStack.get(0);
		return _includeDocContextNodes.get(topIncludeDocContext);
	}

	/**
	 * Map the map name to the ONode in the Onode-Tree for that viewDocument.
	 */
	public void addMapNameToViewNode(String mapName, ONode mapViewNode, OViewDocument viewDocument)
	{
		if (viewDocument.isJSPVE())
		{
			_MapNameViewNodeMapping.put(mapName, mapViewNode);
		}
		else
		{ // is BrowserView.
			_MapNameBrowserViewNodeMapping.put(mapName, mapViewNode);
		}
	}

	public ONode getMapViewNodeGivenName(String mapName, OViewDocument viewDocument)
	{
		return viewDocument.isJSPVE() ? _MapNameViewNodeMapping.get(mapName) : _MapNameBrowserViewNodeMapping.get(mapName);
	}

	/**
	 * Get all the mapped map names for the kind of view of the given document.
	 */
	public Iterator<String> getMapNames(OViewDocument viewDocument)
	{
		return viewDocument.isJSPVE()
				? _MapNameViewNodeMapping.keySet().iterator()
				: _MapNameBrowserViewNodeMapping.keySet().iterator();
	}

	public void clearMapNameViewNodeMapping(OViewDocument viewDocument)
	{
		if (viewDocument.isJSPVE())
		{
			_MapNameViewNodeMapping.clear();
		}
		else
		{
			_MapNameBrowserViewNodeMapping.clear();
		}
	}

	public void addImgUseMapValueViewNodes(String usemapValue, ONode imgViewNode, OViewDocument viewDocument)
	{
		List<ONode> imgViewNodes = viewDocument.isJSPVE()
				? _ImgUseMapValueViewNodesMapping.get(usemapValue)
				: _ImgUseMapValueBrowserViewNodesMapping.get(usemapValue);
		if (imgViewNodes == null)
		{
			imgViewNodes = new LinkedList<ONode>();
		}

		if (! imgViewNodes.contains(imgViewNode))
		{
			imgViewNodes.add(imgViewNode);
			if (viewDocument.isJSPVE())
			{
				_ImgUseMapValueViewNodesMapping.put(usemapValue, imgViewNodes);
			}
			else
			{ //hence is Browser View.
				_ImgUseMapValueBrowserViewNodesMapping.put(usemapValue, imgViewNodes);
			}
		}
	}

	public List<ONode> getImgUseMapValueViewNodes(String usemapValue, OViewDocument viewDocument)
	{
		return viewDocument.isJSPVE()
				? _ImgUseMapValueViewNodesMapping.get(usemapValue)
				: _ImgUseMapValueBrowserViewNodesMapping.get(usemapValue);
	}

	public void clearImgUseMapValueViewNodesMapping(OViewDocument viewDocument)
	{
		if (viewDocument.isJSPVE())
		{
			_ImgUseMapValueViewNodesMapping.clear();
		}
		else
		{
			_ImgUseMapValueBrowserViewNodesMapping.clear();
		}
	}

	/**
		Get the main page's document context
		@param servletRequest a servlet request
		@return a main-page's document context
	*/
	public DesignTimeDocumentContext getMainDesignTimeDocumentContext(HttpServletRequest servletRequest)
	{
		DesignTimeDocumentContext mainDocContext = (DesignTimeDocumentContext)servletRequest.getAttribute(MAIN_DESIGN_TIME_DOCUMENT_CONTEXT);
		// Inside an include, the request carries the main page's context. Otherwise this context
		// is the main one.
		if (mainDocContext != null)
		{
			return mainDocContext;
		}

		return this;
	}

	/** Save the render future as an attribute so it may be waited for or cancelled */
	void setRenderFuture(Future<?> future)
	{
		setAttribute(RENDER_FUTURE, future);
	}

	/** 
	 * Cancel the current render if it has not started yet.
	 * 
	 */
	void cancelRender()
	{
		Future<?> future = (Future) getAttribute(RENDER_FUTURE);
		if (future != null)
		{
			// Cancelling with false never interrupts a render already running. It only prevents
			// one that has not started.
			future.cancel(false);
		}
	}

	public boolean isRenderCancelled()
	{
		Future<?> future = (Future) getAttribute(RENDER_FUTURE);
		if (future != null)
		{
			return future.isCancelled();
		}
		return false;
	}

	/** Wait for a render to finish.
	 *
	 *   @exception CancellationException a cancellation exception
	 *   @exception InterruptedException an interruption exception
	 *   @exception ExecutionException a render exception
	 */
	void waitForRenderDone() throws CancellationException, InterruptedException, ExecutionException
	{
		Future<?> future = (Future<?>) getAttribute(RENDER_FUTURE);
		if (future != null)
		{
			// This blocks until the stored render finishes and rethrows its cancellation or
			// failure. Without a stored future it returns at once.
			future.get();
		}
	}

	/**
		Render the document for the given servlet request and serlvet response.
		@param servletRequest a servlet request
		@param servletResponse a servlet response
	*/
	public void render(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
	{
		RenderContext renderContext;
		// Reuse the existing render model unless it is invalid
		renderContext = _webApp.getRenderContext(_layoutDocument);
		// An existing model is reused unless it is missing or INVALID. Reusing it resets UPDATED
		// or MULTI_UPDATED back to BUILT, so the next change may again be partially rendered.
		if (renderContext == null || modelState.is(ModelState.INVALID))
		{
			renderContext = buildRenderModel();
			if (renderContext == null)
			{
				return;
			}
		}
		else
		{
			modelState.set(ModelState.BUILT);
		}
		if (Debug.DEBUG_RENDER_MODEL_DUMP)
		{
			// The dump runs before the render, so it shows the model exactly as it will be
			// rendered.
			renderContext.dump("", this, servletRequest);
		}
		try
		{
			// Make the servlet request available without passing it around in the arguments
			setAttribute(HttpServletRequest.class.getName(), servletRequest);

			renderContext.render(this, servletRequest, servletResponse);
		}
		finally
		{
			// The request attribute is always removed, even when rendering throws, so later calls
			// never see an old request.
			removeAttribute(HttpServletRequest.class.getName());
			// Only the main page's context publishes the required render node ids collected during
			// this pass. Included documents rendered inside the same request do not overwrite
			// them.
			if (getMainDesignTimeDocumentContext(servletRequest) == this)
			{
				// Set the current set of required render node ids
				setRequiredRenderNodes();
			}
		}
	}

	/**
	 * Add node information (original source node and an optional identifier
	 * specific to the node that might be required during a render pass)
	 *
	 * @param nodeId The assigned node id.
	 * @param infoCategory The category of info.
	 * @param nodeInfo The info.
	 */
	public void addNodeInfo(String nodeId, Object infoCategory, Object nodeInfo)
	{
		if (_nodeInfo == null)
		{
			_nodeInfo = new HashMap<String, Object>();
		}
		// The key joins the node id and the category with "-". For example, node "n12" with
		// category "src" is stored under "n12-src". An id that contains "-" can therefore produce
		// the same key as another id and category pair.
		_nodeInfo.put(nodeId + _NODEINFO_SEPARATOR + infoCategory.toString(), nodeInfo);
	}

	/**
	 * Get node information (original source node and an optional identifier
	 * specific to the node that might be required during a render pass)
	 *
	 * @param nodeId The assigned node id.
	 * @param infoCategory The category of info.
	 */
	public Object getNodeInfo(String nodeId, Object infoCategory)
	{
		if (_nodeInfo != null)
		{
			return _nodeInfo.get(nodeId + _NODEINFO_SEPARATOR + infoCategory.toString());
		}
		return null;
	}

	/**
		Get the node id associated with a node
		@param jspNode a JSP document node
		@param servletRequest a servlet request
		@return an identifier or <code>null</code> if no id is required
	*/
	public final String getNodeId(Node jspNode, HttpServletRequest servletRequest)
	{
		// First get the node Id from renderer.
		String nodeId = DesignTimeRenderer.INSTANCE.getNodeId(jspNode);

		// The main document context currently being rendered.
		DesignTimeDocumentContext mainDocContext = getMainDesignTimeDocumentContext(servletRequest);

		// If this is an included document being rendered from the main document,
		// a file that was already rendered gets a request specific suffix on its node ids.
		if (mainDocContext != this && mainDocContext.peekRenderContext() != null)
		{
			String fileName = getIdeNode().getLongLabel();

			List renderedFilesList = (List) servletRequest.getSession().getAttribute("renderedFileList");
			// A file already listed in the session's rendered files gets a request-specific suffix
			// on its node ids. For example, "n3" becomes "n3_" followed by the request's address,
			// so repeated includes of one file produce distinct ids.
			if (renderedFilesList != null && renderedFilesList.contains(fileName))
			{
				String suffix = DesignTimeUtil.getAddress(servletRequest);
				nodeId = nodeId + "_" + suffix;
			}
		}
		return nodeId;
	}

	/**
		Get additional ids for this node
		@param nodeId a representative node id
		@return a <code>Collection</code> of <code>String</code>s
	*/
	public Collection<String> getAdditionalIds(String nodeId)
	{
		Collection<String> ids = _extraIds.get(nodeId);
		return ids == null ? Collections.<String>emptyList() : ids;
	}

	/**
		Add an id to the main document context, under the id of the top
		including node when this is an included document.
		@param nodeId an Id
		@param servletRequest a servlet request
	*/
	public void addId(String nodeId, HttpServletRequest servletRequest)
	{
		DesignTimeDocumentContext mainDocContext = getMainDesignTimeDocumentContext(servletRequest);
		// Ids from an included document are recorded in the main context under the id of the
		// outermost including node. They are dropped when that id is unknown.
		if (mainDocContext != this)
		{
			String includeNodeId = mainDocContext.getTopIncludeDocContextNodeId();
			if (includeNodeId != null)
			{
				mainDocContext.addId(includeNodeId, nodeId);
			}
		}
		else
		{
			mainDocContext.addId(nodeId, nodeId);
		}
	}

	/**
		Add an id to a nested UINode
		@param nodeId a UINode Id
		@param extraNodeId an Id
	*/
	void addId(String nodeId, String extraNodeId)
	{
		Set<String> extraIds = _extraIds.get(nodeId);
		if (extraIds == null)
		{
			extraIds = new HashSet<String>();
			_extraIds.put(nodeId, extraIds);
		}

		extraIds.add(extraNodeId);
	}

	/**
	 * Get the bean registered with the context under an id.
	 * @param id a bean id
	 * @return a resolved JavaBean
	 */
	public Object getUseBean(String id)
	{
		// This is a two-step lookup: the id gives the foreign source node, and the node gives the
		// bean. Both addUseBean overloads must have been called for a non-null result.
		Node useBeanForeignSourceNode = _useBeanIdMap.get(id);
		return _useBeanMap.get(useBeanForeignSourceNode);
	}

	/**
	 * Register the foreign source node of a bean id with the context of this document
	 * @param foreignSourceNode a foreign source node, must not be <code>null</code>
	 * @param id a bean id, ignored if <code>null</code>
	 */
	public void addUseBean(Node foreignSourceNode, String id)
	{
		if (foreignSourceNode == null)
		{
			throw new IllegalArgumentException("Foreign source node cannot be null.");
		}
		if (id != null)
		{
			_useBeanIdMap.put(id, foreignSourceNode);
		}
	}

	public void addUseBean(Node foreignSourceNode, Object bean)
	{
		_useBeanMap.put(foreignSourceNode, bean);
	}

	/**
		Push a rendre context onto the stack.
		@param renderContext a render context
		@see #popRenderContext
		@see #peekRenderContext
	*/
	public void pushRenderContext(RenderContext renderContext)
	{
		pushAttribute(RENDER_CONTEXT_STACK_ATTRIBUTE, renderContext);
	}

	/**
		Pop the render context from the stack.
		@see #pushRenderContext
		@see #peekRenderContext
	*/
	public void popRenderContext()
	{
		popAttribute(RENDER_CONTEXT_STACK_ATTRIBUTE);
	}

	/**
		Get the top of the render context stack.
		@return a render context
		@see #pushRenderContext
		@see #popRenderContext
	*/
	public RenderContext peekRenderContext()
	{
		return (RenderContext)peekAttribute(RENDER_CONTEXT_STACK_ATTRIBUTE);
	}

	/**
	 * Get the action node of the top of the render context stack.
	 * @return an action node
	 * @see #peekActionNode(Node)
	 */
	public Node peekActionNode()
	{
		RenderContext renderContext = peekRenderContext();
		if (renderContext != null)
		{
			return renderContext.getActionNode();
		}
		return null;
	}

	/**
	 * Get the parent action node of the supplied node on the render context stack.
	 * @param actionNode a node representing an action object
	 * @return the parent action node
	 * @see #peekActionNode()
	 */
	public Node peekActionNode(Node actionNode)
	{
		ArrayList renderContexts = (ArrayList)getAttribute(RENDER_CONTEXT_STACK_ATTRIBUTE);
		int count = renderContexts.size();
		boolean found = false;
		// The stack is scanned from top to bottom. The first context found below the one holding
		// actionNode is its parent action. Null is returned when actionNode is not on the stack or
		// has no context beneath it.
		for (int i = count; i > 0; )
		{
			RenderContext renderContext = (RenderContext)renderContexts.get(--i);
			Node testNode = renderContext.getActionNode();
			if (testNode == actionNode)
			{
				found = true;
			}
			else if (found)
			{
				// Return first parent action if found
				return testNode;
			}
		}
		return null;
	}

	public void addIncludeURL(URL includeURL)
	{
		if (includeURL == null)
		{
			return;
		}

		RenderContext renderContext = peekRenderContext();
		if (renderContext == null)
		{
			return;
		}

		_includeNodeToURLs.put(renderContext.getNode(), includeURL);
	}

	/**
	 * Returns the Map of Include Node to the URL in the layout
	 *
	 */
	public HashMap<Node, URL> getIncludeNodeToURLs()
	{
		return _includeNodeToURLs;
	}

	public void clearIncludeNodeToURLs()
	{
		_includeNodeToURLs.clear();
	}

}
