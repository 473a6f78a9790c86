// Stand-in of the host platform (kd.bos.*): sets the trace id of the current request.
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

public class TraceIdUtil {

    public static void setCurrentTraceId(String traceId) {
        RequestContext.getOrCreate().setTraceId(traceId);
    }
}
