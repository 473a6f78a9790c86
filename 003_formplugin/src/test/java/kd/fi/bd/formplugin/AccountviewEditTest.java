/*
 * Tests the account form for new accounts and edits. setUp builds AccountEditData, which holds a
 * table, a type and account 1001 among others, and makes org A the request's org. openNew opens
 * the form in ADDNEW with the list's custom params and then sets the org fields. Tests set a
 * number, which drives the parent lookup, the level and the defaults. They then save via bar_save
 * or the save operation and read the stored rows.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.AccountFixture.ORG_A;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/** A new account on the account form (AccountviewEdit with AccountEditView and AccountEditAttributeManager). */
class AccountviewEditTest {

    /**
     * Rebuilt before each test.
     */
    private AccountEditData data;

    @BeforeEach
    void setUp() {
        data = new AccountEditData();
        // Org A becomes the current org of the request.
        RequestContext.get().setOrgId(ORG_A);
    }

    /** The account form as the account list opens it for a new account (AccountTreeList.beforeShowBill). */
    private FormView openNew() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bd_accountview");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("useorg", ORG_A);
        parameter.setCustomParam("accTableId", data.table);
        parameter.setCustomParam("accounttype", data.type);
        FormView view = FormRunner.open(parameter);
        // the host's defaults of a new base-data row: the current org creates and uses it
        view.getModel().setValue("createorg", ORG_A);
        view.getModel().setValue("useorg", ORG_A);
        view.getModel().setValue("org", ORG_A);
        return view;
    }

    @Test
    void newChildTakesItsParentAndSaves() {
        FormView view = openNew();
        // Setting number 1001.01 finds stored 1001 as the parent, sets level 2 and fills the
        // currency and accrual defaults before any save.
        view.getModel().setValue("number", "1001.01");
        view.getModel().setValue("name", new LocaleString("零钱"));
        DynamicObject parent = (DynamicObject) view.getModel().getValue("parent");
        assertEquals(data.a1001.getPkValue(), parent.getPkValue());
        assertEquals(2, view.getModel().getValue("level"));
        assertEquals("nocurrency", view.getModel().getValue("acctcurrency"));
        assertEquals("nocontrol", view.getModel().getValue("accrualdirection"));
        view.fireItemClick("bar_save");
        // The success notification is shown on the parent view, and the form closes.
        assertEquals("[success: 保存成功]", ((FormView) view.getParentView()).getNotifications().toString());
        assertTrue(view.isClosed());
        DynamicObject stored = EntityStore.rows("bd_accountview").stream()
                .filter(r -> "1001.01".equals(r.getString("number"))).findFirst().get();
        // longnumber and fullname join the parent's and the child's values with "_": 1001_1001.01,
        // and 现金_零钱 from the parent's name 现金.
        assertEquals("1001_1001.01", stored.getString("longnumber"));
        assertEquals("现金_零钱", stored.getString("fullname"));
    }

    @Test
    void newTopLevelAccountSavesAsALeafNamedByItsName() {
        FormView view = openNew();
        // A number with no parent part saves as level-1 with its fullname equal to its own name,
        // marked as a leaf.
        view.getModel().setValue("number", "1003");
        view.getModel().setValue("name", new LocaleString("其他货币资金"));
        view.fireItemClick("bar_save");
        DynamicObject stored = EntityStore.rows("bd_accountview").stream()
                .filter(r -> "1003".equals(r.getString("number"))).findFirst().get();
        assertEquals("其他货币资金", stored.getString("fullname"));
        assertTrue(stored.getBoolean("isleaf"));
    }

    @Test
    void emptyDimensionRowAndMissingParentAreShown() {
        FormView view = openNew();
        // No account 1002 exists, so a tip is shown, parent stays null and level stays 1.
        view.getModel().setValue("number", "1002.01");
        assertEquals("[tip: 上级科目1002不存在，请先添加上级科目]", view.getNotifications().toString());
        assertNull(view.getModel().getValue("parent"));
        assertEquals(1, view.getModel().getValue("level"));
        // An entry row with no dimension blocks the save. It shows the second notification, keeps
        // the form open, and leaves one row in the store, so nothing new was written.
        view.getModel().createNewEntryRow("checkitementry");
        view.fireItemClick("bar_save");
        assertEquals("tip: \"核算维度\"存在空值，请填写\"核算维度\"。", view.getNotifications().get(1).toString());
        assertFalse(view.isClosed());
        assertEquals(1, EntityStore.rows("bd_accountview").size());
    }

    @Test
    void aChangedCrossAllocationFlagSkipsASiblingWhoseNumberStartsTheSame() {
        // On an international table, account 100 has its cross-allocation flag cleared. 1001
        // begins with "100" but keeps its flag, so a number prefix alone does not make it a child.
        EntityStore.find("bd_accounttable", data.table).set("isinternational", true);
        DynamicObject a100 = data.account("100", "现金类", AccountVersionUtil.getInitBeginDate(), null);
        FormView view = FormRunner.open("bd_accountview", a100.getPkValue());
        view.getModel().setValue("isallowca", false);

        assertTrue(view.invokeOperation("save").isSuccess());

        assertFalse(EntityStore.find("bd_accountview", a100.getPkValue()).getBoolean("isallowca"));
        assertTrue(EntityStore.find("bd_accountview", data.a1001.getPkValue()).getBoolean("isallowca"));
    }

    @Test
    void subAccountWithAllCurrenciesLocksTheOtherCurrencyRadios() {
        // A stored child 1001.01 under 1001 with allcurrency makes the form for 1001 disable the
        // no-currency and designated-currency radios.
        data.account("1001.01", "零钱", AccountVersionUtil.getInitBeginDate(), null, "parent", data.a1001.getPkValue(),
                "level", 2, "longnumber", "1001_1001.01", "acctcurrency", "allcurrency");
        FormView view = FormRunner.open("bd_accountview", data.a1001.getPkValue());
        assertFalse(view.isEnabled("nocurrencyradio"));
        assertFalse(view.isEnabled("descurrencyradio"));
    }
}
