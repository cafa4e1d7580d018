/*
 * Sourcing flow nodes, each pairing a numeric node id with the entity number of the bill that node
 * works on.
 */
package kd.scm.pds.common.enums;

/** Business nodes of a sourcing flow: id and entity number. */
public enum PdsBizNodeEnums {
    QUOTEBILL(1L, "tnd_quotebill"), TENDERBILL(2L, "tnd_tenderbill"), PAYMANAGE(3L, "src_paymanage");

    private final long id;
    /**
     * The entity number, e.g. tnd_quotebill for QUOTEBILL.
     */
    private final String value;

    PdsBizNodeEnums(long id, String value) {
        this.id = id;
        this.value = value;
    }

    /** @return the node id */
    public long getId() {
        return id;
    }

    /** @return the node number */
    public String getValue() {
        return value;
    }
}
