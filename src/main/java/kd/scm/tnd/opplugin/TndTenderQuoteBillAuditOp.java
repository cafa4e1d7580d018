/*
 * Runs quote bill audit through extension plugins at three points. Inside the transaction, each
 * bill gets a TndBillAuditContext carrying the bill, the operation key and two app parameters.
 * TndBillAuditUtils fills this context through getQuoteBillInfo and then getNegId_QuoteMap. The
 * context then goes to each ITndBillAuditHandler in the order the factory returns them. At
 * transaction end, and again after commit, afterAuditHandle builds an ExtPluginContext for each
 * bill and runs the after-audit plugins. The post-commit run uses the _afterTX plugin name.
 */
package kd.scm.tnd.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.tndaudit.ITndBillAuditHandler;
import kd.scm.pds.common.tndaudit.TndBillAuditContext;
import kd.scm.tnd.opplugin.audithandle.TndBillAuditUtils;

/**
 * 报价单审核
 *
 */
public class TndTenderQuoteBillAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 准备操作需要加载的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // These fields, including the tplentry subfields, are loaded on the bills so the audit
        // context and afterAuditHandle can read them. project supplies the project id and, for
        // bills that are not tnd_quotebill, project.opentype.
        List<String> fields = args.getFieldKeys();
        fields.add("project");
        fields.add("suppliertype");
        fields.add("supplier");
        fields.add("opentype");
        fields.add("template");
        fields.add("supplierip");
        fields.add("iscompete");
        fields.add("isfinish");
        fields.add("turns");// 轮次
        fields.add("bizstatus");
        fields.add("billdate");
        fields.add("deadline");
        fields.add("istender");
        fields.add("isquote");
        fields.add("isneedbiddoc");
        fields.add("ispuragent");
        fields.add("tplentry");
        fields.add("number");
        fields.add("origin");

        fields.add("tplentry.tmp_component");
        fields.add("tplentry.tmp_bizobject");
        fields.add("tplentry.tmp_template");
        fields.add("tplentry.srctplid");
    }

    /**
     * 事务开始时执行
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            TndBillAuditContext context = new TndBillAuditContext();
            context.setBillObj(billObj);
            context.setOperationKey(args.getOperationKey());
            // Each parameter falls back to its given default when the operation option does not
            // define it, for example appnumber falls back to tnd. afterAuditHandle sets the same
            // two parameters, so both places must change together.
            context.getParamMap().put("appnumber", getOption().getVariableValue("appnumber", "tnd"));
            context.getParamMap().put("currbizappid", getOption().getVariableValue("currbizappid", "0DUMFA=HL9S1"));
            // Both utility calls run before doAuditOperation because they fill the context that is
            // then handed to the handlers.
            TndBillAuditUtils.getQuoteBillInfo(context);
            TndBillAuditUtils.getNegId_QuoteMap(context);
            doAuditOperation(context);
        }

    }

    /**
     * @param context
     */
    private void doAuditOperation(TndBillAuditContext context) {
        // Handlers are looked up by the interface's simple name. With an empty list, the audit
        // does nothing beyond building the context.
        List<ITndBillAuditHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ITndBillAuditHandler.class.getSimpleName(), null);
        for (ITndBillAuditHandler handler : handlers) {
            handler.process(context);
        }
    }

    /**
     * 事务结束时执行
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            // An empty suffix selects the plugin name ITndBillAfterAuditHandler, which runs while
            // the transaction is still open.
            afterAuditHandle(billObj, args.getOperationKey(), "");
        }
    }

    /**
     * 操作事务提交后执行的方法
     *
     * @param args
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            // The suffix makes the name ITndBillAfterAuditHandler_afterTX, a separate plugin set
            // that runs after the transaction has committed.
            afterAuditHandle(billObj, args.getOperationKey(), "_afterTX");
        }
    }

    /**
     * @param billObj
     * @param opKey
     * @param subfix       扩展插件名后缀
     */
    private void afterAuditHandle(DynamicObject billObj, String opKey, String subfix) {
        ExtPluginContext context = new ExtPluginContext();
        String openType = null;
        // A tnd_quotebill holds opentype directly. Any other entity type reads it through its
        // project reference.
        if ("tnd_quotebill".equals(billObj.getDataEntityType().getName())) {
            openType = billObj.getString("opentype");
        } else {
            openType = billObj.getString("project.opentype");
        }
        // Only when opentype is 9 is the entity id set to src_compare. In every other case it is
        // left unset on the context.
        if ("9".equals(openType)) {
            context.setEntityId("src_compare");
        }
        context.setProjectId(SrmCommonUtil.getPkValue(billObj.getDynamicObject("project")));
        context.setBillObj(billObj);
        context.setOperationKey(opKey);
        context.getParamMap().put("appnumber", getOption().getVariableValue("appnumber", "tnd"));
        context.getParamMap().put("currbizappid", getOption().getVariableValue("currbizappid", "0DUMFA=HL9S1"));
        doAfterAuditHandle(context, subfix);
    }

    private void doAfterAuditHandle(ExtPluginContext context, String subfix) {
        ExtPluginFactory.executeExtplugin("ITndBillAfterAuditHandler" + subfix, context, true);
    }
}
