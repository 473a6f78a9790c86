/*
 * Drives the voucher text index end to end on one shared integrator: the initial build per org and
 * period, the reference counts of shared texts, search restricted by org, change capture after a
 * voucher is saved again, and the org/period groups. Each test resets the store and index first.
 * Tasks either run synchronously through GLVoucherTextProcessTask.call() or start in the
 * background. In the background case, the test polls t_bd_cdc_taskstatus, t_bd_cdc_changedrechist
 * or the integrator's orgPeriodTaskInfo with await() before asserting. Results are compared as
 * string rows from sql().
 */
package kd.fi.bd.indexing.integrator;

import static kd.fi.bd.indexing.IndexTestData.ORG;
import static kd.fi.bd.indexing.IndexTestData.PERIOD;
import static kd.fi.bd.indexing.IndexTestData.await;
import static kd.fi.bd.indexing.IndexTestData.sql;
import static kd.fi.bd.indexing.IndexTestData.voucher;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.indexing.IndexTestData;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.cdc.RegTextDBServiceHelper;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.tasks.GLVoucherTextProcessTask;

/** The voucher text index, its search, its change capture and the org/period groups. */
class VoucherTextIndexJobsTest {

    private final ESTextIndexGLIntegrator es = IndexTestData.integrator();

    @BeforeEach
    void setUp() {
        IndexTestData.reset();
    }

    private List<String> search(String text) {
        List<String> hits = new ArrayList<>();
        // Restricts the search to ORG; each hit is collected as Arrays.toString of its values,
        // which the tests read as text id, org, period and text.
        es.queryESGLVoucherIndex("bd_regtextinfo", text, Collections.singleton(ORG), null, 50, 1, v -> hits.add(Arrays.toString(v)));
        return hits;
    }

    private static List<List<String>> texts() {
        return sql("select fid, fregtext, frefcount from t_bd_regtextinfo");
    }

    @Test
    void indexInitBuildsTextRowsOwnershipsAndIndex() throws Exception {
        voucher(5001, ORG, PERIOD, 6001, "Office rent", "Office rent");
        // the admin screen: groupinit, then indexinit for the selected org and period
        GLStatisticIntegrator.initOrgPeriodDimGroupFromGLVoucher(Collections.singleton(ORG), Collections.singleton(PERIOD));
        // The sequence returned when the index is registered is passed on when the task is
        // started.
        int seq = es.registerGLVoucherDescriptionESIndex("fi", "bd_regtextinfo");
        es.startGLVoucherTextProcessTask(0, "page1", seq, Collections.singleton(ORG), Collections.singleton(PERIOD));
        String status = "select flaststatus, finstanceid, flast_max_srcid, flast_max_srcentryid from t_bd_cdc_taskstatus";
        // The task runs in the background. It is done when its status row shows 3 with an empty
        // instance id and the highest voucher and entry ids it processed, 5001 and 6002.
        await(() -> sql(status).equals(List.of(List.of("3", "", "5001", "6002"))));

        assertEquals(List.of(List.of("3", "", "5001", "6002")), sql(status));
        String textId = texts().get(0).get(0);
        // Both entries carry the same text, so one text row holds it with reference count 2, and
        // each entry points to that row through its own ownership row.
        assertEquals(List.of(List.of(textId, "Office rent", "2")), texts());
        assertEquals(List.of(List.of("6001", textId, "5001"), List.of("6002", textId, "5001")),
                sql("select fentryid, fid, fownerrecid from t_bd_regtextownership order by fentryid"));
        assertEquals(List.of("[" + textId + ", 100, 7, Office rent]"), search("rent"));
    }

    @Test
    void initTaskSkipsBlankTextsAndEndsOnVouchersWithoutDescription() {
        voucher(5001, ORG, PERIOD, 6001, "Office rent", " ");
        voucher(5002, ORG, PERIOD, 6003, (String) null);
        // The preemptive timeout makes the test fail instead of hang if the task does not end on
        // voucher 5002, which has no description.
        Long[] counts = assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> new GLVoucherTextProcessTask("g", 0, ORG, PERIOD).call());

