package kd.fi.bd.formplugin.bdctrl.assign;

/**
 * Base of the assign steps: runs its own process and hands the event on to the next step only when
 * process returns true.
 */
public abstract class AbstractAccountAssign implements IAccountAssign {

    private IAccountAssign next;

    @Override
    public IAccountAssign setNextAssigner(IAccountAssign next) {
        this.next = next;
        return next;
    }

    @Override
    public void assign(AccountAssignEvent event) throws Exception {
        if (process(event) && next != null) {
            next.assign(event);
        }
    }

    protected abstract boolean process(AccountAssignEvent accountAssignEvent) throws Exception;
}
