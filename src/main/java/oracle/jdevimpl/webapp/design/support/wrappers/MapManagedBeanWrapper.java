package oracle.jdevimpl.webapp.design.support.wrappers;

import java.util.HashMap;

/**
 * Base Heap Generated Map Wrapper.
 *
 */
public class MapManagedBeanWrapper extends HashMap<Object, Object> {
}
