/*
 * Handles the supplier enrollment operation in two steps. Before the transaction, the temporary
 * attachments in each valid bill's enrollbidattach entry are converted to formal ones, and a
 * failed conversion cancels the operation with a localized message. Inside the transaction, each
 * bill goes to PdsEnrollFacade.enrollHandle. The first bill whose context reports failure cancels
 * the operation, has its message logged, and stops the loop.
 */
package kd.scm.tnd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.BizLog;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.enroll.PdsEnrollFacade;

/**
 * 供应商报名的操作插件
 *
 */
public class TndBidenrollOp extends AbstractOperationServicePlugIn {

    /**
     * 操作插件beforeExecuteOperationTransaction事件
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        //报名附件的临时附件转正
        for (ExtendedDataEntity dataEntity : args.getValidExtDataEntities()) {
            DynamicObject billObj = dataEntity.getDataEntity();
            DynamicObjectCollection attachRows = billObj.getDynamicObjectCollection("enrollbidattach");
            // The returned flag is the only failure signal. A false result does not break the
            // loop, so every valid bill is still converted and checked.
            boolean convertStatus = AttachmentUtils.convertTempAttachments(attachRows);
            if (!convertStatus) {
                args.setCancel(true);
                String message = ResManager.loadKDString("临时附件没有转为正式附件，请重新上传或者联系管理员。", "TndBidenrollOp_0", "scm-tnd-opplugin", new Object[0]);
                args.setCancelMessage(message);
                BizLog.log("supplier enroll--" + message + "--" + this.getClass().getName());
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject billObj : args.getDataEntities()) {
            PdsEnrollContext context = PdsEnrollFacade.enrollHandle(billObj);
            // Because of the break below, later bills are not processed and sb holds at most one
            // failure message.
            if (!context.isSucced()) {
                sb
                        .append("supplier enroll")
                        .append("--")
                        .append(context.getMessage().toString())
                        .append("--")
                        .append(this.getClass().getName());
                args.setCancelOperation(true);
                break;
            }
        }
        // Nothing is logged when every bill succeeds, since sb stays empty.
        if (sb.length() > 0) {
            BizLog.log(sb.toString());
        }
    }
}
