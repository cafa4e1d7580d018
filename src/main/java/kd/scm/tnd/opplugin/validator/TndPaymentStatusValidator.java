/*
 * Reports an error on each bill whose stored pay status is anything other than NOPAY. The ids of
 * all bills in the batch go into one query against entityKey, so the stored status decides, not
 * the in-memory one.
 */
package kd.scm.tnd.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.PayStatusEnums;

/**
 * @subject 缴费列表的缴费状态，非待缴费（A）时，都应该无需缴费
 */
public class TndPaymentStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Bills sharing an id collapse into one entry here, but each still gets its own message
        // below.
        Set<Long> pkVals = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billObj = dataEntity.getDataEntity();
            pkVals.add(billObj.getLong("id"));
        }

        QFilter filter = new QFilter("id", "in", pkVals);
        DynamicObjectCollection currObjs = QueryServiceHelper.query(entityKey, "id,paystatus", filter.toArray());

        Set<Long> notToPayStatus = new HashSet<>(8);
        for (DynamicObject obj : currObjs) {
            String payStatus = obj.getString("paystatus");
            // A null or empty stored status also counts as not NOPAY.
            if (!PayStatusEnums.NOPAY.getValue().equals(payStatus)) {
                notToPayStatus.add(obj.getLong("id"));
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billObj = dataEntity.getDataEntity();
            // A bill whose id has no stored row is absent from the set and passes.
            if (notToPayStatus.contains(billObj.getLong("id"))) {
                // 当前缴费状态不是待缴费，无需缴费。
                addMessage(dataEntity,
                        ResManager.loadKDString("当前缴费状态不是待缴费，无需缴费。", "TndPaymentStatusValidator_0",
                                "scm-tnd-opplugin"),
                        ErrorLevel.Error);
            }
        }
    }
}
