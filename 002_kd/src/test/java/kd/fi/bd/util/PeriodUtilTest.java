/*
 * Tests PeriodUtil's stepping to the next and previous period over the end of 2024. setUp stores
 * periods 11 to 13 of period type 3 in 2024, with 13 as the adjusting period, period 1 of 2025 and
 * one type-4 row, each keyed by the id getPkId gives.
 */
package kd.fi.bd.util;

import static kd.fi.bd.TestRows.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.store.EntityStore;

class PeriodUtilTest {

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        for (int number : new int[] {11, 12, 13}) {
            long id = PeriodUtil.getPkId(3L, 2024, number, number == 13);
            put("bd_period", "id", id, "periodtype_id", 3L, "periodyear", 2024, "periodnumber", number, "isadjustperiod", number == 13);
        }
        put("bd_period", "id", PeriodUtil.getPkId(3L, 2025, 1, false), "periodtype_id", 3L, "periodyear", 2025,
                "periodnumber", 1, "isadjustperiod", false);
        put("bd_period", "id", PeriodUtil.getPkId(4L, 2024, 12, false), "periodtype_id", 4L, "periodyear", 2024);
    }

    @Test
    void nextAndPreviousPeriodAcrossTheYearEnd() {
        assertEquals(320240131L, PeriodUtil.getNextPeriod(320240120L).getLong("id"));
        // From the same start id the false form is expected to give a different period than the
        // one-argument form, so the flag changes which period counts as next.
        assertEquals(320250010L, PeriodUtil.getNextPeriod(320240120L, false).getLong("id"));
        assertEquals(320240131L, PeriodUtil.getPreviousPeriod(320250010L).getLong("id"));
        assertEquals(2025, PeriodUtil.getNextPeriod(320240131L).getInt("periodyear"));
        assertNull(PeriodUtil.getNextPeriod(320250010L));
        assertNull(PeriodUtil.getPreviousPeriod(320240110L));
    }
}
