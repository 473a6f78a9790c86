/*
 * Checks the updatevoucher pre-check on bd_accountview rows. Each test starts from a default org
 * view (id 10) in which org 1 is the root and org 2 is its only leaf child. The operation runs
 * through OperationRunner with the useorg and accounttable options that the account list passes.
 * The tests check three cases: a latest leaf account passes and leaves its modify mutex free; a
 * missing org, a parent org or a held lock refuses the run; and an old version and a parent
 * account each get their own message.
 */
package kd.fi.bd.opplugin.accountingsys;

import static kd.fi.bd.opplugin.OpTestData.messages;
import static kd.fi.bd.opplugin.OpTestData.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mutex.DataMutex;
import kd.bos.service.operation.OperationRunner;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.opplugin.OpTestData;
import kd.fi.bd.util.AccountVersionUtil;

/** The pre-check of "updatevoucher" from the account list (UpdateVoucherOp adds UpdateVoucherValidator). */
class UpdateVoucherOpTest {

    /**
     * LEAF_ORG is the child in the tree built in setUp, and PARENT_ORG is its parent.
     */
    private static final long LEAF_ORG = 2L;
    private static final long PARENT_ORG = 1L;
    private static final long TABLE = 34L;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        Object view = put("bos_org_viewschema", "id", 10L, "treetype", "10", "isdefault", true);
        // orgTree marks the parent as not a leaf, so in this view only LEAF_ORG counts as a leaf.
        OpTestData.orgTree(view, PARENT_ORG, 0L, LEAF_ORG, PARENT_ORG);
    }

    private static Object account(String number, boolean leaf, Date end) {
        // In these tests, an enddate equal to AccountVersionUtil.getEndDate() makes the account
        // the latest version, and an earlier date makes it an old one.
        return put("bd_accountview", "number", number, "isleaf", leaf, "enddate", end).getPkValue();
    }

    /** The operation as the account list runs it: with the list's org and table as options. */
    private static OperationResult run(Object org, Object... ids) {
        OperateOption option = OperateOption.create();
        // With a null org neither option is set, which gives the "choose org and table" refusal.
        if (org != null) {
            option.setVariableValue("useorg", String.valueOf(org));
            option.setVariableValue("accounttable", String.valueOf(TABLE));
        }
        return OperationRunner.execute("updatevoucher", "bd_accountview", ids, option);
    }

    @Test
    void latestLeafAccountPassesAndItsMutexIsReleased() {
        Object id = account("1001", true, AccountVersionUtil.getEndDate());
        OperationResult result = run(LEAF_ORG, id);
        assertTrue(result.isSuccess(), () -> messages(result));
        DataMutex mutex = DataMutex.create();
        // The test can take the modify mutex on the same account only if the operation released
        // its own; the test releases it again so that later tests can take it.
        assertTrue(mutex.require(String.valueOf(id), "default_netctrl", "bd_accountview", "modify"));
        mutex.release(String.valueOf(id), "bd_accountview", "modify");
    }

    @Test
    void orgMustBeChosenALeafAndFreeOfAnotherUpdate() {
        Object id = account("1001", true, AccountVersionUtil.getEndDate());
        assertEquals("请先选择组织和科目表。", messages(run(null, id)));
        assertEquals("请选择明细组织。", messages(run(PARENT_ORG, id)));
        // The lock name joins "fi/bd/updatevoucher/" with the org and table as strings, here
        // "234"; holding it makes the run see another update in progress.
        DLock other = DLock.create("fi/bd/updatevoucher/" + LEAF_ORG + TABLE).fastMode();
        assertTrue(other.tryLock());
        try {
            assertEquals("当前组织+科目表正在进行凭证更新，请稍后再试。", messages(run(LEAF_ORG, id)));
        } finally {
            // Unlocking in finally keeps a failed assertion from leaving the lock held for other
            // tests.
            other.unlock();
        }
    }

    @Test
    void oldVersionsAndParentAccountsAreReported() {
        // Date 0 ends before the latest end date, so account 1002 counts as an old version.
        Object oldLeaf = account("1002", true, new Date(0L));
        Object parent = account("1003", false, AccountVersionUtil.getEndDate());
        OperationResult result = run(LEAF_ORG, oldLeaf, parent);
        assertFalse(result.isSuccess());
        String text = messages(result);
        // Both messages appear in one result, so the check reports every account instead of
        // stopping at the first.
        assertTrue(text.contains("科目1002不是最新版本科目请选择最新版本科目。"), text);
        assertTrue(text.contains("科目1003不是明细科目。"), text);
    }
}
