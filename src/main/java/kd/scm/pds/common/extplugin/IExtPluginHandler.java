/*
 * Contract of the handlers run by PdsExtPluginOp and executeExtplugin; by default a handler asks
 * for no extra fields to be loaded.
 */
package kd.scm.pds.common.extplugin;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/** An extension handler registered under a name. */
public interface IExtPluginHandler extends Serializable {

    /** Handles one bill. */
    void process(ExtPluginContext context);

    /** The fields the handler needs loaded. */
    default Set<String> getOnPreparePropertys() {
        return Collections.emptySet();
    }
}
