/*
 * Stand-in for the host platform: loads whole data entities from the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads of data entities. The stand-in loads every field, whatever the select list.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return InMemoryStore.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /**
     * The record with that primary key, or null.
     */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return InMemoryStore.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return InMemoryStore.loadSingle(pk, entity);
    }

    /**
     * The first matching record, or null.
     */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> records = InMemoryStore.load(entity, filters, null);
        return records.isEmpty() ? null : records.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(InMemoryStore.type(entity));
    }
}
