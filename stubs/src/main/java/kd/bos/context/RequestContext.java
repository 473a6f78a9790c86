// Stand-in of the host platform (kd.bos.*): the current request's user, org, language and ids, one per thread; a test or the example sets them.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent == null ? null : parent.copy();
        }
    };

    private String tenantId = "default";
    private String userId = "0";
    private String userName = "";
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private String requestId = UUID.randomUUID().toString();
    private String traceId = UUID.randomUUID().toString();

    /** The context of the current thread, created with defaults when the thread has none. */
    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Installs a copy of the given context on the current thread and returns it. */
    public static RequestContext copyAndSet(RequestContext src) {
        RequestContext ctx = src == null ? new RequestContext() : src.copy();
        CURRENT.set(ctx);
        return ctx;
    }

    private RequestContext copy() {
        RequestContext c = new RequestContext();
        c.tenantId = tenantId;
        c.userId = userId;
        c.userName = userName;
        c.orgId = orgId;
        c.lang = lang;
        c.requestId = requestId;
        c.traceId = traceId;
        return c;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
