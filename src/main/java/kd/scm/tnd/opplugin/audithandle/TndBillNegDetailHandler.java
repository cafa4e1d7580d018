/*
 * On audit or unaudit of tnd_quotebill, loads the quote detail rows for the context's project,
 * supplier and turn. It then stamps the negotiation time, status and login IP, or clears them, and
 * saves all the rows together.
 */
package kd.scm.tnd.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.tndaudit.ITndBillAuditHandler;
import kd.scm.pds.common.tndaudit.TndBillAuditContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 报价单审核/反审核时，更新当前轮次报价明细的谈判状态、谈判时间及供应商IP
 */
public class TndBillNegDetailHandler implements ITndBillAuditHandler {
	private static final long serialVersionUID = 1L;

	/**
	 * 操作处理
	 * @param context TndBillAuditContext
	 */
	@Override
	public void process(TndBillAuditContext context) {

		// Every other entity name passes through without changes.
		if (context.getEntityName().equals("tnd_quotebill")){
			negDetailHandle(context);

		}

	}

	protected void negDetailHandle(TndBillAuditContext context){
		// 查询当前项目、供应商、轮次的报价明细
		QFilter qfilter = new QFilter("billid", "=", context.getProjectId());
		qfilter.and("supplier", "=", context.getSupplierId());
		qfilter.and("turns","=",context.getTurns());

		DynamicObject[] rows = BusinessDataServiceHelper.load(
				"src_quote_detailsf7" , "entrystatus,negotiatedate,supplierip", qfilter.toArray());
		// With no detail rows for this turn, nothing is saved.
		if (null == rows || rows.length == 0) {
			return;
		}
		for (DynamicObject row : rows) {
			if (context.isAudit()) {
				row.set("negotiatedate", TimeServiceHelper.now()); //谈判时间
				// Status "B" is set on audit, and "A" is set on unaudit below.
				row.set("entrystatus", "B"); //谈判状态

				row.set("supplierip", PdsCommonUtils.getLoginIp());

			} else {
				row.set("negotiatedate", null);
				row.set("entrystatus", "A"); //谈判状态

				row.set("supplierip", null);

			}
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}
}
