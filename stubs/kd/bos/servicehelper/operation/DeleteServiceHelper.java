/*
 * Stand-in for the host platform: deletes records from the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Deletes the records matching the filters.
 */
public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static void delete(String entity, QFilter[] filters) {
        InMemoryStore.delete(entity, filters);
    }
}
