package kd.fi.bd.formplugin.accounttableref;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Whether the new side of an account table mapping may still be changed. Once vouchers have been
 * made with the new accounts in an org where the mapping was enabled, on or after its enable date,
 * the new account table and the new accounts used by those vouchers are fixed.
 */
public class AccountTableRefVoucherHelper {

    private AccountTableRefVoucherHelper() {
    }

    /**
     * False when a voucher of an enabled org, booked on or after the date, uses one of the given new
     * accounts (by master id) of the original new account table.
     */
    public static boolean getAccountTableModifyEnable(long refId, long orgId, long origTableId, List<Long> newMasterIds,
            Date date) {
        if (newMasterIds == null || newMasterIds.isEmpty()) {
            return true;
        }
        return !existVoucher(getRefOrgIds(refId, orgId), origTableId, newMasterIds, date);
    }

    /**
     * False when a voucher of an enabled org, booked on or after the date, uses the new account of
     * the given master id in the new account table.
     */
    public static boolean getAccountModifyEnable(long refId, long orgId, long masterId, long newTableId, Date date) {
        Set<Long> masterIds = new HashSet<>(1);
        masterIds.add(masterId);
        return !existVoucher(getRefOrgIds(refId, orgId), newTableId, masterIds, date);
    }

    /**
     * The orgs holding an enabling record of the mapping; the given org when there is none.
     */
    private static Set<Long> getRefOrgIds(long refId, long orgId) {
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject record : QueryServiceHelper.query("bd_accttabref_record", "org",
                new QFilter[] {new QFilter("accountref", "=", refId)})) {
            orgIds.add(record.getLong("org"));
        }
        if (orgIds.isEmpty()) {
            orgIds.add(orgId);
        }
        return orgIds;
    }

    private static boolean existVoucher(Set<Long> orgIds, long tableId, Collection<Long> masterIds, Date date) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("entries.account.accounttable", "=", tableId));
        filter.and(new QFilter("entries.account.masterid", "in", masterIds));
        if (date != null) {
            filter.and(new QFilter("bookeddate", ">=", date));
        }
        return QueryServiceHelper.exists("gl_voucher", new QFilter[] {filter});
    }
}
