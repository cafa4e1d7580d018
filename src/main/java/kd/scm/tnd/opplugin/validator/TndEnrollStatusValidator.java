/*
 * Fails the operation for a tnd_apply bill whose enroll status equals UNENROLL. Bills of other
 * entity types, and any other status value, pass without changing the context.
 */
package kd.scm.tnd.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.EnrollStatusEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * Srm投标评标_招投标标书服务商网页单据操作：【确认报名】，【查看标书】，【下载独立报价文件】等操作时，判断是否已报名 <br>
 * 未报名，不给操作，已报名，可操作
 * 
 * @subject Srm投标评标_招投标标书服务商网页单据操作：【确认报名】，<br>
 *          【查看标书】， 【下载独立报价文件】等操作时，判断是否已报名
 */
public class TndEnrollStatusValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        if (!context.getBillObj().getDataEntityType().getName().equals("tnd_apply")) {
            return;
        }
        // Only the exact UNENROLL value blocks the operation; an empty or unknown status is let
        // through.
        if (EnrollStatusEnums.UNENROLL.getValue().equals(context.getBillObj().getString("enrollstatus"))) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("当前项目需要报名后才能查看和下载标书。", "TndEnrollStatusValidator_0",
                    "scm-tnd-opplugin"));
            return;
        }


    }
}
