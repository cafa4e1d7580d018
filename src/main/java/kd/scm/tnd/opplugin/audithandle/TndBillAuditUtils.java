/*
 * Provides static helpers for tender bill audit and unaudit that read and fill shared state on a
 * TndBillAuditContext. getQuoteBillInfo runs first: it loads the bill's price-list components and
 * records entry ids, source entry ids and the component objects. getNegId_QuoteMap then uses those
 * entry ids to map each negotiation entry id to its quote row. getWriteBackFieldList caches the
 * field list per component, getNegEntryRows loads the negotiation rows by source entry id, and
 * writeBackNegotiateData copies or clears fields row by row. calcBidCount gives the new bid count
 * for the audit direction.
 */
package kd.scm.tnd.opplugin.audithandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.tndaudit.TndBillAuditContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class TndBillAuditUtils {
    
    /**
     * 计算并返回竞价计数
     */
    public static int calcBidCount(TndBillAuditContext context,
    		DynamicObject billObj) {
    	// 竞价计数
		int bidCount = billObj.getInt("bidcount");
		
		// Audit adds one and unaudit subtracts one, with a floor at zero; for example, an unaudit
		// at 0 gives -1, which is clamped to 0.
		if (context.isAudit()) {
			bidCount++;
		} else {
			bidCount--;
		}
		if (bidCount < 0) {
			bidCount = 0;
		}
		return bidCount;
    }
    
    /**
     * 获取标书(或报价单)的信息
     */
    public static void getQuoteBillInfo(TndBillAuditContext context) {
    	DynamicObject billObj = context.getBillObj();
    	Set<Long> entryIds = new HashSet<>(16);
    	Set<Long> srcEntryIds = new HashSet<>(16);
    	Set<Long> purlistIds = new HashSet<>(16);
    	Set<Long> packageIds = new HashSet<>(8);
    	DynamicObject template = billObj.getDynamicObject("template");
    	// Without a template the method returns before touching the context, so the four id sets
    	// keep their earlier values.
    	if (null == template) {
    		return;
    	}
    	List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(billObj);
    	Set<String> purlistCompKeyList = TemplateUtil.getPurListCompKeySet();
    	DynamicObjectCollection rows;
    	DynamicObject compObj = null;
        for (String compKey : compKeyList) {
        	// Only components whose key is in the price-list component set are read.
        	if (!purlistCompKeyList.contains(compKey)) {
        		continue;
        	}
        	QFilter filter = TemplateUtil.getComponentQfilter(String.valueOf(billObj.getPkValue()),
					context.getEntityName(), compKey);
        	StringBuilder selectFields = new StringBuilder();
        	selectFields.append("id");
        	selectFields.append(',');
        	selectFields.append("entryentity");
        	selectFields.append('.');
        	selectFields.append("purlist");
        	selectFields.append(',');
        	selectFields.append("entryentity");
        	selectFields.append('.');
        	selectFields.append("package");
        	selectFields.append(',');
        	selectFields.append("entryentity");
        	selectFields.append('.');
        	selectFields.append("srcentryid");
        	// Only id, purlist, package and srcentryid are loaded, so later code can read just
        	// these fields from the cached component.
        	compObj = BusinessDataServiceHelper.loadSingle(compKey,
        			selectFields.toString(), new QFilter[]{filter});
        	if (null == compObj) {
        		continue;
        	}
        	// A component is cached as soon as it loads, even if reading its entry collection
        	// fails just below.
        	context.getCompKey_compObjMap().put(compKey, compObj);
        	rows = null;
    		try {
    			// A component without a readable entryentity is skipped, and its rows add no ids.
    			rows = compObj.getDynamicObjectCollection("entryentity");
			} catch (Exception e) {
				continue;
			}
    		for (DynamicObject row : rows) {
    			entryIds.add(row.getLong("id"));
    			if (!StringUtils.isBlank(row.getString("srcentryid"))) {
    				try {
    					// srcentryid is stored as text; a value that is not numeric is dropped,
    					// and the row's other ids are still collected.
    					long srcEntryId = Long.parseLong(row.getString("srcentryid"));
        				srcEntryIds.add(srcEntryId);
					} catch (Exception e){
						// 类型转换异常
					}
    			}
    			// The ids are gathered in sets, so a price list or package that appears in several
    			// components is counted once.
    			purlistIds.add(SrmCommonUtil.getPkValue(row.getDynamicObject("purlist")));
    			packageIds.add(SrmCommonUtil.getPkValue(row.getDynamicObject("package")));
    		}
        }
        // The sets replace the context's values even when empty, so later lookups see only this
        // bill's ids.
        context.setEntryIds(entryIds);
        context.setSrcEntryIds(srcEntryIds);
        context.setPurlistIds(purlistIds);
        context.setPackageIds(packageIds);
    }
    
    /**
     * 获取议价分录ID与报价分录的映射
     */
    public static void getNegId_QuoteMap(TndBillAuditContext context) {
    	// Depends on the entry ids set by getQuoteBillInfo.
    	QFilter qfilter = new QFilter("id", "in", context.getEntryIds());
		qfilter.and("srcentryid", "is not null", "");
		String selectFields = DynamicObjectUtil.getSelectfields(
				"src_purlistf7", false);
		DynamicObject[] rows = BusinessDataServiceHelper.load(
				"src_purlistf7", selectFields, qfilter.toArray());
		// When nothing matches, the map is left as it was in the context.
		if (rows.length == 0) {
			return;
		}
		// The key is the parsed srcentryid, which is the negotiation entry this quote row came
		// from; if several quote rows share a key, the first one is kept.
		Map<Long, DynamicObject> negId_QuoteMap = Arrays.asList(rows).stream()
				.filter(e -> !StringUtils.isBlank(e.getString("srcentryid")))
				.collect(Collectors.groupingBy(
						e -> Long.parseLong(e.getString("srcentryid")),
						Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
		context.setNegId_QuoteMap(negId_QuoteMap);
    }
	
    /**
     * 获取协商写回字段列表
     * @param compKey 组件key
     * @param compEntryKey 源单据的分录key
     * @return 写回字段列表
     */
	public static List<String> getWriteBackFieldList(TndBillAuditContext context,
			String compKey, String compEntryKey) {
		// Field lists are cached per component key, and later calls return the cached list without
		// reading the configuration again.
		List<String> writebackFieldList = context.getCompKey_compConfigMap().get(compKey);
    	if (null == writebackFieldList) {
    		writebackFieldList = PdsCompConfigUtil.getPros(
    				context.getBillObj(), compKey, "entryentity", "iswriteback", true);
    		// A missing configuration is cached as an empty list, so nothing is written back for
    		// that component.
    		if (null == writebackFieldList) {
    			writebackFieldList = new ArrayList<>();
    		} else {
    			// quotedate is added if missing, and taxrate is added whenever taxitem is
    			// configured.
    			addSpecialWriteBackField(writebackFieldList); // 添加源单据有的字段
    		}
    		context.getCompKey_compConfigMap().put(compKey, writebackFieldList);
    	}
		return writebackFieldList;
	}
    
    private static void addSpecialWriteBackField(List<String> writebackFieldList) {
    	if (!writebackFieldList.contains("quotedate")) {
    		writebackFieldList.add("quotedate");
    	}
    	if (writebackFieldList.contains("taxitem")) {
    		writebackFieldList.add("taxrate");
    	}
    }

    /**
	 * 回写议价参数
	 * @param row 分录数据行
	 * @param writebackFieldList 协商写回字段列表
	 */
	public static void writeBackNegotiateData(TndBillAuditContext context, DynamicObject row,
			List<String> writebackFieldList) {
		long key = row.getLong("id");
		// The row's own id is looked up in a map keyed by source entry id; rows with no matching
		// quote row are left unchanged.
		DynamicObject quoteRow = context.getNegId_QuoteMap().get(key);
    	if (quoteRow == null) {
    		return;
    	}
		Object fieldValue;
		for (int i = 0; i < writebackFieldList.size(); i++) {
    		String fieldKey = writebackFieldList.get(i);
    		try {
    			fieldValue = quoteRow.get(fieldKey);
    			// On audit, collection fields are cloned from the quote row and other fields are
    			// copied; on unaudit, collections are cleared in place and other fields are set to
    			// null.
    			if (context.isAudit()) {
    				if (fieldValue instanceof DynamicObjectCollection) {
    					row.set(fieldKey, PdsCommonUtils.cloneCols((DynamicObjectCollection) fieldValue));
    				} else {
    					row.set(fieldKey, fieldValue);
    				}
    			} else {
    				if (fieldValue instanceof DynamicObjectCollection) {
    					row.getDynamicObjectCollection(fieldKey).clear();
    				} else {
    					row.set(fieldKey, null);
    				}
    			}
    		} catch (Exception e) {
    			// A field that fails to read or set is skipped, and the remaining fields are still
    			// written.
    			continue;
    		}
    	}
    }
    
    /**
     * 获取议价报价清单分录数据行
     * @param writebackFieldList 回写字段
     * @return 报价清单分录数据行
     */
    public static DynamicObject[] getNegEntryRows(TndBillAuditContext context,
    		List<String> writebackFieldList) {
    	// Rows are loaded by the source entry ids from getQuoteBillInfo, which are the negotiation
    	// entries that the quote rows point to.
    	QFilter qfilter = new QFilter("id", "in", context.getSrcEntryIds());
    	String selectFields = getSelectFields(writebackFieldList);
		return BusinessDataServiceHelper.load(
				"src_purlistf7", selectFields, qfilter.toArray());
    }
    
    private static String getSelectFields(List<String> writebackFieldList) {
    	// Status, discard flag, quote date and the sub-entry collection are always loaded, because
    	// the callers write or check them after the write-back fields. Duplicates are removed by
    	// the set.
    	Set<String> fieldsSet = new HashSet<>(writebackFieldList.size() + 4);
    	fieldsSet.addAll(writebackFieldList);
    	fieldsSet.add("entrystatus");
    	fieldsSet.add("isdiscarded");
    	fieldsSet.add("quotedate");
    	fieldsSet.add("subentryentity");
    	// The HashSet gives the joined field list no fixed order.
    	return String.join(",", fieldsSet);
    }
}
