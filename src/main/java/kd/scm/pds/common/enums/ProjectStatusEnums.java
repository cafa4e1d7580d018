/*
 * Statuses shared by projects and purchase-list rows, each holding its stored one-character code,
 * from "3" to "7" or "C".
 */
package kd.scm.pds.common.enums;

/** Status of a project or of a purchase-list row. */
public enum ProjectStatusEnums {
    TOQUOTE("3"), QUOTED("4"), OPENED("5"), DISCARDED("7"), INVALID("C");

    private final String value;

    ProjectStatusEnums(String value) {
        this.value = value;
    }

    /** @return the stored value */
    public String getValue() {
        return value;
    }
}
