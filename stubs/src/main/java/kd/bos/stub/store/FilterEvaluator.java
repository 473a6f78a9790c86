// Stand-in of the host platform (kd.bos.*): evaluates query filters against row values (the stand-in's query engine).
package kd.bos.stub.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;

public final class FilterEvaluator {

    private FilterEvaluator() {
    }

    /**
     * Whether a row passes the filter: the filter's own compare, then its nests folded left to right
     * ((main op1 n1) op2 n2). resolver gives the value of a property path; headerId is the row's id (for join-SQL filters).
     */
    public static boolean matches(QFilter f, Function<String, Object> resolver, Object headerId) {
        boolean result = matchesSelf(f, resolver, headerId);
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            if (nest.isAnd()) {
                result = result && matches(nest.getFilter(), resolver, headerId);
            } else {
                result = result || matches(nest.getFilter(), resolver, headerId);
            }
        }
        return result;
    }

    private static boolean matchesSelf(QFilter f, Function<String, Object> resolver, Object headerId) {
        if (f.getConstant() != null) {
            return f.getConstant();
        }
        if (f.isJoinSQLFilter()) {
            return H2Database.matchesJoinSql(f.getJoinSql(), f.getJoinParams(), headerId);
        }
        Object actual = plain(resolver.apply(f.getProperty()));
        return compare(actual, f.getCP(), f.getValue());
    }

    /** Evaluates "literal cp value", e.g. 1 != 1. */
    public static boolean compareLiteral(Object literal, String cp, Object value) {
        return compare(literal, cp, value);
    }

    public static boolean compare(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
            case "==":
                return valueEquals(actual, plain(expected));
            case "!=":
            case "<>":
                // The null rule of valueEquals turns around here, so a null actual passes "!="
                // against any nonzero number, true, or non-blank text. In SQL, a comparison with
                // NULL never passes.
                return !valueEquals(actual, plain(expected));
            case ">":
                return order(actual, expected) > 0;
            case ">=":
                return order(actual, expected) >= 0;
            case "<":
                return order(actual, expected) < 0;
            case "<=":
                return order(actual, expected) <= 0;
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "like":
                return like(actual, expected);
            case "not like":
                return !like(actual, expected);
            // "is null" also holds for text that is empty or only blanks, unlike SQL, where IS
            // NULL is true only for NULL.
            case "is null":
                return isNull(actual);
            case "is not null":
                return !isNull(actual);
            default:
                throw new IllegalArgumentException("compare operator not supported by the stand-in: " + cp);
        }
    }

    /** The comparable form of a value: ids for entities, the text of multi-language texts. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static boolean isNull(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    public static List<Object> values(Object expected) {
        List<Object> list = new ArrayList<>();
        if (expected instanceof Collection) {
            for (Object o : (Collection<?>) expected) {
                list.add(plain(o));
            }
        } else if (expected != null && expected.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
                list.add(plain(java.lang.reflect.Array.get(expected, i)));
            }
        } else {
            list.add(plain(expected));
        }
        return list;
    }

    private static boolean in(Object actual, Object expected) {
        for (Object o : values(expected)) {
            if (valueEquals(actual, o)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    /**
     * Equality as the database sees it: numbers by value (also against numeric text), booleans against 1/0 text,
     * dates by time; a missing value equals the default of the other side (0, false, empty text).
     */
    public static boolean valueEquals(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            if (other == null) {
                return true;
            }
            if (other instanceof Number) {
                return toDecimal(other).signum() == 0;
            }
            if (other instanceof Boolean) {
                return !((Boolean) other);
            }
            return other instanceof String && ((String) other).trim().isEmpty();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimalOrNull(a);
            BigDecimal y = toDecimalOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
            return a.toString().equals(b.toString());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof String && b instanceof String) {
            // fixed-width text columns: trailing blanks do not count
            return stripEnd((String) a).equals(stripEnd((String) b));
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    private static String stripEnd(String s) {
        return s.replaceAll("\\s+$", "");
    }

    /** Order of actual against expected for >, <; a missing value counts as 0 / empty. */
    private static int order(Object actual, Object expected) {
        actual = plain(actual);
        expected = plain(expected);
        // A null actual counts as 0 against a number and "" against text. For example, null < 5
        // becomes 0 < 5, which passes, whereas SQL's NULL < 5 is unknown and drops the row.
        // Against any other type, null sorts below, so "<" passes and ">" fails.
        if (actual == null) {
            actual = expected instanceof Number ? (Object) 0L : expected instanceof String ? "" : null;
            if (actual == null) {
                return -1;
            }
        }
        return compareForSort(actual, expected);
    }

    /** Sort order of two values: nulls first, numbers by value, dates by time, else by text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareForSort(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimalOrNull(a);
            BigDecimal y = toDecimalOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal toDecimal(Object v) {
        BigDecimal d = toDecimalOrNull(v);
        return d == null ? BigDecimal.ZERO : d;
    }

    private static BigDecimal toDecimalOrNull(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
