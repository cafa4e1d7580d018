/*
 * Recalculates quote bill total amounts inside the transaction, but only when the operation key is
 * save or audit. For any other key the operation is left unchanged.
 */
package kd.scm.tnd.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.TndQuoteUtil;

import org.apache.commons.lang3.StringUtils;

public class TndTenderQuoteBillSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 准备操作需要加载的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fields = args.getFieldKeys();
        fields.add("project");
    }

    /**
     * 事务开始时执行，保存和审核时重算总金额
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String opKey = args.getOperationKey();
        if (StringUtils.equals(opKey, "save") || "audit".equals(opKey)) {

            DynamicObject[] billObjs = args.getDataEntities();
            // The entity name is read once from the first bill and passed for every bill in the
            // batch, together with that bill's primary key.
            String entityName = billObjs[0].getDataEntityType().getName();
            for (DynamicObject billObj : billObjs) {
                TndQuoteUtil.calcTotalAmount(entityName, SrmCommonUtil.getPkValue(billObj));
            }
        }

    }

}
