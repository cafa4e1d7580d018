/*
 * Checks what auditing and unauditing a quote bill writes, both to the bill and to the records
 * around its project. Those records are invitations, bid-opening records, purchase-list rows, cost
 * details, negotiation details, the source plan and calculated decision data. setUp saves a
 * supplier, a package and a template that all tests share. bill() saves a project with its
 * decision, then the quote bill and its rows, and lists each row in a src_purlist_stand component.
 * Neighbouring records are saved after bill() because they refer to prj, which bill() assigns.
 */
package kd.scm.tnd.opplugin;

import static java.math.BigDecimal.TEN;
import static kd.scm.tnd.opplugin.Fixture.find;
import static kd.scm.tnd.opplugin.Fixture.load;
import static kd.scm.tnd.opplugin.Fixture.obj;
import static kd.scm.tnd.opplugin.Fixture.rows;
import static kd.scm.tnd.opplugin.Fixture.run;
import static kd.scm.tnd.opplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class QuoteBillAuditTest {

    /**
     * Q is the quote bill entity and P the purchase-list row entity; both serve as entity names in
     * save, load and run.
     */
    private static final String Q = "tnd_quotebill", P = "src_purlistf7";
    /**
     * Every bill() call reassigns prj, and invite, opening and the tests read it, so they must run
     * after bill().
     */
    private DynamicObject prj, sup, pkg, tpl;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        sup = save("bd_supplier", "name", "S");
        pkg = save("src_package", "name", "P");
        tpl = save("pds_template", "number", "T");
    }

    private static DynamicObject row(Object... nv) {
        // Rows are built unsaved; bill() fills in their project, supplier, package, turns,
        // billtype and parentid before saving them.
        return obj(P, nv);
    }

    /** Saves a project (with its decision) and a quote bill whose purchase-list component holds the rows. */
    private DynamicObject bill(String openType, String turns, DynamicObject flow, DynamicObject... rows) {
        // openstatus starts at "0". srctype carries the flow config a test passes, or null when it
        // needs none.
        prj = save("src_project", "opentype", openType, "openstatus", "0", "srctype", flow);
        // The decision shares the project's id, which is how the unaudit tests reload it later.
        // Both sums start at TEN.
        save("src_decision", "id", prj.getPkValue(), "sumamount", TEN, "sumtaxamount", TEN);
        // The bill's own entryentity is empty and its tplentry names src_purlist_stand, the
        // component saved below with the rows. The rows are therefore held only in that component.
        DynamicObject b = save(Q, "project", prj, "supplier", sup, "suppliertype", "bd_supplier", "opentype", openType,
            "turns", turns, "createtime", new Date(1000), "template", tpl, "isclarify", false, "entryentity", rows(),
            "tplentry", rows(obj("tpl", "tmp_bizobject", obj("bos_entityobject", "number", "src_purlist_stand"))));
        DynamicObjectCollection comp = rows();
        for (DynamicObject r : rows) {
            r.set("project", prj);
            r.set("supplier", sup);
            r.set("package", pkg);
            r.set("turns", turns);
            r.set("billtype", "2");
            // parentid needs the bill's key, so the bill has to be saved before its rows.
            r.set("parentid", b.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {r});
            // The component row copies the row's id and srcentryid, so a row built with a
            // srcentryid, as in negotiation(), keeps pointing at the row it quotes.
            comp.add(obj("row", "id", r.getPkValue(), "srcentryid", r.get("srcentryid"), "package", pkg));
        }
        save("src_purlist_stand", "parentid", b.getPkValue(), "entitykey", "src_purlist_stand", "entryentity", comp);
        return b;
    }

    private static void ok(String op, DynamicObject b) {
        OperationResult result = run(op, Q, b.getPkValue());
        assertTrue(result.isSuccess(), result.getMessages().toString());
    }

    private static DynamicObject ld(String entity, DynamicObject o) {
        return load(entity, o.getPkValue());
    }

    private DynamicObject invite(Object... nv) {
        // The invitation is saved once with project and supplier, then saved again after the extra
        // fields are set, so callers may pass no pairs at all.
        DynamicObject o = save("src_supplierinvite", "billid", prj, "supplier", sup);
        for (int i = 0; i < nv.length; i += 2) {
            o.set((String) nv[i], nv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    void auditSetsBillStatusAndBuyerOrigin() {
        DynamicObject b = bill("1", "1", null, row());
        ok("audit", b);
        DynamicObject s = ld(Q, b);
        assertEquals("C", s.getString("billstatus"));
        assertEquals("B", s.getString("bizstatus"));
        assertNotNull(s.getDate("billdate"));
        // With the default user type "1", origin becomes "1" and no supplier IP is stored.
        assertEquals("1", s.getString("origin"));
        assertNull(s.get("supplierip"));
    }

    @Test
    void supplierUserAuditRecordsLoginIpAndOrigin() {
        // User type "3" and a distinct IP show that audit reads both from the request context. It
        // writes the IP to the bill and to the supplier's invitation, and sets origin to "2".
        RequestContext.get().setUserType("3");
        RequestContext.get().setLoginIP("127.0.0.9");
        DynamicObject b = bill("1", "1", null, row());
        DynamicObject inv = invite();
        ok("audit", b);
        assertEquals("2", ld(Q, b).getString("origin"));
        assertEquals("127.0.0.9", ld(Q, b).getString("supplierip"));
        assertEquals("127.0.0.9", ld("src_supplierinvite", inv).getString("supplierip"));
    }

    @Test
    void unauditResetsBillStatus() {
        DynamicObject b = bill("1", "1", null, row());
        ok("audit", b);
        ok("unaudit", b);
        DynamicObject s = ld(Q, b);
        assertEquals("A", s.getString("billstatus"));
        assertEquals("A", s.getString("bizstatus"));
        assertNull(s.get("billdate"));
        assertNull(s.get("origin"));
    }

    @Test
    void auditRecordsSupplierParticipation() {
        DynamicObject att = save("bd_attachment", "name", "a");
        DynamicObject b = bill("1", "1", null, row("purlistentry_supfj", rows(obj("f", "fbasedataid", att))));
        // The test adds one attachment in the row's purlistentry_supfj field and one saved against
        // the bill through billtype and interid. It then expects count and count2 on the bid-open
        // supplier record both to be 1.
        save("bd_attachment", "billtype", Q, "interid", b.getPkValue());
        // gone is a discarded invitation of the same supplier; audit must leave its istender false
        // while inv gets istender, isquote and a quote date.
        DynamicObject inv = invite(), gone = invite("isdiscard", true);
        DynamicObject bos = save("src_bidopensupplier", "billid", prj, "supplier", sup, "package", pkg);
        ok("audit", b);
        DynamicObject s = ld("src_supplierinvite", inv);
        assertTrue(s.getBoolean("istender") && s.getBoolean("isquote"));
        assertNotNull(s.getDate("quotedate"));
        assertFalse(ld("src_supplierinvite", gone).getBoolean("istender"));
        s = ld("src_bidopensupplier", bos);
        assertTrue(s.getBoolean("istender") && s.getBoolean("isquote"));
        assertEquals(1, s.getInt("count"));
        assertEquals(1, s.getInt("count2"));
    }

    @Test
    void allRowsDiscardedMarksSupplierDiscardedAndUnauditClears() {
        // The bill's only row is discarded, so every row of this supplier is discarded. Audit then
        // marks the invitation discarded with a reason, and unaudit clears the reason, the flags
        // and the quote date.
        DynamicObject b = bill("1", "1", null, row("isdiscarded", true));
        DynamicObject inv = invite();
        ok("audit", b);
        DynamicObject s = ld("src_supplierinvite", inv);
        assertTrue(s.getBoolean("isdiscard"));
        assertEquals("该供应商本项目已全部弃标的。", s.getString("reason"));
        ok("unaudit", b);
        s = ld("src_supplierinvite", inv);
        assertFalse(s.getBoolean("isdiscard") || s.getBoolean("istender") || s.getBoolean("isquote"));
        assertNull(s.get("reason"));
        assertNull(s.get("quotedate"));
    }

    @Test
    void auditMarksRowsQuotedAndSkipsInvalid() {
        // bad starts with entrystatus "C"; audit leaves it unchanged and gives it no quote date.
        // The normal row moves to "4" and gets a date.
        DynamicObject r = row(), bad = row("entrystatus", "C");
        ok("audit", bill("1", "1", null, r, bad));
        assertEquals("4", ld(P, r).getString("entrystatus"));
        assertNotNull(ld(P, r).getDate("quotedate"));
        assertEquals("C", ld(P, bad).getString("entrystatus"));
        assertNull(ld(P, bad).get("quotedate"));
    }

    @Test
    void discardedRowsLoseAndUnauditReopensThem() {
        DynamicObject r = row("isdiscarded", true);
        // A discarded row sits next to a normal one. Audit sets the discarded row to "7" with
        // result and sysresult "2" and no quote date. Unaudit returns it to "3" and clears result.
        DynamicObject b = bill("1", "1", null, r, row());
        ok("audit", b);
        DynamicObject s = ld(P, r);
        assertEquals("7", s.getString("entrystatus"));
        assertEquals("2", s.getString("result"));
        assertEquals("2", s.getString("sysresult"));
        assertNull(s.get("quotedate"));
        ok("unaudit", b);
        s = ld(P, r);
        assertEquals("3", s.getString("entrystatus"));
        assertNull(s.get("result"));
    }

    @Test
    void independentPurlistCopiesNewRowAndUnauditDeletesIt() {
        // old already points at a saved billtype "1" line, and audit keeps that link. r is marked
        // isnew and has no link, so audit gives it a new copied line.
        DynamicObject line = save(P, "billtype", "1"), old = row("purlist", line);
        DynamicObject r = row("isnew", "1", "material", "M1", "taxprice", 8);
        // The flow config with isCreateIndependentPurlist true is what makes audit create the
        // copy.
        DynamicObject b = bill("1", "1", save("pds_flowconfig", "isCreateIndependentPurlist", true), old, r);
        // This existing line of the project has purlistseq 5 and parentid 77. The copy is expected
        // to take the next seq, 5 + 1 = 6, and to share parentid 77.
        save(P, "project", prj, "billtype", "1", "purlistseq", 5, "parentid", 77L, "turns", "0");
        ok("audit", b);
        assertEquals(line.getPkValue(), ld(P, old).get("purlist.id"));
        long id = ld(P, r).getLong("purlist.id");
        DynamicObject copy = load(P, id);
        assertEquals(6, copy.getInt("purlistseq"));
        assertEquals("M1", copy.getString("material"));
        assertTrue(copy.getBoolean("isnew"));
        assertEquals("1", copy.getString("billtype"));
        assertEquals(77L, copy.getLong("parentid"));
        // The copy keeps material and isnew but not supplier or taxprice. Unaudit deletes the
        // copy, so loading it afterwards yields null.
        assertNull(copy.get("supplier"));
        assertNull(copy.get("taxprice"));
        ok("unaudit", b);
        assertNull(load(P, id));
    }

    @Test
    void costDetailLinkedOnAuditAndClearedOnUnaudit() {
        DynamicObject r = row();
        DynamicObject b = bill("1", "1", null, r);
        // The cost detail's entryid is the row's key. Audit links the row's costdetail to it, and
        // unaudit clears the link.
        DynamicObject cd = save("tnd_costdetail", "entryid", r.getPkValue());
        ok("audit", b);
        assertEquals(cd.getPkValue(), ld(P, r).get("costdetail.id"));
        ok("unaudit", b);
        assertNull(ld(P, r).get("costdetail"));
    }

    /**
     * Builds an open type "9" setup whose flow config has isopenbysupplier true. It saves one row,
     * a bid-open record with the given bidcount and openstatus, a package record whose three open
     * flags all equal open, and a supplier-open record. They are returned as bill, row, bid-open,
     * package and supplier-open, in that order.
     */
    private DynamicObject[] opening(String turns, int count, String open) {
        DynamicObject r = row();
        DynamicObject b = bill("9", turns, save("pds_flowconfig", "isopenbysupplier", true), r);
        return new DynamicObject[] {b, r,
            save("src_bidopen_open", "id", prj.getPkValue(), "openstatus", open, "bidcount", count),
            save("src_bidopenpackage", "billid", prj, "isaptopen", open, "istecopen", open, "isbizopen", open),
            save("src_supplieropen", "billid", prj)};
    }

    @Test
    void openType9AuditOpensBidAndPackages() {
        // Turn 1 starting at bidcount 0: audit raises the count to 1 and sets the row to "5". It
        // also opens the bid-open record, all three package flags and the supplier-open record.
        DynamicObject[] o = opening("1", 0, "0");
        ok("audit", o[0]);
        assertEquals("5", ld(P, o[1]).getString("entrystatus"));
        assertEquals(1, ld("src_bidopen_open", o[2]).getInt("bidcount"));
        assertEquals("1", ld("src_bidopen_open", o[2]).getString("openstatus"));
        DynamicObject s = ld("src_bidopenpackage", o[3]);
        assertEquals("111", s.getString("isaptopen") + s.getString("istecopen") + s.getString("isbizopen"));
        assertNotNull(s.getDate("tecopendate"));
        assertEquals("1", ld("src_supplieropen", o[4]).getString("isbizopen"));
    }

    @Test
    void laterTurnCountsBidButLeavesPackages() {
        // In turn 2, audit still raises bidcount from 0 to 1 but leaves the package flags at "0"
        // and supplier-open unset.
        DynamicObject[] o = opening("2", 0, "0");
        ok("audit", o[0]);
        assertEquals(1, ld("src_bidopen_open", o[2]).getInt("bidcount"));
        assertEquals("0", ld("src_bidopenpackage", o[3]).getString("isbizopen"));
        assertNull(ld("src_supplieropen", o[4]).get("isbizopen"));
    }

    @Test
    void packagesCloseOnlyOnLastUnaudit() {
        // The setup starts at bidcount 2 and the same bill is unaudited twice. The first unaudit
        // lowers the count to 1 and keeps everything open. The second reaches 0, and only then are
        // openstatus and all three package flags reset to "0".
        DynamicObject[] o = opening("1", 2, "1");
        ok("unaudit", o[0]);
        assertEquals(1, ld("src_bidopen_open", o[2]).getInt("bidcount"));
        assertEquals("1", ld("src_bidopenpackage", o[3]).getString("isbizopen"));
        ok("unaudit", o[0]);
        assertEquals(0, ld("src_bidopen_open", o[2]).getInt("bidcount"));
        assertEquals("0", ld("src_bidopen_open", o[2]).getString("openstatus"));
        DynamicObject s = ld("src_bidopenpackage", o[3]);
        assertEquals("000", s.getString("isaptopen") + s.getString("istecopen") + s.getString("isbizopen"));
    }

    /** Negotiation rows n1 and n2 (discarded) of turn 2, quoted by a bill whose rows point at them. */
    private DynamicObject[] negotiation() {
        // n1 holds taxprice 10 and price 9, and n2 is discarded. Neither is tied to the bill,
        // which only reaches them through srcentryid.
        DynamicObject n1 = save(P, "taxprice", 10, "price", 9), n2 = save(P, "isdiscarded", true, "taxprice", 10);
        // Only fields configured with iswriteback true are copied back. The bill's taxprice 8
        // therefore replaces n1's 10, while n1's price stays 9 instead of taking 7.
        save("pds_compconfig", "template", tpl, "compkey", "src_purlist_stand", "entryentity",
            rows(obj("c", "entrykey", "entryentity", "fieldkey", "taxprice", "iswriteback", true),
                obj("c", "entrykey", "entryentity", "fieldkey", "price", "iswriteback", false)));
        // Each bill row's srcentryid is the id of the negotiation row it quotes; the first row
        // also carries a subentry with qty 5.
        DynamicObject b = bill("9", "2", null,
            row("srcentryid", n1.getString("id"), "taxprice", 8, "price", 7, "subentryentity", rows(obj("s", "qty", 5))),
            row("srcentryid", n2.getString("id"), "taxprice", 6));
        // The negotiation bill of turn "2" starts at bidcount 0 and is the one audit counts up and
        // unaudit counts down.
        return new DynamicObject[] {b, n1, n2, save("src_negotiatebill", "project", prj, "turns", "2", "bidcount", 0)};
    }

    @Test
    void negotiationRoundWritesBackConfiguredFields() {
        DynamicObject[] o = negotiation();
        ok("audit", o[0]);
        DynamicObject s = ld(P, o[1]);
        assertEquals(8, s.getInt("taxprice"));
        assertEquals(9, s.getInt("price"));
        // The subentry quantity 5 is carried back to n1 as well, and n1 moves to "4" with a quote
        // date.
        assertEquals(5, s.getDynamicObjectCollection("subentryentity").get(0).getInt("qty"));
        assertEquals("4", s.getString("entrystatus"));
        assertNotNull(s.getDate("quotedate"));
        assertEquals(1, ld("src_negotiatebill", o[3]).getInt("bidcount"));
        assertTrue(ld("src_negotiatebill", o[3]).getBoolean("isquotebidopen"));
    }

    @Test
    void discardedNegotiationRowsStayDiscardedAndUnauditClears() {
        DynamicObject[] o = negotiation();
        ok("audit", o[0]);
        // The discarded n2 goes to "7" and keeps taxprice 10, not the 6 that the bill quoted.
        assertEquals("7", ld(P, o[2]).getString("entrystatus"));
        assertEquals(10, ld(P, o[2]).getInt("taxprice"));
        ok("unaudit", o[0]);
        DynamicObject s = ld(P, o[1]);
        // Unaudit clears the written-back taxprice and returns n1 to "3", while n2 stays at "7"
        // and the negotiation bill goes back to bidcount 0.
        assertNull(s.get("taxprice"));
        assertEquals("3", s.getString("entrystatus"));
        assertNull(s.get("quotedate"));
        assertEquals("7", ld(P, o[2]).getString("entrystatus"));
        assertEquals(0, ld("src_negotiatebill", o[3]).getInt("bidcount"));
        assertFalse(ld("src_negotiatebill", o[3]).getBoolean("isquotebidopen"));
    }

    @Test
    void negotiationDetailOfTheTurnMarkedAndReset() {
        DynamicObject b = bill("1", "1", null, row());
        // Only the detail whose turns matches the bill's turn "1" changes: it goes to "B" with a
        // date and the request IP. The turn "2" detail stays "A".
        DynamicObject d = save("src_quote_detailsf7", "billid", prj, "supplier", sup, "turns", "1", "entrystatus", "A");
        DynamicObject other = save("src_quote_detailsf7", "billid", prj, "supplier", sup, "turns", "2", "entrystatus", "A");
        ok("audit", b);
        DynamicObject s = ld("src_quote_detailsf7", d);
        assertEquals("B", s.getString("entrystatus"));
        assertNotNull(s.getDate("negotiatedate"));
        assertEquals("127.0.0.1", s.getString("supplierip"));
        assertEquals("A", ld("src_quote_detailsf7", other).getString("entrystatus"));
        ok("unaudit", b);
        s = ld("src_quote_detailsf7", d);
        assertEquals("A", s.getString("entrystatus"));
        assertNull(s.get("negotiatedate"));
        assertNull(s.get("supplierip"));
    }

    private DynamicObject plan() {
        // A source plan with two entries, biznode 1 and 2; the tests expect at most the first to
        // be filled.
        return save("src_sourceplan", "project", prj, "entryentity", rows(obj("p", "biznode", 1L), obj("p", "biznode", 2L)));
    }

    @Test
    void firstTurnAuditFillsSourcePlan() {
        DynamicObject b = bill("1", "1", null, row());
        // The test sets ispuragent true and saves it before auditing. The first entry then gets
        // the bill's createtime as begindate, its auditdate as enddate, and the bill's id and
        // entity.
        b.set("ispuragent", true);
        SaveServiceHelper.save(new DynamicObject[] {b});
        DynamicObject p = plan();
        ok("audit", b);
        DynamicObjectCollection s = ld("src_sourceplan", p).getDynamicObjectCollection("entryentity");
        assertEquals(new Date(1000), s.get(0).getDate("begindate"));
        assertEquals(ld(Q, b).getDate("auditdate"), s.get(0).getDate("enddate"));
        assertNotNull(s.get(0).getDate("enddate"));
        assertTrue(s.get(0).getBoolean("isfinish"));
        assertEquals(b.getPkValue(), s.get(0).get("billid"));
        assertEquals(Q, s.get(0).getString("billentity"));
        assertNull(s.get(1).get("begindate"));
    }

    @Test
    void laterTurnLeavesSourcePlan() {
        // In turn "2" the plan is left untouched.
        DynamicObject b = bill("1", "2", null, row());
        DynamicObject p = plan();
        ok("audit", b);
        DynamicObject s = ld("src_sourceplan", p).getDynamicObjectCollection("entryentity").get(0);
        assertNull(s.get("begindate"));
        assertFalse(s.getBoolean("isfinish"));
    }

    private void calculated(String openType) {
        // Saves assessment and decision summary records for the project, then unaudits a bill that
        // was never audited.
        DynamicObject b = bill(openType, "1", null, row());
        save("src_bidassess_biz", "billid", prj);
        // This assessment belongs to billid 1 rather than the project, so it must survive even
        // when the project's records are removed.
        save("src_bidassess_biz", "billid", 1L);
        save("src_decisionsumsup", "project", prj);
        save("src_decisionsumsup2", "project", prj);
        ok("unaudit", b);
    }

    @Test
    void unauditOpenType9RemovesCalculatedData() {
        // For open type "9", unaudit clears the decision sums and deletes the project's assessment
        // and both summary records.
        calculated("9");
        DynamicObject d = load("src_decision", prj.getPkValue());
        assertNull(d.get("sumamount"));
        assertNull(d.get("sumtaxamount"));
        assertEquals(0, find("src_bidassess_biz", "billid", prj.getPkValue()).length);
        assertEquals(1, find("src_bidassess_biz", "billid", 1L).length);
        assertEquals(0, find("src_decisionsumsup", "project", prj.getPkValue()).length);
        assertEquals(0, find("src_decisionsumsup2", "project", prj.getPkValue()).length);
    }

    @Test
    void unauditOtherOpenTypeKeepsCalculatedData() {
        // Open type "1" keeps the sums and every calculated record.
        calculated("1");
        assertEquals(TEN, load("src_decision", prj.getPkValue()).getBigDecimal("sumamount"));
        assertEquals(1, find("src_bidassess_biz", "billid", prj.getPkValue()).length);
        assertEquals(1, find("src_decisionsumsup", "project", prj.getPkValue()).length);
        assertEquals(1, find("src_decisionsumsup2", "project", prj.getPkValue()).length);
    }
}
