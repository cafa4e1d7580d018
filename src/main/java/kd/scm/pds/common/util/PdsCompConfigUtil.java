/*
 * Reads the component configuration kept for a bill's template and returns the field keys of the
 * rows that match an entry key and a flag value. One lookup uses the template id and component
 * key, and an in-memory filter over the loaded entry rows does the rest.
 */
package kd.scm.pds.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Component configuration ({@code pds_compconfig}: {@code template}, {@code compkey}, rows in
 * {@code entryentity} with {@code entrykey}, {@code fieldkey} and flag fields).
 */
public class PdsCompConfigUtil {

    /**
     * The field keys of a component's configuration rows of the entry whose flag equals value;
     * null when the component has no configuration.
     */
    public static List<String> getPros(DynamicObject bill, String compKey, String entryKey, String flag,
        boolean value) {
        // The template is read through the dotted path template.id, so the bill must have its
        // template loaded. The filter also narrows by compkey, so two components of one template
        // never share a configuration.
        QFilter filter = new QFilter("template", "=", PdsCommonUtils.object2Long(bill.get("template.id")));
        filter.and("compkey", "=", compKey);
        DynamicObject config = BusinessDataServiceHelper.loadSingle("pds_compconfig", "compkey,entryentity",
            filter.toArray());
        // A missing configuration returns null. A configuration with no matching rows returns an
        // empty list, so callers can tell "not configured" from "configured with nothing".
        if (config == null) {
            return null;
        }
        // A row matches only when both its entrykey equals entryKey and its flag field equals
        // value. Example: asking for flag true skips rows whose flag is false, and their fieldkey
        // is not returned.
        return config.getDynamicObjectCollection("entryentity").stream()
            .filter(row -> entryKey.equals(row.getString("entrykey")) && row.getBoolean(flag) == value)
            .map(row -> row.getString("fieldkey")).collect(Collectors.toList());
    }
}
