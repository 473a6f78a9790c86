/*
 * Exercises the account save plug-in and its validator on the AccountData fixture. save() runs the
 * save through OperationRunner with the option variables the edit form sends, viewsave "1" and
 * useOrgID, plus extra name-value pairs. The tests cover the derived fields and use registration
 * of a new child; refusals of a bad number layout, clashing flags and duplicates; a versioned save
 * that closes the old version and opens a new one; a renamed top-level account; and a mixed batch.
 */
package kd.fi.bd.opplugin;

import static kd.fi.bd.opplugin.AccountData.ACCOUNT;
import static kd.fi.bd.opplugin.AccountData.ORG;
import static kd.fi.bd.opplugin.OpTestData.messages;
import static kd.fi.bd.opplugin.OpTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationRunner;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/** The save of bd_accountview through AccountViewSavePlugin and AccountViewSaveValidator. */
class AccountViewSavePluginTest {

    private AccountData data;

    @BeforeEach
    void setUp() {
        data = new AccountData();
    }

    /** The option the account form hands the save of a new account (AccountviewEdit.executeSaveop). */
    private static OperationResult save(DynamicObject account, String... vars) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("viewsave", "1");
        option.setVariableValue("useOrgID", String.valueOf(ORG));
        // vars are read as name-value pairs, so ("isaddnew", "1") sets isaddnew to "1". An odd
        // count fails on vars[i + 1].
        for (int i = 0; i < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return OperationRunner.execute("save", ACCOUNT, new DynamicObject[] {account}, option);
    }

    @Test
    void newAccountIsStoredWithLongnumberFullnameAndUseRegistration() {
        // "1001.01" has the two-digit second level of the 4-2-2 table, joined with the "."
        // separator.
        DynamicObject account = data.newChild(data.a1001, "1001.01", "零钱");
        OperationResult result = save(account, "isaddnew", "1");
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject stored = EntityStore.find(ACCOUNT, account.getPkValue());
        // The stored longnumber joins the parent's "1001" and the child's number with "_", and the
        // fullname joins the names the same way.
        assertEquals("1001_1001.01", stored.getString("longnumber"));
        assertEquals("现金_零钱", stored.getString("fullname"));
        // The new account is registered for use in ORG only.
        assertEquals(Set.of(ORG), AccountVersionUtil.queryAssignedRawOrgIds(stored.getLong("id")));
        // Gaining a child turns the parent's isleaf to false.
        assertEquals(false, EntityStore.find(ACCOUNT, data.a1001.getPkValue()).getBoolean("isleaf"));
    }

    @Test
    void numberLayoutFlagsAndDuplicatesAreRefused() {
        DynamicObject wrong = data.newChild(data.a1001, "1001.1", "零钱");
        // "1001.1" has one digit where the second level expects two.
        assertEquals("当前科目表级次为'4-2-2'，2级科目编码位数不符合科目表的设置。", messages(save(wrong, "isaddnew", "1")));
        DynamicObject both = data.newChild(data.a1001, "1001.02", "银行");
        set(both, "isbank", true, "iscashequivalent", true);
        // Ticking both the bank and the cash-equivalent flags is refused.
        assertEquals("现金科目、银行科目、现金等价物三者只能勾选一个。", messages(save(both, "isaddnew", "1")));
        // Clearing the parent and setting level 1 makes a top-level account numbered 1001, which
        // is already stored.
        DynamicObject again = set(data.newChild(data.a1001, "1001", "现金"), "parent", null, "level", 1);
        assertEquals("编码已存在。", messages(save(again, "isaddnew", "1")));
        DynamicObject first = data.newChild(data.a1001, "1001.03", "甲");
        DynamicObject second = data.newChild(data.a1001, "1001.03", "乙");
        // Two new rows with the same number in one batch, saved without an option, give the
        // in-batch duplicate message.
        OperationResult twice = OperationRunner.execute("save", ACCOUNT, new DynamicObject[] {first, second}, null);
        assertEquals("编码在导入列表中已存在。", messages(twice));
    }

    @Test
    void versionedSaveStoresTheNewVersionAndClosesTheOldOne() {
        Object a1001 = data.a1001.getPkValue();
        // Stores a temporary voucher index row for 1001 in ORG before the versioned save, which
        // must still succeed.
        DB.execute(DBRoute.of("gl"), "insert into t_gl_tempvoucher_index(fid, faccountid, forgid, fperiodid) values(1, ?, ?, 0)",
                new Object[] {a1001, ORG});
        DynamicObject edited = EntityStore.load(ACCOUNT, a1001);
        Date versionDate = AccountData.date("2024-03-01");
        // The new start date of 2024-03-01, with isversion "1", asks for a new version from that
        // date.
        edited.set("startdate", versionDate);
        OperationResult result = save(edited, "isversion", "1");
        assertTrue(result.isSuccess(), messages(result));
        // The old row is closed on the version date.
        assertEquals(0, AccountVersionUtil.compareDate(versionDate, EntityStore.find(ACCOUNT, a1001).getDate("enddate")));
        // The fixture stores only 1001, so the one other account row is the new version.
        DynamicObject newVersion = EntityStore.rows(ACCOUNT).stream().filter(r -> !r.getPkValue().equals(a1001)).findFirst().get();
        // masterid links the new version to the first version's id.
        assertEquals(a1001, newVersion.get("masterid"));
        assertEquals(0, AccountVersionUtil.compareDate(versionDate, newVersion.getDate("startdate")));
        assertEquals(0, AccountVersionUtil.compareDate(AccountVersionUtil.getEndDate(), newVersion.getDate("enddate")));
        assertEquals(Set.of(ORG), AccountVersionUtil.queryAssignedRawOrgIds(newVersion.getLong("id")));
    }

    @Test
    void renamedTopLevelAccountTakesItsNewFullName() {
        DynamicObject edited = EntityStore.load(ACCOUNT, data.a1001.getPkValue());
        edited.set("name", new LocaleString("库存现金"));
        // Without extra pairs there is no isaddnew. A top-level account's fullname follows its new
        // name.
        OperationResult result = save(edited);
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("库存现金", EntityStore.find(ACCOUNT, data.a1001.getPkValue()).getString("fullname"));
    }

    @Test
    void aBatchOfAStoredAndANewAccountIsSaved() {
        DynamicObject edited = EntityStore.load(ACCOUNT, data.a1001.getPkValue());
        edited.set("name", new LocaleString("库存现金"));
        DynamicObject child = data.newChild(data.a1001, "1001.01", "零钱");
        OperateOption option = OperateOption.create();
        option.setVariableValue("useOrgID", String.valueOf(ORG));
        // Only useOrgID is set, without viewsave, and one stored and one new account are saved
        // together.
        OperationResult result = OperationRunner.execute("save", ACCOUNT, new DynamicObject[] {edited, child}, option);
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("库存现金", EntityStore.find(ACCOUNT, edited.getPkValue()).getString("fullname"));
        // The new child still gets its "_"-joined longnumber when saved in a batch.
        assertEquals("1001_1001.01", EntityStore.find(ACCOUNT, child.getPkValue()).getString("longnumber"));
    }
}
