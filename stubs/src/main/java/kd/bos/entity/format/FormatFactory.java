// Stand-in of the host platform (kd.bos.*): the formats of values by kind (dates: a SimpleDateFormat of the user's pattern).
package kd.bos.entity.format;

import java.text.Format;
import java.text.SimpleDateFormat;

public class FormatFactory {

    /** Makes formats of one kind from a pattern. */
    public static class Formatter {

        public Format getFormat(String pattern) {
            return new SimpleDateFormat(pattern == null ? "yyyy-MM-dd" : pattern);
        }
    }

    public static Formatter get(FormatTypes type) {
        return new Formatter();
    }
}
