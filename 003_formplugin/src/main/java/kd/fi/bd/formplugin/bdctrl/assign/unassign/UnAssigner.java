/*
 * Runs one organization's unassignment by passing an event that wraps this object to the head of a
 * handler chain. Through the event, handlers reach the single-org context.
 */
package kd.fi.bd.formplugin.bdctrl.assign.unassign;

public class UnAssigner {

    private IUnAssign unAssign;

    private OrgSingleAssignCtx ctx;


    public UnAssigner(OrgSingleAssignCtx ctx){
        this.ctx=ctx;
    }

    /**
     * setUnAssign must be called first, because unAssign starts out null.
     */
    public void doUnAssign(){
        unAssign.excute(new UnAssignEvent(this));
    }

    public IUnAssign getUnAssign() {
        return unAssign;
    }

    public void setUnAssign(IUnAssign unAssign) {
        this.unAssign = unAssign;
    }

    public OrgSingleAssignCtx getCtx() {
        return ctx;
    }

    public void setCtx(OrgSingleAssignCtx ctx) {
        this.ctx = ctx;
    }
}
