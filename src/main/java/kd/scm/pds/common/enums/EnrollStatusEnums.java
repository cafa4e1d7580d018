/*
 * Supplier enrollment statuses; only the unenrolled status, code "A", is defined and read through
 * getValue.
 */
package kd.scm.pds.common.enums;

/** Enrollment status of a supplier. */
public enum EnrollStatusEnums {
    UNENROLL("A");

    private final String value;

    EnrollStatusEnums(String value) {
        this.value = value;
    }

    /** @return the stored value */
    public String getValue() {
        return value;
    }
}
