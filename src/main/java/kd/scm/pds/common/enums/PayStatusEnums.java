/*
 * Fee payment statuses, each mapped to the one-letter code stored for it and returned by getValue.
 */
package kd.scm.pds.common.enums;

/** Payment status of a fee. */
public enum PayStatusEnums {
    NOPAY("A"), NOCONFIRM("B"), DISCARDED("C"), TERMINATED("D");

    private final String value;

    PayStatusEnums(String value) {
        this.value = value;
    }

    /** @return the stored value */
    public String getValue() {
        return value;
    }
}
