/*
 * Small helpers of the sourcing module: converting loose values to text, flags and longs; saving
 * records; copying records and entry rows; and looking up the current user's suppliers and the
 * price or amount field a quote must fill. The save overloads all end in SaveServiceHelper.save,
 * and the list and array forms skip the call when empty.
 */
package kd.scm.pds.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/** Common helpers of the sourcing module. */
public class PdsCommonUtils {

    /** The primary key of a record as a long, 0 for null. */
    public static long getPkValue(DynamicObject obj) {
        return SrmCommonUtil.getPkValue(obj);
    }

    /** Saves one record. */
    public static void saveDynamicObjects(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /** Saves records; nothing when there are none. */
    public static void saveDynamicObjects(DynamicObject[] objs) {
        if (objs.length > 0) {
            SaveServiceHelper.save(objs);
        }
    }

    /** Saves records; nothing when there are none. */
    public static void saveDynamicObjects(List<DynamicObject> objs) {
        // Goes through the array overload, so an empty list saves nothing; a null list throws
        // NullPointerException.
        saveDynamicObjects(objs.toArray(new DynamicObject[0]));
    }

    /** A value as text, the default for null or blank. */
    public static String object2String(Object obj, String defaultValue) {
        // Blank means only whitespace: "  " gives the default, while " a " is returned untrimmed.
        return obj == null || obj.toString().isBlank() ? defaultValue : obj.toString();
    }

    /** A value as a flag: true, "1" and "true" are true. */
    public static boolean object2Boolean(Object obj) {
        // String.valueOf turns null into "null" and Boolean.TRUE into "true", so null is false.
        // The match is case-sensitive: "TRUE" and "yes" are false.
        String text = String.valueOf(obj);
        return "1".equals(text) || "true".equals(text);
    }

    /** A value as a long, 0 for null or blank. */
    public static long object2Long(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        // For example, Integer 5 gives 5, " 12 " gives 12 after trimming, and "" gives 0, while
        // "abc" makes Long.parseLong throw NumberFormatException. A Number wider than long is
        // truncated by longValue.
        return obj == null || obj.toString().isBlank() ? 0L : Long.parseLong(obj.toString().trim());
    }

    /** The current user's login IP. */
    public static String getLoginIp() {
        return RequestContext.get().getLoginIP();
    }

    /** Whether the operation comes from a supplier user (type "3") in the tender app. */
    public static boolean isTnd(String appNumber, String userType) {
        // With the constants on the left, null arguments give false instead of throwing.
        return "tnd".equals(appNumber) && "3".equals(userType);
    }

    /** Copies of entry rows without their ids. */
    public static DynamicObjectCollection cloneCols(DynamicObjectCollection rows) {
        DynamicObjectCollection copies = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            // Each row is cloned on its own and added to a new collection, so the copies never
            // share the source collection object.
            copies.add((DynamicObject) OrmUtils.clone(row, false, true));
        }
        return copies;
    }

    /**
     * Copies the listed properties, except the excluded ones, from one record to another; entry
     * rows are copied without ids. The mode is not used (callers pass -1).
     */
    public static void copyDynamicObjectValue(DynamicObject src, DynamicObject dest, List<String> properties,
        Set<String> excludedFields, int mode) {
        for (String property : properties) {
            // Exclusions win over the property list; a property named in both is skipped.
            if (excludedFields.contains(property)) {
                continue;
            }
            Object value = src.get(property);
            // Entry collections are rebuilt through cloneCols, so dest gets new rows instead of
            // src's collection. Other values, including referenced records, are set as they are.
            dest.set(property, value instanceof DynamicObjectCollection
                ? cloneCols((DynamicObjectCollection) value) : value);
        }
    }

    /** Gives a record a new id. */
    public static void setPrimaryKey(DynamicObject obj) {
        obj.set("id", ID.genLongId());
    }

    /** A set of the given texts. */
    public static Set<String> buildSet(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** The ids of the suppliers whose business partner the current user belongs to. */
    public static List<Long> getSupplierByUserOfBizPartner() {
        QFilter userFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        // Two queries: first the user's business partners through bos_bizpartneruser, then the
        // suppliers linked to any of them.
        List<Long> partnerIds = QueryServiceHelper.query("bos_bizpartneruser", "bizpartner.id bizpartner",
            userFilter.toArray()).stream().map(row -> row.getLong("bizpartner")).collect(Collectors.toList());
        QFilter supplierFilter = new QFilter("bizpartner", "in", partnerIds);
        return QueryServiceHelper.query("bd_supplier", "id", supplierFilter.toArray()).stream()
            .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The price or amount field a quote must fill, as fieldid (prefix + field + suffix) and
     * fieldname: taxType "2" uses the tax-exclusive fields, decisionType "2" the amount.
     */
    public static Map<String, String> getMustInputPriceOrAmountField(String taxType, String decisionType,
        String prefix, String suffix) {
        // For example, taxType "1" with decisionType "2" gives "taxamount", and taxType "2" with
        // decisionType "1" gives "price". With prefix "e_" and an empty suffix, the first becomes
        // "e_taxamount".
        String field = ("2".equals(taxType) ? "" : "tax") + ("2".equals(decisionType) ? "amount" : "price");
        Map<String, String> names =
            Map.of("price", "单价", "taxprice", "含税单价", "amount", "金额", "taxamount", "价税合计");
        Map<String, String> result = new HashMap<>(4);
        result.put("fieldid", prefix + field + suffix);
        // The display name comes from loadKDString with the map's text and the key PdsCommonUtils_
        // plus the field, e.g. PdsCommonUtils_taxamount.
        result.put("fieldname",
            ResManager.loadKDString(names.get(field), "PdsCommonUtils_" + field, "scm-pds-common"));
        return result;
    }
}
