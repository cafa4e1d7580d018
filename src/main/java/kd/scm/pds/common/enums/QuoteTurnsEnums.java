/*
 * Quote turns; only NEGOTIATE00, stored as "1", is defined and read through getValue.
 */
package kd.scm.pds.common.enums;

/** Quote turns. */
public enum QuoteTurnsEnums {
    NEGOTIATE00("1");

    private final String value;

    QuoteTurnsEnums(String value) {
        this.value = value;
    }

    /** @return the stored value */
    public String getValue() {
        return value;
    }
}
