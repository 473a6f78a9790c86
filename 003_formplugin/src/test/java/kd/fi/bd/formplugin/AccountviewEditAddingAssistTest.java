/*
 * Tests that saving a versioned account with an added dimension writes that dimension to the
 * account in its org and in sub-orgs, or refuses the save. setUp rebuilds the fixture, a January
 * 2025 period and a customer dimension type, then takes org A's latest 1001. versionWithCustomer
 * opens that account for versioning and adds the customer row. Each test fires bar_save and then
 * either waits for the background run and reads the page cache and store, or checks the confirm,
 * download action or tips the save produced instead.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.AccountFixture.ORG_A;
import static kd.fi.bd.formplugin.AccountFixture.ORG_B;
import static kd.fi.bd.formplugin.FormTestData.date;
import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.FormTestData.tips;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.formplugin.consts.FormpluginResource;
import kd.fi.bd.lock.AssisstAddingLockHelper;
import kd.fi.bd.util.AccountVersionUtil;

/** A dimension added to an account while versioning it, in its org and the sub-orgs (AccountviewEdit bar_save). */
class AccountviewEditAddingAssistTest {

    /**
     * Id of the fixture's account table, used to look up account 1001 in org A and org B.
     */
    private long table;
    /**
     * Id of the customer dimension type made in setUp; the new entry row points to it, and every
     * dimensions() assertion compares against it.
     */
    private long customer;
    /**
     * Primary key of org A's latest 1001, the account that versionWithCustomer opens and whose
     * stored dimensions the tests read.
     */
    private Object a1001;

    @BeforeEach
    void setUp() {
        // Must run first: table() and latest() read the rows this call builds.
        AccountFixture.setUp();
        table = AccountFixture.table();
        // This period covers January 2025, the month of the version start date that
        // versionWithCustomer sets.
        put("bd_period", "number", "202501", "begindate", date("2025-01-01"), "enddate", date("2025-01-31"));
        customer = put("bd_asstacttype", "number", "customer", "name", "customer", "flexfield", "f0001",
                "valuetype", "1").getLong("id");
        a1001 = AccountFixture.latest(ORG_A, table, "1001").getPkValue();
    }

    /** Org A's 1001 opened for versioning as the account list's "versioned" opens it; version date 1 Jan 2025, customer added. */
    private BaseView versionWithCustomer() {
        // With EDIT status, the isversion and isPersonalizeData params are what open the account
        // as a versioning rather than a plain edit.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("bd_accountview");
        p.setPkId(a1001);
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("isversion", true);
        p.setCustomParam("isPersonalizeData", Boolean.TRUE);
        BaseView view = FormRunner.open(p);
        view.getModel().setValue("startdate", date("2025-01-01"));
        // The index of the appended row is reused so that both setValue calls hit the new
        // dimension row and not an existing one.
        int row = view.getModel().createNewEntryRow("checkitementry");
        view.getModel().setValue("asstactitem", customer, row);
        view.getModel().setValue("isdetail", true, row);
        return view;
    }

