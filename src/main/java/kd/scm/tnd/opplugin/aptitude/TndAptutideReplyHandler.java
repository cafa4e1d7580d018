/*
 * Keeps the entries of an aptitude reply task and the related supplier records in step when a
 * reply is submitted or withdrawn. updateEntryStatus reloads the task and sets entry statuses
 * according to the operation and user type. Only when every entry has reached the target state
 * does process go on to stamp or clear the bill header and the reply flag in three supplier
 * entities. The operation key "audit" selects the reply path, and any other key takes the withdraw
 * path. getQFilter supplies the project, supplier and package filter shared by the supplier-entity
 * updates.
 */
package kd.scm.tnd.opplugin.aptitude;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 招标资审函回复单扩展事件处理器
 */
public class TndAptutideReplyHandler implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public Set<String> getOnPreparePropertys() {
		Set<String> propertys = new HashSet<>(8);
		propertys.add("project");
		propertys.add("supplier");
		propertys.add("supplierip");
		propertys.add("cfmstatus");
		propertys.add("cfmstatus_pur");
		propertys.add("cfmstatus_sup");
		propertys.add("auditdate");
		propertys.add("auditor");
		propertys.add("package");
		return propertys;
	}

    @Override
    public void process(ExtPluginContext context) {
    	if (updateEntryStatus(context)) { // 所有分录均已回复（或均已撤销）时才更新单据状态
    		updateBillStatus(context);
    		updateReplyStatus(context);
    	}
    }
    
    /**
     * 更新主表相关字段状态
     */
    public void updateBillStatus(ExtPluginContext context) {
    	// Any operation key other than "audit" takes the withdraw branch, which clears the IP,
    	// date and auditor and resets all three status fields to SAVE.
    	boolean isAudit = "audit".equals(context.getOperationKey());
    	if (isAudit) {
    		context.getBillObj().set("supplierip", PdsCommonUtils.getLoginIp());
        	context.getBillObj().set("auditdate", TimeServiceHelper.now());
        	context.getBillObj().set("auditor", RequestContext.get().getCurrUserId());
        	context.getBillObj().set("cfmstatus", BillStatusEnum.AUDIT.getVal());
        	context.getBillObj().set("cfmstatus_pur", BillStatusEnum.AUDIT.getVal());
        	context.getBillObj().set("cfmstatus_sup", BillStatusEnum.AUDIT.getVal());
    	} else {
    		context.getBillObj().set("supplierip", null);
        	context.getBillObj().set("auditdate", null);
        	context.getBillObj().set("auditor", null);
        	context.getBillObj().set("cfmstatus", BillStatusEnum.SAVE.getVal());
        	context.getBillObj().set("cfmstatus_pur", BillStatusEnum.SAVE.getVal());
        	context.getBillObj().set("cfmstatus_sup", BillStatusEnum.SAVE.getVal());
    	}
    }
    
    /**
     * 更新报名供应商/邀请供应商/开标应到供应商中的是否资审回复状态
     */
    public void updateReplyStatus(ExtPluginContext context) {
    	boolean isAudit = "audit".equals(context.getOperationKey());
    	// 报名供应商
    	updateReplyStatus(context, "src_enrollsupplier", isAudit);
    	// 邀请供应商
    	updateReplyStatus(context, "src_supplierinvite", isAudit);
    	// 开标应到
    	updateReplyStatus(context, "src_bidopensupplier", isAudit);
    }
    
    /**
     * 更新回复表的是否资审回复状态
     */
    public void updateReplyStatus(ExtPluginContext context, String entityName,  boolean isAudit) {
    	// The filter is rebuilt for each of the three entities, so each one is matched on the same
    	// project, supplier and package.
    	QFilter qfilter = getQFilter(context);
    	DynamicObject[] rows = BusinessDataServiceHelper.load(
    			entityName, "isaptitudereply", qfilter.toArray());
    	// When no matching supplier row exists in this entity, nothing is saved and the next
    	// entity is still processed.
    	if (null == rows || rows.length <= 0) {
    		return;
    	}
    	for (DynamicObject row : rows) {
    		if (isAudit) {
    			// The flag is written as the string "1" or "0" rather than as a boolean value.
    			row.set("isaptitudereply", "1");
    		} else {
    			row.set("isaptitudereply", "0");
    		}
    	}
    	PdsCommonUtils.saveDynamicObjects(rows);
    }
    
    public QFilter getQFilter(ExtPluginContext context) {
    	// The bill must carry a project, because managetype is read from it before anything is
    	// filtered.
    	DynamicObject projectObj = context.getBillObj().getDynamicObject("project");
    	String manageType = projectObj.getString("managetype");
    	// In these supplier entities, billid refers to the project, so rows are matched by the
    	// project's primary key.
    	QFilter qfilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(projectObj));
    	qfilter.and("supplier", "=", context.getBillObj().getLong("supplier.id"));
    	// 分标段管理时按标段过滤
    	if ("2".equals(manageType)) {
    		// When managetype is "2", rows are also filtered by package; for other types, a
    		// supplier's rows for every package are flagged.
    		qfilter.and("package", "=", context.getBillObj().getLong("package.id"));
    	}
    	return qfilter;
    }
    
    /**
     * 更新物料明细的状态，并返回所有物料是否已回复
     */
    public boolean updateEntryStatus(ExtPluginContext context) {
    	// The task is reloaded by the bill's id, so entry statuses are judged from stored data
    	// rather than from the bill object in the context.
    	DynamicObject billObj = BusinessDataServiceHelper.loadSingle(
    			context.getBillObj().getLong("id"), "src_aptitudetask");
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		
		// User type "3" is treated as a supplier, and every other type is treated as the
		// purchasing side.
		boolean isSupplier = "3".equals(RequestContext.get().getUserType());
		// A supplier reply sets SUBMIT and a purchaser reply sets AUDIT; a withdraw by either side
		// sets SAVE.
		String newEntryStatus = "audit".equals(context.getOperationKey())
				? isSupplier ? BillStatusEnum.SUBMIT.getVal() : BillStatusEnum.AUDIT.getVal()
				: BillStatusEnum.SAVE.getVal();
		boolean isChanged = false;
		for (DynamicObject row : rows) {
			// An entry with no item type counts as type "1", which both sides may change.
			String itemType = PdsCommonUtils.object2String(row.get("index.itemtype"), "1");
			// Suppliers handle item types 1 and 2, and other users handle types 1, 3 and 4; rows
			// of any other type are left as they are.
			if (!(isSupplier && ("1".equals(itemType) || "2".equals(itemType))
					|| !isSupplier && ("1".equals(itemType) || "3".equals(itemType) || "4".equals(itemType)))) {
				continue;
			}
			String currEntryStatus = row.getString("entrystatus");
			
			// A supplier leaves an entry that is already AUDIT untouched, and a purchaser leaves
			// an entry that is already SUBMIT untouched. This means neither side overwrites, or
			// withdraws, the other side's reply on a shared type-1 entry.
			if (!(!BillStatusEnum.SAVE.getVal().equals(currEntryStatus)
					&& (isSupplier && BillStatusEnum.AUDIT.getVal().equals(currEntryStatus)
							|| !isSupplier && BillStatusEnum.SUBMIT.getVal().equals(currEntryStatus)))) {
				if (!newEntryStatus.equals(currEntryStatus)) {
					row.set("entrystatus", newEntryStatus);
					isChanged = true;
				}
			}
		}
		// The task is saved only when at least one entry status actually changed.
		if (isChanged) {
			PdsCommonUtils.saveDynamicObjects(billObj);
		}
		// The result counts every entry, including types the current user cannot change. For
		// example, if a supplier replies to entries of types 1, 3 and 4, only type 1 becomes
		// SUBMIT, so 1 ≠ 3 and false is returned. An empty entry collection returns true.
		if ("audit".equals(context.getOperationKey())) {
			return rows.size() == rows.stream()
					.filter(e -> e.getString("entrystatus").equals(BillStatusEnum.SUBMIT.getVal())
							|| e.getString("entrystatus").equals(BillStatusEnum.AUDIT.getVal()))
					.count();
		} else {
			return rows.size() == rows.stream()
					.filter(e -> e.getString("entrystatus").equals(BillStatusEnum.SAVE.getVal())).count();
		}
    }
}
