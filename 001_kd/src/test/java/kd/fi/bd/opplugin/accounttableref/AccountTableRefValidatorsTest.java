/*
 * Checks the save and delete validation of bd_accounttableref. setUp creates two account tables,
 * and account(table) adds a leaf account 1001 of org 100 in either table. mapping builds an
 * unsaved mapping whose entries pair old and new accounts. Save must refuse equal source and
 * target tables or repeated old accounts, and store nothing. Delete must refuse a mapping that
 * orgs have enabled, name those orgs in the message, and leave the mapping stored.
 */
package kd.fi.bd.opplugin.accounttableref;

import static kd.fi.bd.opplugin.OpTestData.messages;
import static kd.fi.bd.opplugin.OpTestData.put;
import static kd.fi.bd.opplugin.OpTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationRunner;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/** The save and delete checks of a mapping (bd_accounttableref) of old accounts to new ones. */
class AccountTableRefValidatorsTest {

    private static final String REF = "bd_accounttableref";
    private static final long ORG = 100L;

    /**
     * Store ids assigned in setUp; they are new for each test because reset runs first.
     */
    private long oldTable;
    private long newTable;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        oldTable = put("bd_accounttable", "number", "T1").getLong("id");
        newTable = put("bd_accounttable", "number", "T2").getLong("id");
    }

    private static DynamicObject account(long table) {
        // The same id is used as masterid, so each account is its own master.
        long id = EntityStore.nextId();
        put("bd_accountview", "id", id, "masterid", id, "number", "1001", "isleaf", true, "accounttable", table,
                "createorg", ORG, "useorg", ORG, "startdate", AccountVersionUtil.getInitBeginDate(),
                "enddate", AccountVersionUtil.getEndDate(), "acctcurrency", "nocurrency");
        return EntityStore.load("bd_accountview", id);
    }

    /** A new mapping of org 100 from one table to another, with rows of old → new accounts. */
    private static DynamicObject mapping(long from, long to, DynamicObject... oldAndNew) {
        DynamicObject ref = set(EntityStore.newRow(REF), "createorg", ORG, "useorg", ORG, "ctrlstrategy", "1",
                "enabledate", AccountVersionUtil.getInitBeginDate(), "oldacttable", from, "newacttable", to);
        // Accounts come in pairs, one pair per entry, with seq counting up from 1; e.g. four
        // accounts give seq 1 and 2.
        for (int i = 0; i < oldAndNew.length; i += 2) {
            set(ref.getDynamicObjectCollection("mappingentry").addNew(), "seq", i / 2 + 1, "oldaccount", oldAndNew[i],
                    "newaccount", oldAndNew[i + 1]);
        }
        return ref;
    }

    private static String save(DynamicObject ref) {
        return messages(OperationRunner.execute("save", REF, new DynamicObject[] {ref}, null));
    }

    @Test
    void saveRefusesTheSameTableAndRepeatedOldAccounts() {
        DynamicObject old1001 = account(oldTable);
        DynamicObject new1001 = account(newTable);
        // The exact match means the same-table error is the only message returned for this
        // mapping.
        assertEquals("源科目表与目标科目表相同", save(mapping(oldTable, oldTable, old1001, old1001)));
        String repeated = save(mapping(oldTable, newTable, old1001, new1001, old1001, new1001));
        // Old account 1001 appears in rows 1 and 2, which the message lists as "1、2"; startsWith
        // allows more text after that.
        assertTrue(repeated.startsWith("分录中第1、2行旧科目重复"), repeated);
        // Neither refused save leaves a row in the store.
        assertTrue(EntityStore.rows(REF).isEmpty());
    }

    @Test
    void aMappingEnabledByOrgsIsNotDeleted() {
        put("bos_org", "id", 1L, "number", "A", "name", "A");
        put("bos_org", "id", 2L, "number", "B", "name", "B");
        // Stored directly in the store, without running any of the save checks.
        DynamicObject ref = EntityStore.put(REF, mapping(oldTable, newTable, account(oldTable), account(newTable)));
        for (long org : new long[] {1L, 2L}) {
            // Each of orgs 1 and 2 gets a record with status "C", so the refusal names both by
            // name, A and B, joined by "、".
            put("bd_accttabref_record", "org", org, "accountref", ref.getPkValue(), "enablestatus", "C");
        }
        OperationResult result = OperationRunner.execute("delete", REF, new Object[] {ref.getPkValue()}, null);
        assertEquals("新科目对照表已经被组织 A、B 启用，不能删除", messages(result));
        // After the refused delete, the mapping is still in the store.
        assertNotNull(EntityStore.find(REF, ref.getPkValue()));
    }
}
