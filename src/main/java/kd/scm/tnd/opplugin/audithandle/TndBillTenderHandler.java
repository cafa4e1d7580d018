/*
 * Updates the current supplier's participation records when a bid or quote bill is audited or
 * unaudited. isAllDiscarded runs first and may put isdiscarded=true into the shared parameter map.
 * updateTenderStatus then reads that flag twice: for the project-level src_supplierinvite rows and
 * for the package-level src_bidopensupplier rows. Both passes set the tender and quote flags to
 * the audit flag, stamp or clear the IP and quote date, and mark rows discarded when every list
 * line was discarded. The package pass also records the bidder and attachment counts.
 */
package kd.scm.tnd.opplugin.audithandle;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.tndaudit.ITndBillAuditHandler;
import kd.scm.pds.common.tndaudit.TndBillAuditContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Description: 设置单据相关的供应商<br>
 * 提供在审核和反审核操作定制<br>
 * 1：是否投标<br>
 * 2：是否报价<br>
 * 3：供应商登录IP<br>
 * 4：报价日期<br>
 * 5：是否议价<br>
 * 6：是否弃标<br>
 *
 */
public class TndBillTenderHandler implements ITndBillAuditHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(TndBillAuditContext context) {
        // 判断是否全部弃标，结果写入参数
        isAllDiscarded(context);
        // 项目供应商参与状态
        // 更新项目供应商的参与情况
        updateTenderStatus(context, "src_supplierinvite");
        // 更新包供应商的参与情况
        updateTenderStatus(context, "src_bidopensupplier");
    }

    /**
     * 是否全部弃标，如全部弃标则在参数中标记 isdiscarded
     * 
     * @param context
     *            上下文
     */
    private void isAllDiscarded(TndBillAuditContext context) {
        // Checks this supplier's purchase-list lines in the project, limited to the bill's round
        // for quote bills.
        QFilter qfilters = new QFilter("project", "=", context.getProjectId());
        qfilters.and("supplier", "=", context.getSupplierId());
        // 报价单按轮次过滤
        if ("tnd_quotebill".equals(context.getEntityName())) {
            qfilters.and("turns", "=", context.getBillObj().getString("turns"));
        }
        DynamicObjectCollection rows =
            QueryServiceHelper.query("src_purlistf7", "isdiscarded", qfilters.toArray());
        // The flag is only ever put as true here and never removed. An empty result also sets it,
        // because allMatch is true on an empty stream.
        if (rows.stream().allMatch(e -> e.getBoolean("isdiscarded"))) {
            context.getParamMap().put("isdiscarded", true);
        }
    }

    /**
     * 更新供应商的参与情况<br>
     * 
     * @param context
     *            上下文
     * @param entityName
     *            待更新实体
     */
    protected void updateTenderStatus(TndBillAuditContext context, String entityName) {
        QFilter tenderQFilter = new QFilter("billid", "=", context.getProjectId());
        tenderQFilter.and("supplier", "=", context.getSupplierId());
        // Unless everything was discarded, rows already marked as discarded are left out of the
        // update.
        if (!PdsCommonUtils.object2Boolean(context.getParamMap().get("isdiscarded"))) {
            // 未全部弃标时只更新未弃标的记录
            tenderQFilter.and("isdiscard", "=", "0");
        }
        // 如果是多包，则仅更新这多包的供应商参与情况
        if (context.isMultipackage()) {
            // For multi-package bills only the context's packages are updated.
            tenderQFilter.and("package", "in", context.getPackageIds());
        }

        String billType = context.getBillObj().getDataEntityType().getName();
        boolean isQuoteBill = "tnd_quotebill".equals(billType);

        // 更新项目供应商的参与情况
        DynamicObject[] tenderRows = null;
        // 构造单据级别的附件计数
        int count = 0;
        Map<String, Integer> attachMap = null;
        // Package rows need extra fields and two attachment counts: one count for the whole bill,
        // and a map of per-package purchase-list attachment counts.
        if (entityName.equals("src_bidopensupplier")) {
            tenderRows = BusinessDataServiceHelper.load(entityName,
                "isquote,istender,isnegotiate,supplierip,quotedate,count,count2,bidder,supplier,"
                    + "package,isaptitude,aptitudenote,isdiscard,reason",
                new QFilter[] {tenderQFilter});
            count = AttachmentUtils.getBillAttachCount(billType, context.getProjectId(), context.getSupplierId(), null);
            // 构造清单级别的附件计数
            attachMap = AttachmentUtils.getPurlistAttachCount(context.getProjectId(), context.getSupplierId(), 0L,
                "purlistentry_supfj");
        } else {
            tenderRows = BusinessDataServiceHelper.load(entityName,
                "isquote,istender,isnegotiate,supplierip,quotedate,isaptitude,aptitudenote,isdiscard,reason",
                new QFilter[] {tenderQFilter});
        }
        if (tenderRows == null || tenderRows.length == 0) {
            return;
        }

        // Taken once, so every row of this pass gets the same quote date.
        Date quoteDate = TimeServiceHelper.now();
        for (DynamicObject tenderRow : tenderRows) {
            // Audit sets both flags to true and unaudit sets them to false.
            tenderRow.set("istender", context.isAudit());
            tenderRow.set("isquote", context.isAudit());
            // 弃标处理,供应商全部弃标 进入弃标流程
            if (PdsCommonUtils.object2Boolean(context.getParamMap().get("isdiscarded"))) {
                if (context.isAudit()) {
                    tenderRow.set("isdiscard", true);
                    tenderRow.set("reason", ResManager
                        .loadKDString("该供应商本项目已全部弃标的。", "TndBillTenderHandler_2", "scm-tnd-opplugin", new Object[0]));
                } else {
                    tenderRow.set("isdiscard", false);
                    tenderRow.set("reason", null);
                }
            }

            if (entityName.equals("src_bidopensupplier")) {
                // The bidder is set to the current user first and cleared again below on unaudit.
                tenderRow.set("bidder", RequestContext.get().getCurrUserId());
                tenderRow.set("count", count);
                // The key joins the supplier id and the package id with an underscore, for example
                // "100_200". A package with no entry in the map gets count2 = 0.
                String key = tenderRow.getString("supplier.id") + '_'
                    + tenderRow.getString("package.id");
                if (null != attachMap) {
                    tenderRow.set("count2",
                        attachMap.get(key) == null ? 0 : attachMap.get(key));
                }
                if (!context.isAudit()) {
                    tenderRow.set("bidder", null);
                }
            }

            // The IP is recorded only for supplier front-end submissions, while the quote date is
            // set on every audit. Unaudit also clears the qualification fields.
            if (context.isAudit()) {
                // 供应商前台提交时记录登录IP
                if (PdsCommonUtils.isTnd(
                    PdsCommonUtils.object2String(context.getParamMap().get("appnumber"), ""),
                    RequestContext.get().getUserType())) {
                    tenderRow.set("supplierip", PdsCommonUtils.getLoginIp());
                }
                tenderRow.set("quotedate", quoteDate);
            } else {
                tenderRow.set("supplierip", null);
                tenderRow.set("quotedate", null);
                tenderRow.set("isaptitude", null);
                tenderRow.set("aptitudenote", null);
            }

            // 报价单非首轮时设置是否议价
            if (isQuoteBill && !QuoteTurnsEnums.NEGOTIATE00.getValue().equals(context.getTurns())) {
                tenderRow.set("isnegotiate", context.isAudit());
            }
        }

        PdsCommonUtils.saveDynamicObjects(tenderRows);
    }
}
