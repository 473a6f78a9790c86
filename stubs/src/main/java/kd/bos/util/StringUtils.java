// Stand-in of the host platform (kd.bos.*): string checks.
package kd.bos.util;

public class StringUtils {

    /** Null, or a value whose text is empty. */
    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
