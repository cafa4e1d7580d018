/*
 * Stand-in for the host platform: the in-memory store behind its ORM and service helpers, and the
 * host metadata (operation plug-ins, shared tables) read from metadata.properties.
 */
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * One table per entity number, records by id. Loads, queries and filters read deep copies whose
 * references are read from their stored records as they are now; a save merges into a loaded
 * record only the values changed since it was loaded.
 */
public final class InMemoryStore {

    private static final Properties METADATA = readMetadata();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    /** Loaded objects and a copy of their values as loaded or last saved. */
    private static final Map<DynamicObject, DynamicObject> LOADED = new WeakHashMap<>();
    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();

    private InMemoryStore() {
    }

    private static Properties readMetadata() {
        Properties properties = new Properties();
        try (InputStream in = InMemoryStore.class.getClassLoader().getResourceAsStream("metadata.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    /**
     * The operation plug-in classes bound to {@code entity.operation}, in order.
     */
    public static List<String> plugIns(String entityOperation) {
        List<String> names = new ArrayList<>();
        for (String name : METADATA.getProperty(entityOperation, "").split(",")) {
            if (!name.isBlank()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    public static DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity, DynamicObjectType::new);
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(METADATA.getProperty("table." + entity, entity), key -> new LinkedHashMap<>());
    }

    private static long id(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
    }

    /**
     * A deep copy typed as {@code as}; references keep their ids, clearPrimaryKey drops the ids of
     * the copy and its entry rows.
     */
    public static DynamicObject copy(DynamicObject source, DynamicObjectType as, boolean clearPrimaryKey) {
        return copy(source, as, clearPrimaryKey, null);
    }

    /**
     * A copy of a stored record whose references that have an id and a stored record are copied
     * from that record as it is now.
     */
    private static DynamicObject current(DynamicObject record) {
        Set<DynamicObject> path = new HashSet<>();
        path.add(record);
        return copy(record, record.getDynamicObjectType(), false, path);
    }

    /**
     * With a path (the stored records being copied), references are read from their stored
     * records; one already on the path is copied as it is, so a record that reaches itself ends.
     */
    private static DynamicObject copy(DynamicObject source, DynamicObjectType as, boolean clearPrimaryKey,
            Set<DynamicObject> path) {
        DynamicObject target = new DynamicObject(as);
        for (DynamicProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if (value != null && !(clearPrimaryKey && "id".equals(name))) {
                target.set(name, copyValue(value, clearPrimaryKey, path));
            }
        }
        return target;
    }

    private static Object copyValue(Object value, boolean clearPrimaryKey) {
        return copyValue(value, clearPrimaryKey, null);
    }

    private static Object copyValue(Object value, boolean clearPrimaryKey, Set<DynamicObject> path) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(copy(row, row.getDynamicObjectType(), clearPrimaryKey, path));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject reference = (DynamicObject) value;
            Object pk = reference.getPkValue();
            DynamicObject stored = path == null || pk == null ? null
                    : table(reference.getDynamicObjectType().getName()).get(id(pk));
            if (stored != null && path.add(stored)) {
                DynamicObject copy = copy(stored, reference.getDynamicObjectType(), false, path);
                path.remove(stored);
                return copy;
            }
            return copy(reference, reference.getDynamicObjectType(), false);
        }
        return value;
    }

    private static List<DynamicObject> matching(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            DynamicObject current = current(record);
            if (test(filters, current::get)) {
                records.add(current);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = (a, b) -> QFilter.compare(a.get(order[0]), b.get(order[0]));
            records.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return records;
    }

    private static boolean test(QFilter[] filters, Function<String, Object> values) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(values)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deep copies of the matching records, typed as the entity asked for.
     */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (DynamicObject record : matching(entity, filters, orderBy)) {
            loaded.add(loaded(record, entity));
        }
        return loaded;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject record = pk == null ? null : table(entity).get(id(pk));
        return record == null ? null : loaded(current(record), entity);
    }

    /**
     * The current copy typed as the entity; that fresh copy itself is kept as the values as loaded.
     */
    private static DynamicObject loaded(DynamicObject current, String entity) {
        DynamicObject copy = copy(current, type(entity), false);
        LOADED.put(copy, current);
        return copy;
    }

    /**
     * Flat rows keyed by the selected paths ({@code path alias} gives key alias). A path through
     * an entry gives one row per entry row, and the filters test that row.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        String[] fields = selectFields.split(",");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : matching(entity, null, orderBy)) {
            String entry = null;
            for (String field : fields) {
                String head = field.trim().split("[.\\s]")[0];
                if (entry == null && field.trim().contains(".") && record.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null)
                    : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                String prefix = entry + ".";
                Function<String, Object> values = path -> entryRow != null && path.startsWith(prefix)
                        ? entryRow.get(path.substring(prefix.length())) : record.get(path);
                if (!test(filters, values)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
                for (String field : fields) {
                    String[] parts = field.trim().split("\\s+");
                    Object value = values.apply(parts[0]);
                    row.set(parts[parts.length - 1], value == null ? null : copyValue(value, false));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Inserts new records (no id, or an id not stored), giving ids to them and their entry rows;
     * merges a loaded record's values changed since it was loaded.
     */
    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            giveIds(obj);
            Map<Long, DynamicObject> table = table(obj.getDataEntityType().getName());
            long id = id(obj.getPkValue());
            DynamicObject stored = table.get(id);
            DynamicObject before = LOADED.get(obj);
            if (stored == null || before == null) {
                table.put(id, copy(obj, obj.getDynamicObjectType(), false));
            } else {
                for (DynamicProperty property : obj.getDynamicObjectType().getProperties()) {
                    Object value = obj.get(property.getName());
                    if (!same(value, before.get(property.getName()))) {
                        stored.set(property.getName(), value == null ? null : copyValue(value, false));
                    }
                }
            }
            LOADED.put(obj, copy(obj, obj.getDynamicObjectType(), false));
        }
    }

