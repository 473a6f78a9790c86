package kd.fi.bd.util.filter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;

/**
 * Adds, removes and applies the wildcards of text matching ("%" and "*").
 */
public class WildcardMatcher {

    private static final String WILDCARD = "%";

    private WildcardMatcher() {
    }

    /**
     * Hands every system property whose name matches one of the patterns to the consumer, in name
     * order, until it returns false. With Prefix a name matches when it starts with the pattern;
     * with Pre_Suffix when it contains it.
     */
    public static void filterSystemConfigured(WildcardPositionEnum position, Collection<String> patterns,
                                              BiFunction<String, String, Boolean> consumer) {
        if (patterns == null || patterns.isEmpty() || consumer == null) {
            return;
        }
        Properties properties = System.getProperties();
        List<String> names = new ArrayList<>(properties.stringPropertyNames());
        names.sort(null);
        for (String name : names) {
            if (!matchesAny(position, patterns, name)) {
                continue;
            }
            Boolean goOn = consumer.apply(name, properties.getProperty(name));
            if (goOn != null && !goOn) {
                return;
            }
        }
    }

    private static boolean matchesAny(WildcardPositionEnum position, Collection<String> patterns, String name) {
        for (String pattern : patterns) {
            if (pattern == null) {
                continue;
            }
            if (position == WildcardPositionEnum.Prefix ? name.startsWith(pattern) : name.contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the wildcards at the given position of a text; a collection or array gives a list
     * of trimmed texts, and any other value is returned as it is.
     */
    public static Object trimWildcardKeys(WildcardPositionEnum position, Object value) {
        if (value instanceof String) {
            return trim(position, (String) value);
        }
        if (value instanceof Collection) {
            List<Object> result = new ArrayList<>(((Collection<?>) value).size());
            for (Object v : (Collection<?>) value) {
                result.add(trimWildcardKeys(position, v));
            }
            return result;
        }
        if (value != null && value.getClass().isArray()) {
            int len = Array.getLength(value);
            List<Object> result = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                result.add(trimWildcardKeys(position, Array.get(value, i)));
            }
            return result;
        }
        return value;
    }

    /**
     * Puts the wildcards of the position around the text (add) or takes them away. For example
     * (Pre_Suffix, true, "cash") gives "%cash%", and (Prefix, true, "cash") gives "cash%". Null
     * gives null.
     */
    public static String addOrRemoveWildcard(WildcardPositionEnum position, boolean add, Object value) {
        if (value == null) {
            return null;
        }
        String text = trim(position, value.toString());
        if (!add) {
            return text;
        }
        return position == WildcardPositionEnum.Prefix ? text + WILDCARD : WILDCARD + text + WILDCARD;
    }

    private static String trim(WildcardPositionEnum position, String text) {
        int start = 0;
        int end = text.length();
        if (position == WildcardPositionEnum.Pre_Suffix) {
            while (start < end && isWildcard(text.charAt(start))) {
                start++;
            }
        }
        while (end > start && isWildcard(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    private static boolean isWildcard(char c) {
        return c == '%' || c == '*';
    }
}
