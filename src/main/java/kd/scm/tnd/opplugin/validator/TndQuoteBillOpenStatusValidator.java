/*
 * Stops an operation on a bid or quote bill based on its project's state. The openstatus codes
 * "9", "A" and "B" each add a fixed message; by its text, these mean decided, archived and
 * terminated. If none applies, it looks up a submitted src_decision record keyed by the project's
 * primary key. Any message fails the check. The check never sets success itself.
 */
package kd.scm.tnd.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 投标模式的（投标/报价单）项目开标状态校验
 */
public class TndQuoteBillOpenStatusValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject projectObj = validatorData.getBillObj()
                .getDynamicObject("project");
        String openStatus = projectObj.getString("openstatus");
        StringBuilder message = new StringBuilder();

        // Any code other than the three listed adds no message and goes on to the decision-bill
        // lookup.
        switch (openStatus) {
            case "9":
                message.append(ResManager.loadKDString("该项目已定标，不允许操作。", "TndQuoteBillOpenStatusValidator_3", "scm-tnd-opplugin", new Object[0]));
                break;
            case "A":
                message.append(ResManager.loadKDString("该项目已归档，不允许操作。", "TndQuoteBillOpenStatusValidator_4", "scm-tnd-opplugin", new Object[0]));
                break;
            case "B":
                message.append(ResManager.loadKDString("该项目已终止，不允许操作。", "TndQuoteBillOpenStatusValidator_5", "scm-tnd-opplugin", new Object[0]));
                break;
            default:
                break;
        }

        // 项目定标单已提交时不允许操作
        if (0 == message.length()) {
            // The query runs only when no status message was added. The filter matches a
            // src_decision whose id equals the project's key and whose status is submitted.
            QFilter qfilters = new QFilter("id", "=", SrmCommonUtil.getPkValue(projectObj));
            qfilters.and("billstatus", "=", BillStatusEnum.SUBMIT.getVal());
            if (QueryServiceHelper.exists("src_decision", qfilters.toArray())) {
                message.append(ResManager.loadKDString("该项目定标单已提交，不允许操作。", "TndQuoteBillOpenStatusValidator_6", "scm-tnd-opplugin", new Object[0]));
            }
        }

        // On pass, the succeed flag keeps whatever value it had before this call.
        if (message.length() > 0) {
            validatorData.setMessage(message.toString());
            validatorData.setSucced(false);
        }
    }
}