    private static void giveIds(DynamicObject obj) {
        if (obj.getPkValue() == null) {
            obj.set("id", ID.genLongId());
        }
        for (DynamicProperty property : obj.getDynamicObjectType().getProperties()) {
            if (obj.get(property.getName()) instanceof DynamicObjectCollection) {
                obj.getDynamicObjectCollection(property.getName()).forEach(InMemoryStore::giveIds);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        Object left = isNoRows(a) ? null : a;
        Object right = isNoRows(b) ? null : b;
        if (left instanceof DynamicObjectCollection && right instanceof DynamicObjectCollection) {
            List<DynamicObject> rowsA = (DynamicObjectCollection) left;
            List<DynamicObject> rowsB = (DynamicObjectCollection) right;
            boolean same = rowsA.size() == rowsB.size();
            for (int i = 0; same && i < rowsA.size(); i++) {
                same = same(rowsA.get(i), rowsB.get(i));
            }
            return same;
        }
        if (left instanceof DynamicObject && right instanceof DynamicObject) {
            DynamicObject objA = (DynamicObject) left;
            DynamicObject objB = (DynamicObject) right;
            List<DynamicProperty> properties = new ArrayList<>(objA.getDynamicObjectType().getProperties());
            properties.addAll(objB.getDynamicObjectType().getProperties());
            return properties.stream().allMatch(p -> same(objA.get(p.getName()), objB.get(p.getName())));
        }
        if (left instanceof BigDecimal && right instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) right) == 0;
        }
        return Objects.equals(left, right);
    }

    private static boolean isNoRows(Object value) {
        return value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty();
    }

    public static void delete(String entity, QFilter[] filters) {
        table(entity).values().removeIf(record -> test(filters, current(record)::get));
    }

    /**
     * A copy of every table, to restore when a transaction is rolled back.
     */
    public static Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, table) -> {
            Map<Long, DynamicObject> records = new LinkedHashMap<>();
            table.forEach((id, record) -> records.put(id, copy(record, record.getDynamicObjectType(), false)));
            copy.put(name, records);
        });
        return copy;
    }

    public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }
}
