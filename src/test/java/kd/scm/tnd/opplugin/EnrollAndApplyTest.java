/*
 * Tests enrollment submission and tender-application checks end to end. Submitting an enrollment
 * turns temporary attachments into stored files, refuses expired aptitudes and enrolls a supplier
 * only once. The biddoc and confirmenroll checks cover enrollment status, fee payments, approval
 * of fee management, the DOCITEM fee item and bid-document attachments, and the first failing
 * check supplies the only message. Commit copies row attachments back to the purchase list.
 * Records are built through Fixture and reloaded to check what was stored.
 */
package kd.scm.tnd.opplugin;

import static kd.scm.tnd.opplugin.Fixture.find;
import static kd.scm.tnd.opplugin.Fixture.load;
import static kd.scm.tnd.opplugin.Fixture.obj;
import static kd.scm.tnd.opplugin.Fixture.rows;
import static kd.scm.tnd.opplugin.Fixture.run;
import static kd.scm.tnd.opplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EnrollAndApplyTest {
    /**
     * Bytes uploaded as a temporary file and expected back after conversion.
     */
    private static final byte[] DATA = {1, 2, 3};
    /**
     * Refusal text used when the current user's supplier has an unpaid or unconfirmed payment.
     */
    private static final String UNPAID = "当前项目未完成缴费，请先缴费或待采购方确认后再操作。";
    /**
     * Refusal text used by biddoc when a DOCITEM payment is outstanding.
     */
    private static final String DOCFEE = "当前项目需要缴纳标书费后才能查看和下载标书，请先缴纳标书费或待采购方确认后再操作。";
    private static final String UNENROLLED = "当前项目需要报名后才能查看和下载标书。";
    /**
     * Fee item id that the biddoc check distinguishes from other items in these tests.
     */
    private static final long DOCITEM = 775219867547625472L;

    @BeforeEach
    void setUp() {
        // Each test starts from an empty store.
        Fixture.reset();
    }

    private static DynamicObject att(String url) {
        // A URL from TempFileCache makes the attachment temporary; a plain path counts as already
        // stored in these tests.
        return save("bd_attachment", "name", "a.pdf", "url", url);
    }

    private static DynamicObject attRow(DynamicObject att) {
        // The row links to the attachment through fbasedataid, as attachment entries do.
        return obj("attrow", "fbasedataid", att);
    }

    private static DynamicObject store(DynamicObject o) {
        // Used for objects built with obj or edited after loading, which are not saved yet.
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    private static DynamicObject supplier(Object... aptitudes) {
        DynamicObjectCollection apts = rows();
        // Arguments come in name/date pairs. Example: ("A", d1, "B", d2) gives two aptitude rows.
        for (int i = 0; i < aptitudes.length; i += 2) {
            apts.add(obj("apt", "aptitudename", aptitudes[i], "dateto", aptitudes[i + 1]));
        }
        return save("bd_supplier", "name", "S1", "entry_aptitude", apts);
    }

    private static DynamicObject enroll(DynamicObject project, DynamicObject sup, DynamicObject... attRows) {
        return save("tnd_bidenroll", "project", project, "supplier", sup, "enrollbidattach", rows(attRows));
    }

    private static DynamicObject userSupplier() {
        DynamicObject bp = save("bos_bizpartner", "name", "BP");
        // User 7 is tied to the business partner, and through it to the supplier, making this the
        // supplier whose payments count as the user's.
        save("bos_bizpartneruser", "user", 7L, "bizpartner", bp);
        return save("bd_supplier", "name", "S1", "bizpartner", bp);
    }

    private static DynamicObject apply(String feeway, Object... more) {
        DynamicObject a = obj("tnd_apply", more);
        // The enrollment status defaults to B unless the test passes one.
        if (a.get("enrollstatus") == null) {
            a.set("enrollstatus", "B");
        }
        // A null fee way leaves the field empty, so the fee setup can come from src_paymanage_cfg
        // instead.
        if (feeway != null) {
            a.set("feeway", save("bd_feeway", "number", feeway));
        }
        return store(a);
    }

    private static void pay(DynamicObject apply, DynamicObject sup, String status, long feeItem) {
        // Payments point at the application through project_id.
        save("tnd_payment", "project_id", apply.getPkValue(), "supplier", sup, "paystatus", status, "packfeeitem_id", feeItem);
    }

    private static void assertRefused(String message, OperationResult r) {
        // Exactly one message, equal to the given one, is accepted.
        assertEquals(List.of(message), r.getMessages());
    }

    private static void assertPasses(String op, DynamicObject bill) {
        OperationResult r = run(op, bill.getDataEntityType().getName(), bill.getPkValue());
        // The messages are printed when a pass is expected but the operation fails.
        assertTrue(r.isSuccess(), r.getMessages().toString());
    }

    private static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
    }

    @Test
    void submitEnrollsSupplierAndSavesTempFiles() throws Exception {
        DynamicObject project = save("src_project", "name", "P");
        DynamicObject sup = supplier("营业执照", date("2999-01-01 00:00"));
        // Stores DATA in the temp cache and returns its URL.
        String temp = TempFileCache.saveAsUrl("a.pdf", DATA);
        DynamicObject a = att(temp);
        DynamicObject bill = enroll(project, sup, attRow(a));
        assertPasses("submit", bill);
        // After submit the attachment holds a new URL whose download returns the same bytes.
        String url = load("bd_attachment", a.getPkValue()).getString("url");
        assertArrayEquals(DATA, FileService.download(url));
        // The temp entry is gone once converted.
        assertNull(TempFileCache.getBytes(temp));
        assertEquals(url, load("tnd_bidenroll", bill.getPkValue()).getDynamicObjectCollection("enrollbidattach").get(0).getString("fbasedataid.url"));
        // Exactly one enrollment record for the project and supplier.
        DynamicObject[] enrolled = find("src_enrollsupplier", "billid", project.getPkValue());
        assertEquals(1, enrolled.length);
        assertEquals(sup.getPkValue(), enrolled[0].getLong("supplier.id"));
    }

    @Test
    void enrollmentCancelledWhenTempFileGoneAndNotRepeated() {
        DynamicObject project = save("src_project", "name", "P");
        DynamicObject sup = supplier();
        // This path was never put in the temp cache, so the conversion fails.
        DynamicObject gone = enroll(project, sup, attRow(att("tempfile/1/gone.pdf")));
        // The conversion failure alone is reported, and no enrollment is made.
        assertRefused("临时附件没有转为正式附件，请重新上传或者联系管理员。", run("submit", "tnd_bidenroll", gone.getPkValue()));
        assertEquals(0, find("src_enrollsupplier", "billid", project.getPkValue()).length);
        // The bill is left out of status B after the refusal.
        assertNotEquals("B", load("tnd_bidenroll", gone.getPkValue()).getString("billstatus"));
        // A bill without attachments has nothing to convert and passes.
        assertPasses("submit", enroll(project, sup));
        DynamicObject again = enroll(project, sup);
        OperationResult r = run("submit", "tnd_bidenroll", again.getPkValue());
        // A second enrollment for the same project and supplier is refused with one message.
        assertEquals(1, r.getMessages().size());
        assertEquals(1, find("src_enrollsupplier", "billid", project.getPkValue()).length);
        assertNotEquals("B", load("tnd_bidenroll", again.getPkValue()).getString("billstatus"));
    }

    @Test
    void expiredAptitudesBlockEnrollment() throws Exception {
        DynamicObject project = save("src_project", "name", "P");
        // The rows are valid, expired and expired again. Only the two expired rows appear in the
        // message, in row order with their dates.
        DynamicObject sup = supplier("营业执照", date("2020-01-02 08:30"), "资质证书", date("2999-01-01 00:00"),
                "安全许可证", date("2021-03-04 00:00"));
        DynamicObject bill = enroll(project, sup);
        assertRefused("您的这些资质已经过期，不允许投标报名：营业执照：2020-01-02 08:30;\n安全许可证：2021-03-04 00:00;\n。",
                run("submit", "tnd_bidenroll", bill.getPkValue()));
        assertEquals(0, find("src_enrollsupplier", "billid", project.getPkValue()).length);
    }

    @Test
    void biddocNeedsEnrollment() {
        // Status A is refused and status C passes.
        assertRefused(UNENROLLED, run("biddoc", "tnd_apply", apply(null, "enrollstatus", "A").getPkValue()));
        assertPasses("biddoc", apply(null, "enrollstatus", "C"));
    }

    @Test
    void firstFailingValidatorGivesTheMessage() {
        DynamicObject sup = userSupplier();
        // Enrollment is not done, a bid document is needed, and a fee way is set, so several
        // checks would fail.
        DynamicObject a = apply("C020702", "enrollstatus", "A", "isneedbiddoc", true);
        // A bid-document row without attachments would also fail, yet it is never reported.
        save("src_biddoc_tnd", "parentid", a.getPkValue(), "entryentity", rows(obj("docrow", "bidattach", rows())));
        // An unpaid payment of the user's supplier.
        pay(a, sup, "A", 0L);
        // Only the enrollment message appears, so checks stop at the first failure.
        assertRefused(UNENROLLED, run("confirmenroll", "tnd_apply", a.getPkValue()));
        a.set("enrollstatus", "B");
        store(a);
        // With enrollment fixed, the payment check is the first to fail.
        assertRefused(UNPAID, run("confirmenroll", "tnd_apply", a.getPkValue()));
    }

    @Test
    void confirmenrollRefusesUnpaidFees() {
        DynamicObject a = apply("C020702");
        pay(a, userSupplier(), "A", 0L);
        assertRefused(UNPAID, run("confirmenroll", "tnd_apply", a.getPkValue()));
    }

    @Test
    void payStatusCountsUnpaidOrUnconfirmedPaymentsOfUsersSuppliers() {
        DynamicObject a = apply("C020702");
        DynamicObject sup = userSupplier();
        // Status C on the user's supplier counts as settled.
        pay(a, sup, "C", 0L);
        // Another supplier's unpaid payment is ignored by confirmenroll.
        pay(a, save("bd_supplier", "name", "other"), "A", 0L);
        assertPasses("confirmenroll", a);
        // Status B on the user's supplier counts as outstanding, the same as A.
        pay(a, sup, "B", 0L);
        assertRefused(UNPAID, run("confirmenroll", "tnd_apply", a.getPkValue()));
    }

    @Test
    void unauditedPayManageRefusedAndFreeFeeWayPasses() {
        // The project's flow contains the src_paymanage node, which turns on the fee-management
        // approval check.
        DynamicObject flow = save("pds_flowconfig", "entryentity", rows(obj("node", "biznode", save("pds_biznode", "number", "src_paymanage"))));
        DynamicObject project = save("src_project", "srctype", flow);
        // The application and the fee management share the project's id.
        DynamicObject a = apply("C020701", "id", project.getPkValue());
        pay(a, userSupplier(), "A", 0L);
        // Fee management in status A is not approved.
        DynamicObject manage = save("src_paymanage", "id", project.getPkValue(), "project", project, "billstatus", "A");
        // The approval message is given instead of the payment message.
        assertRefused("当前项目需要缴费，但缴费管理未审核，请先联系采购方审核缴费管理。", run("confirmenroll", "tnd_apply", a.getPkValue()));
        // Once status is C, confirmenroll passes despite the unpaid payment under fee way C020701.
        manage.set("billstatus", "C");
        store(manage);
        assertPasses("confirmenroll", a);
    }

    @Test
    void biddocCountsOnlyBidDocFeePayments() {
        DynamicObject a = apply("C020702");
        DynamicObject sup = userSupplier();
        // An unpaid payment with another fee item does not block biddoc.
        pay(a, sup, "A", 1L);
        assertPasses("biddoc", a);
        // An unpaid DOCITEM payment does block it.
        pay(a, sup, "A", DOCITEM);
        assertRefused(DOCFEE, run("biddoc", "tnd_apply", a.getPkValue()));
    }

    @Test
    void biddocNeedsBidDocFeePayment() {
        DynamicObject a = apply(null);
        // The fee setup comes from src_paymanage_cfg, which shares the application's id.
        save("src_paymanage_cfg", "id", a.getPkValue(), "feeway", save("bd_feeway", "number", "C020702"), "feeitem_id", DOCITEM);
        // Refused even though no payment exists yet.
        assertRefused(DOCFEE, run("biddoc", "tnd_apply", a.getPkValue()));
        // A settled payment, here by a different supplier, lets biddoc pass.
        pay(a, save("bd_supplier", "name", "other"), "C", 0L);
        assertPasses("biddoc", a);
    }

    @Test
    void biddocWithoutBidDocFeeItemPasses() {
        DynamicObject free = apply(null);
        // DOCITEM with fee way C020701 is not enforced.
        save("src_paymanage_cfg", "id", free.getPkValue(), "feeway", save("bd_feeway", "number", "C020701"), "feeitem_id", DOCITEM);
        assertPasses("biddoc", free);
        DynamicObject other = apply(null);
        // Fee way C020702 with a fee item other than DOCITEM is not enforced either.
        save("src_paymanage_cfg", "id", other.getPkValue(), "feeway", save("bd_feeway", "number", "C020702"), "feeitem_id", 1L);
        assertPasses("biddoc", other);
    }

    @Test
    void confirmenrollRefusesBidDocRowWithoutAttachmentSkippingInvalidRows() {
        DynamicObject a = apply(null, "isneedbiddoc", true);
        // The rows are: one with an attachment, one in entrystatus C with none, and one with none.
        DynamicObject doc = save("src_biddoc_tnd", "parentid", a.getPkValue(), "entryentity", rows(
                obj("docrow", "bidattach", rows(attRow(att("attachment/1/a.pdf")))),
                obj("docrow", "entrystatus", "C", "bidattach", rows()), obj("docrow", "bidattach", rows())));
        // Row 2 is reported although the failing row is the third, because the entrystatus C row
        // is skipped in the numbering.
        assertRefused("供应商投标文件第2行，附件未上传。", run("confirmenroll", "tnd_apply", a.getPkValue()));
        doc = load("src_biddoc_tnd", doc.getPkValue());
        // Index 2 is the third row, which gets an attachment.
        doc.getDynamicObjectCollection("entryentity").get(2).getDynamicObjectCollection("bidattach").add(attRow(att("attachment/2/b.pdf")));
        store(doc);
        assertPasses("confirmenroll", a);
    }

    @Test
    void commitCopiesRowAttachmentsAndSavesBidDocTempFiles() {
        // The purchase-list row starts with no attachments.
        DynamicObject p = save("src_purlistf7", "purlistentry_supfj", rows());
        DynamicObject a1 = att("attachment/1/a.pdf");
        // Rows refer to purchase-list rows through srcentryid.
        DynamicObject bill = save("tnd_vieattach", "entryentity", rows(obj("row", "srcentryid", p.getPkValue(), "purlistentry_supfj", rows(attRow(a1)))));
        // The bid-document component shares the bill's id through parentid and holds one temporary
        // file.
        DynamicObject doc = save("src_biddoc_tnd", "parentid", bill.getPkValue(), "entryentity",
                rows(obj("docrow", "bidattach", rows(attRow(att(TempFileCache.saveAsUrl("b.pdf", DATA)))))));
        assertPasses("commit", bill);
        // The stored purchase-list row now refers to the same attachment record as the commit row.
        assertEquals(a1.getPkValue(), load("src_purlistf7", p.getPkValue()).getDynamicObjectCollection("purlistentry_supfj").get(0).getLong("fbasedataid.id"));
        // The bid document's temporary file was converted to a stored file with the same bytes.
        String url = load("src_biddoc_tnd", doc.getPkValue()).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("bidattach").get(0).getString("fbasedataid.url");
        assertArrayEquals(DATA, FileService.download(url));
    }

    @Test
    void commitWritesNothingWithoutRowsAndTakesFirstRowPerSource() {
        DynamicObject old = att("attachment/0/old.pdf");
        // The purchase-list row starts with one existing attachment.
        DynamicObject p = save("src_purlistf7", "purlistentry_supfj", rows(attRow(old)));
        // A commit without rows leaves existing attachments untouched.
        assertPasses("commit", save("tnd_vieattach", "entryentity", rows()));
        assertEquals(old.getPkValue(), load("src_purlistf7", p.getPkValue()).getDynamicObjectCollection("purlistentry_supfj").get(0).getLong("fbasedataid.id"));
        DynamicObject first = att("attachment/1/a.pdf");
        // Two rows point at the same source row with different attachments.
        assertPasses("commit", save("tnd_vieattach", "entryentity", rows(
                obj("row", "srcentryid", p.getPkValue(), "purlistentry_supfj", rows(attRow(first))),
                obj("row", "srcentryid", p.getPkValue(), "purlistentry_supfj", rows(attRow(att("attachment/2/b.pdf")))))));
        // Only the first row's attachment is kept, and it replaces the old one rather than being
        // added beside it.
        List<DynamicObject> stored = load("src_purlistf7", p.getPkValue()).getDynamicObjectCollection("purlistentry_supfj");
        assertEquals(1, stored.size());
        assertEquals(first.getPkValue(), stored.get(0).getLong("fbasedataid.id"));
    }
}
