/*
 * On unaudit of a bill whose project open type is "9", clears the results computed for the
 * project. The totals on the decision record are nulled and saved. The business assessment rows
 * and both decision summary tables are deleted by project id.
 */
package kd.scm.tnd.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class TndDeleteSynCalcOldData implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// The open type is read through the bill's project reference.
		String openType = context.getBillObj().getString("project.opentype");
		// 反审核且开标方式为 9 时，清除已计算的数据
		if ("unaudit".equals(context.getOperationKey()) && "9".equals(openType)) {
			this.deleteSynCalcOldData(context);
		}
	}

	/**
	 * 清除已计算的数据<br>
	 * 清空决标单的总金额，删除业务评标结果及决标汇总表数据
	 * 
	 * @param context
	 */
	protected void deleteSynCalcOldData(ExtPluginContext context) {
		// 删除已计算的总金额
		DynamicObject decisionObj = BusinessDataServiceHelper.loadSingle(context.getProjectId(), "src_decision",
				"sumamount,sumtaxamount");
		// The decision record is loaded with the project id as its key and with only the two sum
		// fields, which are nulled and then saved.
		decisionObj.set("sumamount", null);
		decisionObj.set("sumtaxamount", null);
		PdsCommonUtils.saveDynamicObjects(decisionObj);

		// 删除业务标段评审结果
		QFilter deleteFilter = new QFilter("billid", "=", context.getProjectId());
		// Assessment rows are matched on billid, while the two summary tables below are matched on
		// project.
		DeleteServiceHelper.delete("src_bidassess_biz", deleteFilter.toArray());

		// 删除决标汇总表数据
		deleteFilter = new QFilter("project", "=", context.getProjectId());
		DeleteServiceHelper.delete("src_decisionsumsup", deleteFilter.toArray());
		DeleteServiceHelper.delete("src_decisionsumsup2", deleteFilter.toArray());
	}

}
