/*
 * Tests VoucherQueryUtils.enhanceFilters, which rewrites voucher query filters. Org numbers and
 * period ranges become id lists, assist filters become one assgrp filter or are kept as they are
 * when they cannot be parsed, and empty input is passed back. The last test runs a description
 * filter through the text index and then queryPrimaryKeys. setUp puts orgs 1 and 4, with 4 under 1
 * in view 1, and periods 202401 to 202404.
 */
package kd.fi.bd.service.balance;

import static kd.fi.bd.TestRows.put;
import static kd.fi.bd.indexing.IndexTestData.ORG;
import static kd.fi.bd.indexing.IndexTestData.PERIOD;
import static kd.fi.bd.indexing.IndexTestData.voucher;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.TestRows;
import kd.fi.bd.indexing.IndexTestData;
import kd.fi.bd.indexing.tasks.GLVoucherTextProcessTask;

class VoucherQueryUtilsTest {

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        put("bos_org", "id", 1L, "number", "01");
        put("bos_org", "id", 4L, "number", "02");
        // Org 4 sits under org 1, yet with the flag false, number 01 still becomes only [1].
        TestRows.orgTree(1L, 1L, 0L, 4L, 1L);
        for (long p = 202401L; p <= 202404L; p++) {
            put("bd_period", "id", p, "periodtype_id", 5L);
        }
    }

    @Test
    void orgNumberAndPeriodRangeBecomeIdLists() {
        QFilter[] filters = VoucherQueryUtils.enhanceFilters(new QFilter[] {new QFilter("org.number", "=", "01"),
            new QFilter("period", ">=", 202402L), new QFilter("period", "<=", 202403L)}, false);

        assertEquals(2, filters.length);
        // Three filters become two: org number 01 resolves to id 1, and the two period bounds
        // merge into one in-list of 202402 and 202403.
        assertEquals("org in [1]", describe(filters[0]));
        assertEquals("period in [202402, 202403]", describe(filters[1]));
    }

    @Test
    void anAssistFilterThatCannotBeParsedIsKept() {
        put("gl_assist_bd", "hg", 900L, "assval", 2L);
        QFilter[] filters = VoucherQueryUtils.enhanceFilters(new QFilter[] {
            new QFilter("entries.assgrp_f0001.bos_org.id", "=", 2L), new QFilter("entries.assgrp_a_b.name", "=", "x")}, false);

        // The unparsable assgrp_a_b filter is kept as it was and comes first; the other one
        // becomes a single filter on entries.assgrp.
        assertEquals(List.of("entries.assgrp_a_b.name", "entries.assgrp"),
                Arrays.stream(filters).map(QFilter::getProperty).toList());
    }

    private static String describe(QFilter f) {
        // Values are sorted through a TreeSet so the comparison does not depend on list order; the
        // value must be a List.
        return f.getProperty() + " " + f.getCP() + " " + new TreeSet<>((List<?>) f.getValue()).toString();
    }

    @Test
    void emptyFiltersComeBackUnchanged() {
        QFilter[] none = new QFilter[0];
        // The same empty array instance comes back; null gives null.
        assertSame(none, VoucherQueryUtils.enhanceFilters(none, true));
        assertNull(VoucherQueryUtils.enhanceFilters(null, true));
    }

    /** The description filter is answered through the text index and the query still finds the voucher. */
    @Test
    void queryByDescriptionThroughTheTextIndex() throws Exception {
        // reset() clears the store that setUp filled, so the voucher's period is put again.
        IndexTestData.reset();
        put("bd_period", "id", PERIOD, "periodtype_id", 5L);
        voucher(5001, ORG, PERIOD, 6001, "Office rent");
        voucher(5002, ORG, PERIOD, 6002, "Travel");
        new GLVoucherTextProcessTask("g", 0, ORG, PERIOD).call();
        // more than 5000 other vouchers make the query go to the index
        IndexTestData.otherVouchers(5000);
        // The index path is used only with both properties set; the finally block clears them so
        // other tests see them unset.
        System.setProperty("fi.ex-indexing.enable.es", "true");
        System.setProperty("fi.ex-indexing.enable.es.bd_regtextinfo", "Y");
        try {
            QFilter[] filters = VoucherQueryUtils.enhanceFilters(new QFilter[] {new QFilter("org", "=", ORG),
                new QFilter("period", "=", PERIOD), new QFilter("entries.edescription", "like", "%rent%")}, false);
            // Only 5001 matches %rent% in org 100, period 7.
            assertEquals(List.of(5001L), VoucherQueryUtils.queryPrimaryKeys(filters, null, -1));
        } finally {
            System.clearProperty("fi.ex-indexing.enable.es");
            System.clearProperty("fi.ex-indexing.enable.es.bd_regtextinfo");
        }
    }
}
