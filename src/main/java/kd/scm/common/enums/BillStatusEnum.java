/*
 * Bill statuses, each holding the one-letter code stored for it and returned by getVal.
 */
package kd.scm.common.enums;

/** Bill status. */
public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    /** @return the stored value */
    public String getVal() {
        return value;
    }
}
