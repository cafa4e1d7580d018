/*
 * Negotiation types ONLINE and ONLINE_VIE, stored as "1" and "2" and read through getValue.
 */
package kd.scm.pds.common.enums;

/** Negotiation type. */
public enum SrcNegotiatetypeEnums {
    ONLINE("1"), ONLINE_VIE("2");

    private final String value;

    SrcNegotiatetypeEnums(String value) {
        this.value = value;
    }

    /** @return the stored value */
    public String getValue() {
        return value;
    }
}
