/*
 * Writes dates, finish state and an optional bill link into a project's sourcing plan, on the row
 * belonging to one flow node, then saves the plan. The plan is found by project id, and a project
 * without a plan is left alone.
 */
package kd.scm.pds.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Sourcing plan of a project ({@code src_sourceplan} with {@code project}, one
 * {@code entryentity} row per flow node {@code biznode}).
 */
public class PdsSourcePlanUtils {

    /** Updates the plan row of a node and saves the plan (none: nothing). */
    public static void updatePlan(long projectId, long nodeId, Date beginDate, Date endDate, boolean isFinish,
        long billId, String billEntity, String note) {
        // Only the project and entry rows are loaded, which is enough to update and save the entry
        // fields.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("src_sourceplan", "project,entryentity",
            new QFilter("project", "=", projectId).toArray());
        // Without a plan nothing is created; the call returns silently.
        if (plan == null) {
            return;
        }
        // Every row with that node is updated, not just the first, so duplicate node rows stay in
        // step.
        for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
            if (row.getLong("biznode.id") != nodeId) {
                continue;
            }
            // Dates and the finish flag are overwritten unconditionally, so passing null clears a
            // stored date.
            row.set("begindate", beginDate);
            row.set("enddate", endDate);
            row.set("isfinish", isFinish);
            // A billId of 0 keeps whatever bill link the row already has; any other id replaces
            // both the id and the entity.
            if (billId != 0L) {
                row.set("billid", billId);
                row.set("billentity", billEntity);
            }
        }
        // The plan is saved even when no row matched the node.
        PdsCommonUtils.saveDynamicObjects(plan);
    }
}
