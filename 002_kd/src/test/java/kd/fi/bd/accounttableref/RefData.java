/*
 * Builds one account-table mapping fixture in the in-memory entity store and the fi database, for
 * tests that read it through the ref field. The constructor resets the store first, so any rows
 * put before a new instance is created are gone. It then adds the orgs and their tree, two tables
 * with one leaf account each, the mapping with its single entry row, the assignment of the mapping
 * to the sub-org, and a reply for the ledger service.
 */
package kd.fi.bd.accounttableref;

import static kd.fi.bd.TestRows.date;
import static kd.fi.bd.TestRows.put;
import static kd.fi.bd.TestRows.set;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.TestRows;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * Org 100 with sub-org 101 (view 10); old table T1 and new table T2 with a leaf 1001 each; mapping T1 → T2 created
 * by org 100, assigned to 101, dated 2024-01-01, row 1: 1001 → 1001. The ledger's service finds nothing wrong.
 */
final class RefData {

    static final long ORG = 100L;
    static final long SUB = 101L;
    static final Date DATE = date("2024-01-01");

    final DynamicObject ref;

    RefData() {
        EntityStore.reset();
        for (long org : new long[] {ORG, SUB}) {
            put("bos_org", "id", org, "number", "O" + org, "name", "组织" + org);
        }
        TestRows.orgTree(10L, ORG, 0L, SUB, ORG);
        long oldTable = put("bd_accounttable", "number", "T1").getLong("id");
        long newTable = put("bd_accounttable", "number", "T2").getLong("id");
        // One id serves as both id and masterid, so the mapping is its own master version.
        long id = EntityStore.nextId();
        ref = put("bd_accounttableref", "id", id, "masterid", id, "createorg", ORG, "useorg", ORG, "ctrlstrategy", "1",
                "enabledate", DATE, "oldacttable", oldTable, "newacttable", newTable);
        DynamicObject row = ref.getDynamicObjectCollection("mappingentry").addNew();
        set(row, "seq", 1, "oldaccount", account(oldTable), "newaccount", account(newTable));
        // Put again after its entry row is added, so the stored mapping carries the mapping row.
        EntityStore.put("bd_accounttableref", ref);
        // Registers the sub-org as an assigned user of the mapping, with fisassign '1'.
        DB.execute(DBRoute.of("fi"), "INSERT INTO t_bd_accounttablerefusereg (fdataid, fuseorgid, fisassign) VALUES (?, ?, '1')",
                new Object[] {id, SUB});
        // The handler ignores the method and parameters and answers null to every call.
        DispatchServiceHelper.register("fi", "gl", "AccountTableRefService", (method, params) -> null);
    }

    /** Leaf account 1001 of a table, shared by all orgs, valid from the first day on. */
    private static DynamicObject account(long table) {
        // As for the mapping, id and masterid are the same, and each call makes a new account row.
        long id = EntityStore.nextId();
        return put("bd_accountview", "id", id, "masterid", id, "number", "1001", "longnumber", "1001", "isleaf", true,
                "accounttable", table, "ctrlstrategy", "5", "startdate", AccountVersionUtil.getInitBeginDate(),
                "enddate", AccountVersionUtil.getEndDate(), "iscash", false, "isbank", false, "iscashequivalent", false,
                "isqty", false, "accheck", false, "acctcurrency", "nocurrency");
    }
}
