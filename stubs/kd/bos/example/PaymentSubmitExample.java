/*
 * Stand-in for the host platform: an example run. It saves one payment bill, submits it through
 * the host's operation call and prints the result and the stored bill.
 */
package kd.bos.example;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Submits a payment in status A.
 */
public final class PaymentSubmitExample {

    private PaymentSubmitExample() {
    }

    public static void main(String[] args) {
        DynamicObject payment = BusinessDataServiceHelper.newDynamicObject("tnd_payment");
        payment.set("billno", "PAY-0001");
        payment.set("paystatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {payment});

        OperationResult result = OperationServiceHelper.executeOperate("submit", "tnd_payment",
                new Object[] {payment.getPkValue()}, OperateOption.create());
        System.out.println("submit succeeded: " + result.isSuccess() + " " + result.getMessages());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(payment.getPkValue(), "tnd_payment");
        System.out.println("stored tnd_payment " + stored.getPkValue() + ": billno=" + stored.getString("billno")
                + ", billstatus=" + stored.getString("billstatus") + ", paystatus=" + stored.getString("paystatus")
                + ", paydate=" + stored.getDate("paydate"));
    }
}
