package kd.fi.bd.formplugin.bdctrl.assign;

/**
 * The event handed along the assign chain; it gives each step the assigner and so the org's
 * context and the parent org's context.
 */
public class AccountAssignEvent {

    private final AccountAssigner accountAssigner;

    public AccountAssignEvent(AccountAssigner accountAssigner) {
        this.accountAssigner = accountAssigner;
    }

    public AccountAssigner getAccountAssigner() {
        return accountAssigner;
    }
}
