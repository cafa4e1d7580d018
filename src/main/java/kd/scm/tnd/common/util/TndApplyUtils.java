/*
 * Lists supplier aptitudes whose end date is already past, for the supplier's tender application.
 * A query over the suppliers' aptitude entry rows is filtered in memory against the server's
 * current time.
 */
package kd.scm.tnd.common.util;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/** Helpers of the supplier's tender application. */
public class TndApplyUtils {

    /** The expired aptitudes of suppliers. */
    public static List<DynamicObject> isSupplierAptitude(List<Long> supplierIds) {
        // An empty or null id list is passed straight into the "in" filter.
        QFilter filter = new QFilter("id", "in", supplierIds);
        // The server time from TimeServiceHelper is the reference, not the local JVM clock.
        Date now = TimeServiceHelper.now();
        // Each result row pairs a supplier id with one aptitude. Rows without an end date are kept
        // out, and an end date equal to now is not yet expired, because before is strict.
        return QueryServiceHelper.query("bd_supplier", "id,entry_aptitude.aptitudename,entry_aptitude.dateto",
            filter.toArray()).stream().filter(row -> row.getDate("entry_aptitude.dateto") != null
                && row.getDate("entry_aptitude.dateto").before(now)).collect(Collectors.toList());
    }
}
