/*
 * Carries one enrollment bill and its result between the enroll facade or handlers and their
 * caller.
 */
package kd.scm.pds.common.enroll;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** The bill of an enrollment step and its outcome. */
public class PdsEnrollContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject billObj;
    /**
     * Starts true, so only a step that fails has to change it.
     */
    private boolean succed = true;
    /**
     * Final and shared: steps append to the same builder rather than replacing it, so messages
     * from several steps collect in order.
     */
    private final StringBuilder message = new StringBuilder();

    /** @return the bill handled */
    public DynamicObject getBillObj() {
        return billObj;
    }

    /** @param billObj the bill handled */
    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    /** @return whether the step succeeded (true until it fails) */
    public boolean isSucced() {
        return succed;
    }

    /** @param succed whether the step succeeded */
    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    /** @return the message, to append to */
    public StringBuilder getMessage() {
        return message;
    }
}
