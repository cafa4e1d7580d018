/*
 * Rejects the operation when TndApplyUtils.isSupplierAptitude returns aptitude rows for the bill's
 * supplier, listing each row's name and end time in the failure message. A bill with no supplier,
 * or a lookup that returns nothing, passes without changing the context.
 */
package kd.scm.tnd.opplugin.validator;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.tnd.common.util.TndApplyUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @subject 投标大厅供应商报名时，维护资质时，提交校验，资质过期不能报名
 */
public class TndAptitudeExpireValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // getPkValue yields 0 when no supplier is set, and the next check treats that as nothing
        // to validate.
        long supplierId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("supplier"));
        if (supplierId == 0) {
            return;
        }
        // Every row returned here is reported, because the validator applies no filter of its own.
        List<DynamicObject> aptitudes = TndApplyUtils.isSupplierAptitude(Collections.singletonList(supplierId));
        if (CollectionUtils.isEmpty(aptitudes)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (DynamicObject aptitude : aptitudes) {
            // Each row adds a line of the form "name：yyyy-MM-dd HH:mm;" ending in a newline, so
            // two rows give two lines in the message.
            sb.append(aptitude.getString("entry_aptitude.aptitudename"))
                    .append("：")
                    .append(sdf.format(aptitude.getDate("entry_aptitude.dateto")))
                    .append(";\n");
        }

        context.setSucced(false);
        context.setMessage(String.format(
                ResManager.loadKDString("您的这些资质已经过期，不允许投标报名：%1$s。",
                        "TndAptitudeExpireValidator_0", "scm-tnd-opplugin"),
                sb.toString()));
    }

    /**
     * The format is used as a field of this validator instance rather than being created for each
     * call.
     */
    // 时间格式
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
}
