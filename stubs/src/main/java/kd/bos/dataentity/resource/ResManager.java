// Stand-in of the host platform (kd.bos.*): returns the given text (formatted with the args when there are any).
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
