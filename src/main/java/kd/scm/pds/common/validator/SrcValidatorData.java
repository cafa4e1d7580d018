/*
 * Carries one bill through the sourcing validators together with the verdict they build.
 * Validators read the bill, operation and entity, and write succed and message. Because succed
 * starts true, a bill counts as passed unless some validator sets it false.
 */
package kd.scm.pds.common.validator;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/** One bill checked by the sourcing validators, and their verdict. */
public class SrcValidatorData implements Serializable {

    /**
     * Needed because instances are serialised along with the validators.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The bill under check, as loaded for the operation.
     */
    private DynamicObject billObj;
    /**
     * The operation key the validators are run for.
     */
    private String operation;
    /**
     * The entity number of the checked bill.
     */
    private String bizObject;
    /**
     * Starts true so that a bill with no failing validator passes.
     */
    private boolean succed = true;
    /**
     * Null until a validator sets it.
     */
    private String message;
    /**
     * The package ids are set from outside; this type only stores them.
     */
    private Set<Long> packageIds;

    /** @return the bill checked */
    public DynamicObject getBillObj() {
        // Returns the same object that was set, not a copy.
        return billObj;
    }

    /** @param billObj the bill checked */
    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    /** @return the operation key */
    public String getOperation() {
        return operation;
    }

    /** @param operation the operation key */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    /** @return the bill's entity number */
    public String getBizObject() {
        return bizObject;
    }

    /** @param bizObject the bill's entity number */
    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    /** @return whether the bill passed (true until a validator fails it) */
    public boolean isSucced() {
        // True unless some validator called setSucced(false).
        return succed;
    }

    /** @param succed whether the bill passed */
    public void setSucced(boolean succed) {
        // A later call with true overwrites an earlier failure, so validators should only set
        // false.
        this.succed = succed;
    }

    /** @return the message of the check */
    public String getMessage() {
        return message;
    }

    /** @param message the message of the check */
    public void setMessage(String message) {
        // Each call replaces the whole message rather than appending to it.
        this.message = message;
    }

    /** @param packageIds the packages the check concerns */
    public void setPackageIds(Set<Long> packageIds) {
        // The set is kept as passed, not copied.
        this.packageIds = packageIds;
    }
}
