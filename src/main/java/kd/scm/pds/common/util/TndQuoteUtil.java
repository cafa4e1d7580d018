/*
 * Maintains quote data of the tender module: it recomputes a bill's totals from its purchase-list
 * rows and copies tiered sub-rows from a quote row onto a target row. Totals are read with a query
 * and written through a loaded bill, so only the two sum fields are touched before saving.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Quote helpers of the tender module. */
public class TndQuoteUtil {

    /**
     * Sets a bill's {@code sumamount}/{@code sumtaxamount} to the sums of its not discarded
     * purchase-list rows and saves it; nothing for a bill not stored.
     */
    public static void calcTotalAmount(String entity, long billId) {
        // Only the two total fields are loaded, which keeps the later save from needing the rest
        // of the bill.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity, "sumamount,sumtaxamount");
        // An id with no stored bill returns before any query or save.
        if (bill == null) {
            return;
        }
        // Purchase-list rows belong to the bill through parentid.
        QFilter filter = new QFilter("parentid", "=", billId);
        // Discarded rows are excluded, so they drop out of both totals. Example: rows 100 and 50,
        // with the 50 row discarded, give sumamount 100.
        filter.and("isdiscarded", "=", "0");
        // Both sums start at zero, so a bill with no live rows is saved with 0 totals rather than
        // left unchanged.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        // A read-only query is used because the rows are only summed, never written.
        for (DynamicObject row : QueryServiceHelper.query("src_purlistf7", "amount,taxamount", filter.toArray())) {
            amount = amount.add(row.getBigDecimal("amount"));
            taxAmount = taxAmount.add(row.getBigDecimal("taxamount"));
        }
        bill.set("sumamount", amount);
        bill.set("sumtaxamount", taxAmount);
        // The bill is saved even when its totals did not change.
        PdsCommonUtils.saveDynamicObjects(bill);
    }

    /**
     * Replaces a row's tiered sub-rows ({@code subentryentity}) with copies of the quote row's;
     * nothing when there is no quote row.
     */
    public static void writeBackTieredSubEntry(DynamicObject row, DynamicObject quoteRow) {
        // A null quote row leaves the target's sub-rows as they are.
        if (quoteRow == null) {
            return;
        }
        // get plus instanceof handles a quote row whose sub-entry is missing.
        Object subRows = quoteRow.get("subentryentity");
        // The quote row's sub-rows are cloned, so the target does not share row objects with the
        // quote. When there is nothing to clone, the target's sub-rows are replaced by an empty
        // collection, which clears them.
        row.set("subentryentity", subRows instanceof DynamicObjectCollection
            ? PdsCommonUtils.cloneCols((DynamicObjectCollection) subRows) : new DynamicObjectCollection());
    }
}
