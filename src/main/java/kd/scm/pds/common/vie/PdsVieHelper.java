/*
 * Checks quoted prices against a limit price and against the previous turn, depending on the quote
 * tendency. Both checks share isAgainst for the comparison and scale for display. They append one
 * message per offending row to the caller's builder and return that builder, so calls can be
 * chained.
 */
package kd.scm.pds.common.vie;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/** Price checks against the quote tendency: "1" prices may only fall, "2" only rise. */
public class PdsVieHelper {

    /**
     * Flags a local price above (tendency "1") or below (tendency "2") the limit; a limit of 0 is
     * not maintained and flags nothing.
     */
    public static StringBuilder verifyLimitPrice(StringBuilder sb, String taxtype, String tendency,
        DynamicObject row, BigDecimal localPrice, BigDecimal limit, int precision) {
        // A zero limit counts as unset and skips the check; any non-zero limit, negative ones
        // included, is compared.
        if (limit.signum() != 0 && isAgainst(tendency, localPrice, limit)) {
            // The message carries the row's purlistseq and both prices, each scaled to precision
            // for display.
            sb.append(String.format(ResManager.loadKDString("第%1$s行报价%2$s，限价%3$s；", "PdsVieHelper_0",
                "scm-pds-common"), row.getString("purlistseq"), scale(localPrice, precision),
                scale(limit, precision)));
        }
        // The same builder is returned, so callers can chain calls or inspect sb directly.
        return sb;
    }

    /** Flags a price above (tendency "1") or below (tendency "2") the previous turn's. */
    public static StringBuilder verifyTendency(StringBuilder sb, String taxtype, String tendency,
        DynamicObject row, BigDecimal previous, BigDecimal price, int precision) {
        // Unlike the limit check, there is no zero guard, so a previous price of 0 is compared
        // too. Example: tendency "1", previous 0, price 5 is flagged.
        if (isAgainst(tendency, price, previous)) {
            sb.append(String.format(ResManager.loadKDString("第%1$s行本轮报价%2$s，上轮报价%3$s；", "PdsVieHelper_1",
                "scm-pds-common"), row.getString("purlistseq"), scale(price, precision),
                scale(previous, precision)));
        }
        return sb;
    }

    /**
     * Any tendency other than "1" or "2" returns false, so nothing is flagged.
     */
    private static boolean isAgainst(String tendency, BigDecimal price, BigDecimal bound) {
        // compareTo ignores scale, so 100 and 100.00 compare equal and are not flagged.
        int cmp = price.compareTo(bound);
        // Example: tendency "1", price 105, bound 100 gives cmp 1 and is flagged. Tendency "2",
        // price 95, bound 100 gives cmp -1 and is flagged. An equal price is never flagged.
        return "1".equals(tendency) && cmp > 0 || "2".equals(tendency) && cmp < 0;
    }

    private static String scale(BigDecimal value, int precision) {
        // Example: 12.345 at precision 2 gives "12.35". toPlainString avoids exponent notation in
        // the message.
        return value.setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }
}
