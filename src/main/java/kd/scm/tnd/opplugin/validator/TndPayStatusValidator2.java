/*
 * Fails the biddoc operation on a tnd_apply bill when its project charges one of two fixed fee
 * items and no tnd_payment row exists for the project. The fee configuration is read from
 * src_paymanage_cfg by the bill's own id. A missing configuration, or feeway C020701, skips the
 * check.
 */
package kd.scm.tnd.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 供应商 报名操作后，下载标书之前进行校验标书费缴纳状态
 * 
 * @subject 供应商报名操作后，下载标书之前进行校验标书费缴纳状态
 */
public class TndPayStatusValidator2 implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        // 判断当前操作是否查看招标文件
        if (!"biddoc".equals(context.getOperation())) {
            return;
        }

        // 判断单据是否为投标文件
        if (null == context.getBillObj() || !context.getBillObj().getDataEntityType().getName()
                .equals("tnd_apply")) {
            return;
        }

        // The apply bill's primary key is used both as the configuration id and as the project in
        // the payment query.
        long projectId = PdsCommonUtils.getPkValue(context.getBillObj());

        QFilter qfilters = new QFilter("id", "=", projectId);

        DynamicObject feeCfgObj = QueryServiceHelper.queryOne("src_paymanage_cfg",
                "feeway.number,feeitem.id", qfilters.toArray());

        if (null == feeCfgObj || "C020701".equals(feeCfgObj.getString("feeway.number"))) {
            return;
        }

        // 缴费方式不为免费的情况下，获取绑定的收费项目的id
        // 判断收费项目是否为标书費
        if (!"775220440363722752".equals(feeCfgObj.getString("feeitem.id"))
                && !"775219867547625472".equals(feeCfgObj.getString("feeitem.id"))) {
            // Fee items other than the two fixed ids need no payment before the operation.
            return;
        }

        // 项目绑定的收费项目是标书费，再进行校验
        QFilter feeFilters = new QFilter("project", "=", projectId);

        // Any payment row for the project lets the operation through, whatever its supplier or pay
        // status.
        if (!QueryServiceHelper.exists("tnd_payment", feeFilters.toArray())) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("当前项目需要缴纳标书费后才能查看和下载标书，请先缴纳标书费或待采购方确认后再操作。",
                    "TndPayStatusValidator2_0", "scm-tnd-opplugin"));
        }

    }

}
