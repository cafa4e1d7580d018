/*
 * Stand-in for the host platform: saves data entities to the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;

/**
 * Saves: new records are inserted, loaded ones get the values changed since they were loaded.
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] dataEntities) {
        InMemoryStore.save(dataEntities);
    }
}