        assertArrayEquals(new Long[] {1L, 0L, 0L, 1L}, counts);
        assertEquals(1, texts().size());
        // The recorded maximums stop at 5001 and 6001: blank entry 6002, and voucher 5002 with its
        // null entry 6003, leave no text behind.
        assertEquals(List.of(List.of("5001", "6001")), sql("select flast_max_srcid, flast_max_srcentryid from t_bd_cdc_taskstatus"));
        assertThrows(IllegalArgumentException.class, () -> es.startGLVoucherTextProcessTask(2, "g", 0, null, null));
    }

    @Test
    void aTextIdGivenTwiceRaisesItsReferenceCountByTwo() throws Exception {
        voucher(5001, ORG, PERIOD, 6001, "Office rent");
        new GLVoucherTextProcessTask("g", 0, ORG, PERIOD).call();
        long textId = Long.parseLong(texts().get(0).get(0));

        // The same id twice in one batch must count twice, so reference count 1 plus 2 gives 3.
        // The returned array holds 1 at the first position and 0 at the second.
        assertArrayEquals(new int[] {1, 0}, RegTextDBServiceHelper.batchUpdateRegTextRefCnt(List.of(textId, textId), true));
        assertEquals("3", texts().get(0).get(2));
    }

    @Test
    void searchTestFindsTextOfTheChosenOrg() throws Exception {
        voucher(5001, ORG, PERIOD, 6001, "Office rent");
        voucher(5002, 200L, PERIOD, 6002, "Car rent");
        voucher(5003, ORG, PERIOD, 6003, "Travel");
        new GLVoucherTextProcessTask("g", 0, ORG, PERIOD).call();
        // Org 200 is indexed too, so the single hit shows that the org restriction excludes Car
        // rent, while Travel lacks the word.
        new GLVoucherTextProcessTask("g", 0, 200L, PERIOD).call();

        String textId = sql("select fid from t_bd_regtextinfo where fregtext = 'Office rent'").get(0).get(0);
        assertEquals(List.of("[" + textId + ", 100, 7, Office rent]"), search("rent"));
    }

    @Test
    void changeCaptureReindexesTheSavedVoucher() throws Exception {
        DynamicObject saved = voucher(5001, ORG, PERIOD, 6001, "Office rent", "Office rent");
        new GLVoucherTextProcessTask("g", 0, ORG, PERIOD).call();
        CDCServiceGLIntegrator cdc = CDCServiceGLIntegrator.getInstance();
        String changes = "select fsrcrecid, forgid, fperiodid, fopertype, fstatus from t_bd_cdc_changedrechist";

        assertTrue(cdc.registerCDCChangedRecord(CDCRecOperationTypeEnum.Update, new DynamicObject[] {saved}));
        // Registering the update writes one change row for the voucher's org and period, with type
        // 2 and status 0, before any event is raised.
        assertEquals(List.of(List.of("5001", "100", "7", "2", "0")), sql(changes));
        assertTrue(cdc.raiseCDCEvent(CDCRecOperationTypeEnum.Update, new DynamicObject[] {saved}));
        // Raising the event starts reindexing in the background; it is finished when the change
        // row is gone and the task status shows no instance id.
        await(() -> sql(changes).isEmpty() && sql("select finstanceid from t_bd_cdc_taskstatus").equals(List.of(List.of(""))));

        assertTrue(sql(changes).isEmpty());
        String textId = texts().get(0).get(0);
        assertEquals(List.of(List.of("6001", textId), List.of("6002", textId)),
                sql("select fentryid, fid from t_bd_regtextownership order by fentryid"));
        // Reindexing the same descriptions leaves one text row and one hit, not a second copy, and
        // both entries keep their ownership of that text.
        assertEquals(1, texts().size());
        assertEquals(1, search("rent").size());
    }

    @Test
    void changeCaptureStillRunsForAPairThatGotTwoEventsWhileItsTaskRan() throws Exception {
        DynamicObject saved = voucher(5001, ORG, PERIOD, 6001, "Office rent");
        CDCServiceGLIntegrator cdc = CDCServiceGLIntegrator.getInstance();
        DynamicObject[] records = {saved};
        cdc.registerCDCChangedRecord(CDCRecOperationTypeEnum.Update, records);
        cdc.raiseCDCEvent(CDCRecOperationTypeEnum.Update, records);
        // The second event arrives while the task started by the first may still be running; the
        // test waits until no org/period task is held.
        cdc.raiseCDCEvent(CDCRecOperationTypeEnum.Update, records);
        await(() -> cdc.orgPeriodTaskInfo.isEmpty());

        // a later save of the same voucher
        cdc.registerCDCChangedRecord(CDCRecOperationTypeEnum.Update, records);
        cdc.raiseCDCEvent(CDCRecOperationTypeEnum.Update, records);
        await(() -> sql("select fid from t_bd_cdc_changedrechist").isEmpty() && cdc.orgPeriodTaskInfo.isEmpty());

        assertTrue(sql("select fid from t_bd_cdc_changedrechist").isEmpty());
    }

    @Test
    void changeCaptureChecksItsInput() {
        DynamicObject saved = voucher(5001, ORG, PERIOD, 6001, "Office rent");
        CDCServiceGLIntegrator cdc = CDCServiceGLIntegrator.getInstance();

        // An empty record array returns false. A delete of the voucher returns true yet, as the
        // last asserts show, writes neither a change row nor a task status.
        assertFalse(cdc.raiseCDCEvent(CDCRecOperationTypeEnum.Update, new DynamicObject[0]));
        assertTrue(cdc.raiseCDCEvent(CDCRecOperationTypeEnum.Delete, new DynamicObject[] {saved}));
        // Registering with only the fields id and org_id throws before any change row is written.
        assertThrows(IllegalArgumentException.class, () -> CDCDBServiceHelper.registerCDCChangedRecord(
                CDCRecOperationTypeEnum.Update, new String[] {"id", "org_id"}, new DynamicObject[] {saved}));
        assertTrue(sql("select fid from t_bd_cdc_changedrechist").isEmpty());
        assertTrue(sql("select fid from t_bd_cdc_taskstatus").isEmpty());
    }

    @Test
    void groupsAreFormedFromVouchersAndRemoved() {
        voucher(5001, ORG, PERIOD, 6001, "Office rent");
        voucher(5002, ORG, 8L, 6002, "Office rent");
        voucher(5003, 200L, PERIOD, 6003, "Car rent");
        String groups = "select forgid, fperiodid from t_bd_grp_orgprd order by forgid, fperiodid";

        // Org 200 is outside the org list, so only the pairs (100, 7) and (100, 8) are created,
        // counted as 2.
        assertEquals(2, GLStatisticIntegrator.initOrgPeriodDimGroupFromGLVoucher(List.of(ORG), List.of(PERIOD, 8L)));
        // With periods null, the pairs for org 100 already exist, and the call adds none and
        // returns 0.
        assertEquals(0, GLStatisticIntegrator.initOrgPeriodDimGroupFromGLVoucher(List.of(ORG), null));
        assertEquals(List.of(List.of("100", "7"), List.of("100", "8")), sql(groups));
        // An empty org list deletes nothing and returns false.
        assertFalse(GLStatisticIntegrator.deleteOrgPeriodDimGroup(List.of(), null));
        // Only the (100, 7) group is removed, so (100, 8) remains.
        assertTrue(GLStatisticIntegrator.deleteOrgPeriodDimGroup(List.of(ORG), List.of(PERIOD)));
        assertEquals(List.of(List.of("100", "8")), sql(groups));
    }
}
