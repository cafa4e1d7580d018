/*
 * Checks a bill's quote lines against the limit prices kept on the purchase list, then records
 * pass or fail and a message on the validator data. Several cases pass at once: an empty or "3"
 * project tendency, a negotiation bill with an empty or online negotiation type, or no undiscarded
 * line with any non-zero limit field. Exchange rates for every loaded line are checked before any
 * price is compared. A missing rate fails the check and lists the currencies. Otherwise each
 * line's quote is converted to local currency and passed, with the limit field chosen by tax type
 * and decision type, to PdsVieHelper.verifyLimitPrice. That call builds up one shared message of
 * failing lines.
 */
package kd.scm.tnd.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.util.SrcExchangeRateUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 校验明细报价是否在最高/最低限价范围内 
 *
 */
public class TndPriceLimitValidator implements ISrcValidator {

	private static final long serialVersionUID = 8460831337812415389L;

	@Override
    public void validate(SrcValidatorData validatorData) {
        // The tendency is read from the project, not the bill. Only "1" and "2" pick a failure
        // message at the end.
        String tendency = validatorData.getBillObj().getString("project.tendency");
        // 报价趋势为空或为"3"时无需校验
        if (null == tendency || "".equals(tendency) || "3".equals(tendency)) {
            validatorData.setSucced(true);
            return;
        }

        // 议价单：议价方式为空或为在线议价时无需校验
        if ("src_negotiatebill".equals(validatorData.getBizObject())) {
            // Only the src_negotiatebill business object looks at the negotiation type. Other
            // bills go straight on to the limit check.
            String negotiateType = validatorData.getBillObj().getString("negotiatetype");
            if (null == negotiateType || "".equals(negotiateType) || 
                    SrcNegotiatetypeEnums.ONLINE.getValue().equals(negotiateType) || SrcNegotiatetypeEnums.ONLINE_VIE.getValue().equals(negotiateType)) {
                validatorData.setSucced(true);
                return;
            }
        }

        // 单据主键
        String billId = String.valueOf(SrmCommonUtil.getPkValue(validatorData.getBillObj()));
        String taxtype = validatorData.getBillObj().getString("project.taxtype");
        String decisiontype = validatorData.getBillObj().getString("project.decisiontype");

        // Only lines of this bill that are not discarded and have at least one of the four max
        // fields set are loaded. Lines with no limit are never compared.
        String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", true);
        QFilter qfilters = new QFilter("parentid", "=", billId);
        // 未被作废的明细
        qfilters.and("isdiscarded", "=", "0");
        // 只取维护了限价的明细
        qfilters.and(new QFilter("maxprice", "!=", BigDecimal.ZERO)
            .or("maxtaxprice", "!=", BigDecimal.ZERO)
            .or("maxamount", "!=", BigDecimal.ZERO)
            .or("maxtaxamount", "!=", BigDecimal.ZERO));
        // Ordering by purlistseq makes failing lines appear in the message in list order.
        DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilters.toArray(),
            "purlistseq");
        // 无符合条件的明细
        if (purlistObjs == null || purlistObjs.length == 0) {
            validatorData.setSucced(true);
            return;
        }

        // 判断是否存在汇率取不到情况
        StringBuilder currMsgSb = new StringBuilder();
        // The same map instance is passed to every getExchangeRate call in the loop below.
        Map<String, Object> cacheMap = new HashMap<>(8);
        for (DynamicObject purlistObj : purlistObjs) {
            // Each call can append text about a missing rate to currMsgSb. This loop finishes, and
            // returns on any missing rate, before calcLocalValue runs in the next loop.
            SrcExchangeRateUtils.getExchangeRate(purlistObj, currMsgSb,
                cacheMap);
        }
        if (currMsgSb.length() > 0) {
            validatorData.setSucced(false);
            validatorData
                    .setMessage(String.format(
                        ResManager.loadKDString("请联系采购方维护汇率: %1$s。",
                            "TndPriceLimitValidator_3", "scm-tnd-opplugin", new Object[0]),
                            currMsgSb.toString()));
            return;
        }

        StringBuilder builder = new StringBuilder();
        // 逐条判断本币是否符合校验
        for (DynamicObject purlistObj : purlistObjs) {
            // The compared pair depends on two project fields. taxtype "2" uses price/maxprice, or
            // amount/maxamount. Any other taxtype uses taxprice/maxtaxprice, or
            // taxamount/maxtaxamount. decisiontype "2" selects the amount pair over the unit-price
            // pair. For example, taxtype "1" with decisiontype "1" compares taxprice with
            // maxtaxprice.
            BigDecimal locPrice = null;
            BigDecimal maxPrice = null;
            if ("2".equals(taxtype)) {
                if ("2".equals(decisiontype)) {
                    // The "priceprecision" key is passed for amounts as well as for prices.
                    locPrice = SrcExchangeRateUtils.calcLocalValue(purlistObj, "amount", "priceprecision");
                    maxPrice = purlistObj.getBigDecimal("maxamount");
                } else {
                    locPrice = SrcExchangeRateUtils.calcLocalValue(purlistObj, "price", "priceprecision");
                    maxPrice = purlistObj.getBigDecimal("maxprice");
                }
            } else {
                if ("2".equals(decisiontype)) {
                    locPrice = SrcExchangeRateUtils.calcLocalValue(purlistObj, "taxamount", "priceprecision");
                    maxPrice = purlistObj.getBigDecimal("maxtaxamount");
                } else {
                    locPrice = SrcExchangeRateUtils.calcLocalValue(purlistObj, "taxprice", "priceprecision");
                    maxPrice = purlistObj.getBigDecimal("maxtaxprice");
                }
            }

            // The local currency's price precision goes to verifyLimitPrice together with the
            // local value.
            int locpriceprecision = purlistObj.getInt("loccurr.priceprecision");
            // The returned builder replaces the current one, so failures from every line end up in
            // a single message.
            builder = PdsVieHelper.verifyLimitPrice(builder, taxtype, tendency, purlistObj, locPrice, maxPrice,
                locpriceprecision);
        }
        // Any collected failure fails the check. The message text is set only for tendency "1" or
        // "2".
        if (builder.length() > 0) {
            validatorData.setSucced(false);
            if ("1".equals(tendency)) {
                validatorData.setMessage(
                    String.format(
                        ResManager.loadKDString("当前报价趋势为只允许降价，报价不能高于最高限价：%1$s",
                            "TndPriceLimitValidator_4", "scm-tnd-opplugin", new Object[0]),
                        builder.toString()));
            }

            if ("2".equals(tendency)) {
                validatorData.setMessage(
                    String.format(ResManager.loadKDString("当前报价趋势为只允许加价，报价不能低于最低限价：%1$s",
                        "TndPriceLimitValidator_5", "scm-tnd-opplugin", new Object[0]),
                        builder.toString()));
            }
        } else {
            validatorData.setSucced(true);
        }
    }
}
