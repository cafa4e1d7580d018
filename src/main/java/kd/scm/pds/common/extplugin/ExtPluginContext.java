/*
 * Holds one bill, the operation, project and entity it is handled under, and a free parameter map,
 * for IExtPluginHandler implementations. Callers fill it through the setters before running
 * handlers.
 */
package kd.scm.pds.common.extplugin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** The bill and parameters passed to extension handlers. */
public class ExtPluginContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject billObj;
    private String operationKey;
    /**
     * Stays 0 unless a caller sets it; PdsExtPluginOp does not set it.
     */
    private long projectId;
    private String entityId;
    /**
     * Final and created here, so handlers given the same context share one map and can pass values
     * through it.
     */
    private final Map<String, Object> paramMap = new HashMap<>();

    /** @return the bill handled */
    public DynamicObject getBillObj() {
        return billObj;
    }

    /** @param billObj the bill handled */
    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    /** @return the operation key */
    public String getOperationKey() {
        return operationKey;
    }

    /** @param operationKey the operation key */
    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** @return the project id */
    public long getProjectId() {
        return projectId;
    }

    /** @param projectId the project id */
    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    /** @param entityId the entity the handlers work on */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** @return the parameters (never null) */
    public Map<String, Object> getParamMap() {
        return paramMap;
    }
}
