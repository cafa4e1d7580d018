/*
 * Checks the payment bill's submit and unsubmit operations and the win notice's confirm operation,
 * all run through the host. Each test saves one bill in a chosen state, runs the operation by key
 * and reloads the bill to check its stored status and date fields.
 */
package kd.scm.tnd.opplugin;

import static kd.scm.tnd.opplugin.Fixture.load;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class PaymentAndNoticeTest {

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    @Test
    void submitStampsPayDateAndAwaitsConfirmation() {
        DynamicObject payment = save("tnd_payment", "paystatus", "A");
        // A bill saved with paystatus "A" must come back as "B" with a paydate set.
        OperationResult result = run("submit", "tnd_payment", payment.getPkValue());
        assertTrue(result.isSuccess(), result.getMessages().toString());
        DynamicObject stored = load("tnd_payment", payment.getPkValue());
        assertEquals("B", stored.getString("paystatus"));
        assertNotNull(stored.getDate("paydate"));
    }

    @Test
    void submitRefusesPaymentNotAwaitingPay() {
        DynamicObject payment = save("tnd_payment", "paystatus", "B");
        OperationResult result = run("submit", "tnd_payment", payment.getPkValue());
        assertFalse(result.isSuccess());
        assertEquals("当前缴费状态不是待缴费，无需缴费。", result.getMessages().get(0));
        // The refused submit writes nothing, so paydate is still unset after the failure.
        assertNull(load("tnd_payment", payment.getPkValue()).getDate("paydate"));
    }

    @Test
    void unsubmitClearsPayDateAndResetsStatus() {
        // paydate is set beforehand, so the test shows that unsubmit clears it rather than that it
        // was never set.
        DynamicObject payment = save("tnd_payment", "paystatus", "B", "paydate", new Date());
        assertTrue(run("unsubmit", "tnd_payment", payment.getPkValue()).isSuccess());
        DynamicObject stored = load("tnd_payment", payment.getPkValue());
        assertEquals("A", stored.getString("paystatus"));
        assertNull(stored.getDate("paydate"));
    }

    @Test
    void confirmStampsWinNotice() {
        // The notice carries only a bill number, so confirm needs no status or other field to
        // succeed.
        DynamicObject notice = save("tnd_winnotice", "billno", "WIN-1");
        assertTrue(run("confirm", "tnd_winnotice", notice.getPkValue()).isSuccess());
        assertNotNull(load("tnd_winnotice", notice.getPkValue()).getDate("cfmdate"));
    }
}
