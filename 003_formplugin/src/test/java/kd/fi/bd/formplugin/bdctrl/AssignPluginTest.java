/*
 * Assigns Head's accounts 1001 and 100101 to other orgs, both through the bd_v_assign_new form and
 * through AssignHandle directly. openAssign builds the form as the list would open it. assign
 * checks org nodes, clicks assign and polls the progress bar until the page cache mark reads
 * closeview, which is when the run has reported. Results are read from notifications, operation
 * results, use registrations, the usable account numbers and the op log; other test classes reuse
 * openAssign and assign.
 */
package kd.fi.bd.formplugin.bdctrl;

import static kd.fi.bd.formplugin.bdctrl.AssignFixture.EAST;
import static kd.fi.bd.formplugin.bdctrl.AssignFixture.HEAD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.formplugin.bdctrl.assign.AssignCtx;
import kd.fi.bd.formplugin.bdctrl.assign.AssignHandle;
import kd.fi.bd.formplugin.bdctrl.assign.AssignLockType;
import kd.fi.bd.formplugin.bdctrl.assign.AssignResult;

/**
 * Assigning accounts down the org tree (AssignPlugin, AssignHandle, the assign chain,
 * MakeAssignExcuter).
 */
class AssignPluginTest {

    private AssignFixture data;

    @BeforeEach
    void setUp() {
        data = new AssignFixture();
    }

    /** The assign form as the account list's v_assign opens it for Head's accounts. */
    static FormView openAssign(DynamicObject... accounts) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_v_assign_new");
        // Ids and numbers are passed as parallel lists, in the order the accounts are given.
        p.setCustomParam("ids", Arrays.stream(accounts).map(a -> (Long) a.getPkValue()).collect(Collectors.toList()));
        p.setCustomParam("numbers", Arrays.stream(accounts).map(a -> a.getString("number")).collect(Collectors.toList()));
        p.setCustomParam("query", Boolean.FALSE);
        p.setCustomParam("entityNumber", "bd_accountview");
        p.setCustomParam("useOrgId", HEAD);
        return FormRunner.open(p);
    }

    /** Checks the orgs in the tree and clicks assign; then polls the progress bar until the run has reported. */
    static FormView assign(FormView view, long... orgs) {
        for (long org : orgs) {
            // Each org node is checked by its id as a string.
            view.fireTreeNodeCheck("treeviewap", "", String.valueOf(org), true);
        }
        view.fireClick("btn_assign");
        // Each poll fires one progress event and then reads the mark; AssignFixture.await fails
        // the test if the mark is not closeview within 10 seconds.
        AssignFixture.await(() -> {
            view.fireProgress("progressbarap");
            return "closeview".equals(view.getPageCache().get("mark"));
        });
        return view;
    }

    private static List<String> usable(long org) {
        // Returns the numbers of the accounts the org may use under the platform's base data
        // filter, sorted by number. As strings, 1001 sorts before 100101 because it is a prefix of
        // it.
        return QueryServiceHelper.query("bd_accountview", "number",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org)}, "number").stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void assigningToEastRegistersTheAccountsThereAndReportsSuccess() {
        FormView view = assign(openAssign(data.a1001, data.a100101), EAST);

        assertEquals("操作成功", view.getNotifications().get(0).getMessage());
        // Both accounts are registered for East, with Head as the assigning org.
        assertEquals(Map.of(data.a1001.getPkValue(), HEAD, data.a100101.getPkValue(), HEAD), AssignFixture.useRegs(EAST));
        assertEquals(List.of("1001", "100101"), usable(EAST));
        assertTrue(EntityStore.rows("bd_account_oplog").stream()
                .anyMatch(r -> "ASSIGN".equals(r.getString("operationtype"))));
    }

    @Test
    void noOrgOrOnlyTheSourceOrgIsRefused() {
        FormView view = openAssign(data.a1001, data.a100101);
        // The first click has no org checked. Head, the org the data comes from, is then checked,
        // and the second click is refused too, so two notifications appear in that order.
        view.fireClick("btn_assign");
        view.fireTreeNodeCheck("treeviewap", "", String.valueOf(HEAD), true);
        view.fireClick("btn_assign");

        assertEquals(List.of("请选择要分配的组织", "不能将自己创建的数据分配给自己"),
                view.getNotifications().stream().map(n -> n.getMessage()).collect(Collectors.toList()));
        assertEquals(Map.of(), AssignFixture.useRegs(EAST));
    }

    @Test
    void whileAnotherRunHoldsTheTablesLockNothingIsAssignedAndTheLockStays() {
        String lockKey = "assignlock" + data.table;
        String holder = "张三正在分配或取消分配中，请等待操作结束再进行分配";
        // Simulates another run holding the lock of table T1: the key is assignlock plus the table
        // id, and the msg key holds the text shown to anyone who is refused.
        AppCache.get("gl").put(lockKey, AssignLockType.lock);
        AppCache.get("gl").put(lockKey + "msg", holder);
        FormView view = openAssign(data.a1001, data.a100101);
        view.fireTreeNodeCheck("treeviewap", "", String.valueOf(EAST), true);
        view.fireClick("btn_assign");
        // the account form's direct call (a new leaf assigned to the orgs using its parent)
        AssignResult result = new AssignHandle(new AssignCtx(HEAD, new ArrayList<>(List.of(EAST)),
                new ArrayList<>(List.of((Long) data.a100101.getPkValue())), null, "1"), null).handle();

        // The form click and the direct AssignHandle call are both refused with the holder's text,
        // and the handle reports the locking result type.
        assertEquals(holder, view.getNotifications().get(0).getMessage());
        assertEquals(AssignResult.ResultType.locking, result.getResultType());
        assertEquals(Set.of(holder), result.getMsgs());
        // The refused runs leave the lock in place, still read as the string lock.
        assertEquals("lock", AppCache.get("gl").get(lockKey, String.class));
        assertEquals(Map.of(), AssignFixture.useRegs(EAST));
        // Removes the lock key this test set.
        AppCache.get("gl").remove(lockKey);
    }

    @Test
    void underAParentTheOrgCreatedItselfTheLeafIsVersionedIntoTheOrgAndTheSameNumberIsNotAssigned() {
        // East owns its own 1001, which becomes the parent of what East receives of the leaf.
        DynamicObject east1001 = data.account(EAST, "1001", null);
        FormView view = assign(openAssign(data.a1001, data.a100101), EAST);

        // The leaf reaches East as a new version created by East, found here by its number and
        // creating org.
        DynamicObject version = EntityStore.rows("bd_accountview").stream()
                .filter(a -> "100101".equals(a.getString("number")) && a.getLong("createorg_id") == EAST).findFirst().get();
        assertEquals(east1001.getPkValue(), version.getLong("parent_id"));
        assertEquals(data.a100101.getLong("masterid"), version.getLong("masterid"));
        // East's registration holds that version, with 0 as the assigning org, and holds none of
        // Head's records.
        assertEquals(Map.of(version.getPkValue(), 0L), AssignFixture.useRegs(EAST));
        // The same-number 1001 is not assigned, and the run reports a single error naming East and
        // 1001.
        assertEquals(List.of("组织East已存在编码为1001的科目，不能分配。"), view.getShownOperationResults().get(0)
                .getAllErrorInfo().stream().map(e -> e.getMessage()).collect(Collectors.toList()));
    }
}
