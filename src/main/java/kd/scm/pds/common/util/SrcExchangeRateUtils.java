/*
 * Converts row amounts from the row's currency to its local currency. getExchangeRate must run
 * first: it finds the rate, caching hits and misses per currency pair, and stores it on the row as
 * exrate. calcLocalValue then reads that field, so calling it first has no rate to multiply by.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exchange rates from a row's {@code currency} to its local currency {@code loccurr}, read from
 * {@code bd_exrate} ({@code cur} = the row's currency, {@code orgcur} = the local currency,
 * {@code excval} = the rate).
 */
public class SrcExchangeRateUtils {

    /**
     * Finds a row's rate (1 for the same currency) and keeps it on the row as {@code exrate} and
     * in the cache; a missing rate appends the two currency names to the message once, and the
     * cache keeps it as null so the pair is not looked up again.
     */
    public static BigDecimal getExchangeRate(DynamicObject row, StringBuilder msg, Map<String, Object> cache) {
        // Both ids pass through object2Long, so the same row fields give the same cache key on
        // every call.
        long currencyId = PdsCommonUtils.object2Long(row.get("currency.id"));
        long locCurrId = PdsCommonUtils.object2Long(row.get("loccurr.id"));
        // The key joins the two ids in order. Example: currency 12 and local currency 34 give
        // "12_34", which is separate from "34_12".
        String key = currencyId + "_" + locCurrId;
        // Same currency yields 1 without touching the cache or database.
        BigDecimal rate = currencyId == locCurrId ? BigDecimal.ONE : (BigDecimal) cache.get(key);
        // A key present with a null value records an earlier miss. Returning here avoids a second
        // query and a second copy of the currency names in msg.
        if (rate == null && cache.containsKey(key)) {
            return null;
        }
        if (rate == null) {
            // The filter matches the row's currency as cur and the local currency as orgcur, and
            // queryOne takes a single record.
            QFilter filter = new QFilter("cur", "=", currencyId).and("orgcur", "=", locCurrId);
            DynamicObject exRate = QueryServiceHelper.queryOne("bd_exrate", "excval", filter.toArray());
            if (exRate == null) {
                msg.append(row.getString("currency.name")).append('-').append(row.getString("loccurr.name"))
                    .append(' ');
                // Storing null rather than skipping the put is what lets the containsKey check
                // above recognise the miss next time.
                cache.put(key, null);
                return null;
            }
            // The rate comes from excval of the found record.
            rate = exRate.getBigDecimal("excval");
        }
        // Every successful path, including the same-currency case, leaves the key cached with its
        // rate.
        cache.put(key, rate);
        // On a miss this line is never reached, so the row's exrate keeps any earlier value.
        row.set("exrate", rate);
        return rate;
    }

    /**
     * A row's value in local currency: value × {@code exrate}, scaled to
     * {@code loccurr.<precisionKey>} (half up).
     */
    public static BigDecimal calcLocalValue(DynamicObject row, String field, String precisionKey) {
        // Example: value 3.333, exrate 2, local-currency precision 2 gives 6.666, rounded half up
        // to 6.67. The scale is read from loccurr.<precisionKey>, so the caller picks which
        // precision field applies.
        return row.getBigDecimal(field).multiply(row.getBigDecimal("exrate"))
            .setScale(row.getInt("loccurr." + precisionKey), RoundingMode.HALF_UP);
    }
}
