/*
 * Sets the header fields of the bill in the audit context. Audit stamps the origin, bill date,
 * AUDIT bill status and PROCESSED business status. Unaudit clears the IP, origin and date, and
 * returns the bill to SAVE and PROCESSING. The bill is saved here only when the bidchange
 * parameter is "1".
 */
package kd.scm.tnd.opplugin.audithandle;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.tndaudit.ITndBillAuditHandler;
import kd.scm.pds.common.tndaudit.TndBillAuditContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Description: 设置单据状态<br>
 *
 *
 */
public class TndBillStatusHandler implements ITndBillAuditHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(TndBillAuditContext context) {
        setBillStatus(context);
    }

    /**
     * 设置单据状态<br>
     * 
     * @param context
     *            上下文
     */
    protected void setBillStatus(TndBillAuditContext context) {
        if (context.isAudit()) {
            // 供应商前台提交的单据记录登录IP
            if (PdsCommonUtils.isTnd(PdsCommonUtils.object2String(context.getParamMap().get("appnumber"), ""),
                RequestContext.get().getUserType())) {
                context.getBillObj().set("supplierip", PdsCommonUtils.getLoginIp());
                context.getBillObj().set("origin", "2");
            } else {
                // 线下录入
                context.getBillObj().set("origin", "1");
            }

            context.getBillObj().set("billdate", TimeServiceHelper.now());
            context.getBillObj().set("billstatus", BillStatusEnum.AUDIT.getVal());
            context.getBillObj().set("bizstatus", ProcessStatusEnums.PROCESSED.getValue());
        } else {
            context.getBillObj().set("supplierip", null);
            context.getBillObj().set("origin", null);
            context.getBillObj().set("billdate", null);
            context.getBillObj().set("billstatus", BillStatusEnum.SAVE.getVal());
            context.getBillObj().set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
        }

        // 参数 bidchange 为 1 时保存单据
        if ("1".equals(PdsCommonUtils.object2String(context.getParamMap().get("bidchange"), "0"))) {
            PdsCommonUtils.saveDynamicObjects(context.getBillObj());
        }
    }
}
