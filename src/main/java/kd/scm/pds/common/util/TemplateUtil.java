/*
 * Resolves a bill's template components and loads their data. The bill's template rows name
 * component entities. Each component record is found by parentid equal to the bill id, so a bill
 * has at most one loaded record per component. getCompData and getComponentData both end in one
 * loadSingle on the component entity.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Template components of a bill: each {@code tplentry} row names, in
 * {@code tmp_bizobject.number}, the entity (compKey) whose record holds that component's data
 * for the bill ({@code parentid} = bill id, rows in {@code entryentity}).
 */
public class TemplateUtil {

    /** The component keys of a bill, in row order (none without template rows). */
    public static List<String> getCompKeyListByTplEntry(DynamicObject bill) {
        // An empty list is returned when the bill has no usable template rows.
        List<String> compKeys = new ArrayList<>();
        // get plus instanceof covers a missing or non-collection tplentry without a cast failure.
        Object rows = bill.get("tplentry");
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                String compKey = row.getString("tmp_bizobject.number");
                // Null and blank numbers are skipped. Example: rows "a", " ", "b" give ["a", "b"],
                // keeping row order.
                if (compKey != null && !compKey.isBlank()) {
                    compKeys.add(compKey);
                }
            }
        }
        // Duplicates are not removed; a component named twice appears twice.
        return compKeys;
    }

    /** The component keys that hold purchase lists. */
    public static Set<String> getPurListCompKeySet() {
        // The set holds one key and is unmodifiable, so callers cannot add to it.
        return Collections.singleton("src_purlist_stand");
    }

    /** The filter finding a bill's component data. */
    public static QFilter getComponentQfilter(String billId, String entityName, String compKey) {
        // The match is on parentid alone; billId is compared as passed, in string form.
        return new QFilter("parentid", "=", billId);
    }

    /** The component data of a bill, or null. */
    public static DynamicObject getComponentData(String billId, String compKey) {
        // Only header identifiers and the entry rows are loaded, so callers reading other header
        // fields must load them separately. loadSingle expects at most one record per bill.
        return BusinessDataServiceHelper.loadSingle(compKey, "id,parentid,entitykey,entryentity",
            getComponentQfilter(billId, null, compKey).toArray());
    }

    /** The component data of a bill, or null. */
    public static DynamicObject getCompData(DynamicObject bill, String compKey) {
        // The bill's primary key is turned into a string to reuse the string-keyed lookup.
        return getComponentData(String.valueOf(bill.getPkValue()), compKey);
    }
}