    /** Waits for the background run the save started. */
    private static void awaitRun() throws InterruptedException {
        // The save does its work on threads whose names start with
        // AccountviewEdit.BATCHADDINGASSIST. Each such thread is joined for up to 20 seconds. If
        // none exists, the loop ends at once. A run still going after the timeout is not waited
        // for, so later assertions would fail.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith(AccountviewEdit.BATCHADDINGASSIST)) {
                t.join(20000);
            }
        }
    }

    /**
     * Reads the stored account rather than the form model, so only what the save wrote shows up.
     * Returns asstactitem ids in entry order, and an empty list when the account has no dimension
     * rows.
     */
    private static List<Long> dimensions(Object accountId) {
        return EntityStore.find("bd_accountview", accountId).getDynamicObjectCollection("checkitementry").stream()
                .map(r -> r.getLong("asstactitem_id")).collect(Collectors.toList());
    }

    @Test
    void dimensionIsAddedInTheOrgAndEachSubOrgUsingTheAccount() throws InterruptedException {
        // Org B's 1001 must exist before the save so the run has a sub-org account to update; it
        // makes the total count 2, org A plus org B.
        Object b1001 = AccountFixture.latest(ORG_B, table, "1001").getPkValue();
        BaseView view = versionWithCustomer();
        view.fireItemClick("bar_save");
        awaitRun();
        // The run reports through the page cache and through the addingassit distributed cache,
        // keyed by page id plus "finishedCount".
        assertEquals("true", view.getPageCache().get(AccountviewEdit.IS_SUCCESS));
        assertEquals("2", view.getPageCache().get(AccountviewEdit.TOTAL_COUNT));
        assertEquals("2", CacheHelper.getDistributeCache(CacheModule.addingassit).get(view.getPageId() + "finishedCount"));
        assertEquals(List.of(customer), dimensions(a1001));
        assertEquals(List.of(customer), dimensions(b1001));
        // On success the form closes, and the success tip appears on the parent view rather than
        // on the closed form.
        assertTrue(view.isClosed());
        assertTrue(tips((BaseView) view.getParentView()).contains("保存成功"));
    }

    @Test
    void aSecondRunWhileOneHoldsTheLockIsRefused() {
        // Only makes sure org B's 1001 exists, as in the first test; the returned row is not used.
        AccountFixture.latest(ORG_B, table, "1001");
        BaseView view = versionWithCustomer();
        // The lock holder's text is the assist-adding message formatted with "U1"; a refused save
        // shows exactly this text as its only tip.
        String holder = String.format(FormpluginResource.getAssistAddingMsg(), "U1");
        // bar_save fires inside a lock held on the same table and number 1001, so the save finds
        // the lock taken.
        AssisstAddingLockHelper.assistAddingWithLock(table, "1001", holder, () -> view.fireItemClick("bar_save"));
        assertEquals(List.of(holder), tips(view));
        assertEquals(List.of(), dimensions(a1001));
    }

    @Test
    void aLaterVersionInASubOrgFailsTheCheckForItAndTheOrgAboveAndOffersTheResultForDownload() {
        // Org B's 1001 starts on 1 June 2025, later than the version date of 1 January 2025 set on
        // org A's account.
        Object b1001 = AccountFixture.account(ORG_B, table, "1001", date("2025-06-01"), AccountVersionUtil.getEndDate()).getPkValue();
        BaseView view = versionWithCustomer();
        view.fireItemClick("bar_save");
        BaseView.Confirm confirm = view.getConfirms().get(0);
        assertEquals("before_save_confirm", confirm.getCallBackId());
        // The export title is formatted with the counts 2, 0 and 2. By the test name, both the
        // sub-org's account and the one above it fail the check.
        assertEquals(String.format(FormpluginResource.getExportValidateTitle(), 2, 0, 2), confirm.getMessage());
        // Answering Yes makes the form send a download action whose URL equals the one cached
        // under beforeDownloadUrl.
        view.fireConfirm("before_save_confirm", MessageBoxResult.Yes);
        assertEquals(view.getPageCache().get("beforeDownloadUrl"), view.getClientActions().get(0).get("download"));
        assertEquals(List.of(), dimensions(a1001));
        assertEquals(List.of(), dimensions(b1001));
    }

    @Test
    void noChildUnderALeafThatASubOrgVersionedLater() {
        // Org B's account is dated from 1 June 2024 and gets masterid set to org A's 1001, making
        // it the same account versioned later in the sub-org.
        DynamicObject b1001 = AccountFixture.account(ORG_B, table, "1001", date("2024-06-01"), AccountVersionUtil.getEndDate());
        b1001.set("masterid", a1001);
        EntityStore.put("bd_accountview", b1001);
        // Opens a new-account form (no status set) under parent 1001 in org A with the fixture's
        // table.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("bd_accountview");
        p.setCustomParam("parent", a1001);
        p.setCustomParam("org", ORG_A);
        p.setCustomParam("accTableId", table);
        BaseView view = FormRunner.open(p);
        // the host's defaults of a new base-data row: the current org creates and uses it
        view.getModel().setValue("createorg", ORG_A);
        view.getModel().setValue("useorg", ORG_A);
        // Number 100101 places the new account as a child of leaf 1001. The expected tip refuses
        // it because a sub-org versioned 1001 later.
        view.getModel().setValue("number", "100101");
        view.fireItemClick("bar_save");
        assertEquals(List.of("1001下级组织在当前的以后期间版本化过该科目，当前期间不允许版本化该科目。"), tips(view));
    }
}
