/*
 * Carries one quote or tender bill through the steps of its audit or unaudit, along with the id
 * sets, package state and component data the steps compute and pass on. Its derived getters read
 * the bill directly, so the bill must be set before any of them is called. The id sets and the
 * negotiation map start empty and can be replaced through setters. paramMap and the two component
 * maps are fixed and only filled in place.
 */
package kd.scm.pds.common.tndaudit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.util.PdsCommonUtils;

/** A quote or tender bill under audit or unaudit, with what the audit steps share. */
public class TndBillAuditContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject billObj;
    private String operationKey;
    private final Map<String, Object> paramMap = new HashMap<>();
    /**
     * The four id sets start empty rather than null, so callers can iterate them before any setter
     * runs.
     */
    private Set<Long> entryIds = new HashSet<>();
    private Set<Long> srcEntryIds = new HashSet<>();
    private Set<Long> purlistIds = new HashSet<>();
    private Set<Long> packageIds = new HashSet<>();
    private String compKey;
    private int packageOpenType;
    private Map<Long, DynamicObject> negId_QuoteMap = new HashMap<>();
    /**
     * Final: steps fill it in place, and every step sees the same map.
     */
    private final Map<String, DynamicObject> compKey_compObjMap = new HashMap<>();
    /**
     * Per component key, the fields to write back; filled in place like the map above.
     */
    private final Map<String, List<String>> compKey_compConfigMap = new HashMap<>();

    /** @return the bill */
    public DynamicObject getBillObj() {
        return billObj;
    }

    /** @param billObj the bill */
    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    /** @param operationKey the operation key */
    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** @return whether the operation is "audit" */
    public boolean isAudit() {
        // Any other key, and a key never set, gives false.
        return "audit".equals(operationKey);
    }

    /** @return the parameters (never null) */
    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    /** @return the bill's entity number */
    public String getEntityName() {
        // Throws NullPointerException if called before setBillObj; the same holds for the getters
        // below that read the bill.
        return billObj.getDataEntityType().getName();
    }

    /** @return the id of the bill's project, 0 when unset */
    public long getProjectId() {
        // Goes through object2Long, so an unset project gives 0 and non-numeric id text throws.
        return PdsCommonUtils.object2Long(billObj.get("project.id"));
    }

    /** @return the id of the bill's supplier, 0 when unset */
    public long getSupplierId() {
        return PdsCommonUtils.object2Long(billObj.get("supplier.id"));
    }

    /** @return the bill's turns */
    public String getTurns() {
        return billObj.getString("turns");
    }

    /** @return the open type: a quote bill's own, else its project's; "" when unset */
    public String getOpenType() {
        // A tnd_quotebill reads its own opentype field, and any other bill reads project.opentype.
        // For example, a tender bill whose project has opentype null returns "".
        String openType = "tnd_quotebill".equals(getEntityName()) ? billObj.getString("opentype")
            : billObj.getString("project.opentype");
        return openType == null ? "" : openType;
    }

    /** @return whether the project is managed by packages (managetype "2") */
    public boolean isMultipackage() {
        // Any other managetype, including null, gives false.
        return "2".equals(billObj.getString("project.managetype"));
    }

    /** @return the ids of the bill's purchase-list rows */
    public Set<Long> getEntryIds() {
        return entryIds;
    }

    /** @param entryIds the ids of the bill's purchase-list rows */
    public void setEntryIds(Set<Long> entryIds) {
        // Replaces the set itself, so a set fetched earlier through getEntryIds no longer reflects
        // the context.
        this.entryIds = entryIds;
    }

    /** @return the ids of the rows the bill's rows come from */
    public Set<Long> getSrcEntryIds() {
        return srcEntryIds;
    }

    /** @param srcEntryIds the ids of the rows the bill's rows come from */
    public void setSrcEntryIds(Set<Long> srcEntryIds) {
        this.srcEntryIds = srcEntryIds;
    }

    /** @param purlistIds the ids of the purchase lists of the bill's rows */
    public void setPurlistIds(Set<Long> purlistIds) {
        this.purlistIds = purlistIds;
    }

    /** @return the ids of the packages of the bill's rows */
    public Set<Long> getPackageIds() {
        return packageIds;
    }

    /** @param packageIds the ids of the packages of the bill's rows */
    public void setPackageIds(Set<Long> packageIds) {
        this.packageIds = packageIds;
    }

    /** @return the component being handled */
    public String getCompKey() {
        return compKey;
    }

    /** @param compKey the component being handled */
    public void setCompKey(String compKey) {
        this.compKey = compKey;
    }

    /** @return the package open change: 1 opened, 2 closed, 0 none */
    public int getPackageOpenType() {
        // Starts at 0, meaning no change, until a step sets it.
        return packageOpenType;
    }

    /** @param packageOpenType the package open change */
    public void setPackageOpenType(int packageOpenType) {
        this.packageOpenType = packageOpenType;
    }

    /** @return the bill's rows by the id of the negotiation row they come from */
    public Map<Long, DynamicObject> getNegId_QuoteMap() {
        return negId_QuoteMap;
    }

    /** @param negId_QuoteMap the bill's rows by the id of the negotiation row they come from */
    public void setNegId_QuoteMap(Map<Long, DynamicObject> negId_QuoteMap) {
        this.negId_QuoteMap = negId_QuoteMap;
    }

    /** @return the bill's component data by component key */
    public Map<String, DynamicObject> getCompKey_compObjMap() {
        return compKey_compObjMap;
    }

    /** @return the write-back fields by component key */
    public Map<String, List<String>> getCompKey_compConfigMap() {
        return compKey_compConfigMap;
    }
}
