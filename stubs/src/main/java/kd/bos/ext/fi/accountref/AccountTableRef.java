// Stand-in for outside code (finance extension library): a reference from a source account table to a target account table, with its account map.
package kd.bos.ext.fi.accountref;

import java.util.LinkedHashSet;
import java.util.Set;

public class AccountTableRef {

    private final long oldAccountTableId;
    private final long newAccountTableId;
    private final AccountRef accountRef;

    public AccountTableRef(long oldAccountTableId, long newAccountTableId, AccountRef accountRef) {
        this.oldAccountTableId = oldAccountTableId;
        this.newAccountTableId = newAccountTableId;
        this.accountRef = accountRef;
    }

    public AccountRef getAccountRef() {
        return accountRef;
    }

    /** The target (new) account ids of the account map. */
    public Set<Long> getNewAccountIdSet() {
        return new LinkedHashSet<>(accountRef.getOldAndNewAccountRef().values());
    }
}
