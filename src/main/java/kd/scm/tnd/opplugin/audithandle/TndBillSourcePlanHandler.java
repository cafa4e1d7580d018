/*
 * On audit only, updates the project's sourcing plan for the bill's node. Quote bills update the
 * QUOTEBILL node, but only in round NEGOTIATE00. Every other entity updates the TENDERBILL node.
 * The plan entry spans from the bill's creation time to its audit date.
 */
package kd.scm.tnd.opplugin.audithandle;

import java.util.Date;

import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsSourcePlanUtils;

/**
 * Description: 更新寻源计划<br>
 * 标准单据审核后更新寻源计划<br>
 *
 */
public class TndBillSourcePlanHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        String entityName = context.getBillObj().getDataEntityType().getName();

        // 如果是单据审核，更新寻源计划
        if ("audit".equals(context.getOperationKey())) {
            if ("tnd_quotebill".equals(entityName)) {
                if (QuoteTurnsEnums.NEGOTIATE00.getValue().equals(context.getBillObj().getString("turns")))
                    updateSourcePlan(context, PdsBizNodeEnums.QUOTEBILL.getId());
            } else {
                updateSourcePlan(context, PdsBizNodeEnums.TENDERBILL.getId());
            }
        }
    }

    /**
     * 更新寻源计划<br>
     * 
     * @param context
     *            上下文
     * @param nodeId
     *            寻源流程节点ID
     */
    public void updateSourcePlan(ExtPluginContext context, long nodeId) {
        long projectId = context.getProjectId();
        Date beginDate = context.getBillObj().getDate("createtime");
        Date endDate = context.getBillObj().getDate("auditdate");
        // When ispuragent is set, the bill's id and entity name are passed along. Otherwise 0 and
        // null are passed in their place.
        if (context.getBillObj().getBoolean("ispuragent"))
            PdsSourcePlanUtils.updatePlan(projectId, nodeId, beginDate, endDate, true,
                SrmCommonUtil.getPkValue(context.getBillObj()), context.getBillObj().getDataEntityType().getName(),
                null);
        else
            PdsSourcePlanUtils.updatePlan(projectId, nodeId, beginDate, endDate, true, 0L, null, null);
    }

}
