package oracle.jdevimpl.webapp.design.support.wrappers;

import java.util.ArrayList;

/**
 * Base Heap Generated List Wrapper.
 */
public class ListManagedBeanWrapper extends ArrayList<Object> {
}
