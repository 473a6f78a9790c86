package kd.fi.bd.formplugin.bdctrl.assign.unassign;

/**
 * A step in the unassign chain: setNextUnAssign links the following step, and excute runs this one
 * with the shared event.
 */
public interface IUnAssign {

    /**
     *  设置下一个执行逻辑
     * @param iUnAssign
     */
    IUnAssign setNextUnAssign(IUnAssign iUnAssign);

    /**
     * 执行方法
     * @param ctx 取消分配使用上下文
     */
    void excute(UnAssignEvent ctx);

}
