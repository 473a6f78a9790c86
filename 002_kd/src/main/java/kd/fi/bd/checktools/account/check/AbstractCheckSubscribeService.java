/*
 * Base for the check items of the account check tool. check() times the subclass's process(), logs
 * the class name, the context's account table id and the elapsed milliseconds, and returns
 * process()'s result unchanged. Subclasses read the account table and record their results through
 * the context given at construction.
 */
package kd.fi.bd.checktools.account.check;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 科目检查工具的检查项：每个检查项按检查上下文中的科目表检查，检查结果记录到上下文中
 */
public abstract class AbstractCheckSubscribeService {

    private static final Log LOG = LogFactory.getLog(AbstractCheckSubscribeService.class);

    /**
     * 科目及其使用登记所在的库
     */
    protected static final DBRoute DB_ROUTE = DBRoute.of("gl");

    protected final ControlCheckCtx ctx;

    protected AbstractCheckSubscribeService(ControlCheckCtx ctx) {
        this.ctx = ctx;
    }

    /**
     * 执行检查项
     *
     * @return 检查是否执行完成
     */
    public final boolean check() {
        long tick = System.currentTimeMillis();
        boolean done = process();
        LOG.info(String.format("%s on account table %s cost: %s", getClass().getSimpleName(), ctx.getAccountTableId(),
                System.currentTimeMillis() - tick));
        return done;
    }

    protected abstract boolean process();
}
