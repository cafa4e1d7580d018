/*
 * Points purchase-list rows at their cost-detail records, or clears those links, and saves the
 * rows. On audit one batch query by row id builds an entryid-to-detail map. The assignment loop
 * then runs on every path, so a non-audit call sets each link to null.
 */
package kd.scm.pds.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Links purchase-list rows with their cost details. */
public class PdsCostDetailUtils {

    /**
     * On audit points each row's {@code costdetail} at the cost-detail record whose
     * {@code entryid} is the row's id (none when there is no such record); otherwise clears it.
     * The rows are saved.
     */
    public static void handleCostDetail(String costEntity, DynamicObject[] rows, boolean isAudit) {
        // Without audit the map stays empty, so every row's costdetail is set to null by the loop
        // below.
        Map<Long, DynamicObject> detailMap = new HashMap<>();
        if (isAudit) {
            // A single "in" query over all row ids replaces one lookup per row.
            QFilter filter = new QFilter("entryid", "in", Arrays.stream(rows).map(row -> row.getLong("id")).toArray());
            for (DynamicObject detail : BusinessDataServiceHelper.load(costEntity, "id,entryid", filter.toArray())) {
                // putIfAbsent keeps the first loaded detail when several share an entryid, so a
                // row is linked to exactly one record.
                detailMap.putIfAbsent(detail.getLong("entryid"), detail);
            }
        }
        for (DynamicObject row : rows) {
            // Rows absent from the map get null. Example: on audit with details for rows 1 and 3
            // only, row 2 loses any previous link.
            row.set("costdetail", detailMap.get(row.getLong("id")));
        }
        // All rows are saved in one call, whether or not their link changed.
        PdsCommonUtils.saveDynamicObjects(rows);
    }
}
