/*
 * Tests the account table form. Each test resets EntityStore and seeds one root org, an org tree
 * holding it and a default view schema of tree type 16, from which the new form takes org function
 * 16 and the root org. The first test types a compact level string and saves it. It then stores an
 * account at level 3 and checks that the reopened form locks its fields and that the save refuses
 * to change that level. The second test checks the tips for malformed level input.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.FormTestData.tips;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.store.EntityStore;

/** The account table form (AccountTableEdit) and its save (AccountTableSavePlugin, AccountTableSaveValidator). */
class AccountTableEditTest {

    private static final String TABLE = "bd_accounttable";

    private long rootOrg;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        rootOrg = put("bos_org", "number", "root", "name", "集团").getLong("id");
        FormTestData.orgTree(1L, new long[] {rootOrg, 0L});
        put("bos_org_viewschema", "number", "16", "treetype", "16", "isdefault", true);
    }

    @Test
    void levelsTypedSavedAndGuardedOnceAccountsUseTheTable() {
        FormView view = FormRunner.open(TABLE);
        assertEquals("16", view.getPageCache().get("orgfunction"));
        assertEquals(rootOrg, view.getModel().getValue("org_id"));
        view.getModel().setValue("number", "T1");
        view.getModel().setValue("accountlevel", "4223");
        // Typed digits are expanded one level per digit, so 4223 becomes 4-2-2-3. The saved
        // maxlevel is their count, 4.
        assertEquals("4-2-2-3", view.getModel().getValue("accountlevel"));
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject stored = EntityStore.rows(TABLE).get(0);
        assertEquals(4, stored.getInt("maxlevel"));

        // An account of this table at level 3 marks the table as in use, which both the field
        // locks and the level check below depend on.
        put("bd_accountview", "number", "1001.01.01", "accounttable", stored.getPkValue(), "level", 3);
        FormView edit = FormRunner.open(TABLE, stored.getPkValue());
        for (String key : new String[] {"seperator", "isinternational", "org", "isextendpnum"}) {
            assertFalse(edit.isEnabled(key), key);
        }
        // Going from 4-2-2-3 to 4-2-3-2 changes level 3, which the stored account now uses. The
        // save fails with one message, and the stored levels stay 4-2-2-3.
        edit.getModel().setValue("accountlevel", "4-2-3-2");
        OperationResult result = edit.invokeOperation("save");
        assertEquals("当前科目表已有第3级次的科目，无法修改科目表级次的第3级",
                result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|")));
        assertEquals("4-2-2-3", EntityStore.find(TABLE, stored.getPkValue()).getString("accountlevel"));
    }

    @Test
    void typedLevelsMustBeDigitsInADashLayout() {
        FormView view = FormRunner.open(TABLE);
        // Letters fail the digit check and a doubled dash fails the layout check, giving one tip
        // each. The model still keeps the last value typed.
        view.getModel().setValue("accountlevel", "4a2");
        view.getModel().setValue("accountlevel", "4--2");
        assertEquals(List.of("请输入数字类型", "输入格式不对"), tips(view));
        assertEquals("4--2", view.getModel().getValue("accountlevel"));
    }
}
