/*
 * Lists the accounts assigned out of Head and unassigns them, either from the query the assign
 * form opens or from bd_v_assign_query opened as the list's search would open it. Registrations
 * come either from a real assign run or are written directly by AssignFixture.assigned; a voucher
 * index row or an older version is added to make an unassign fail. unassign selects grid rows and
 * polls the progress bar like the assign helper, and each test then reads the registrations left
 * per org and the error messages of the shown operation result.
 */
package kd.fi.bd.formplugin.bdctrl;

import static kd.fi.bd.formplugin.bdctrl.AssignFixture.EAST;
import static kd.fi.bd.formplugin.bdctrl.AssignFixture.HEAD;
import static kd.fi.bd.formplugin.bdctrl.AssignFixture.SALES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.store.EntityStore;

/**
 * Querying the assigned accounts and unassigning them (AssignQueryPluginNew, AssignQueryPlugin,
 * AssignQueryHelper, UnAssignHandle, CheckUnAssignRes, the unassign chain and UnAssignExcuter).
 */
class AssignQueryTest {

    private AssignFixture data;

    @BeforeEach
    void setUp() {
        data = new AssignFixture();
    }

    private static List<String> rows(BaseView query) {
        // Builds each row as number@useorg and sorts, so the grid order does not matter;
        // 100101@East sorts before 1001@East because 0 comes before @.
        return query.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("number") + "@" + r.getString("useorg")).sorted().collect(Collectors.toList());
    }

    /** Selects the rows and clicks the unassign button; then polls the progress bar until the run has reported. */
    private static void unassign(BaseView query, String button, int... rows) {
        ((EntryGrid) query.getControl("entryentity")).selectRows(rows);
        // Rows are selected by grid index, so the indexes refer to the entry order, not to the
        // sorted list.
        query.fireClick(button);
        AssignFixture.await(() -> {
            query.fireProgress("progressbarap");
            return "closeview".equals(query.getPageCache().get("mark"));
        });
    }

    @Test
    void theAssignedAccountsOfEastAreListedAndUnassigned() {
        FormView assign = AssignPluginTest.assign(AssignPluginTest.openAssign(data.a1001, data.a100101), EAST);
        assign.fireClick("btn_assign_query");
        // The query opens as the assign form's first shown view.
        BaseView query = assign.getShownViews().get(0);
        assertEquals(List.of("100101@East", "1001@East"), rows(query));

        unassign(query, "btn_assign_cancel", 0, 1);

        assertEquals("操作成功", query.getNotifications().get(0).getMessage());
        assertEquals(Map.of(), AssignFixture.useRegs(EAST));
        // The grid is reloaded after the run and has no rows left.
        assertEquals(List.of(), rows(query));
    }

    /** The assigned-data query as the account list's bar_assign_search opens it for Head's accounts (1001, 100101 and more). */
    private BaseView openQuery(DynamicObject... more) {
        // Always starts with Head's 1001 and 100101, then appends any extra accounts in the order
        // given.
        List<Long> ids = new ArrayList<>(List.of((Long) data.a1001.getPkValue(), (Long) data.a100101.getPkValue()));
        Arrays.stream(more).forEach(a -> ids.add((Long) a.getPkValue()));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_v_assign_query");
        p.setCustomParam("ids", ids);
        p.setCustomParam("useOrgId", HEAD);
        p.setCustomParam("entityNumber", "bd_accountview");
        return FormRunner.open(p);
    }

    private static List<String> errors(BaseView view) {
        // Returns the messages of the first operation result the view showed, in order.
        return view.getShownOperationResults().get(0).getAllErrorInfo().stream().map(e -> e.getMessage())
                .collect(Collectors.toList());
    }

    @Test
    void aVoucherInEastAfterTheStartKeepsTheAccountsAndNamesTheBusiness() {
        AssignFixture.assigned(EAST, HEAD, data.a1001, data.a100101);
        // Adds a voucher index row for 100101 in East in the fixture's period, which makes 100101
        // count as having business there.
        DB.update(DBRoute.of("gl"), "insert into t_gl_tempvoucher_index (fid, faccountid, forgid, fperiodid)"
                + " values (1, ?, ?, ?)",
                new Object[] {data.a100101.getPkValue(), EAST, data.period});
        BaseView query = openQuery();
        unassign(query, "btnunassign", 0, 1);

        assertEquals(List.of("编码为100101的数据已经发生业务，不允许取消分配"), errors(query));
        // Only 100101 has the voucher, yet 1001 also stays registered in East, and both are still
        // assigned by Head.
        assertEquals(Map.of(data.a1001.getPkValue(), HEAD, data.a100101.getPkValue(), HEAD), AssignFixture.useRegs(EAST));
    }

    @Test
    void anAccountWhoseNumberOnlyAppearsInsideTheBusyOnesIsStillUnassigned() {
        // 0101 occurs inside the number 100101, which has a voucher; the test shows that this
        // alone does not keep 0101.
        DynamicObject a0101 = data.account(HEAD, "0101", null);
        AssignFixture.assigned(EAST, HEAD, data.a1001, data.a100101, a0101);
        DB.update(DBRoute.of("gl"), "insert into t_gl_tempvoucher_index (fid, faccountid, forgid, fperiodid)"
                + " values (1, ?, ?, ?)",
                new Object[] {data.a100101.getPkValue(), EAST, data.period});
        BaseView query = openQuery(a0101);
        unassign(query, "btnunassign", 0, 1, 2);

        // After the run, East keeps only 1001 and 100101, so 0101 was dropped.
        assertEquals(Map.of(data.a1001.getPkValue(), HEAD, data.a100101.getPkValue(), HEAD), AssignFixture.useRegs(EAST));
    }

    @Test
    void unassigningWithNoRowSelectedAsksForRows() {
        AssignFixture.assigned(EAST, HEAD, data.a1001);
        BaseView query = openQuery();
        query.fireClick("btnunassign");

        assertEquals("请选择要取消分配的数据", query.getNotifications().get(0).getMessage());
        // The row stays listed because nothing ran.
        assertEquals(List.of("1001@East"), rows(query));
    }

    @Test
    void whenSalesCannotDropItsVersionEastAboveItKeepsTheAccountToo() {
        AssignFixture.assigned(EAST, HEAD, data.a1001, data.a100101);
        // East passes the same accounts on to Sales, so Sales' registrations name East as the
        // assigning org.
        AssignFixture.assigned(SALES, EAST, data.a1001, data.a100101);
        // an earlier version Sales made of 1001 (not its latest: the version delete refuses it)
        DynamicObject version = data.account(SALES, "1001", null);
        // Sharing the master of Head's 1001 makes this a version of it, and the end date keeps it
        // from being the latest version.
        version.set("masterid", data.a1001.getPkValue());
        version.set("enddate", java.sql.Date.valueOf("2024-06-30"));
        EntityStore.put("bd_accountview", version);
        BaseView query = openQuery();
        // Four rows: each of the two accounts in each of East and Sales.
        assertEquals(List.of("100101@East", "100101@Sales", "1001@East", "1001@Sales"), rows(query));

        unassign(query, "btnunassign", 0, 1, 2, 3);

        // 100101 is dropped in both orgs. Sales keeps 1001 because its version could not be
        // deleted, and East, which assigned 1001 to Sales, keeps 1001 as well.
        assertEquals(Map.of(data.a1001.getPkValue(), HEAD), AssignFixture.useRegs(EAST));
        assertEquals(Map.of(data.a1001.getPkValue(), EAST), AssignFixture.useRegs(SALES));
        // The error names 1001 and Sales and starts with the version delete's refusal.
        assertTrue(errors(query).get(0)
                .startsWith("取消分配报错，科目编码：1001,组织名称：Sales,报错信息：当前版本不是该科目的最新版本化记录"));
    }

    @Test
    void whenSalesCannotDropTheLeafsVersionItKeepsTheParentAccountToo() {
        AssignFixture.assigned(EAST, HEAD, data.a1001, data.a100101);
        AssignFixture.assigned(SALES, EAST, data.a1001, data.a100101);
        // an earlier version Sales made of the leaf 100101 (not its latest: the version delete refuses it)
        DynamicObject version = data.account(SALES, "100101", data.a1001);
        // Sharing the leaf's master makes this a version of 100101 under Head's 1001, and the end
        // date keeps it from being the latest.
        version.set("masterid", data.a100101.getPkValue());
        version.set("enddate", java.sql.Date.valueOf("2024-06-30"));
        EntityStore.put("bd_accountview", version);
        BaseView query = openQuery();

        unassign(query, "btnunassign", 0, 1, 2, 3);

        // Sales keeps the leaf and, with it, the leaf's parent 1001.
        assertEquals(Map.of(data.a1001.getPkValue(), EAST, data.a100101.getPkValue(), EAST), AssignFixture.useRegs(SALES));
    }
}
