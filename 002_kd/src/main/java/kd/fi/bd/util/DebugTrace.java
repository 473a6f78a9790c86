/*
 * Reads the property on each call, so changes apply at once; any value but true, ignoring case,
 * means off.
 */
package kd.fi.bd.util;

/**
 * 调试跟踪开关：系统参数 fi.bd.debugtrace 为 true 时输出详细的调用和耗时日志
 */
public class DebugTrace {

    public static final String PROP_DEBUG_TRACE = "fi.bd.debugtrace";

    private DebugTrace() {
    }

    public static boolean enable() {
        return Boolean.parseBoolean(System.getProperty(PROP_DEBUG_TRACE, "false"));
    }
}
