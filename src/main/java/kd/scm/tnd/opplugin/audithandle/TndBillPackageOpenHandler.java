/*
 * Runs while a bid or quote bill is being audited, and only when the context's open type is "9".
 * It first recounts the bids on the project's bid-open record and stores in the context whether
 * the open status changed. When the status changed, it rewrites the qualification, technical and
 * business open flags, dates and users on the package bid-open rows. It also rewrites the
 * supplier-open rows, but only when the flow configuration enables isopenbysupplier. For quote
 * bills, only round NEGOTIATE00 reaches the package step.
 */
package kd.scm.tnd.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.tndaudit.ITndBillAuditHandler;
import kd.scm.pds.common.tndaudit.TndBillAuditContext;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Description: 设置单据标准单据相关流程的各个环节的是否开标\开标日期\开标人的默认值<br>
 * 1：设置项目各个环节的开标状态<br>
 * 2：设置项目各个包各个环节开标状态<br>
 *
 */
public class TndBillPackageOpenHandler implements ITndBillAuditHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(TndBillAuditContext context) {
        // 开标方式不是 9 的，不处理
        if (!context.getOpenType().equals("9")) {
            return;
        }

        // Runs before the round check, so the project record's bid count is refreshed on every
        // round. It must come first because it sets the package open type that is read below.
        setProjectOpenStatus(context);
        // 如果不是第一次报价，不处理
        if (context.getEntityName().equals("tnd_quotebill")
            && !context.getTurns().equals(QuoteTurnsEnums.NEGOTIATE00.getValue())) {
            return;
        }

        // 开标
        if (context.getPackageOpenType() > 0) {
            setPackageOpenStatus(context, "src_bidopenpackage");

            long sourceFlowId = SrmCommonUtil
                .getPkValue(context.getBillObj().getDynamicObject("project").getDynamicObject("srctype"));

            // Looks up the isopenbysupplier parameter in pds_flowconfig, using the project's
            // source type as the flow id and the project id.
            boolean isOpenBySupplier = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
                "pds_flowconfig", sourceFlowId, "isopenbysupplier", false,
                SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("project"))));
            // 供应商开标时才设置供应商参与情况的开标状态
            if (isOpenBySupplier) {
                setPackageOpenStatus(context, "src_supplieropen");
            }
        }
    }

    /**
     * 设置项目开标单的开标状态及投标数<br>
     * 
     * @param context
     *            上下文
     */
    protected void setProjectOpenStatus(TndBillAuditContext context) {
        // The bid-open record is loaded with the project id as its key. A project without one is
        // skipped, and the context's package open type is left unchanged.
        DynamicObject openBillObj =
            BusinessDataServiceHelper.loadSingle(context.getProjectId(), "src_bidopen_open");
        if (null == openBillObj) {
            return;
        }

        // The bid count decides the direction. For example, a count of 3 on a record that is not
        // open opens it, and a count of 0 on an open record reverts it. Any other combination only
        // refreshes bidcount.
        int bidCount = TndBillAuditUtils.calcBidCount(context, openBillObj);

        String openStatus = openBillObj.getString("openstatus");

        // 从未开标到开标
        if (bidCount > 0 && !openStatus.equals(BidOpenStatusEnums.OPEN.getValue())) {
            // 从未开标到开标
            context.setPackageOpenType(1);
            openBillObj.set("openstatus", BidOpenStatusEnums.OPEN.getValue());
        }
        // 从开标到未开标
        else if (bidCount == 0 && !openStatus.equals(BidOpenStatusEnums.NOOPEN.getValue())) {
            context.setPackageOpenType(2);
            openBillObj.set("openstatus", BidOpenStatusEnums.NOOPEN.getValue());
        }

        // bidcount is written and the record is saved even when the status did not change.
        openBillObj.set("bidcount", bidCount);

        PdsCommonUtils.saveDynamicObjects(openBillObj);
    }

    /**
     * 设置项目各个包各个环节开标状态<br>
     * 
     * @param context
     *            上下文
     * @param entityName
     *            标准单据流程节点标识
     */
    protected void setPackageOpenStatus(TndBillAuditContext context, String entityName) {
        String selectFields = "istecopen,tecopendate,tecopenuser,isbizopen,bizopendate,bizopenuser,"
            + "isaptopen,aptopendate,aptopenuser";
        QFilter qfilter = new QFilter("billid", "=", context.getProjectId());
        // Loads every row of the given entity whose billid is the project id, with only the nine
        // stage fields.
        DynamicObject[] packageObjs = BusinessDataServiceHelper.load(entityName, selectFields, qfilter.toArray());

        for (DynamicObject packageObj : packageObjs) {
            // 开标
            if (context.getPackageOpenType() == 1) {
                packageObj.set("isaptopen", "1");
                packageObj.set("aptopendate", TimeServiceHelper.now());
                packageObj.set("aptopenuser", null);
                packageObj.set("istecopen", "1");
                packageObj.set("tecopendate", TimeServiceHelper.now());
                packageObj.set("tecopenuser", null);
                packageObj.set("isbizopen", "1");
                packageObj.set("bizopendate", TimeServiceHelper.now());
                packageObj.set("bizopenuser", null);
            }
            // 未开标
            else {
                packageObj.set("isaptopen", "0");
                packageObj.set("aptopendate", null);
                packageObj.set("aptopenuser", null);
                packageObj.set("istecopen", "0");
                packageObj.set("tecopendate", null);
                packageObj.set("tecopenuser", null);
                packageObj.set("isbizopen", "0");
                packageObj.set("bizopendate", null);
                packageObj.set("bizopenuser", null);
            }
        }

        PdsCommonUtils.saveDynamicObjects(packageObjs);
    }
}
