// Stand-in for outside code (finance extension library): the account map of an account-table reference: each source (old) account to its target (new) account.
package kd.bos.ext.fi.accountref;

import java.util.LinkedHashMap;
import java.util.Map;

public class AccountRef {

    private final Map<Long, Long> oldAndNewAccountRef = new LinkedHashMap<>();

    /** Maps the source account to the target account; assgrp holds the pair's assist-dimension defaults (flex field -> value). */
    public void addAccountRef(long newAccountId, Long oldAccountId, Map<String, Object> assgrp) {
        oldAndNewAccountRef.put(oldAccountId, newAccountId);
    }

    /** Source (old) account id -> target (new) account id. */
    public Map<Long, Long> getOldAndNewAccountRef() {
        return oldAndNewAccountRef;
    }
}
