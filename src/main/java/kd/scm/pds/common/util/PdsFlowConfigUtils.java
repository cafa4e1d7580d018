/*
 * Decides whether a business node appears among the nodes of the sourcing flow that a bill's
 * project uses. It loads that flow configuration by id and scans its entry rows for the node
 * number.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Sourcing flow configuration ({@code pds_flowconfig}, nodes in {@code entryentity.biznode}). */
public class PdsFlowConfigUtils {

    /** Whether the flow of a bill's project ({@code project.srctype}) has a node; false for a null bill. */
    public static boolean existsSpecificNode(DynamicObject bill, String node) {
        // A null bill short-circuits before any field access or database read.
        if (bill == null) {
            return false;
        }
        // The flow id is taken from the project's source type, so the bill needs project.srctype
        // reachable.
        long flowId = PdsCommonUtils.object2Long(bill.get("project.srctype.id"));
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "pds_flowconfig", "entryentity.biznode");
        // An id with no stored flow configuration counts as "node not present" rather than an
        // error.
        if (flow == null) {
            return false;
        }
        // Comparison is by node number, not id, and the first matching row ends the scan.
        return flow.getDynamicObjectCollection("entryentity").stream()
            .anyMatch(row -> node.equals(row.getString("biznode.number")));
    }
}
