/*
 * Tests the reply (audit) and withdraw (unaudit) operations of the aptitude task under the two
 * user types. Each side moves only its own entry rows. The header confirm statuses, supplier IP
 * and the reply flags on enrollment, invitation and bid-opening records change only once both
 * sides have acted. Past the aptitude deadline, or once the aptitude bid is open, both operations
 * are refused. Results are checked by reloading records and turning them into short status
 * strings.
 */
package kd.scm.tnd.opplugin;

import static kd.scm.tnd.opplugin.Fixture.load;
import static kd.scm.tnd.opplugin.Fixture.obj;
import static kd.scm.tnd.opplugin.Fixture.rows;
import static kd.scm.tnd.opplugin.Fixture.run;
import static kd.scm.tnd.opplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

class AptitudeReplyTest {
    /**
     * Entity number of the aptitude task used by every helper.
     */
    private static final String T = "src_aptitudetask";
    /**
     * Reply records in creation order, which fixes the character order of flags().
     */
    private final List<DynamicObject> replies = new ArrayList<>();
    /**
     * A fresh supplier and package per test, shared by the task and the reply records.
     */
    private DynamicObject sup, pkg;

    @BeforeEach
    void setUp() {
        // Resetting first keeps records from other tests out of lookups.
        Fixture.reset();
        sup = save("bd_supplier");
        pkg = save("src_package");
    }

    /** rows: pairs of item type and entry status, e.g. "1A3C". */
    private DynamicObject task(DynamicObject project, String rows, Object... kv) {
        // Example: "1A3C" yields two rows, item type 1 in status A and item type 3 in status C.
        DynamicObjectCollection entry = rows();
        for (int i = 0; i < rows.length(); i += 2) {
            // Each row gets its own aptitude index carrying the item type.
            entry.add(obj("r", "index", obj("src_aptitudeindex", "itemtype", rows.substring(i, i + 1)),
                    "entrystatus", rows.substring(i + 1, i + 2)));
        }
        // The default header fields come first and the extra key/value pairs follow, so tests can
        // add cfmstatus, supplierip and similar fields.
        return save(T, Stream.concat(Stream.of("project", project, "supplier", sup, "package", pkg, "entryentity", entry), Stream.of(kv)).toArray());
    }

    /**
     * Records are created entity by entity and, within each entity, package by package. With two
     * packages the flags string reads enroll, enroll, invite, invite, bid-open, bid-open.
     */
    private void replyRows(DynamicObject project, Object flag, DynamicObject... packages) {
        for (String e : new String[] {"src_enrollsupplier", "src_supplierinvite", "src_bidopensupplier"}) {
            for (DynamicObject p : packages) {
                // Every record belongs to the project through billid and to the test's supplier.
                replies.add(save(e, "billid", project.getPkValue(), "supplier", sup, "package", p, "isaptitudereply", flag));
            }
        }
    }

    private String flags() {
        // Each record is reloaded from its own entity, so the string shows stored values and not
        // the objects held in memory.
        return replies.stream().map(r -> load(r.getDataEntityType().getName(), r.getPkValue()).getBoolean("isaptitudereply") ? "1" : "0")
                .collect(Collectors.joining());
    }

    private static String statuses(DynamicObject t) {
        // Statuses are read from the stored task in row order. Example: three rows in A, B and C
        // give "ABC".
        return load(T, t.getPkValue()).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("entrystatus")).collect(Collectors.joining());
    }

    private static String header(DynamicObject t) {
        DynamicObject s = load(T, t.getPkValue());
        // String concatenation prints a missing IP as "null", which is how a withdraw that clears
        // it is asserted.
        return s.getString("cfmstatus") + s.getString("cfmstatus_pur") + s.getString("cfmstatus_sup") + " " + s.getString("supplierip");
    }

    private static OperationResult op(String key, DynamicObject t, String userType) {
        // The user type is set on the current request context before running, so every op call
        // decides which side acts.
        RequestContext.get().setUserType(userType);
        return run(key, T, t.getPkValue());
    }

    @Test
    void replyConfirmsHeaderAndSuppliersOnceBothSidesReplied() {
        // The deadline lies one hour ahead, so replies are still accepted.
        DynamicObject p = save("src_project", "managetype", "2", "aptitudedate", new Date(System.currentTimeMillis() + 3600000));
        // The second package gets reply records too. Its flags must stay 0, which shows that only
        // the task's package is confirmed.
        replyRows(p, "0", pkg, save("src_package"));
        DynamicObject t = task(p, "1A2A3A");
        assertTrue(op("audit", t, "3").isSuccess());
        // After the first side replies, item types 1 and 2 move to B and item type 3 stays A.
        assertEquals("BBA", statuses(t));
        // With only one side replied, the header is not yet confirmed.
        assertNull(load(T, t.getPkValue()).get("cfmstatus"));
        assertEquals("000000", flags());
        assertTrue(op("audit", t, "1").isSuccess());
        // The second side's reply moves item type 3 to C.
        assertEquals("BBC", statuses(t));
        // Both sides having replied sets all three confirm statuses to C and records the supplier
        // IP.
        assertEquals("CCC 127.0.0.1", header(t));
        // Only the records of the task's package, at positions 1, 3 and 5, are flagged.
        assertEquals("101010", flags());
    }

    @Test
    void withdrawResetsHeaderOnlyOnceEverySideWithdrew() {
        // No aptitude deadline is set, so no deadline check stops the withdrawals.
        DynamicObject p = save("src_project", "managetype", "1");
        replyRows(p, "1", pkg);
        // The task starts as if fully replied, with the header confirmed and an IP stored.
        DynamicObject t = task(p, "1B2B3C", "cfmstatus", "C", "cfmstatus_pur", "C", "cfmstatus_sup", "C", "supplierip", "1.2.3.4");
        assertTrue(op("unaudit", t, "1").isSuccess());
        // The first withdrawal resets only item type 3, from C back to A.
        assertEquals("BBA", statuses(t));
        // With one side still replied, the header and IP stay as they were.
        assertEquals("CCC 1.2.3.4", header(t));
        assertEquals("111", flags());
        assertTrue(op("unaudit", t, "3").isSuccess());
        // The second withdrawal resets item types 1 and 2 as well.
        assertEquals("AAA", statuses(t));
        // Once both sides have withdrawn, the header returns to A and the IP is cleared.
        assertEquals("AAA null", header(t));
        // The reply flags are cleared together with the header.
        assertEquals("000", flags());
    }

    @Test
    void replyRefusedAfterDeadlineOrAptitudeOpening() throws Exception {
        Date deadline = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05");
        // The deadline is long past, so the first reply is refused.
        DynamicObject p = save("src_project", "aptitudedate", deadline);
        DynamicObject t = task(p, "1A");
        // The expected text prints the deadline in the same pattern used to parse it.
        String late = "资审截止时间2020-01-02 03:04:05已过，请勿再回复或撤销回复。";
        OperationResult result = op("audit", t, "3");
        assertFalse(result.isSuccess());
        assertEquals(late, result.getMessages().get(0));
        // An opened aptitude bid for the project adds a second refusal reason.
        save("src_bidopenpackage", "billid", p.getPkValue(), "isaptopen", "1");
        // Both reasons come in one message, the opening notice first and the deadline notice after
        // it.
        assertEquals("本项目已开资审标，请勿再回复或撤销回复。" + late, op("unaudit", t, "1").getMessages().get(0));
        // Refused operations leave the entry status unchanged.
        assertEquals("A", statuses(t));
    }
}
