/*
 * Shared helpers for the voucher text index tests: a fixed org and period, system properties set
 * once when the class loads, vouchers put into the entity store, direct inserts and queries on the
 * regtext database route, and polling for background jobs. reset() must run before each test,
 * because it clears both the entity store and every document of the bd_regtextinfo full-text
 * index.
 */
package kd.fi.bd.indexing;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.TestRows;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.indexing.integrator.ESTextIndexGLIntegrator;

/** Shared setup of the voucher text index tests: org 100, period 7, vouchers with entry descriptions. */
public final class IndexTestData {

    public static final long ORG = 100L, PERIOD = 7L;

    static {
        // read once by the integrator singletons
        System.setProperty("fi.ex-indexing.es.connect_str.fi", "http://localhost:9200/%s");
        System.setProperty("fi.cdc.enable.gl", "true");
    }

    private IndexTestData() {
    }

    public static ESTextIndexGLIntegrator integrator() {
        return ESTextIndexGLIntegrator.getInstance();
    }

    public static void reset() {
        EntityStore.reset();
        // Clears the index as well as the store, so documents from an earlier test cannot show up
        // in search results.
        FullTextFactory.getFullTextUpdater("bd_regtextinfo").deleteAll("bd_regtextinfo");
    }

    /** A saved gl_voucher; texts[i] is the description of entry id firstEntryId + i. */
    public static DynamicObject voucher(long id, long org, long period, long firstEntryId, String... texts) {
        DynamicObject v = TestRows.set(EntityStore.newRow("gl_voucher"), "id", id, "org", org, "period", period);
        // Entry ids rise by one per text: firstEntryId 6001 with two texts gives entries 6001 and
        // 6002. A null text still makes an entry.
        for (String text : texts) {
            TestRows.entry(v, "entries", "id", firstEntryId++, "edescription", text, "eorg", org, "eperiod", period);
        }
        return EntityStore.put("gl_voucher", v);
    }

    /** count vouchers without description in (ORG, PERIOD), ids from 1 */
    public static void otherVouchers(int count) {
        List<Object[]> rows = new ArrayList<>();
        // Rows go straight into t_gl_voucher with no entries, so they add vouchers without
        // descriptions; ids 1 to count must not clash with a test's own vouchers, and a count of
        // 5000 stops just below 5001.
        for (long id = 1; id <= count; id++) {
            rows.add(new Object[] {id, ORG, PERIOD});
        }
        DB.executeBatch(ExIndexConstant.getRegTextDBRoute(), "insert into t_gl_voucher (fid, forgid, fperiodid) values (?, ?, ?)", rows);
    }

    /** Rows of a query on the stand-in's database, as strings. */
    public static List<List<String>> sql(String sql) {
        List<List<String>> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", ExIndexConstant.getRegTextDBRoute(), sql, new Object[0])) {
            for (Row r : ds) {
                List<String> row = new ArrayList<>();
                // The column count comes from the select list, which must use a lower-case " from
                // " and plain comma-separated columns: "select fid, fregtext, frefcount from t"
                // gives three values per row. String.valueOf turns an SQL null into "null".
                for (int i = 0; i < sql.split(" from ")[0].split(",").length; i++) {
                    row.add(String.valueOf(r.get(i)));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, then returns without failing; callers
        // assert the state themselves afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
