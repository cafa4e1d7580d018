/*
 * Bid opening statuses, not opened and opened, stored as the codes "0" and "1".
 */
package kd.scm.pds.common.enums;

/** Bid opening status. */
public enum BidOpenStatusEnums {
    NOOPEN("0"), OPEN("1");

    private final String value;

    BidOpenStatusEnums(String value) {
        this.value = value;
    }

    /** @return the stored value */
    public String getValue() {
        return value;
    }
}
