/*
 * Lists the property names of an entity type, read from the type of a blank record or of a given
 * record, either as a list or joined by commas.
 */
package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Helpers reading the properties of entity types. */
public class DynamicObjectUtil {

    /** The property names of an entity type, comma joined (entries are selected by name either way). */
    public static String getSelectfields(String entity, boolean withEntries) {
        // A new empty record is made only to reach its type; withEntries is not read.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        return String.join(",", getDynamicAllProperties(obj));
    }

    /** The property names of a record's type. */
    public static List<String> getDynamicAllProperties(DynamicObject obj) {
        return obj.getDynamicObjectType().getProperties().stream().map(DynamicProperty::getName)
            .collect(Collectors.toList());
    }
}
