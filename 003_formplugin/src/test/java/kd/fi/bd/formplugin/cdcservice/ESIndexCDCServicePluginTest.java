/*
 * Drives the bd_esindexcdcservice form for the bd_regtextinfo full-text index. setUp empties the
 * entity store, points the index at an Elasticsearch server through a system property, and leaves
 * one document (id 1, org 100, period 7, text Office rent) in the index. Each test opens the form
 * and selects the first index row through openAndSelectIndex, then clicks toolbar items and reads
 * entry columns, the log entry and the database. Together they check listing and refreshing task
 * status, index creation and clearing, status deletion, initialization progress and the search
 * test.
 */
package kd.fi.bd.formplugin.cdcservice;

import static kd.fi.bd.formplugin.FormTestData.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.form.control.Label;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.constant.CDCConstant;
import kd.fi.bd.indexing.constant.ExIndexConstant;

/** The admin screen of the voucher text index and its search test. */
class ESIndexCDCServicePluginTest {

    /**
     * One name serves as index, entity, property suffix and expected list value.
     */
    private static final String INDEX = "bd_regtextinfo";

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        System.setProperty("elasticsearch.server." + INDEX, "http://localhost:9200/" + INDEX);
        // Clear, then insert, so the index holds the same single document at the start of every
        // test.
        FullTextFactory.getFullTextUpdater(INDEX).deleteAll(INDEX);
        FullTextFactory.getFullTextUpdater(INDEX).insert(INDEX, new BatchValue[] {new BatchValue(1L,
                Map.of("org", 100L, "period", 7L, "regtext", "Office rent"))});
    }

    /**
     * Values of one field over all rows of an entry, in row order, so assertions compare whole
     * columns.
     */
    private static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    private static FormView openAndSelectIndex() {
        FormView view = FormRunner.open("bd_esindexcdcservice");
        // Selecting row 0 picks the index that the toolbar actions and the status list then act
        // on.
        view.fireEntryRowClick("indexentity", 0);
        return view;
    }

    @Test
    void screenListsTheIndexAndActsOnIt() {
        // A running task for org 100 and period 7, registered before the form opens so its status
        // row is listed.
        CDCDBServiceHelper.registerNewCDCTaskTrans(CDCConstant.CDC_TASK_RegText, 100L, 7L);
        FormView view = openAndSelectIndex();
        assertEquals(List.of(INDEX), column(view, "indexentity", "esindexname"));
        assertEquals(List.of(0), column(view, "indexentity", "regnum"));
        assertEquals(INDEX, ((Label) view.getControl("selindexname")).getText());
        assertEquals(List.of(100L), column(view, "entryentity", "org"));
        // the task ends: a refresh shows it free
        CDCDBServiceHelper.endCDCTaskTrans(CDCConstant.CDC_TASK_RegText, 100L, 7L, "3");
        view.fireItemClick("advcontoolbarap", "entityrefresh");
        // Ending the task with status 3 leaves the row's instance id as an empty string.
        assertEquals(List.of(""), column(view, "entryentity", "instanceid"));

        view.fireItemClick("advcontoolbarap1", "createindex");
        view.fireItemClick("advcontoolbarap1", "clearindexdata");
        assertTrue(FullTextFactory.getFullTextQuery(INDEX).search(INDEX, "id", null, null, 1, 10).isEmpty());
        view.fireEntryRowClick("entryentity", 0);
        view.fireItemClick("advcontoolbarap", "entitydelete");
        assertEquals(List.of(), column(view, "entryentity", "id"));
        // True when the query returns no row, so the delete also cleared the status table, not
        // just the grid.
        Boolean noStatusRow = DB.query(ExIndexConstant.getRegTextDBRoute(), "select fid from t_bd_cdc_taskstatus", rs -> !rs.next());
        assertTrue(noStatusRow);
        assertTrue(column(view, "logentity", "loginfo").containsAll(List.of("The index create method is completed !",
                "The method of delete the ES synchronization task state is completed !")));
    }

    @Test
    void indexInitReportsProgress() {
        FormView view = openAndSelectIndex();
        view.fireItemClick("toolbarap", "indexinit");
        // Progress is read right after the init click and is 0.
        assertEquals(0, view.fireProgress("progressbar").getProgress());
        assertTrue(column(view, "logentity", "loginfo").contains("The es index initialization method is completed !"));
    }

    @Test
    void searchTestFillsTheGrid() {
        put("bos_org", "id", 100L);
        put("bd_period", "id", 7L, "begindate", java.sql.Date.valueOf("2024-03-01"), "enddate", java.sql.Date.valueOf("2024-03-31"));
        // The database row repeats the indexed document (id 1, org 100, period 7), so both sources
        // hold the same text.
        DB.execute(ExIndexConstant.getRegTextDBRoute(), "insert into t_bd_regtextinfo (fid, forgid, fperiodid, fregtext) values (?, ?, ?, ?)",
                new Object[] {1L, 100L, 7L, "Office rent"});
        FormView view = openAndSelectIndex();
        view.getModel().getEntryEntity("mulorg").addNew().set("fbasedataid", EntityStore.find("bos_org", 100L));
        // The date range lies inside period 7 and the text matches part of Office rent, so
        // document 1 is expected in the grid.
        view.getModel().setValue("daterange_startdate", java.sql.Date.valueOf("2024-03-10"));
        view.getModel().setValue("daterange_enddate", java.sql.Date.valueOf("2024-03-20"));
        view.getModel().setValue("text", "rent");

        view.fireClick("searchtest");
        assertEquals(List.of(1L), column(view, "searchentity", "textid"));
        assertEquals(List.of("Office rent"), column(view, "searchentity", "textvalue"));
    }
}
