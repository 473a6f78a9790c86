package kd.fi.bd.util.data;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Conversions between loosely typed values: flags, dates, numbers, arrays and JSON arrays.
 */
public class IDataValueUtil {

    private static final String[] DATE_PATTERNS = {"yyyy/MM/dd", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyyMMdd"};

    private IDataValueUtil() {
    }

    /**
     * Parses a date written as yyyy/MM/dd, yyyy-MM-dd (with or without a time) or yyyyMMdd. A blank
     * or unreadable text gives null.
     */
    public static Date getDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (String pattern : DATE_PATTERNS) {
            if (value.length() != pattern.length()) {
                continue;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * True for Boolean.TRUE, a non-zero number, and the texts "true", "y", "yes", "1" (any case).
     * Everything else, null included, is false.
     */
    public static boolean getBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "y".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * A value as Long: numbers are narrowed, texts parsed; null, blank or unreadable gives null.
     */
    public static Long getLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The value at idx of a row as Long; a null row or an index outside the row gives null.
     */
    public static Long getLong(Object[] row, int idx) {
        if (row == null || idx < 0 || idx >= row.length) {
            return null;
        }
        return getLong(row[idx]);
    }

    /**
     * Flattens the values into one array, in order: arrays and collections give their elements,
     * null collections or arrays and null values are skipped. For example (1, [2, 3], null) gives
     * [1, 2, 3].
     */
    public static Object[] concatToArray(Object... values) {
        List<Object> result = new ArrayList<>();
        if (values == null) {
            return new Object[0];
        }
        for (Object value : values) {
            addFlat(result, value);
        }
        return result.toArray();
    }

    private static void addFlat(List<Object> result, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                addFlat(result, v);
            }
        } else if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                addFlat(result, Array.get(value, i));
            }
        } else {
            result.add(value);
        }
    }

    /**
     * The values of a flattened object, converted to the given type: texts by String.valueOf,
     * numbers by narrowing; values that cannot be converted are skipped.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] enumerateObjectToArray(Object src, Class<T> type) {
        Object[] values = concatToArray(src);
        List<T> result = new ArrayList<>(values.length);
        for (Object value : values) {
            Object converted = convert(value, type);
            if (converted != null) {
                result.add((T) converted);
            }
        }
        return result.toArray((T[]) Array.newInstance(type, result.size()));
    }

    private static Object convert(Object value, Class<?> type) {
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return String.valueOf(value);
        }
        if (type == Long.class) {
            return getLong(value);
        }
        if (type == Integer.class) {
            Long l = getLong(value);
            return l == null ? null : l.intValue();
        }
        if (type == Boolean.class) {
            return getBoolean(value);
        }
        return null;
    }

    /**
     * Joins the texts with ","; null gives "".
     */
    public static String arrayToString(String[] values) {
        if (values == null) {
            return "";
        }
        return iteratorToString(java.util.Arrays.asList(values).iterator(), ",", null, true);
    }

    /**
     * Joins the values with the separator. Null values are left out when skipNull is set, otherwise
     * written as nullText.
     */
    public static String iteratorToString(Iterator<?> iterator, String separator, String nullText, boolean skipNull) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        while (iterator != null && iterator.hasNext()) {
            Object value = iterator.next();
            if (value == null && skipNull) {
                continue;
            }
            if (!first && separator != null) {
                builder.append(separator);
            }
            builder.append(value == null ? nullText : value);
            first = false;
        }
        return builder.toString();
    }

    /**
     * The named properties of an entity type, in the order of the names; an unknown name gives a
     * null slot.
     */
    public static IDataEntityProperty[] getDynamicObjectProperty(DataEntityPropertyCollection properties, String[] propertyNames) {
        IDataEntityProperty[] result = new IDataEntityProperty[propertyNames.length];
        for (int i = 0; i < propertyNames.length; i++) {
            result[i] = properties.get(propertyNames[i]);
        }
        return result;
    }

    /**
     * A value as JSON array: a JSON array is kept, a text is parsed; null or blank gives null.
     */
    public static JSONArray toJSONArray(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return JSON.parseArray(text);
    }
}
