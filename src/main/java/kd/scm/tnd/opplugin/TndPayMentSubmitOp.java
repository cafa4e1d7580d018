/*
 * On payment bill submit, the pay status and pay date fields are loaded. Inside the transaction,
 * each bill's pay date is set to the current server time and its pay status to NOCONFIRM.
 * TndPaymentStatusValidator is also registered for the operation.
 */
package kd.scm.tnd.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.PayStatusEnums;
import kd.scm.tnd.opplugin.validator.TndPaymentStatusValidator;

/**
 * 支付单提交时设置支付日期和支付状态
 *
 */
public class TndPayMentSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both fields are added to the load list so that beginOperationTransaction can write them
        // on every bill.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("paystatus");
        fieldKeys.add("paydate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] paymentObjs = args.getDataEntities();
        for (DynamicObject paymentObj : paymentObjs) {
            paymentObj.set("paydate", TimeServiceHelper.now());
            paymentObj.set("paystatus", PayStatusEnums.NOCONFIRM.getValue());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TndPaymentStatusValidator());
    }
}
