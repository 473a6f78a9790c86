/*
 * Runs the mapping list on one stored mapping of RefFixture's org, old account 1001 to new 1001.
 * The enable test registers a ledger service handler that blocks ORG's enable call on a latch, so
 * the progress form can be read mid-run. Releasing the latch lets the background job finish. The
 * job writes enable records for both orgs, ends the earlier record of ORG and opens a report.
 * Other tests cover the confirmation before refdelete, a refused delete that keeps its reports, an
 * empty selection, and export showing assistant data as numbers.
 */
package kd.fi.bd.formplugin.accounttableref;

import static java.util.concurrent.TimeUnit.SECONDS;
import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.FormTestData.set;
import static kd.fi.bd.formplugin.accounttableref.RefFixture.DATE;
import static kd.fi.bd.formplugin.accounttableref.RefFixture.ORG;
import static kd.fi.bd.formplugin.accounttableref.RefFixture.SUB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/** The mapping list runs an operation in the background with progress, and exports. */
class AccountTableRefListTest {

    /**
     * Entity holding per-org enable records, which the operations write.
     */
    private static final String RECORD = "bd_accttabref_record";

    private RefFixture fixture;
    private DynamicObject ref;

    @BeforeEach
    void setUp() {
        fixture = new RefFixture();
        ref = fixture.mapping(RefFixture.account(fixture.oldTable, "1001"), RefFixture.account(fixture.newTable, "1001"));
    }

    /** The list, searched for the mappings org 100 uses. */
    private static ListView list() {
        ListView list = FormRunner.open("bd_accounttableref_list");
        // The search filters on use org id equal to ORG, so the stored mapping appears in the
        // list.
        list.fireFilterContainerSearchClick(Map.of("customfilter", List.of(Map.of("FieldName", List.of("useorg.id"),
                "Value", List.of(ORG)))));
        return list;
    }

    private static void confirm(ListView list, String operation) {
        list.invokeOperation(operation);
        // The operation first asks for confirmation; answering Yes on call_back_refop runs it.
        list.fireConfirm("call_back_refop", MessageBoxResult.Yes);
    }

