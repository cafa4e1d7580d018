/*
 * Purchase-list row results; only the losing result, code "2", is defined and read through
 * getValue.
 */
package kd.scm.pds.common.enums;

/** Result of a purchase-list row. */
public enum ResultStatusEnums {
    LOSE("2");

    private final String value;

    ResultStatusEnums(String value) {
        this.value = value;
    }

    /** @return the stored value */
    public String getValue() {
        return value;
    }
}
