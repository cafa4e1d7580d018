/*
 * Runs only when the open type is "9" and the audited bill is neither tnd_tenderbill nor in turn
 * NEGOTIATE00. It first updates the negotiation bill for the project and turn, then loops over the
 * component map that TndBillAuditUtils.getQuoteBillInfo filled. For each component it writes quote
 * values back into the negotiation price-list rows. It depends on the context already holding
 * source entry ids and the negotiation-to-quote map.
 */
package kd.scm.tnd.opplugin.audithandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.tndaudit.ITndBillAuditHandler;
import kd.scm.pds.common.tndaudit.TndBillAuditContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TndQuoteUtil;

/**
 * 审核/反审核时，更新当前议价轮次议价单的竞价计数、开标状态及报价清单分录的状态
 */
public class TndBillNegOpenHandler implements ITndBillAuditHandler {
	private static final long serialVersionUID = 1L;

	/**
	 * 操作处理
	 * @param context TndBillAuditContext
	 */
	@Override
	public void process(TndBillAuditContext context) {
        if (!context.getOpenType().equals("9")) {
            return;
        }

        // Both conditions must hold; a tender bill, or a bill in the NEGOTIATE00 turn, skips all
        // updates.
        if (!context.getEntityName().equals("tnd_tenderbill")
				&& !context.getTurns().equals(QuoteTurnsEnums.NEGOTIATE00.getValue())){
            // 更新议价单的开标状态和竞价次数
            updateNegBillStatus(context);
            // 逐个组件更新报价清单分录
            Map<String, DynamicObject>  compKey_compObjMap = context.getCompKey_compObjMap();
            for(String compKey:compKey_compObjMap.keySet()){
                // The current key is stored in the context before each update, because
                // updateNegEntryStatus reads it from there.
                context.setCompKey(compKey);

                // 更新子单据分录的状态
                updateNegEntryStatus(context);
            }
        }

    }

	/**
	 * 更新议价单的竞价次数和竞价开标状态
	 */
	private void updateNegBillStatus(TndBillAuditContext context) {
		QFilter qfilter = new QFilter("project", "=", context.getProjectId());
		qfilter.and("turns","=",context.getTurns());

		DynamicObject negBillObj = BusinessDataServiceHelper
				.loadSingle("src_negotiatebill",
						"id,turns,isquotebidopen,bidcount", qfilter.toArray());
		// Without a negotiation bill for this project and turn, the bid count and open flag are
		// not changed.
		if (negBillObj == null) {
			return;
		}
		// 是否已议价开标
		boolean isquotebidopen = negBillObj.getBoolean("isquotebidopen");

		// 竞价计数
		int bidCount = TndBillAuditUtils.calcBidCount(context, negBillObj);
		// 更新竞价开标状态
		if (bidCount > 0 && !isquotebidopen) {
			negBillObj.set("isquotebidopen", "1");
		}
		else if (bidCount == 0 && isquotebidopen) {
			negBillObj.set("isquotebidopen", "0");
		}
		// The new count is saved in every case, even when the flag is unchanged.
		negBillObj.set("bidcount", bidCount);
		PdsCommonUtils.saveDynamicObjects(negBillObj);
	}

	/**
	 * 更新报价清单中的议价状态
	 */
	protected void updateNegEntryStatus(TndBillAuditContext context) {

		 // 协商写回字段列表
    	List<String> writebackFieldList = TndBillAuditUtils
    			.getWriteBackFieldList(context, context.getCompKey(), "entryentity");
    	// 获取报价清单分录数据行
		DynamicObject[] rows = TndBillAuditUtils.getNegEntryRows(context,
				writebackFieldList);
		DynamicObject quoteRow;
		for (DynamicObject row : rows) {

			// A discarded row gets no write-back and is marked DISCARDED on both audit and
			// unaudit.
			if (!row.getBoolean("isdiscarded")) {
				// 回写议价参数
				TndBillAuditUtils.writeBackNegotiateData(context, row, writebackFieldList);

				if (context.isAudit()) {

					// The quote row may be missing from the map and is passed on as it is.
					quoteRow = context.getNegId_QuoteMap().get(row.getLong("id"));
					// 回写阶梯报价子分录
					TndQuoteUtil.writeBackTieredSubEntry(row, quoteRow);
					// 更新报价状态和报价时间
					row.set("entrystatus", ProjectStatusEnums.QUOTED.getValue()); //报价状态
					row.set("quotedate", TimeServiceHelper.now()); //报价时间
				}
				else {

					row.set("entrystatus", ProjectStatusEnums.TOQUOTE.getValue()); //分录状态
					row.set("quotedate", null); //报价时间
				}
			}
			else {
				row.set("entrystatus", ProjectStatusEnums.DISCARDED.getValue()); //分录状态

			}
		}
		// All rows are saved, including the discarded ones.
		PdsCommonUtils.saveDynamicObjects(rows);
	}

}
