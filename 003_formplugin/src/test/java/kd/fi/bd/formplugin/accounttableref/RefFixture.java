package kd.fi.bd.formplugin.accounttableref;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.FormTestData.set;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.formplugin.FormTestData;
import kd.fi.bd.util.AccountVersionUtil;

/** Org 100 with sub-org 101 (view 10), old table T1 and new table T2; the ledger's service finds nothing wrong. */
final class RefFixture {

    static final long ORG = 100L;
    static final long SUB = 101L;
    static final Date DATE = FormTestData.date("2024-01-01");

    final long oldTable;
    final long newTable;

    RefFixture() {
        EntityStore.reset();
        for (long org : new long[] {ORG, SUB}) {
            put("bos_org", "id", org, "number", "O" + org, "name", "组织" + org);
        }
        FormTestData.orgTree(10L, new long[] {ORG, 0L, SUB, ORG});
        oldTable = put("bd_accounttable", "number", "T1").getLong("id");
        newTable = put("bd_accounttable", "number", "T2").getLong("id");
        DispatchServiceHelper.register("fi", "gl", "AccountTableRefService", (method, params) -> null);
    }

    /** A leaf account of a table, shared by all orgs, valid from the first day on (loaded copy). */
    static DynamicObject account(long table, String number) {
        long id = EntityStore.nextId();
        put("bd_accountview", "id", id, "masterid", id, "number", number, "longnumber", number, "fullname", number,
                "isleaf", true, "accounttable", table, "ctrlstrategy", "5", "startdate", AccountVersionUtil.getInitBeginDate(),
                "enddate", AccountVersionUtil.getEndDate(), "iscash", false, "isbank", false, "iscashequivalent", false,
                "isqty", false, "acctcurrency", "nocurrency");
        return EntityStore.load("bd_accountview", id);
    }

    /** A stored mapping T1 → T2 of org 100 dated 2024-01-01 (its own master), rows old → new. */
    DynamicObject mapping(DynamicObject... oldAndNew) {
        long id = EntityStore.nextId();
        DynamicObject ref = set(EntityStore.newRow("bd_accounttableref"), "id", id, "masterid", id, "number", "M1",
                "createorg", ORG, "useorg", ORG, "ctrlstrategy", "1", "enabledate", DATE, "oldacttable", oldTable,
                "newacttable", newTable);
        for (int i = 0; i < oldAndNew.length; i += 2) {
            set(ref.getDynamicObjectCollection("mappingentry").addNew(), "seq", i / 2 + 1, "oldaccount", oldAndNew[i],
                    "newaccount", oldAndNew[i + 1]);
        }
        return EntityStore.put("bd_accounttableref", ref);
    }
}
