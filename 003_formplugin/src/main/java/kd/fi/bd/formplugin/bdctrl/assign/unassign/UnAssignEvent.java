package kd.fi.bd.formplugin.bdctrl.assign.unassign;

/**
 * The event handed along the unassign chain; it gives each step the unassigner and so the org's
 * context.
 */
public class UnAssignEvent {

    private final UnAssigner unAssigner;

    public UnAssignEvent(UnAssigner unAssigner) {
        this.unAssigner = unAssigner;
    }

    public UnAssigner getUnAssigner() {
        return unAssigner;
    }
}
