package oracle.jdevimpl.webapp.design.support.wrappers;

import org.apache.bcel.generic.ClassGen;

/**
 * Allow custom alteration/extension of heap generated wrappers
 *
 */
public interface ClassExtender {
    /**
     * Alters or extends the given generated class.
     *
     * @param classGen the intermediate class byte code
     */
    public void extendClass(ClassGen classGen);
}
