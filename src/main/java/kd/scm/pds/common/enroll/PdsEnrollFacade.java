/*
 * Enrolls a supplier by checking for an existing src_enrollsupplier record with the bill's
 * project, supplier and package. It either reports the duplicate on the returned context or saves
 * a new record.
 */
package kd.scm.pds.common.enroll;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Records supplier enrollments as {@code src_enrollsupplier} records (billid = project id,
 * supplier, package).
 */
public class PdsEnrollFacade {

    /** Enrolls the bill's supplier in the bill's project and package. */
    public static PdsEnrollContext enrollHandle(DynamicObject bill) {
        PdsEnrollContext context = new PdsEnrollContext();
        context.setBillObj(bill);
        // Each id falls back to 0 when the bill leaves it unset, and the duplicate check then
        // compares against 0.
        long projectId = PdsCommonUtils.object2Long(bill.get("project.id"));
        long supplierId = PdsCommonUtils.object2Long(bill.get("supplier.id"));
        long packageId = PdsCommonUtils.object2Long(bill.get("package.id"));
        QFilter filter = new QFilter("billid", "=", projectId);
        filter.and("supplier", "=", supplierId);
        filter.and("package", "=", packageId);
        if (QueryServiceHelper.exists("src_enrollsupplier", filter.toArray())) {
            context.setSucced(false);
            // The message names the supplier by name, or by id when the name is null or blank.
            String supplier = PdsCommonUtils.object2String(bill.get("supplier.name"), String.valueOf(supplierId));
            context.getMessage().append(String.format(
                ResManager.loadKDString("供应商%1$s已报名，不能重复报名。", "PdsEnrollFacade_0", "scm-pds-common"), supplier));
            return context;
        }
        DynamicObject enroll = BusinessDataServiceHelper.newDynamicObject("src_enrollsupplier");
        enroll.set("billid", projectId);
        // Supplier and package are set as the bill's referenced records, while billid holds only
        // the project id.
        enroll.set("supplier", bill.get("supplier"));
        enroll.set("package", bill.get("package"));
        PdsCommonUtils.saveDynamicObjects(enroll);
        return context;
    }
}
