/*
 * Checks that deleting an account table ignores references from the account operation log and from
 * entities named in a system property, and that the table row is removed. The property is set
 * before each test and cleared after it, so it does not reach other tests. The option passed to
 * the delete is read back afterwards to check the ignore list the plug-in wrote into it.
 */
package kd.fi.bd.opplugin;

import static kd.fi.bd.opplugin.OpTestData.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationRunner;
import kd.bos.stub.store.EntityStore;

/** Deleting an account table through AccountTableDeletePlugin. */
class AccountTableDeletePluginTest {

    /**
     * Read by the delete plug-in as entity ids whose references are ignored; here it names only
     * gl_x.
     */
    private static final String PROPERTY = "fi.bd.accounttable.delete.ignorerefentityids";

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        System.setProperty(PROPERTY, "gl_x");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(PROPERTY);
    }

    @Test
    void deleteIgnoresTheOpLogAndTheConfiguredEntities() {
        Object id = put("bd_accounttable", "number", "T1", "accountlevel", "4-2").getPkValue();
        // Both referencing rows point at the table, yet the delete is expected to succeed.
        put("bd_account_oplog", "accounttable", EntityStore.load("bd_accounttable", id));
        put("gl_x", "accounttable", EntityStore.load("bd_accounttable", id));
        OperateOption option = OperateOption.create();
        OperationResult result = OperationRunner.execute("delete", "bd_accounttable", new Object[] {id}, option);
        assertTrue(result.isSuccess(), result::toString);
        // Compared as sets, so the order in which the ids are joined with commas does not matter.
        assertEquals(Set.of("bd_account_oplog", "gl_x"), Set.of(option.getVariableValue("ignorerefentityids").split(",")));
        assertNull(EntityStore.find("bd_accounttable", id));
    }
}
