/*
 * Checks two refusals on deleting accounts, using a master with two versions. setUp closes 1001 on
 * 2024-03-01 and stores a latest version from that date whose masterid points to the old row. A
 * plain delete of the old version must be refused and the row kept. A version delete of the latest
 * version from an org that did not create it must be refused, and the old version's end date must
 * stay unchanged.
 */
package kd.fi.bd.opplugin;

import static kd.fi.bd.opplugin.AccountData.ACCOUNT;
import static kd.fi.bd.opplugin.AccountData.ORG;
import static kd.fi.bd.opplugin.AccountData.SUB_ORG;
import static kd.fi.bd.opplugin.OpTestData.messages;
import static kd.fi.bd.opplugin.OpTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.OperationRunner;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/** The checks of the account delete and of the version delete (run from the version list, 003). */
class AccountDeletePluginsTest {

    private DynamicObject oldVersion;
    private DynamicObject latest;

    @BeforeEach
    void setUp() {
        AccountData data = new AccountData();
        Date versionDate = AccountData.date("2024-03-01");
        // Closing the first version on the version date before adding the new one leaves the two
        // versions meeting at 2024-03-01.
        EntityStore.put(ACCOUNT, set(data.a1001, "enddate", versionDate));
        oldVersion = data.a1001;
        latest = data.account("1001", "现金", null, ORG, versionDate, null, "masterid", oldVersion.getPkValue());
    }

    @Test
    void deletingAnOldVersionIsRefused() {
        String msg = messages(OperationRunner.execute("delete", ACCOUNT, new Object[] {oldVersion.getPkValue()}, null));
        assertEquals("该科目不是最新版本科目，不允许删除", msg);
        assertNotNull(EntityStore.find(ACCOUNT, oldVersion.getPkValue()));
    }

    @Test
    void versionDeleteOnlyInTheCreatingOrg() {
        OperateOption option = OperateOption.create();
        // SUB_ORG is not ORG, which created the account, so the version delete has to refuse.
        option.setVariableValue("createOrg", String.valueOf(SUB_ORG));
        String msg = messages(OperationRunner.execute("versiondelete", ACCOUNT, new Object[] {latest.getPkValue()}, option));
        assertEquals("当前业务组织不是基础数据的创建组织，不允许删除！", msg);
        // The old version's end date is still 2024-03-01, so the refused version delete did not
        // reopen it.
        assertEquals(0, AccountVersionUtil.compareDate(AccountData.date("2024-03-01"),
                EntityStore.find(ACCOUNT, oldVersion.getPkValue()).getDate("enddate")));
    }
}
