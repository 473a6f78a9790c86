package kd.fi.bd.formplugin.bdctrl.assign.unassign;

/**
 * Base of the unassign steps: runs its own process and hands the event on to the next step only
 * when process returns true. setNextUnAssign returns the step it links, so a chain can be written
 * in one expression.
 */
public abstract class AbstractUnAssign implements IUnAssign {

    private IUnAssign next;

    @Override
    public IUnAssign setNextUnAssign(IUnAssign iUnAssign) {
        this.next = iUnAssign;
        return iUnAssign;
    }

    @Override
    public void excute(UnAssignEvent ctx) {
        if (process(ctx) && next != null) {
            next.excute(ctx);
        }
    }

    protected abstract boolean process(UnAssignEvent unAssignEvent);
}
