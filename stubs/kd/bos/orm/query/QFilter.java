/*
 * Stand-in for the host platform: a filter on entity fields, tested in memory.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition {@code field op value}, joined left to right with further filters by and/or.
 * Ops: =, !=, in, is not null.
 */
public class QFilter {

    private final String field;
    private final String op;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public QFilter and(String field, String op, Object value) {
        return and(new QFilter(field, op, value));
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(String field, String op, Object value) {
        return or(new QFilter(field, op, value));
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Tests the filter on the values that a field path reads.
     */
    public boolean test(Function<String, Object> values) {
        boolean result = testOwn(values.apply(field));
        for (Object[] join : joined) {
            boolean other = ((QFilter) join[1]).test(values);
            result = (Boolean) join[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(Object actual) {
        switch (op) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
                return compare(actual, value) != 0;
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value
                        : Arrays.asList((Object[]) value);
                return options.stream().anyMatch(option -> compare(actual, option) == 0);
            case "is not null":
                return actual != null;
            default:
                // Any other operator throws here, while the host QFilter also accepts comparisons
                // such as greater than, less than and like.
                throw new IllegalArgumentException("Unsupported filter operator: " + op);
        }
    }

    /**
     * Loose comparison: a reference by its id, true/false as "1"/"0", numbers by value, else by
     * text. An unset value is the empty default, equal to "", "0", 0 and false.
     */
    public static int compare(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            boolean emptyA = isEmpty(a);
            boolean emptyB = isEmpty(b);
            return emptyA && emptyB ? 0 : emptyA ? -1 : 1;
        }
        BigDecimal numberA = number(a);
        BigDecimal numberB = number(b);
        if (numberA != null && numberB != null) {
            return numberA.compareTo(numberB);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    private static boolean isEmpty(Object value) {
        BigDecimal number = number(value);
        return value == null || "".equals(value) || number != null && number.signum() == 0;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")
                ? new BigDecimal((String) value) : null;
    }
}
