package oracle.jdevimpl.webapp.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JComponent;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.DynamicMenuListener;
import oracle.ide.view.View;
import oracle.jdevimpl.webapp.editor.WebAppEditor;

/**
 * Registers one dynamic menu listener with the main window while at least one provider is present,
 * and merges the menu items of all providers.
 */
public class DynamicMenuListenerManager {

	private static DynamicMenuListenerManager m_Singleton;
	private ArrayList m_Providers;
	public interface DynamicMenuItemsProvider {

		/**
		 * Gathers the dynamic menu items contributed for the given editor.
		 * 
		 * @param view
		 *            the web app editor in the current context
		 * @param context
		 *            the current context
		 * @return the menu components, or null if none
		 */
		Collection gatherDynamicActions(WebAppEditor view, Context context);

	}

	/**
	 * A singleton instance of DynamicMenuListenerManager is tracked.
	 * 
	 * @return the shared instance
	 */
	public static DynamicMenuListenerManager getInstance() {

		// Lazy creation without locking; the result is only a single instance if calls come from
		// one thread.
		if (m_Singleton == null) {
			m_Singleton = new DynamicMenuListenerManager();
		}
		return m_Singleton;
	}

	/**
	 * Adds a provider; the menu listener is registered when the first one is
	 * added.
	 * 
	 * @param provider
	 *            the provider to add
	 */
	public void addProvider(DynamicMenuItemsProvider provider) {
		if (m_Providers == null) {
			m_Providers = new ArrayList();
		}

		// Adding the same provider twice keeps one entry.
		if ( !m_Providers.contains(provider)) {
			m_Providers.add(provider);
		}

		// Registration happens when the count reaches exactly one. A repeated add of the sole
		// provider therefore registers again.
		if (m_Providers.size() == 1) {
			register();
		}
	}

	/**
	 * Removes a provider; the menu listener is unregistered when none remain.
	 * 
	 * @param provider
	 *            the provider to remove
	 */
	public void removeProvider(DynamicMenuItemsProvider provider) {
		if (m_Providers == null) {
			return;
		}

		m_Providers.remove(provider);

		// Removing a provider that was never added still unregisters when the list is empty.
		if (m_Providers.size() == 0) {
			unregister();
		}

	}

	private DynamicMenuListenerManager() {}

	private void register() {
		// With no main window, nothing is registered or unregistered.
		if (Ide.getMainWindow() != null) {
			// Register the DynamicMenuListener.
			Ide.getMainWindow().addDynamicMenuListener(m_DynamicMenuListener);
		}
	}

	private void unregister() {
		if (Ide.getMainWindow() != null) {
			// Deregister the DynamicMenuListener.
			Ide.getMainWindow().removeDynamicMenuListener(m_DynamicMenuListener);
		}
	}

	/**
	 * Collects the menu items of all providers when the context view is a
	 * web app editor.
	 * 
	 * @param context
	 *            the current context
	 * @return the collected menu components
	 */
	private JComponent[] gatherDynamicActions(Context context) {
		// Items are offered only for a WebAppEditor view; every other view gets an empty array,
		// never null.
		if (context.getView() == null) return new JComponent[0];
		View view = context.getView();
		if (!(view instanceof WebAppEditor)) return new JComponent[0];

		Collection actions = new LinkedList();
		WebAppEditor editor = (WebAppEditor) view;
		// Providers are asked in the order they were added, and the items are concatenated in that
		// order. Null results are skipped.
		for (int i = 0; i < m_Providers.size(); i++) {
			Collection newActions = ((DynamicMenuItemsProvider) m_Providers.get(i)).gatherDynamicActions(editor,context);
			if (newActions != null) {
				actions.addAll(newActions);
			}
		}

		JComponent[] commands = new JComponent[actions.size()];
		actions.toArray(commands);
		return commands;
	}

	private DynamicMenuListener m_DynamicMenuListener = new DynamicMenuListener() {

		public JComponent[] gatherDynamicActions(Context context)
		{
			return DynamicMenuListenerManager.this.gatherDynamicActions(context);
		}
	};

}
