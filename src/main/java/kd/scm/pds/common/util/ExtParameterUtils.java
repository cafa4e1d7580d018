/*
 * Reads one extended parameter from a configuration record and turns parameter values into flags.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Extended parameters kept as fields of configuration records. */
public class ExtParameterUtils {

    /** The value of key on the form record with that id; the default when absent. */
    public static Object getExtParameterValueById(String form, long id, String key, Object defaultValue,
        long projectId) {
        // Only the key field is loaded; a missing record and a null value both give defaultValue.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(id, form, key);
        Object value = config == null ? null : config.get(key);
        return value == null ? defaultValue : value;
    }

    /** A parameter value as a flag: true, "1" and "true" are true. */
    public static boolean convertToBoolen(Object value) {
        // Same rule as object2Boolean, e.g. 1 as an Integer gives true.
        return PdsCommonUtils.object2Boolean(value);
    }
}
