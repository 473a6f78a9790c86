/*
 * Checks that "disable_all" on account 1001 of ORG_A disables that account and its sub-accounts in
 * ORG_A and in ORG_B, which sits under ORG_A in the default org view. ORG_C is a separate root, so
 * its copy of 100101 stays enabled, and so does the sibling 1002. Each disabled row must carry a
 * disable date and the user id set on the request context.
 */
package kd.fi.bd.opplugin;

import static kd.fi.bd.opplugin.OpTestData.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationRunner;
import kd.bos.stub.store.EntityStore;

/** "disable_all" on an account disables its sub-accounts in the org and its sub-orgs. */
class AccountViewDisablePluginTest {

    private static final long ORG_A = 1L;
    private static final long ORG_B = 2L;
    private static final long ORG_C = 3L;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        // This user id is expected as the disabler, read back as 7L.
        RequestContext.getOrCreate().setUserId("7");
        Object view = put("bos_org_viewschema", "id", 10L, "treetype", "10", "isdefault", true);
        // Org and parent pairs after the view: ORG_A and ORG_C are roots (parent 0), and ORG_B
        // sits under ORG_A.
        OpTestData.orgTree(view, ORG_A, 0L, ORG_B, ORG_A, ORG_C, 0L);
    }

    /**
     * Raw ids are set through createorg_id and accounttable_id, and enable starts at "1" so a
     * change to "0" shows what the operation touched.
     */
    private static Object account(long org, String number, String longNumber, int level, long table) {
        return put("bd_accountview", "number", number, "longnumber", longNumber, "level", level, "createorg_id", org,
                "accounttable_id", table, "enable", "1").getPkValue();
    }

    private static String enable(Object id) {
        return EntityStore.find("bd_accountview", id).getString("enable");
    }

    @Test
    void disablingAnAccountDisablesItsSubAccountsInTheOrgAndItsSubOrgs() {
        long table = (Long) put("bd_accounttable", "number", "T1").getPkValue();
        Object a1001 = account(ORG_A, "1001", "1001", 1, table);
        // Every 100101 has longnumber "1001_100101" and level 2, with 1001 as the first segment.
        Object a100101 = account(ORG_A, "100101", "1001_100101", 2, table);
        Object b100101 = account(ORG_B, "100101", "1001_100101", 2, table);
        Object c100101 = account(ORG_C, "100101", "1001_100101", 2, table);
        Object a1002 = account(ORG_A, "1002", "1002", 1, table);
        OperateOption option = OperateOption.create();
        // createOrg names the org the operation runs for, here ORG_A.
        option.setVariableValue("createOrg", String.valueOf(ORG_A));

        OperationResult result = OperationRunner.execute("disable_all", "bd_accountview", new Object[] {a1001}, option);

        assertTrue(result.isSuccess(), result::toString);
        for (Object id : new Object[] {a1001, a100101, b100101}) {
            DynamicObject row = EntityStore.find("bd_accountview", id);
            assertEquals("0", row.getString("enable"));
            assertNotNull(row.getDate("disabledate"));
            assertEquals(7L, row.getLong("disabler"));
        }
        // ORG_C is not below ORG_A, so its 100101 keeps "1".
        assertEquals("1", enable(c100101));
        // 1002 is not under 1001 and stays enabled.
        assertEquals("1", enable(a1002));
    }
}
