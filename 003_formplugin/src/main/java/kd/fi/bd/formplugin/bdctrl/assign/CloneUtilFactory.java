package kd.fi.bd.formplugin.bdctrl.assign;

import kd.bos.dataentity.entity.CloneUtils;

/**
 * The cloner used when an account is versioned into an org: a deep copy of all properties with the
 * primary keys cleared, so the copy is saved as a new account.
 */
public class CloneUtilFactory {

    private CloneUtilFactory() {
    }

    public static CloneUtils getCloneUtil() {
        return new CloneUtils(false, true);
    }
}
