/*
 * Fails a bill marked for clarification when any new, non-discarded entry row has a zero or
 * negative value in the price or amount field. That field is chosen from the project's tax type
 * and decision type. The helper method supplies both the field key to compare and the display name
 * used in the message.
 */
package kd.scm.tnd.opplugin.validator;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * srm投标评标_招标评标结果服务端报价单据，提交，审核，操作时，校验【澄清阶段】报价是否>0
 * 
 * @subject srm投标评标_招标评标结果服务端报价单据，提交，审核，操作时，校验【澄清阶段】报价是否>0
 */
public class TndPriceClarifyValidator implements ISrcValidator {

    private static final long serialVersionUID = 8460831337812415389L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        if (!srcValidatorData.getBillObj().getBoolean("isclarify")) {
            return;
        }
        DynamicObjectCollection rows = srcValidatorData.getBillObj()
                .getDynamicObjectCollection("entryentity");

        // With no entry rows there is nothing to compare, so the bill passes.
        if (null == rows || rows.size() == 0) {
            return;
        }

        Map<String, String> fieldNameMap = getMustInputPriceOrAmountField(srcValidatorData);

        // Example: a row with isnew true, isdiscarded_new false and a value of 0 or -1 fails. The
        // same row with isdiscarded_new true, or with isnew false, is skipped.
        boolean isZero = rows
                .stream().anyMatch(e -> e.getBoolean("isnew") && !e
                        .getBoolean("isdiscarded_new")
                        && e.getBigDecimal(fieldNameMap.get("fieldid"))
                                .compareTo(BigDecimal.ZERO) <= 0);// 澄清阶段报价/总价不大于0

        if (isZero) {
            srcValidatorData.setMessage(String.format(
                    ResManager.loadKDString(
                            "需要澄清，且“确认弃标的”的状态为否时，%1$s 不允许为0。",
                            "TndPriceClarifyValidator_0", "scm-tnd-opplugin"),
                    fieldNameMap.get("fieldname")));
            srcValidatorData.setSucced(false);
            return;
        }
    }

    /**
     * 根据项目的含税类型、决策方式，返回需要校验的单价或总价。
     */
    private Map<String, String> getMustInputPriceOrAmountField(SrcValidatorData srcValidatorData) {
        String taxType = srcValidatorData.getBillObj().getString("project.taxtype");
        String decisionType = srcValidatorData.getBillObj().getString("project.decisiontype");
        // validate reads the map under two keys: "fieldid" for the entry field compared and
        // "fieldname" for the text inserted into the message.
        return PdsCommonUtils.getMustInputPriceOrAmountField(taxType, decisionType, "", "_new");
    }
}
