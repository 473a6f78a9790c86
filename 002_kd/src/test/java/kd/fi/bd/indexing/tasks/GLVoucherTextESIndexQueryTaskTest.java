/*
 * Checks how a voucher query filtered on entry description is turned into a voucher id list
 * through the text index. query() builds the org, period and description filters the way the
 * voucher query does and calls the task directly. The result is itself a list of matching voucher
 * ids, carrying a record-check status, a match count and a filter built from those ids.
 */
package kd.fi.bd.indexing.tasks;

import static kd.fi.bd.indexing.IndexTestData.ORG;
import static kd.fi.bd.indexing.IndexTestData.PERIOD;
import static kd.fi.bd.indexing.IndexTestData.otherVouchers;
import static kd.fi.bd.indexing.IndexTestData.voucher;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.IndexTestData;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.model.indexing.es.ESVouDescIndexQueryResult;

/** A voucher query filtered by entry description, answered through the text index. */
class GLVoucherTextESIndexQueryTaskTest {

    @BeforeEach
    void setUp() {
        IndexTestData.reset();
    }

    /** As the voucher query (VoucherQueryUtils.doFullTextSearchOptimize) runs it. */
    private static ESVouDescIndexQueryResult query(String cp, String text) throws Exception {
        List<QFilter> filters = new ArrayList<>(List.of(new QFilter("org", "=", ORG), new QFilter("period", "=", PERIOD),
                new QFilter("entries.edescription", cp, text)));
        return new GLVoucherTextESIndexQueryTask(null, "bd_regtextinfo", filters, 50, 40, ESTextMatchModeEnum.Wildcard).call();
    }

    @Test
    void descriptionFilterBecomesVoucherIdFilter() throws Exception {
        voucher(5001, ORG, PERIOD, 6001, "Office rent", "Office rent");
        voucher(5002, ORG, PERIOD, 6003, "Travel");
        new GLVoucherTextProcessTask("g", 0, ORG, PERIOD).call();
        // Adds 5000 vouchers with no description to the same org and period, so the index is used;
        // their ids stop below 5001.
        otherVouchers(5000);

        ESVouDescIndexQueryResult result = query("like", "%rent%");
        assertEquals(RecordCheckStatus.Within_Limit, result.getRecordCheckStatus());
        // Only 5001 matches %rent%; Travel does not.
        assertEquals(List.of(5001L), result);
        assertEquals(1, result.getActualMatchCnt());
        assertEquals(new QFilter("id", "in", List.of(5001L)).toString(), result.buildQFilter().toString());
    }

    @Test
    void fewVouchersAreLeftToTheDatabaseAndOperatorsAreChecked() throws Exception {
        // With no vouchers at all, the status is No_Record.
        assertEquals(RecordCheckStatus.No_Record, query("like", "%rent%").getRecordCheckStatus());
        voucher(5001, ORG, PERIOD, 6001, "Office rent");
        ESVouDescIndexQueryResult result = query("like", "%rent%");
        assertEquals(RecordCheckStatus.Within_Limit, result.getRecordCheckStatus());
        // With one voucher, no index built and no bulk vouchers, the status is Within_Limit with
        // an empty id list.
        assertEquals(List.of(), result);
        // thrown while the task is built: the voucher query then keeps its own filters
        assertThrows(IllegalArgumentException.class, () -> query("!=", "Office rent"));
    }
}
