/*
 * Asks whether any src_bidopenpackage record of a project has a given flag field set to "1".
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Aptitude (qualification) helpers. */
public class PdsAptitudeUtils {

    /** Whether a bid-opening package of the project has the flag field "1". */
    public static boolean isOpenApt(DynamicObject project, String field) {
        // A null project gives billid 0 through getPkValue.
        QFilter filter = new QFilter("billid", "=", PdsCommonUtils.getPkValue(project));
        filter.and(field, "=", "1");
        return QueryServiceHelper.exists("src_bidopenpackage", filter.toArray());
    }
}