    @Test
    void enablingForAnOrgTreeRunsInTheBackgroundAndShowsProgressAndReport() throws InterruptedException {
        // SUB is registered as an assigned use org of the mapping, so enabling covers two orgs,
        // ORG and SUB.
        DB.execute(DBRoute.of("fi"), "INSERT INTO t_bd_accounttablerefusereg (fdataid, fuseorgid, fisassign) VALUES (?, ?, '1')",
                new Object[] {ref.getPkValue(), SUB});
        // An enabled record of ORG with accountref 1 on the old table, spanning the full validity
        // range. The run below must end it at the mapping's enable date.
        Object before = put(RECORD, "org", ORG, "accountref", 1L, "enabledate", AccountVersionUtil.getInitBeginDate(),
                "disabledate", AccountVersionUtil.getEndDate(), "newaccttab", fixture.oldTable, "enablestatus", "C").getPkValue();
        // the ledger holds org 100's enabling until the test has looked at the progress
        CountDownLatch rootEnabling = new CountDownLatch(1);
        // go is released only after the progress checks, which lets the blocked call return.
        CountDownLatch go = new CountDownLatch(1);
        DispatchServiceHelper.register("fi", "gl", "AccountTableRefService", (method, params) -> {
            // Only ORG's enable call blocks. At that pause one of the two orgs is done, which
            // gives the 50 percent checked below.
            if ("enable".equals(method) && params[0].equals(ORG)) {
                rootEnabling.countDown();
                try {
                    go.await(10, SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of dropping it.
                    Thread.currentThread().interrupt();
                }
            }
            return null;
        });
        ListView list = list();
        list.selectRows(ref.getPkValue());
        confirm(list, "refenable");
        BaseView progress = list.getShownViews().get(0);
        // Waits until the job reaches ORG's enable, so the progress read below sees the paused
        // state.
        assertTrue(rootEnabling.await(10, SECONDS));
        assertEquals(50, progress.fireProgress("progressbarap").getProgress());
        assertEquals("共执行2个核算组织，已完成1...", ((Label) progress.getControl("labelap")).getText());
        go.countDown();
        // Fires progress events up to 100 times, 100 ms apart, about ten seconds in all, until the
        // progress form closes.
        for (int i = 0; i < 100 && !progress.isClosed(); i++) {
            Thread.sleep(100);
            progress.fireProgress("progressbarap");
        }
        assertTrue(progress.isClosed());

        // Each of the two orgs must have an enabled record for this mapping, dated at the
        // mapping's enable date.
        for (long org : new long[] {ORG, SUB}) {
            DynamicObject record = EntityStore.rows(RECORD).stream().filter(r -> r.getLong("org") == org
                    && r.getLong("accountref") == ref.getLong("id")).findFirst().orElseThrow();
            assertEquals("C", record.getString("enablestatus"));
            assertEquals(DATE, record.getDate("enabledate"));
        }
        assertEquals(DATE, EntityStore.find(RECORD, before).getDate("disabledate"));
        // Index 1 is the report, because index 0 is the progress form.
        FormShowParameter report = list.getShownForms().get(1);
        assertEquals("bd_refop_report", report.getFormId());
        assertTrue(list.getShownViews().get(1).getModel().getDataEntity().getBoolean("success"));
        assertEquals("已启用", list.getListRows().get(0).getString("enablestatus"));
    }

    @Test
    void refdeleteAsksFirstAndKeepsTheMapping() {
        ListView list = list();
        list.selectRows(ref.getPkValue());

        list.invokeOperation("refdelete");

        // refdelete only asks for confirmation; with no answer given, the mapping stays.
        assertEquals("请确认是否执行该操作？", list.getConfirms().get(0).getMessage());
        assertTrue(EntityStore.find("bd_accounttableref", ref.getPkValue()) != null);
    }

    @Test
    void aRefusedDeleteKeepsTheOperationReports() {
        // The enable record of this mapping is what makes the delete refused.
        put(RECORD, "org", ORG, "accountref", ref, "enabledate", DATE, "enablestatus", "C");
        Object report = put("bd_refop_report", "accttabref", ref.getPkValue()).getPkValue();
        ListView list = list();
        list.selectRows(ref.getPkValue());

        list.invokeOperation("delete");

        assertTrue(EntityStore.find("bd_accounttableref", ref.getPkValue()) != null);
        assertTrue(EntityStore.find("bd_refop_report", report) != null);
    }

    @Test
    void nothingSelectedIsTold() {
        ListView list = list();
        confirm(list, "refenable");
        // Confirming with no row selected gives a notice, and no progress form is shown.
        assertEquals("请选择执行数据。", list.getNotifications().get(0).getMessage());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void exportShowsAssistantDataValuesAsTheirNumbers() {
        put("bos_assistantdata_detail", "id", 101L, "number", "D01");
        DynamicObject assistant = put("bd_asstacttype", "valuetype", "2");
        DynamicObject text = put("bd_asstacttype", "valuetype", "3");
        DynamicObject row = ref.getDynamicObjectCollection("mappingentry").get(0);
        set(row.getDynamicObjectCollection("assgrpentry").addNew(), "assisttype", assistant, "value", "101");
        set(row.getDynamicObjectCollection("assgrpentry").addNew(), "assisttype", text, "value", "abc");
        EntityStore.put("bd_accounttableref", ref);
        DynamicObject[] exported = list().fireExport(null, "mappings.xlsx");
        DynamicObject values = exported[0].getDynamicObjectCollection("mappingentry").get(0);
        // The assistant data value 101 is exported as the detail's number D01, while the text
        // value is exported unchanged.
        assertEquals("D01", values.getDynamicObjectCollection("assgrpentry").get(0).getString("value"));
        assertEquals("abc", values.getDynamicObjectCollection("assgrpentry").get(1).getString("value"));
    }
}
