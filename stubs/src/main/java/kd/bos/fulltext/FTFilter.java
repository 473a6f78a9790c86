// Stand-in of the host platform (kd.bos.*): a full-text filter (property, compare, value) with the filters and-ed to it; it is evaluated against the in-memory index rows.
package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tests a row: its value under the property must pass this compare, then each and-ed filter must
 * pass the same row. EQ and IN pass on any equal value; GT and LT use only the first value;
 * NOTNULL rejects null and empty text. Numbers compare numerically when either side is a Number
 * and both parse, else as text, with null lowest. LIKE makes * and ? a whole-text pattern, else
 * tests containment; MATCH needs every term contained; both ignore case.
 */
public class FTFilter {

    private final String property;
    private final FTCompare cp;
    private final FTValue value;
    private final List<FTFilter> ands = new ArrayList<>();

    public FTFilter(String property, FTCompare cp, FTValue value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public FTCompare getCp() {
        return cp;
    }

    public FTValue getValue() {
        return value;
    }

    /** Adds the filter to this one (both must hold) and returns this filter. */
    public FTFilter and(FTFilter other) {
        if (other != null) {
            ands.add(other);
        }
        return this;
    }

    boolean test(Map<String, Object> row) {
        if (!testSelf(row.get(property))) {
            return false;
        }
        for (FTFilter f : ands) {
            if (!f.test(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean testSelf(Object actual) {
        Object[] values = value == null ? new Object[0] : value.getValues();
        switch (cp) {
            case NOTNULL:
                return actual != null && !"".equals(actual);
            case EQ:
            case IN:
                for (Object v : values) {
                    if (compare(actual, v) == 0) {
                        return true;
                    }
                }
                return false;
            case GT:
                return values.length > 0 && actual != null && compare(actual, values[0]) > 0;
            case LT:
                return values.length > 0 && actual != null && compare(actual, values[0]) < 0;
            case LIKE:
                for (Object v : values) {
                    if (like(actual, v)) {
                        return true;
                    }
                }
                return false;
            case MATCH:
                for (Object v : values) {
                    if (match(actual, v)) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /** 0 when equal; numbers compare as numbers, anything else as text. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    /** A pattern with "*" or "?" wildcards matches as a whole; without them it matches when contained (case-insensitive). */
    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        String text = actual.toString().toLowerCase(Locale.ROOT);
        String p = pattern.toString().toLowerCase(Locale.ROOT);
        if (p.indexOf('*') < 0 && p.indexOf('?') < 0) {
            return text.contains(p);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : p.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** Every whitespace-separated term of the query is contained in the text (case-insensitive). */
    private static boolean match(Object actual, Object query) {
        if (actual == null || query == null) {
            return false;
        }
        String text = actual.toString().toLowerCase(Locale.ROOT);
        String[] terms = query.toString().toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (String term : terms) {
            if (!term.isEmpty() && !text.contains(term)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ').append(value);
        for (FTFilter f : ands) {
            sb.append(" and ").append(f);
        }
        return sb.toString();
    }
}
