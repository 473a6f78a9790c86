// Stand-in for outside code (finance extension library): account-table reference queries: whether accounts are mapped in a reference enabled for an org.
package kd.bos.ext.fi.accountref;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountRefUtils {

    /**
     * For each account id, whether the account (any version of it, by master id) is a source or
     * target account of a reference (bd_accounttableref) that is enabled (record status "C") in
     * bd_accttabref_record for the org.
     */
    public static Map<Long, Boolean> isAccountTableRefEnabled(long orgId, List<Long> accountIds) {
        Map<Long, Boolean> result = new HashMap<>(accountIds.size());
        for (Long id : accountIds) {
            result.put(id, Boolean.FALSE);
        }
        if (accountIds.isEmpty()) {
            return result;
        }
        Set<Long> refMasterIds = new HashSet<>();
        for (DynamicObject rec : QueryServiceHelper.query("bd_accttabref_record", "accountref.masterid refmasterid",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("enablestatus", "=", "C")})) {
            refMasterIds.add(rec.getLong("refmasterid"));
        }
        if (refMasterIds.isEmpty()) {
            return result;
        }
        Set<Long> mappedAccountIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accounttableref",
                "mappingentry.oldaccount oldaccount,mappingentry.newaccount newaccount",
                new QFilter[] {new QFilter("masterid", "in", refMasterIds)})) {
            mappedAccountIds.add(row.getLong("oldaccount"));
            mappedAccountIds.add(row.getLong("newaccount"));
        }
        mappedAccountIds.remove(0L);
        if (mappedAccountIds.isEmpty()) {
            return result;
        }
        Set<Long> mappedMasterIds = new HashSet<>();
        for (DynamicObject acct : QueryServiceHelper.query("bd_accountview", "masterid",
                new QFilter[] {new QFilter("id", "in", mappedAccountIds)})) {
            mappedMasterIds.add(acct.getLong("masterid"));
        }
        for (DynamicObject acct : QueryServiceHelper.query("bd_accountview", "id,masterid",
                new QFilter[] {new QFilter("id", "in", accountIds)})) {
            if (mappedAccountIds.contains(acct.getLong("id")) || mappedMasterIds.contains(acct.getLong("masterid"))) {
                result.put(acct.getLong("id"), Boolean.TRUE);
            }
        }
        return result;
    }
}
