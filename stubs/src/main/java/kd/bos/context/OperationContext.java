// Stand-in of the host platform (kd.bos.*): the context of the running operation (the entity it runs on), one per thread, handed on to background work.
package kd.bos.context;

public class OperationContext {

    private static final InheritableThreadLocal<OperationContext> CURRENT = new InheritableThreadLocal<>();

    private String entityTypeId;

    public static OperationContext get() {
        OperationContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new OperationContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(OperationContext ctx) {
        CURRENT.set(ctx);
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
