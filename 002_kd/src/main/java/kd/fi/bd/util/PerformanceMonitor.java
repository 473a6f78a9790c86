/*
 * Times calls and logs those slower than a threshold together with a formatted context and the
 * stack of callers.
 */
package kd.fi.bd.util;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 性能监控：记录耗时超出阈值的调用，以及解析调用来源
 */
public class PerformanceMonitor {

    private static final Log LOG = LogFactory.getLog(PerformanceMonitor.class);

    /**
     * 调用来源最多列出的栈帧数
     */
    private static final int MAX_SOURCE_FRAMES = 12;

    private PerformanceMonitor() {
    }

    /**
     * 执行 supplier 并返回其结果；耗时超过 thresholdMillis 毫秒时记录一条日志，带上 context 和调用来源
     */
    public static <T> T watch(Supplier<T> supplier, int thresholdMillis, Object context) {
        long tick = System.currentTimeMillis();
        try {
            return supplier.get();
        } finally {
            long cost = System.currentTimeMillis() - tick;
            // Strictly greater: a call taking exactly the threshold is not logged.
            if (cost > thresholdMillis) {
                LOG.info(String.format("performance_monitor cost: %s ms (threshold %s ms), context: %s, callsource: %s", cost,
                        thresholdMillis, DebugTraceHelper.toString(context), parseFullCallSource(new Throwable())));
            }
        }
    }

    /**
     * 抛出点之外的调用栈，由近及远以 " <- " 连接，形如 "a.B.m(B.java:12) <- a.C.n(C.java:30)"
     */
    public static String parseFullCallSource(Throwable throwable) {
        StackTraceElement[] frames = throwable.getStackTrace();
        if (frames.length <= 1) {
            return "";
        }
        // Frame 0 is where the throwable was created, here watch itself, so it is skipped; at most
        // 12 frames follow, e.g. frames 1 to 12 of a 30-frame stack.
        return Arrays.stream(frames, 1, Math.min(frames.length, MAX_SOURCE_FRAMES + 1))
                .map(StackTraceElement::toString)
                .collect(Collectors.joining(" <- "));
    }
}
