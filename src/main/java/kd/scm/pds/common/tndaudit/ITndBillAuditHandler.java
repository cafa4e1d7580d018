package kd.scm.pds.common.tndaudit;

import java.io.Serializable;

/** A step of the audit or unaudit of a quote or tender bill. */
public interface ITndBillAuditHandler extends Serializable {

    /** Handles one bill. */
    void process(TndBillAuditContext context);
}
