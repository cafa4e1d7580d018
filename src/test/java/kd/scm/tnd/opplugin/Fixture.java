/*
 * Test helpers that reset the in-memory store and request context, build records from alternating
 * name/value arguments, save them, and run, load or find bills through the host's service helpers.
 * Tests call reset first, then save the records they need, then run an operation by key and load
 * the records back. Every lookup therefore sees only rows saved since the last reset.
 */
package kd.scm.tnd.opplugin;

import java.util.Arrays;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds records in the host's store and runs operations the way the host does.
 */
final class Fixture {

    private Fixture() {
    }

    /** Empties the store; the current user is a buyer (user 7). */
    static void reset() {
        // Replacing the store with an empty map means each test starts with no saved records, so
        // rows left by an earlier test can never satisfy a lookup.
        InMemoryStore.restore(new HashMap<>());
        RequestContext.get().setCurrUserId(7L);
        RequestContext.get().setUserType("1");
        RequestContext.get().setLoginIP("127.0.0.1");
    }

    /** A new record with the given name/value pairs, not saved. */
    static DynamicObject obj(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments alternate name and value, so an odd count reads past the array and throws. A
        // name given twice is set twice and the later value wins.
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    /** A new record with the given name/value pairs, saved. */
    static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject obj = obj(entity, nameValues);
        // The tests read getPkValue from the returned record after this save and pass it to run,
        // load and find.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * With no arguments this yields an empty collection, which tests use as an empty entry list.
     */
    static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    /** Runs an operation on one stored bill through the host. */
    static OperationResult run(String opKey, String entity, Object pk) {
        // Exactly one key is passed, with default options. Callers read isSuccess and the messages
        // from the result.
        return OperationServiceHelper.executeOperate(opKey, entity, new Object[] {pk}, OperateOption.create());
    }

    static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    static DynamicObject[] find(String entity, String field, Object value) {
        // Only the id field is selected; the tests use nothing but the length of the returned
        // array.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter(field, "=", value).toArray());
    }
}
