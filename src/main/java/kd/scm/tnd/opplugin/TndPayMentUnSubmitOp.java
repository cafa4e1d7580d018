/*
 * Reverses what submit writes. Inside the transaction, each payment bill's pay date is cleared to
 * null and its pay status is reset to NOPAY.
 */
package kd.scm.tnd.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pds.common.enums.PayStatusEnums;

/**
 * 支付单撤销提交时清空支付日期并重置支付状态
 *
 */
public class TndPayMentUnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both fields are loaded so that each bill can be written in beginOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("paydate");
        fieldKeys.add("paystatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] paymentObjs = args.getDataEntities();
        for (DynamicObject paymentObj : paymentObjs) {
            paymentObj.set("paydate", null);
            paymentObj.set("paystatus", PayStatusEnums.NOPAY.getValue());
        }
    }

}
