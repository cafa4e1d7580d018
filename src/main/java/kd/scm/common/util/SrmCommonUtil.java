/*
 * Reads a record's primary key as a long.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/** Common helpers of the purchasing program. */
public class SrmCommonUtil {

    /** The primary key of a record as a long, 0 for null. */
    public static long getPkValue(DynamicObject obj) {
        if (obj == null) {
            return 0L;
        }
        Object pk = obj.getPkValue();
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        // Text keys are trimmed first: " 42 " gives 42, blank gives 0, and non-numeric text makes
        // Long.parseLong throw.
        return pk == null || pk.toString().isBlank() ? 0L : Long.parseLong(pk.toString().trim());
    }
}
