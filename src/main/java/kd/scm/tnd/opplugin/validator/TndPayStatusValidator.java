/*
 * Blocks an operation while fee payment for a project is unsettled. The bill is reloaded from the
 * database to find the project and the suppliers to check. Three gates then run in order. First,
 * the project's pay-management bill must be audited when its flow has a pay-management node.
 * Second, a feeway of C020701, or no feeway, ends the check. Third, tnd_payment rows in pending or
 * unconfirmed status fail it. For feeway C020703, the package ids of matching payment rows are
 * also handed back through the context.
 */
package kd.scm.tnd.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PayStatusEnums;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * Srm投标评标_招投标标书服务商网页单据操作：【查看标书】，【下载独立报价文件】，【确认报名】等操作时，判断是否存在已缴费
 * <br>
 * 缴费信息，且存在待缴费，或未确认等状态，不给操作，否则可操作
 * 
 * @subject Srm投标评标_招投标标书服务商网页单据操作：【查看标书】，【下载独立报价文件】，<br>
 *          【确认报名】等操作时，判断是否存在已缴费缴费信息，且存在待缴费，或未确认等状态，不给操作，否则可操作
 */
public class TndPayStatusValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        // An unsaved bill has no primary key to reload by, so it is not checked.
        if (PdsCommonUtils.object2Long(context.getBillObj().getPkValue()) == 0L) {
            return;
        }
        

        DynamicObject obj = BusinessDataServiceHelper.loadSingle(context.getBillObj().getPkValue(),
                context.getBillObj().getDataEntityType().getName());

        // 获取项目id
        DynamicObject projectObj = obj;
        List<Long> supplierList = new ArrayList<>(8);
        // A tnd_apply bill serves as the project itself, and its suppliers are those of the
        // current user's business partners. Any other bill points to its project and carries a
        // single supplier.
        if (context.getBillObj().getDataEntityType().getName().equals("tnd_apply")) {
            supplierList = PdsCommonUtils.getSupplierByUserOfBizPartner();
        }
        else {
            projectObj = obj.getDynamicObject("project");
            supplierList.add(SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier")));
        }
        long projectId = SrmCommonUtil.getPkValue(projectObj);
        //增加判断是否有缴费管理
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(projectId, "src_paymanage");
        //判断缴费管理是否是已审核状态,如果不是审核状态需要提示
        if(PdsFlowConfigUtils.existsSpecificNode(billObj,PdsBizNodeEnums.PAYMANAGE.getValue())){
            // The pay-management bill is loaded by the project's own id, so the two share a
            // primary key.
            if(!billObj.getString("billstatus").equals(BillStatusEnum.AUDIT.getVal())){
                context.setSucced(false);
                context.setMessage(ResManager.loadKDString("当前项目需要缴费，但缴费管理未审核，请先联系采购方审核缴费管理。", "TndPayStatusValidator_8",
                        "scm-tnd-opplugin"));
                return;
            }
        }

        // 获取缴费方式
        String feeway = projectObj.getString("feeway.number");
        if (null == feeway || "C020701".equals(feeway)) {
            return;
        }

        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("supplier", "in", supplierList);

        // 只校验待缴费、已缴费待确认、已作废、已终止缴费
        Set<String> statusSet = PdsCommonUtils.buildSet(PayStatusEnums.NOPAY.getValue(),
                PayStatusEnums.NOCONFIRM.getValue(), PayStatusEnums.DISCARDED.getValue(),
                PayStatusEnums.TERMINATED.getValue());

        // Only four statuses are fetched: the two that block (NOPAY and NOCONFIRM), plus DISCARDED
        // and TERMINATED.
        qfilters.and("paystatus", "in", statusSet);

        if ("biddoc".equals(context.getOperation())) {
            // For the biddoc operation, only payment rows of this fixed fee item count.
            qfilters.and("packfeeitem", "=",
                    Long.parseLong("775219867547625472"));
        }

        DynamicObjectCollection rows = QueryServiceHelper.query("tnd_payment",
                "paystatus,package.id", qfilters.toArray());
        if (null != rows && rows.size() > 0) {
            // 存在待缴费、已缴费待确认的，都是不能下载标书
            if (rows.stream().anyMatch(
                    e -> e.getString("paystatus").equals(PayStatusEnums.NOPAY.getValue()) || e
                            .getString("paystatus").equals(PayStatusEnums.NOCONFIRM.getValue()))) {
                context.setSucced(false);

                if ("biddoc".equals(context.getOperation())) {
                    context.setMessage(ResManager.loadKDString("当前项目需要缴纳标书费后才能查看和下载标书，请先缴纳标书费或待采购方确认后再操作。",
                            "TndPayStatusValidator_10", "scm-tnd-opplugin"));
                }

                else {
                    context.setMessage(ResManager.loadKDString("当前项目未完成缴费，请先缴费或待采购方确认后再操作。",
                            "TndPayStatusValidator_11", "scm-tnd-opplugin"));
                }

            }
            else {
                // Reaching here means every matching row is DISCARDED or TERMINATED, because the
                // filter admits only four statuses and the two blocking ones were ruled out.
                context.setMessage(ResManager.loadKDString("已弃标段的标段，不能再查看附件。",
                        "TndPayStatusValidator_9", "scm-tnd-opplugin"));
            }

            // Package ids are collected from all matching rows whether or not the check failed;
            // duplicates collapse in the set.
            if ("C020703".equals(feeway)) {
                Set<Long> packageIds = rows.stream().map(e -> e.getLong("package.id"))
                        .collect(Collectors.toSet());
                context.setPackageIds(packageIds);
            }
        }
    }
}
