/*
 * Checks that the prices or amounts on a bid move in the direction set by the project's tendency
 * field, compared with the same supplier's latest earlier round. validate exits with success when
 * the tendency is empty or "3", and when a negotiation bill is not one of the two online types.
 * Otherwise it queries all non-discarded purchase-list rows of the project, filtered to the bill's
 * supplier unless it is a negotiation bill. It splits them into this bill's rows and history rows,
 * and keeps the latest-round history value for each supplier and list item.
 * PdsVieHelper.verifyTendency receives each pair and returns the shared buffer, and a non-empty
 * buffer fails the check.
 */
package kd.scm.tnd.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 
 * 报价趋势后台校验类
 *
 */
public class TndQuoteTendencyValidator implements ISrcValidator {

    private static final long serialVersionUID = 5668872498785675048L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        // The tendency is read through the project reference; a null or empty value falls through
        // to the final else branch and succeeds.
        String tendency = srcValidatorData.getBillObj().getString("project.tendency");
        // 不限制
        if (null != tendency && !"".equals(tendency)) {
            if ("3".equals(tendency)) {
                srcValidatorData.setSucced(true);
                return;
            }
            // 判断网上竞价
            if ("src_negotiatebill".equals(srcValidatorData.getBizObject())) {
                String negotiateType = srcValidatorData.getBillObj().getString("negotiatetype");
                // A negotiate bill with an empty negotiatetype, or any type other than the two
                // online ones, skips the check.
                if (null == negotiateType || "".equals(negotiateType)
                    || !(SrcNegotiatetypeEnums.ONLINE.getValue().equals(negotiateType)
                    || SrcNegotiatetypeEnums.ONLINE_VIE.getValue().equals(negotiateType))) {
                    srcValidatorData.setSucced(true);
                    return;
                }
            }

            // Rows are told apart by comparing their parentid with this string, so a row belongs
            // to the current quote only when its parentid equals this bill's primary key.
            String billId = String.valueOf(SrmCommonUtil.getPkValue(srcValidatorData.getBillObj()));
            long projectId = SrmCommonUtil.getPkValue(srcValidatorData.getBillObj().getDynamicObject("project"));
            String taxtype = srcValidatorData.getBillObj().getString("project.taxtype");
            // When decisiontype is "2" the check compares line amounts and uses the currency's
            // amount precision; otherwise it compares unit prices with the price precision.
            boolean isDecisionByAmount =
                "2".equals(srcValidatorData.getBillObj().getString("project.decisiontype"));
            String selectFields =
                "purlistseq,materialnane,price,taxprice,amount,taxamount,purlist.id,turns,"
                    + "currency.priceprecision priceprecision,currency.amtprecision amtprecision,parentid,suppliertype,supplier.id,project.taxtype taxtype";
            QFilter qfilters = new QFilter("project", "=", projectId);
            qfilters.and("isdiscarded", "=", "0");
            qfilters.and(new QFilter("billtype", "=", "2").or("billtype", "=", "4"));
            /**
             * 针对网上竞价不局限于供应商的报价趋势校验，而其余寻源业务针对于供应商的报价趋势校验
             */
            if (!"src_negotiatebill".equals(srcValidatorData.getBizObject())) {
                // 供应商
                long supplierId =
                    SrmCommonUtil.getPkValue(srcValidatorData.getBillObj().getDynamicObject("supplier"));
                qfilters = qfilters.and("supplier", "=", supplierId);
            }
            // Ordering by purlistseq makes the loop over current rows, and so any text
            // verifyTendency adds, follow list sequence.
            DynamicObjectCollection purlists =
                QueryServiceHelper.query("src_purlistf7", selectFields, qfilters.toArray(), "purlistseq");
            // 本身报价
            List<DynamicObject> currPurlist = purlists.stream().filter(
                row -> row.getString("parentid").equals(billId)).collect(Collectors.toList());
            // 历史报价
            List<DynamicObject> hisPurlist = purlists.stream().filter(
                row -> !row.getString("parentid").equals(billId)).collect(Collectors.toList());
            // With no rows on this bill, or no earlier quote at all, there is nothing to compare
            // and the check passes.
            if (currPurlist == null || currPurlist.size() == 0 || hisPurlist == null || hisPurlist.size() == 0) {
                srcValidatorData.setSucced(true);
                return;
            }
            // 历史报价的最大轮次
            Map<String, BigDecimal> priceMap = new HashMap<>();
            Map<String, Integer> turnsMap = new HashMap<>();
            for (DynamicObject obj : hisPurlist) {
                // Keying by supplier id and list id keeps each supplier compared only with its own
                // history, even when a negotiation bill queried every supplier.
                StringBuilder key = new StringBuilder();
                key.append(obj.getString("supplier.id"));
                key.append('|');
                key.append(obj.getString("purlist.id"));

                int turns = obj.getInt("turns");
                BigDecimal price = BigDecimal.ZERO;
                // taxtype "2" selects the price and amount fields, any other value the taxprice
                // and taxamount fields; the current-row loop applies the same choice so both sides
                // use one field.
                if ("2".equals(taxtype)) {
                    price = isDecisionByAmount ? obj.getBigDecimal("amount") : obj.getBigDecimal("price");

                } else {
                    price = isDecisionByAmount ? obj.getBigDecimal("taxamount") : obj.getBigDecimal("taxprice");
                }
                Integer hisTurns = turnsMap.get(key.toString());
                // Only the highest turns per key survives, and on equal turns the first row seen
                // wins; for example rows with turns 1, 3 and 2 leave turn 3's value in priceMap.
                if (hisTurns != null && turns <= hisTurns) {
                    continue;
                }
                priceMap.put(key.toString(), price);
                turnsMap.put(key.toString(), turns);
            }
            StringBuilder sb = new StringBuilder();
            for (DynamicObject obj : currPurlist) {
                StringBuilder key = new StringBuilder();
                key.append(obj.getString("supplier.id"));
                key.append('|');
                key.append(obj.getString("purlist.id"));
                int priceprecision = obj.getInt(isDecisionByAmount ? "amtprecision" : "priceprecision");
                BigDecimal price = BigDecimal.ZERO;
                if ("2".equals(taxtype)) {
                    price = isDecisionByAmount ? obj.getBigDecimal("amount") : obj.getBigDecimal("price");

                } else {
                    price = isDecisionByAmount ? obj.getBigDecimal("taxamount") : obj.getBigDecimal("taxprice");
                }
                BigDecimal hisPrice = priceMap.get(key.toString());
                // Items with no history, or whose latest historical value is zero, are skipped and
                // can never fail the check.
                if (hisPrice != null && hisPrice.compareTo(BigDecimal.ZERO) != 0) {
                    sb = PdsVieHelper.verifyTendency(sb, taxtype, tendency, obj, hisPrice, price, priceprecision);
                }
            }
            // Any text in the buffer means at least one item broke the tendency, so the bill fails
            // with that text embedded in the message.
            if (sb.length() > 0) {
                srcValidatorData.setSucced(false);
                // Tendency "1" gets the "not higher than the previous round" message; any other
                // value reaching here gets the "not lower" one.
                if ("1".equals(tendency)) {
                    srcValidatorData.setMessage(String.format(
                        ResManager.loadKDString("本轮报价不能高于前一轮报价：%1$s", "TndQuoteTendencyValidator_6", "scm-tnd-opplugin",
                            new Object[0]),
                        sb));
                } else {
                    srcValidatorData.setMessage(String.format(
                        ResManager.loadKDString("本轮报价不能低于前一轮报价：%1$s", "TndQuoteTendencyValidator_7", "scm-tnd-opplugin",
                            new Object[0]),
                        sb));
                }
                return;
            } else {
                srcValidatorData.setSucced(true);
                return;
            }
        } else {
            srcValidatorData.setSucced(true);
            return;
        }
    }

}
