/*
 * Computes metadata keys for OContent and DOM nodes. Between start and stop, it stores each key in
 * a WeakHashMap keyed by the node, so an entry goes away once its node is collected. Outside that
 * window, every call computes the key fresh.
 */
package oracle.jdevimpl.webapp.model.content;

import java.util.WeakHashMap;

import oracle.jdevimpl.webapp.model.content.dom.OContent;

import org.w3c.dom.Node;

/**
 * Caches metadata keys of nodes while started.
 */
public class MetadataKeyProviderCache {
    public static Object getContentMetadataKey (OContent node) {
        if (!m_Started) {
            return _getContentMetadataKey(node);
        }
        Object key = m_Keys.get(node);
        // A null key is stored, but the next lookup recomputes it.
        if (key == null) {
            key = _getContentMetadataKey(node);
            m_Keys.put(node, key);
        }
        return key;
    }

    public static Object getContentMetadataKey (Node node) {
        if (!m_Started) {
            return _getContentMetadataKey(node);
        }
        Object key = m_Keys.get(node);
        if (key == null) {
            key = _getContentMetadataKey(node);
            m_Keys.put(node, key);
        }
        return key;
    }

    public static void start() {
        // A second start keeps the existing cache.
        if (m_Started) return;
        m_Keys = new WeakHashMap(20);
        m_Started = true;
    }

    public static void stop() {
        if (!m_Started) return;
        m_Started = false;
        // Dropping the map discards all cached keys.
        m_Keys = null;
    }

    private static Object _getContentMetadataKey (OContent node) {
        return MetadataUtils.getContentMetadataKey(node);
    }

    private static Object _getContentMetadataKey (Node node) {

        // DOM nodes use getNodeId from the metadata package's MetadataUtils, not the helper in
        // this package.
        return oracle.jdevimpl.webapp.metadata.MetadataUtils.getNodeId(node);
    }

    private static boolean m_Started;
    private static WeakHashMap m_Keys;
}
