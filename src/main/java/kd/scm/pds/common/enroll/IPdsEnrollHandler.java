package kd.scm.pds.common.enroll;

import java.io.Serializable;

/** A handler of a supplier's enrollment documents. */
public interface IPdsEnrollHandler extends Serializable {

    /** Handles one bill; a failure sets succed false and a message on the context. */
    void process(PdsEnrollContext context);
}
