/*
 * Declares the contract for sourcing validators: each checks one bill held in SrcValidatorData and
 * records failure there, and can name the fields it needs loaded beforehand.
 */
package kd.scm.pds.common.validator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/** A sourcing validator registered for an entity operation. */
public interface ISrcValidator extends Serializable {

    /** Checks one bill; a failure sets succed false and a message on the data. */
    void validate(SrcValidatorData data);

    /** The fields the validator needs loaded. */
    default Set<String> getOnPreparePropertys() {
        // The default asks for no extra fields, so a validator reading more fields must override
        // this.
        return Collections.emptySet();
    }
}
