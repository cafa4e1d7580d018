/*
 * Moves temporary attachment files to the file service, and counts the attachments of a supplier's
 * bills or purchase-list rows in a project. Both counting methods narrow by project and supplier,
 * and add a package condition only when a package is given. getBillAttachCount then finds
 * attachments through the bills' ids, while getPurlistAttachCount reads the attachment field of
 * each loaded row.
 */
package kd.scm.pds.common.attach;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Attachments: rows of an attachment field hold a {@code bd_attachment} record ({@code name},
 * {@code url}, {@code billtype}, {@code interid}) in {@code fbasedataid}.
 */
public class AttachmentUtils {

    /**
     * Moves every temporary attachment ({@code tempfile/} url) of the rows to the file service
     * and saves its record with the permanent url; false when a temporary file is gone.
     */
    public static boolean convertTempAttachments(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            String url = attachment == null ? null : attachment.getString("url");
            // Rows with no attachment, or with a url not under tempfile/, are left as they are.
            if (url == null || !url.startsWith("tempfile/")) {
                continue;
            }
            byte[] data = TempFileCache.getBytes(url);
            if (data == null) {
                // Stops at the first missing temporary file: attachments converted before it stay
                // converted and saved, and later rows are not looked at.
                return false;
            }
            attachment.set("url", FileService.upload(attachment.getString("name"), data));
            SaveServiceHelper.save(new DynamicObject[] {attachment});
            // The temporary file is removed only after the record is saved, so if the upload or
            // the save throws, the file stays in the cache.
            TempFileCache.remove(url);
        }
        return true;
    }

    /**
     * Counts the attachments of a supplier's billType bills of a project (of one package unless
     * packageId is null or 0).
     */
    public static int getBillAttachCount(String billType, long projectId, long supplierId, Long packageId) {
        QFilter billFilter = new QFilter("project", "=", projectId);
        billFilter.and("supplier", "=", supplierId);
        if (packageId != null && packageId != 0L) {
            billFilter.and("package", "=", packageId);
        }
        // The ids of all matching bills are gathered first, since an attachment points at its bill
        // by billtype plus interid rather than by project.
        List<Long> billIds = QueryServiceHelper.query(billType, "id", billFilter.toArray()).stream()
            .map(bill -> bill.getLong("id")).collect(Collectors.toList());
        QFilter attachFilter = new QFilter("billtype", "=", billType);
        attachFilter.and("interid", "in", billIds);
        return QueryServiceHelper.query("bd_attachment", "id", attachFilter.toArray()).size();
    }

    /**
     * Counts the attachments in a field over a supplier's purchase-list rows of a project (of a
     * package unless 0), by "supplierId_packageId".
     */
    public static Map<String, Integer> getPurlistAttachCount(long projectId, long supplierId, long packageId,
        String field) {
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and("supplier", "=", supplierId);
        if (packageId != 0L) {
            filter.and("package", "=", packageId);
        }
        Map<String, Integer> counts = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("src_purlistf7", "supplier,package," + field,
            filter.toArray())) {
            Object attachments = row.get(field);
            int count = attachments instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) attachments).size() : 0;
            // Rows with the same supplier and package add up. For example, rows of supplier 100 in
            // package 7 holding 2 and 3 attachments give "100_7" -> 5. A field that is not a
            // collection counts 0 but still adds its key.
            counts.merge(row.getString("supplier.id") + '_' + row.getString("package.id"), count, Integer::sum);
        }
        return counts;
    }
}
