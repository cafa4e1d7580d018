/*
 * Updates the purchase-list rows in src_purlistf7 named by the context's entry ids when a bid or
 * quote bill is audited or unaudited, skipping rows whose entry status is INVALID. Discarded rows
 * become DISCARDED with LOSE results on audit, and return to TOQUOTE with cleared results on
 * unaudit. Other rows get a quote date and an OPENED or QUOTED status on audit, and lose both on
 * unaudit. When independent purchase lists are enabled and a new row exists, audit copies each new
 * row into a fresh record, and unaudit deletes those records. The rows are then saved and their
 * cost details handled.
 */
package kd.scm.tnd.opplugin.audithandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.tndaudit.ITndBillAuditHandler;
import kd.scm.pds.common.tndaudit.TndBillAuditContext;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;

/**
 * Description: 设置单据相关的采购清单<br>
 * 提供在审核和反审核操作定制<br>
 * 1：处理采购清单状态<br>
 * 2：生成独立报价流程的报价版本<br>
 * 3：关联成本项明细表<br>
 *
 */
public class TndBillPurlistHandler implements ITndBillAuditHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(TndBillAuditContext context) {

        handlePurlist(context);
    }

    /**
     * 处理采购清单<br>
     * 
     * @param context
     *            上下文
     */
    protected void handlePurlist(TndBillAuditContext context) {

        // Same filter as in isCreateIndependentPurlist, so the existence check there and the rows
        // processed here cover the same entries.
        QFilter qfilter = new QFilter("id", "in", context.getEntryIds());
        qfilter.and("entrystatus", "!=", ProjectStatusEnums.INVALID.getValue());

        // Decided before loading, because the answer changes which fields are loaded.
        boolean isCreateIndependentPurlist = isCreateIndependentPurlist(context);
        // 如果是创建独立报价形成新的历史报价记录，选择列表来源于保存后的格式
        String selectFields = "quotedate,entrystatus,isdiscarded,sysresult,result";
        if (isCreateIndependentPurlist) {
            // The copy needs every field of the save form, so the full field list replaces the
            // five status fields.
            selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7_save", false);
        }

        DynamicObject[] rows =
            BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilter.toArray());
        // Returns before any save or cost-detail handling when no entry matches.
        if (rows == null || rows.length == 0) {
            return;
        }

        // These four values are filled lazily by the first audited, non-discarded new row, so the
        // original-row lookup runs at most once per call.
        DynamicObject originalRow = null;
        // 采购清单序号
        int purlistSeq = -1;
        Set<String> excludedFields = null;
        List<String> properties = null;

        // Filled during the loop and saved in one batch after it.
        List<DynamicObject> newPurlistObjs = new ArrayList<>(rows.length);
        // Ids of linked purchase lists to delete on unaudit. It is a set, so a repeated id is
        // deleted once.
        Set<Long> deleteIds = new HashSet<>(rows.length);
        // Taken once before the loop, so every row audited in this call shares the same quote
        // date.
        Date quoteDate = TimeServiceHelper.now();
        for (DynamicObject row : rows) {
            boolean isdiscarded = row.getBoolean("isdiscarded");
            // 弃标处理
            if (isdiscarded) {
                // 审核是供应商已弃标,反审核是供应商未弃标
                if (context.isAudit()) {
                    row.set("entrystatus", ProjectStatusEnums.DISCARDED.getValue());
                    row.set("sysresult", ResultStatusEnums.LOSE.getValue());
                    row.set("result", ResultStatusEnums.LOSE.getValue());
                } else {
                    row.set("entrystatus", ProjectStatusEnums.TOQUOTE.getValue());
                    row.set("sysresult", null);
                    row.set("result", null);
                }
            } else {
                // 正常报价处理
                if (context.isAudit()) {
                    row.set("quotedate", quoteDate);
                    // 开标方式为 9 时审核，变成已开标的状态
                    if (context.getOpenType().equals("9")) {
                        row.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
                    } else {
                        row.set("entrystatus", ProjectStatusEnums.QUOTED.getValue());
                    }

                    // Only new rows get a purlist copy; unaudit deletes exactly these.
                    if (isCreateIndependentPurlist && row.getBoolean("isnew")) {
                        // 找到原始的报价清单的定位，用于后续创建新的采购清单项
                        if (null == originalRow) {
                            // The project's billtype "1" row with the highest purlistseq supplies
                            // the starting sequence and the copied header values. For example, if
                            // that highest sequence is 7, the first new row gets 8 and the next
                            // gets 9.
                            originalRow = getOriginalRow(context.getProjectId(), selectFields);
                            purlistSeq = originalRow.getInt("purlistseq") + 1;
                            excludedFields = getExcludedFields();
                            properties = DynamicObjectUtil.getDynamicAllProperties(originalRow);
                        }
                        // Post-increment passes the current sequence number and advances it for
                        // the next new row in this call.
                        createOriginalRow(isCreateIndependentPurlist, row, originalRow, purlistSeq++, properties,
                            excludedFields, newPurlistObjs);
                    }
                } else {
                    row.set("quotedate", null);
                    row.set("entrystatus", ProjectStatusEnums.TOQUOTE.getValue());
                    if (isCreateIndependentPurlist && row.getBoolean("isnew")) {
                        // Unaudit only collects the linked list id here; the delete runs once
                        // after the loop.
                        deleteIds.add(row.getLong("purlist.id"));
                    }
                }
            }
        }

        // 审核时保存新建的采购清单，反审核时删除
        if (context.isAudit()) {
            // On audit the new records are saved in one batch. On unaudit the collected ids are
            // deleted instead, and an empty set deletes nothing.
            PdsCommonUtils.saveDynamicObjects(newPurlistObjs);
        } else {
            deleteOriginalRow(deleteIds);
        }

        // The rows are saved in both directions after the copies are created or deleted. The cost
        // details in tnd_costdetail are then handled with the same audit flag.
        PdsCommonUtils.saveDynamicObjects(rows);
        PdsCostDetailUtils.handleCostDetail("tnd_costdetail", rows, context.isAudit());
    }

    /**
     * 创建初始报价的采购清单<br>
     * 
     * @param isCreateIndependentPurlist
     *            是否创建独立报价
     * @param row
     *            报价采购清单
     * @param originalRow
     *            原始清单
     * @param seq
     *            序号
     * @param properties
     *            所有属性
     * @param excludedFields
     *            排除属性
     * @param newPurlistObjs
     *            新的采购清单集合
     */
    protected void createOriginalRow(boolean isCreateIndependentPurlist, DynamicObject row, DynamicObject originalRow,
        int seq, List<String> properties, Set<String> excludedFields, List<DynamicObject> newPurlistObjs) {

        DynamicObject newRow = BusinessDataServiceHelper.newDynamicObject("src_purlistf7_save");
        // Copies every property of the quote row except the excluded ones, then gives the new
        // record its own primary key.
        PdsCommonUtils.copyDynamicObjectValue(row, newRow, properties, excludedFields, -1);
        PdsCommonUtils.setPrimaryKey(newRow);

        // 匹配的原始报价清单项ID
        newRow.set("purlist_id", newRow.getPkValue());
        // Sequence, bill id, bill type, round, both entry statuses and parent id come from the
        // project's original row rather than the quote row. That is why the same names appear in
        // the excluded set.
        newRow.set("purlistseq", seq);
        newRow.set("billid", originalRow.get("billid"));
        newRow.set("billtype", originalRow.get("billtype"));
        newRow.set("turns", originalRow.get("turns"));
        newRow.set("entrystatus", originalRow.get("entrystatus"));
        newRow.set("entrystatus2", originalRow.get("entrystatus2"));
        newRow.set("parentid", originalRow.get("parentid"));
        // isnew is excluded from the copy and is set to "1" explicitly here.
        newRow.set("isnew", "1");
        newPurlistObjs.add(newRow);

        // Links the quote row to the new record, so the same row can be traced to it later.
        row.set("purlist_id", newRow.getPkValue());
    }

    /**
     * 删除原始报价采购清单<br>
     * 
     * @param deleteIds
     *            待删除清单
     */
    protected void deleteOriginalRow(Set<Long> deleteIds) {
        // Skips the delete call when no id was collected.
        if (deleteIds.size() > 0) {
            QFilter delFilter = new QFilter("id", "in", deleteIds);
            DeleteServiceHelper.delete("src_purlistf7", delFilter.toArray());
        }
    }

    /**
     * 找到原始报价清单<br>
     * 
     * @param projectId
     *            项目ID
     * @param selectFields
     *            选择列表
     * @return 原始报价清单
     */
    protected DynamicObject getOriginalRow(long projectId, String selectFields) {
        // Selects the project's rows with billtype "1", sorted by purlistseq in descending order,
        // so element 0 carries the highest sequence. The method expects at least one such row to
        // exist.
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("billtype", "=", "1");
        // 先按序号由大到小排序，然后取第一个
        DynamicObject[] originalRows = BusinessDataServiceHelper.load("src_purlistf7", selectFields,
            qfilter.toArray(), "purlistseq desc");
        return originalRows[0];
    }

    /**
     * 判断是否独立创建采购清单<br>
     * 如果是独立报价，在审核时，如果新增了采购清单，则系统内部自动创建一条新的采购清单数据（拷贝原有的采购清单，并关联更新物料）；并将新记录的ID写回到历史报价记录的关联采购清单上。<br>
     * 
     * @param context
     *            上下文
     * @return true：新建新的采购单；false：不创建
     */
    protected boolean isCreateIndependentPurlist(TndBillAuditContext context) {
        // Reads the project's source type through the reference path in one call.
        long sourceFlowId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("project.srctype"));

        boolean isCreateIndependentPurlist = ExtParameterUtils
            .convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                sourceFlowId, "isCreateIndependentPurlist", false, context.getProjectId()));
        // When the flow parameter is off, no query is run.
        if (!isCreateIndependentPurlist) {
            return false;
        }

        // Otherwise returns true only if at least one valid new entry exists among the context's
        // entries.
        QFilter qfilter = new QFilter("id", "in", context.getEntryIds());
        qfilter.and("entrystatus", "!=", ProjectStatusEnums.INVALID.getValue());
        qfilter.and("isnew", "=", "1");

        return QueryServiceHelper.exists("src_purlistf7", qfilter.toArray());
    }

    /**
     * 获取新建采购清单需要排除的字段<br>
     * 
     * @return 排除字段
     */
    public Set<String> getExcludedFields() {
        // Lists the fields that createOriginalRow either sets from the original row or must not
        // carry over from the supplier's quote: supplier, prices, amounts, taxes, quote date and
        // cost detail. Each call returns a new set.
        Set<String> excludedFields = new HashSet<>(32);
        excludedFields.add("purlistseq");
        excludedFields.add("billid");
        excludedFields.add("billtype");
        excludedFields.add("suppliertype");
        excludedFields.add("supplier");
        excludedFields.add("suppliername");
        excludedFields.add("price");
        excludedFields.add("taxprice");
        excludedFields.add("amount");
        excludedFields.add("taxamount");
        excludedFields.add("tax");
        excludedFields.add("taxrate");
        excludedFields.add("actprice");
        excludedFields.add("acttaxprice");
        excludedFields.add("quotedate");
        excludedFields.add("turns");
        excludedFields.add("entrystatus");
        excludedFields.add("entrystatus2");
        excludedFields.add("parentid");
        excludedFields.add("isnew");
        excludedFields.add("costdetail");
        return excludedFields;
    }
}
