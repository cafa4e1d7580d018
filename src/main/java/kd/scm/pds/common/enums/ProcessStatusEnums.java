/*
 * Bill processing statuses, processing and processed, each returning its stored one-letter code
 * through getValue.
 */
package kd.scm.pds.common.enums;

/** Processing status of a bill. */
public enum ProcessStatusEnums {
    PROCESSING("A"), PROCESSED("B");

    private final String value;

    ProcessStatusEnums(String value) {
        this.value = value;
    }

    /** @return the stored value */
    public String getValue() {
        return value;
    }
}
