/*
 * Stand-in for the host platform: copies of data entities.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;

/**
 * Data entity copies.
 */
public final class OrmUtils {

    private OrmUtils() {
    }

    /**
     * A deep copy; with clearPrimaryKey the copy and its entry rows lose their ids.
     */
    public static Object clone(Object obj, boolean onlyDbProperty, boolean clearPrimaryKey) {
        // onlyDbProperty is ignored here, so all properties are copied; the platform copies only
        // stored properties when it is true.
        DynamicObject source = (DynamicObject) obj;
        return InMemoryStore.copy(source, source.getDynamicObjectType(), clearPrimaryKey);
    }
}
