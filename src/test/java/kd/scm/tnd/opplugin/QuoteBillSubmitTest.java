/*
 * Checks save and submit on quote bills and negotiation bills. The cases cover summing row
 * amounts, refusals based on project state, refilling an empty purchase-list component,
 * clarification checks, and price-limit and tendency checks. Helpers build projects, bills and
 * rows from defaults merged with per-test name/value pairs. Rows are separate src_purlistf7
 * records tied to a bill by parentid, and components are src_purlist_stand records tied to a
 * project or bill id. A refusal is checked through the first message of the failed result.
 */
package kd.scm.tnd.opplugin;

import static kd.scm.tnd.opplugin.Fixture.load;
import static kd.scm.tnd.opplugin.Fixture.obj;
import static kd.scm.tnd.opplugin.Fixture.rows;
import static kd.scm.tnd.opplugin.Fixture.run;
import static kd.scm.tnd.opplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class QuoteBillSubmitTest {
    /**
     * Q, N and C are the quote bill, negotiation bill and component entity names.
     */
    private static final String Q = "tnd_quotebill", N = "src_negotiatebill", C = "src_purlist_stand";
    private DynamicObject sup, cny;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        sup = save("bd_supplier", "name", "S");
        // cny is every row's default currency and local currency. Its priceprecision of 2 matches
        // the two decimals in the expected messages.
        cny = save("bd_currency", "name", "人民币", "priceprecision", 2);
    }

    private static Object[] cat(Object[] kv, Object... defaults) {
        // Defaults come first and are set first, so a test's pair with the same name overrides
        // them; for example, row(b, "currency", usd) replaces cny.
        return Stream.concat(Stream.of(defaults), Stream.of(kv)).toArray();
    }

    private DynamicObject project(Object... kv) {
        // Every project starts at openstatus "5"; the refusal test changes it only after the bill
        // is saved.
        return save("src_project", cat(kv, "openstatus", "5"));
    }

    private DynamicObject bill(String entity, DynamicObject project, Object... kv) {
        // entryentity is empty unless a test passes its own rows, as the clarification tests do.
        return save(entity, cat(kv, "project", project, "supplier", sup, "suppliertype", "bd_supplier", "entryentity", rows()));
    }

    private void row(DynamicObject bill, Object... kv) {
        // Each row takes the bill's project and defaults to purlistseq 1, so tests give further
        // rows of one bill other seq values.
        save("src_purlistf7", cat(kv, "parentid", bill.getPkValue(), "project", bill.get("project"), "supplier", sup,
                "billtype", "2", "purlistseq", 1, "currency", cny, "loccurr", cny));
    }

    private static DynamicObjectCollection tpl(String... more) {
        DynamicObjectCollection tpl = rows();
        // Each template entry names one component entity: C always comes first, followed by any
        // extra names.
        Stream.concat(Stream.of(C), Stream.of(more)).forEach(k -> tpl.add(obj("r", "tmp_bizobject", obj("bos_entityobject", "number", k))));
        return tpl;
    }

    private static DynamicObject comp(Object parentId, DynamicObject... rows) {
        // parentid is the project id for the purchase list's component and the bill id for a
        // bill's own component.
        return save(C, "parentid", parentId, "entitykey", C, "entryentity", rows(rows));
    }

    private static DynamicObjectCollection compRows(DynamicObject comp) {
        return load(C, comp.getPkValue()).getDynamicObjectCollection("entryentity");
    }

    private static OperationResult submit(DynamicObject bill) {
        // The entity name is read from the record, so the same helper submits both quote bills and
        // negotiation bills.
        return run("submit", bill.getDataEntityType().getName(), bill.getPkValue());
    }

    private static String refused(OperationResult result) {
        assertFalse(result.isSuccess());
        return result.getMessages().get(0);
    }

    private static void eq(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 150.5 equals 150.50, where BigDecimal.equals would not.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), String.valueOf(actual));
    }

    @Test
    void saveSumsRowsThatAreNotDiscarded() {
        DynamicObject b = bill(Q, project());
        row(b, "amount", 100, "taxamount", 113);
        row(b, "amount", "50.5", "taxamount", 57);
        // The discarded row and the other bill's row are left out: 100 + 50.5 = 150.5 and 113 + 57
        // = 170.
        row(b, "amount", 999, "taxamount", 999, "isdiscarded", true);
        row(bill(Q, project()), "amount", 7, "taxamount", 7);
        assertTrue(run("save", Q, b.getPkValue()).isSuccess());
        DynamicObject s = load(Q, b.getPkValue());
        eq("150.5", s.getBigDecimal("sumamount"));
        eq("170", s.getBigDecimal("sumtaxamount"));
    }

    @Test
    void submitRefusesDecidedArchivedOrTerminatedProject() {
        String[][] cases = {{"9", "该项目已定标，不允许操作。"}, {"A", "该项目已归档，不允许操作。"}, {"B", "该项目已终止，不允许操作。"}};
        for (String[] c : cases) {
            // Each case reloads the project and changes openstatus after the bill exists, then
            // expects the matching message.
            DynamicObject p = project(), b = bill(Q, p), decided = load("src_project", p.getPkValue());
            decided.set("openstatus", c[0]);
            SaveServiceHelper.save(new DynamicObject[] {decided});
            assertEquals(c[1], refused(submit(b)));
        }
    }

    @Test
    void otherOpenStatusPassesUnlessDecisionSubmitted() {
        DynamicObject p = project(), b = bill(Q, p);
        // A decision in billstatus "A" does not block submit, which moves the bill to "B"; a
        // decision in "B" is refused.
        save("src_decision", "id", p.getPkValue(), "billstatus", "A");
        assertTrue(submit(b).isSuccess());
        assertEquals("B", load(Q, b.getPkValue()).getString("billstatus"));
        DynamicObject p2 = project();
        save("src_decision", "id", p2.getPkValue(), "billstatus", "B");
        assertEquals("该项目定标单已提交，不允许操作。", refused(submit(bill(Q, p2))));
    }

    @Test
    void submitRefillsEmptyComponentFromPurchaseList() {
        DynamicObject p = project("managetype", "1");
        save("src_purlist", "id", p.getPkValue(), "tplentry", tpl());
        // The project's component holds two rows, the first with taxprice 5, while the bill's
        // component c is saved empty.
        comp(p.getPkValue(), obj("r", "purlistseq", 1, "taxprice", 5), obj("r", "purlistseq", 2));
        DynamicObject b = bill(Q, p, "turns", "1", "tplentry", tpl()), c = comp(b.getPkValue());
        // Submit is expected to fail. The test then checks the rows left in c: both project rows,
        // with taxprice 5 kept, billtype "2" and the bill's supplier.
        assertFalse(submit(b).isSuccess());
        DynamicObjectCollection got = compRows(c);
        assertEquals(2, got.size());
        eq("5", got.get(0).getBigDecimal("taxprice"));
        assertEquals("2", got.get(1).getString("billtype"));
        assertEquals(sup.getPkValue(), got.get(1).getLong("supplier.id"));
    }

    @Test
    void laterTurnRefillsOwnRowsFromNegotiationBill() {
        DynamicObject p = project();
        save("src_purlist", "id", p.getPkValue(), "tplentry", tpl());
        comp(p.getPkValue(), obj("r", "purlistseq", 1));
        DynamicObject n = save(N, "project", p, "turns", "2", "tplentry", tpl("src_purlist_sub"));
        // Of these two negotiation rows only the second belongs to sup. The src_purlist_sub row
        // with 77 sits in a component that the quote bill's template does not name, so only the
        // taxprice 8 row is expected, with a non-zero srcentryid.
        comp(n.getPkValue(), obj("r", "supplier", save("bd_supplier"), "taxprice", 9), obj("r", "supplier", sup, "taxprice", 8));
        save("src_purlist_sub", "parentid", n.getPkValue(), "entryentity", rows(obj("r", "supplier", sup, "taxprice", 77)));
        DynamicObject b = bill(Q, p, "turns", "2", "tplentry", tpl()), c = comp(b.getPkValue());
        assertFalse(submit(b).isSuccess());
        DynamicObjectCollection got = compRows(c);
        assertEquals(1, got.size());
        eq("8", got.get(0).getBigDecimal("taxprice"));
        assertTrue(got.get(0).getLong("srcentryid") != 0);
    }

    @Test
    void componentEmptyAtSourceTooIsLeft() {
        DynamicObject p = project("managetype", "1");
        save("src_purlist", "id", p.getPkValue(), "tplentry", tpl());
        // The source component is empty as well, so nothing is copied and submit succeeds with c
        // still empty.
        comp(p.getPkValue());
        DynamicObject b = bill(Q, p, "turns", "1", "tplentry", tpl()), c = comp(b.getPkValue());
        assertTrue(submit(b).isSuccess());
        assertEquals(0, compRows(c).size());
    }

    @Test
    void clarificationRefusesNewRowAtZero() {
        // Both rows are new, and only the second has amount_new 0, which alone triggers the
        // refusal.
        DynamicObject b = bill(Q, project("taxtype", "2", "decisiontype", "2"), "isclarify", true,
                "entryentity", rows(obj("r", "isnew", true, "amount_new", 5), obj("r", "isnew", true, "amount_new", 0)));
        assertEquals("需要澄清，且“确认弃标的”的状态为否时，金额 不允许为0。", refused(submit(b)));
    }

    @Test
    void clarificationPassesBillNotNeedingItAndOldOrDiscardedRows() {
        // Without isclarify, a new row with no amounts passes. With isclarify, a discarded new row
        // and a row not marked new both pass, even at zero.
        assertTrue(submit(bill(Q, project(), "entryentity", rows(obj("r", "isnew", true)))).isSuccess());
        assertTrue(submit(bill(Q, project(), "isclarify", true, "entryentity",
                rows(obj("r", "isnew", true, "isdiscarded_new", true), obj("r", "taxprice_new", 0)))).isSuccess());
    }

    @Test
    void priceLimitRefusesLocalPriceAboveMaximum() {
        DynamicObject usd = save("bd_currency", "name", "美元");
        // One usd converts at 7, so row 1's taxprice 2 becomes 2 × 7 = 14 against a limit of 10.
        // Row 2 at 9 is under its limit and row 3 is discarded, so only row 1 is reported.
        save("bd_exrate", "cur", usd, "orgcur", cny, "excval", 7);
        DynamicObject b = bill(Q, project("tendency", "1"));
        row(b, "currency", usd, "taxprice", 2, "maxtaxprice", 10);
        row(b, "purlistseq", 2, "taxprice", 9, "maxtaxprice", 10);
        row(b, "purlistseq", 3, "taxprice", 50, "maxtaxprice", 10, "isdiscarded", true);
        assertEquals("当前报价趋势为只允许降价，报价不能高于最高限价：第1行报价14.00，限价10.00；", refused(submit(b)));
    }

    @Test
    void missingExchangeRateRefusedBeforeLimits() {
        DynamicObject b = bill(Q, project("tendency", "1")), usd = save("bd_currency", "name", "美元");
        // Row 2 exceeds its limit, yet the missing usd rate is what gets reported, and only once
        // although two rows use usd.
        row(b, "purlistseq", 2, "taxprice", 90, "maxtaxprice", 10);
        row(b, "currency", usd, "taxprice", 2, "maxtaxprice", 10);
        row(b, "purlistseq", 3, "currency", usd, "taxprice", 2, "maxtaxprice", 10);
        assertEquals("请联系采购方维护汇率: 美元-人民币 。", refused(submit(b)));
    }

    private DynamicObject overLimit(String entity, String tendency, Object... kv) {
        DynamicObject b = bill(entity, project("tendency", tendency), kv);
        row(b, "taxprice", 20, "maxtaxprice", 10);
        return b;
    }

    @Test
    void priceLimitSkipsTendencyThreeOnlineNegotiationAndUnmaintainedLimit() {
        assertTrue(submit(overLimit(Q, "3")).isSuccess());
        // This row has maxprice but no maxtaxprice, and submit passes.
        DynamicObject b = bill(Q, project("tendency", "1", "taxtype", "1", "decisiontype", "1"));
        row(b, "taxprice", 5, "maxprice", 10);
        assertTrue(submit(b).isSuccess());
        // Negotiation bills of negotiatetype "1" or "2" skip the limit; only "3" is checked
        // against it.
        assertTrue(submit(overLimit(N, "1", "negotiatetype", "1")).isSuccess());
        assertTrue(submit(overLimit(N, "1", "negotiatetype", "2")).isSuccess());
        assertTrue(refused(submit(overLimit(N, "1", "negotiatetype", "3"))).startsWith("当前报价趋势为只允许降价"));
    }

    @Test
    void tendencyRefusesPriceAboveLatestEarlierTurn() {
        DynamicObject p = project("tendency", "1"), line = save("src_purlist"), b = bill(Q, p);
        // Two earlier bills quote the same line, turn 2 at 10 and turn 1 at 20. The latest earlier
        // turn counts, so 12 is compared with 10, not 20, and refused.
        row(bill(Q, p), "purlist", line, "turns", 2, "taxprice", 10);
        row(bill(Q, p), "purlist", line, "turns", 1, "taxprice", 20);
        row(b, "purlist", line, "turns", 3, "taxprice", 12);
        assertEquals("本轮报价不能高于前一轮报价：第1行本轮报价12.00，上轮报价10.00；", refused(submit(b)));
    }

    @Test
    void tendencyPassesWithoutEarlierQuoteOfSameSupplier() {
        DynamicObject p = project("tendency", "1"), line = save("src_purlist"), b = bill(Q, p);
        row(b, "purlist", line, "taxprice", 12);
        // The only earlier quotes come from another supplier or are discarded, so 12 has nothing
        // to be compared with.
        row(bill(Q, p), "purlist", line, "taxprice", 5, "supplier", save("bd_supplier"));
        row(bill(Q, p), "purlist", line, "taxprice", 5, "isdiscarded", true);
        assertTrue(submit(b).isSuccess());
    }

    private OperationResult negotiation(String type) {
        // Both the earlier quote and the negotiation row belong to other, not to the bill's
        // supplier sup. The refusals therefore show the comparison reaching every supplier's rows.
        DynamicObject p = project("tendency", "1"), line = save("src_purlist"), other = save("bd_supplier");
        row(bill(Q, p), "purlist", line, "turns", 1, "taxprice", 10, "supplier", other);
        DynamicObject n = bill(N, p, "negotiatetype", type);
        row(n, "purlist", line, "turns", 2, "taxprice", 12, "supplier", other);
        return submit(n);
    }

    @Test
    void negotiationTendencyComparesEverySupplierOnlyOnline() {
        // Type "3" passes while "1" and "2" are refused, the reverse of the negotiation
        // price-limit case above.
        assertTrue(negotiation("3").isSuccess());
        assertTrue(refused(negotiation("1")).startsWith("本轮报价不能高于前一轮报价：第1行本轮报价12.00"));
        assertTrue(refused(negotiation("2")).startsWith("本轮报价不能高于前一轮报价：第1行本轮报价12.00"));
    }
}
