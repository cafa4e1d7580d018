/*
 * Finds template components of a quote bill whose entry rows are empty, fails validation for them,
 * and refills them. A component counts only if the project's purchase list is not known to have
 * that component empty too. A first-round bill, with turns NEGOTIATE00 or empty, is refilled from
 * the purchase list, which is loaded by the project's key. Its rows are filtered by which lines or
 * packages invite the bill's supplier. A later-round bill is refilled from the negotiation bill of
 * the same turns and project. Only rows carrying the bill's supplier are copied there. Each
 * refilled component is saved immediately through SaveServiceHelper, as a side effect of
 * validating.
 */
package kd.scm.tnd.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验报价单的组件数据是否为空（而采购清单对应组件不为空），为空时回写到报价单中。
 */
public class TndQuoteBillPurlistValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        // The check starts as passed and is set to failed once the first empty component is found.
        validatorData.setSucced(true);
        DynamicObject billObj = validatorData.getBillObj();
        Map<String, DynamicObject> emptyCompMap = new HashMap<>(4);
        // One component key is taken from each template entry of the bill.
        List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(billObj);
        for (String compKey : compKeyList) {
            DynamicObject compDataObj = TemplateUtil.getCompData(billObj, compKey);
            // isEmpty returns false for a null component, so every value put into emptyCompMap is
            // non-null. isSourceEmpty reloads the purchase list on each call, which means one
            // query per key. It returns false when the purchase list has no such component, so
            // that case still counts.
            if (isEmpty(compDataObj, compKey) && !isSourceEmpty(billObj, compKey)) {
                if (emptyCompMap.size() == 0) {
                    validatorData.setSucced(false);
                }
                emptyCompMap.put(compKey, compDataObj);
            }
        }

        if (emptyCompMap.size() > 0) {
            // The refill runs in this same call, and the check stays failed for this run even
            // though the data is repaired.
            reCreateCompData(billObj, emptyCompMap);
        }
    }

    /**
     * 回写并添加报价单中没有的组件数据
     * @param billObj 报价单
     * @param emptyCompMap 空组件数据
     */
    public void reCreateCompData(DynamicObject billObj, Map<String, DynamicObject> emptyCompMap) {
        // The round is read from the bill's turns. NEGOTIATE00 or an empty value takes the
        // purchase-list path; anything else takes the negotiation-bill path.
        String turns = billObj.getString("turns");
        // 一轮数据从采购清单取
        if (QuoteTurnsEnums.NEGOTIATE00.getValue().equals(turns) || "".equals(turns)) {
            DynamicObject project = billObj.getDynamicObject("project");
            String manageType = project.getString("managetype");
            // 按项目主键取采购清单
            DynamicObject purlistObj = getPurlistObj(project.getLong("id"));
            boolean isItemSupplier = false;
            Map<String, DynamicObject> compKey_objMap = getBillCompGroupData(purlistObj);
            // Only manage types "1" and "2" read the isitemsupplier flag. Every other manage type
            // is treated as row-level assignment.
            if ("1".equals(manageType) || "2".equals(manageType)) {
                isItemSupplier = purlistObj.getBoolean("isitemsupplier");
            } else {
                isItemSupplier = true;
            }


            // This map holds purchase-list line ids in row-level mode and package ids otherwise.
            // In both modes it has only entries that match the bill's supplier.
            Map<String, Object> pkgOrPurListIdMap = null;
            if (isItemSupplier) { // 按行指定
                pkgOrPurListIdMap = getPurlistIdMapByItemSup(billObj);
            } else { // 包件级指定
                pkgOrPurListIdMap = getPackageIdMapByInviteSup(billObj);
            }

            for (Map.Entry<String, DynamicObject> emptyCompMapEntry : emptyCompMap.entrySet()) {
                // Each call gets the bill's own non-null component. Inside, only the purchase-list
                // component with the same key is copied.
                createCompData(billObj, emptyCompMapEntry.getValue(), pkgOrPurListIdMap, compKey_objMap, isItemSupplier);
            }
        } else { // 二轮以协商清单为准
            DynamicObject negObj = getNegBillObj(billObj);
            // With no negotiation bill nothing is refilled, but the check stays failed.
            if (null == negObj) {
                return;
            }
            Map<String, DynamicObject> compKey_objMap = getBillCompGroupData(negObj);
            for (Map.Entry<String, DynamicObject> emptyCompMapEntry : emptyCompMap.entrySet()) {
                createCompData(billObj, emptyCompMapEntry.getValue(), compKey_objMap);
            }
        }
    }

    /**
     * 按包件指定的邀请供应商的组件获取存在供应商的包件ID
     */
    public Map<String, Object> getPackageIdMapByInviteSup(DynamicObject billObj) {
        // Keys are the string form of each package key, and values are the raw key. An empty map
        // is returned when the project has no src_supplier_invite component.
        Map<String, Object> packageIdMap = new HashMap<>(8);
        DynamicObject project = billObj.getDynamicObject("project");
        DynamicObject compObj = TemplateUtil.getCompData(project, "src_supplier_invite");
        if (null == compObj) {
            return packageIdMap;
        }
        DynamicObject quoSupplier = billObj.getDynamicObject("supplier");
        DynamicObjectCollection cols = compObj.getDynamicObjectCollection("entrysupplier");
        // A row counts only if it is invited, names the quoting supplier, and has a package.
        for (DynamicObject col : cols) {
            DynamicObject supplier = col.getDynamicObject("supplier");
            if (!col.getBoolean("isinvite") || (null == supplier)
                    || !Objects.equals(supplier.getPkValue(), quoSupplier.getPkValue())) {
                continue;
            }

            DynamicObject packageObj = col.getDynamicObject("package");
            if (null == packageObj) {
                continue;
            }

            Object packageId = packageObj.getPkValue();
            packageIdMap.put(String.valueOf(packageId), packageId);
        }

        return packageIdMap;
    }

    /**
     * 获取按行指定的报价邀请的组件获取存在供应商的采购清单ID
     */
    public Map<String, Object> getPurlistIdMapByItemSup(DynamicObject billObj) {
        // Keys are purchase-list line ids as strings. An empty map is returned when the project
        // has no src_itemsupplier component.
        Map<String, Object> purlistIdMap = new HashMap<>(8);
        DynamicObject project = billObj.getDynamicObject("project");
        DynamicObject compObj = TemplateUtil.getCompData(project, "src_itemsupplier");
        if (null == compObj) {
            return purlistIdMap;
        }
        DynamicObject quoSupplier = billObj.getDynamicObject("supplier");
        DynamicObjectCollection cols = compObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject col : cols) {
            DynamicObjectCollection supplierCols = col.getDynamicObjectCollection("supplier");
            if (null == supplierCols) {
                continue;
            }
            DynamicObject purlistObj = col.getDynamicObject("purlist");
            // Each row's supplier entries hold the supplier in fbasedataid. The first match adds
            // the row's purchase-list line and stops, so each line is added once.
            for (DynamicObject supplierCol : supplierCols) {
                Object supObj = supplierCol.get("fbasedataid");
                if (!(supObj instanceof DynamicObject)) {
                    continue;
                }
                Object supId = ((DynamicObject) supObj).getPkValue();
                if (Objects.equals(supId, quoSupplier.getPkValue())) {
                    purlistIdMap.put(purlistObj.getPkValue().toString(), purlistObj.getPkValue());
                    break;
                }
            }
        }

        return purlistIdMap;
    }

    /**
     * 获取采购清单
     */
    public DynamicObject getPurlistObj(long projectId) {
        QFilter filter = new QFilter("id", "=", projectId);
        // Only the listed fields are loaded, including the tplentry fields that the template
        // lookups read.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("src_purlist",
                "id,template,ismustapply,managetype,isitemsupplier,stopbiddate,tplentry.tmp_template,tplentry.tmp_component,tplentry.tmp_bizobject",
                filter.toArray());
        return obj;
    }

    /**
     * 获取采购清单各个组件要回写的数据
     */
    public Map<String, DynamicObject> getBillCompGroupData(DynamicObject obj) {
        // Keys come from the object's template entries. A key whose component data is null is left
        // out of the map.
        Map<String, DynamicObject> compKey_objMap = new HashMap<>(4);
        List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(obj);

        for (String compKey : compKeyList) {
            DynamicObject compObj = TemplateUtil.getCompData(obj, compKey);
            if (null == compObj) {
                continue;
            }

            compKey_objMap.put(compKey, compObj);
        }
        return compKey_objMap;
    }

    /**
     * 一轮按采购清单的组件数据进行回写
     */
    public void createCompData(DynamicObject billObj, DynamicObject compObj, Map<String, Object> pkgOrPurListIdMap,
        Map<String, DynamicObject> compKey_objMap, boolean isItemSupplier) {

        // The supplier is loaded using the bill's suppliertype as its entity name. The supplier's
        // taxrate is then stamped on every copied row.
        DynamicObject project = billObj.getDynamicObject("project");
        String manageType = project.getString("managetype");

        String supType = billObj.getString("suppliertype");
        long supplierId = billObj.getLong("supplier.id");
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, supType);
        DynamicObject taxRate = supplier.getDynamicObject("taxrate");

        for (Map.Entry<String, DynamicObject> compKey_obj : compKey_objMap.entrySet()) {
            DynamicObject compData = compKey_obj.getValue();
            String compKey = compKey_obj.getKey();
            DynamicObject newCompData = null;
            // With a null target, the source component is cloned as a new record tied to this bill
            // under the key. Otherwise the bill's own component is filled, and only from the
            // source entry whose key equals its entity name.
            if (null == compObj) {
                newCompData = (DynamicObject) OrmUtils.clone(compData, false, true);
                newCompData.set("parentid", billObj.getPkValue());
                newCompData.set("entitykey", compKey);
            } else {
                if (!compKey.equals(compObj.getDataEntityType().getName())) {
                    continue;
                }
                newCompData = compObj;
            }

            DynamicObjectCollection newCols = null;
            // A component without an entryentity collection throws here. It is saved unchanged and
            // the loop moves on.
            try {
                newCols = newCompData
                    .getDynamicObjectCollection("entryentity");
            } catch (Exception e) {// 部分组件数据不包含该单据体
                SaveServiceHelper.save(new DynamicObject[] {newCompData});
                continue;
            }

            // Existing rows are dropped so the source rows replace them rather than being
            // appended.
            if (null != newCols && newCols.size() > 0) {
                newCols.clear();
            }

            DynamicObjectCollection cols = compData
                .getDynamicObjectCollection("entryentity");
            for (DynamicObject col : cols) {
                // Row-level mode keeps a row only if its purchase-list line is in the map. Package
                // mode filters only when managetype is "2". It skips rows whose package value is a
                // String. It keeps rows whose package is null, is in the map, or is named
                // "ByItem". With managetype "1" and isitemsupplier false, neither branch runs, so
                // every row is copied.
                if (isItemSupplier) { // 按行指定，根据投标的项目采购清单
                    Object purListObj = col.get("purlist");
                    if (!(purListObj instanceof DynamicObject)) {
                        continue;
                    }
                    String purlistId = String.valueOf(((DynamicObject) purListObj).getPkValue());
                    if (null == pkgOrPurListIdMap.get(purlistId)) {
                        continue;
                    }
                } else if ("2".equals(manageType)){ // 按包件相关的邀请供应商判断
                    Object packageObj = col.get("package");
                    if (packageObj instanceof String) {
                        continue;
                    }
                    DynamicObject packageDyObj = (DynamicObject) packageObj;
                    if (null != packageObj) {
                        String packageName = packageDyObj.getString("packagename");
                        if (null == pkgOrPurListIdMap.get(packageDyObj.getPkValue().toString())
                                && !Objects.equals(packageName, "ByItem")) {
                            continue;
                        }
                    }
                }

                // The cloned row is stamped with the bill's supplier, billtype "2" and the
                // component key. A row with blank turns gets NEGOTIATE00.
                DynamicObject newCol = (DynamicObject) OrmUtils.clone(col, true, true);
                newCol.set("suppliertype", supType);
                newCol.set("supplier", supplierId);
                newCol.set("supplier_id", supplierId);
                newCol.set("billtype", "2");
                newCol.set("compkey", compKey);
                String turns = newCol.getString("turns");
                if (null == turns || turns.trim().length() == 0) {
                    newCol.set("turns", QuoteTurnsEnums.NEGOTIATE00.getValue());
                }
                // A supplier without a tax rate leaves the tax fields as cloned from the source
                // row.
                if (null != taxRate) {
                    newCol.set("taxitem", taxRate.getPkValue());
                    newCol.set("taxitem_id", taxRate.getPkValue());
                    BigDecimal taxRateVal = taxRate.getBigDecimal("taxrate");
                    newCol.set("taxrate", taxRateVal);
                }
                newCols.add(newCol);
            }
            // The save happens once per source component that reached this point.
            SaveServiceHelper.save(new DynamicObject[] {newCompData});
        }
    }

    /**
     * 获取协商清单单据
     */
    public DynamicObject getNegBillObj(DynamicObject billObj) {
        String turns = billObj.getString("turns");
        // The negotiation bill matched is the one with the same turns and project as the quote
        // bill.
        QFilter negFilter = new QFilter("turns", "=", turns);
        DynamicObject project = billObj.getDynamicObject("project");
        negFilter.and("project", "=", project.getPkValue());
        DynamicObject negObj = BusinessDataServiceHelper.loadSingle("src_negotiatebill",
                "id,template,tplentry.tmp_template,tplentry.tmp_component,tplentry.tmp_bizobject",
                negFilter.toArray());
        return negObj;
    }

    /**
     * 二轮或之后的层轮进行数据回写
     */
    public void createCompData(DynamicObject billObj, DynamicObject compObj,
        Map<String, DynamicObject> compKey_objMap) {
        // Nothing is refilled for a null component or a bill without a supplier id (0).
        if (null == compObj) {
            return;
        }

        long supplierId = billObj.getLong("supplier.id");
        if (0L == supplierId) {
            return;
        }

        for (Map.Entry<String, DynamicObject> compKey_obj : compKey_objMap.entrySet()) {
            // Only the negotiation bill's component of the same key refills this component.
            if (!compKey_obj.getKey().equals(compObj.getDataEntityType().getName())) {
                continue;
            }
            DynamicObject compData = compKey_obj.getValue();
            DynamicObject newCompData = compObj;
            DynamicObjectCollection newCols = newCompData
                .getDynamicObjectCollection("entryentity");
            // The target's rows are cleared before copying, so the result holds only this
            // supplier's rows from the negotiation bill.
            newCols.clear();
            DynamicObjectCollection cols = compData
                .getDynamicObjectCollection("entryentity");
            for (DynamicObject col : cols) {
                DynamicObject supplier = col.getDynamicObject("supplier");
                // Suppliers are compared as strings. For example, a supplierId of 100 matches a
                // row whose supplier key prints as "100".
                if (null == supplier
                        || !String.valueOf(supplierId).equals(supplier.getPkValue().toString())) {
                    continue;
                }

                // Each copy records its source row's key in srcentryid. Its taxrate is taken from
                // the row's own tax item, not from the supplier.
                DynamicObject newCol = (DynamicObject) OrmUtils.clone(col, true, true);
                // 记录来源分录ID
                newCol.set("srcentryid",
                    col.getPkValue());

                DynamicObject taxItem = col.getDynamicObject("taxitem");
                if (null != taxItem) {
                    BigDecimal taxRate = taxItem.getBigDecimal("taxrate");
                    newCol.set("taxrate", taxRate);
                }

                newCols.add(newCol);
            }
            SaveServiceHelper.save(new DynamicObject[] {newCompData});
        }

    }

    /**
     * The five listed component keys are never treated as empty. A null component, or one without
     * the expected entry property, also counts as not empty.
     */
    public boolean isEmpty(DynamicObject compDataObj, String compKey) {
        if ("src_biddoc_src".equals(compKey) || "src_biddoc_tnd".equals(compKey)
                || Objects.equals("tnd_biddoc_query", compKey)
                || Objects.equals("src_purlist_item", compKey) || Objects.equals("src_purlistbizitem", compKey)) {
            return false;
        }

        boolean isEmpty = false;
        if (null != compDataObj) {
            String entryKey = getEntryEntityKey(compKey);
            DynamicProperty property = compDataObj.getDynamicObjectType().getProperty(entryKey);
            if (null != property) {
                DynamicObjectCollection cols = compDataObj.getDynamicObjectCollection(entryKey);
                if (cols.size() == 0) {
                    isEmpty = true;
                }
            }
        }

        return isEmpty;
    }


    /**
     * True only when the purchase list has this component, the component has the entry property,
     * and it has zero rows. A missing component yields false.
     */
    public boolean isSourceEmpty(DynamicObject billObj, String compKey) {

        boolean isEmpty = false;

        DynamicObject project = billObj.getDynamicObject("project");
        DynamicObject purlistObj = getPurlistObj(project.getLong("id"));
        DynamicObject sourceCompObj = TemplateUtil.getCompData(purlistObj, compKey);
        if (null != sourceCompObj) {
            String entryKey = getEntryEntityKey(compKey);
            DynamicProperty property = sourceCompObj.getDynamicObjectType().getProperty(entryKey);
            if (null != property) {
                DynamicObjectCollection cols = sourceCompObj.getDynamicObjectCollection(entryKey);
                if (cols.size() == 0) {
                    isEmpty = true;
                }
            }
        }

        return isEmpty;
    }

    /**
     * src_purlist_item keeps its rows in itementity; every other key uses entryentity.
     */
    public String getEntryEntityKey(final String compKey) {
        String entryKey = "entryentity";
        if ("src_purlist_item".equals(compKey)) {
            entryKey = "itementity";
        }
        return entryKey;
    }

}
