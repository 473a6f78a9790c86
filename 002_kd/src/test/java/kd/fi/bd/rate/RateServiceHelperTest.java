/*
 * Tests how RateServiceHelper picks an exchange rate from the bd_exrate_tree rows of table 10. The
 * cases cover the effective date, reversing a stored opposite pair, null or same-currency input,
 * and a bd_exrate_config entry that marks a pair as indirect. Each test resets the store and adds
 * its rows through rate().
 */
package kd.fi.bd.rate;

import static kd.fi.bd.TestRows.date;
import static kd.fi.bd.TestRows.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.store.EntityStore;

class RateServiceHelperTest {

    private static final long CNY = 1L, USD = 2L, TABLE = 10L;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
    }

    private static void rate(long from, long to, String excval, String indirect, String effect) {
        // Each row quotes from → to with a direct and an indirect value, is enabled, and stores
        // precision 0.
        put("bd_exrate_tree", "orgcur_id", from, "cur_id", to, "exctable_id", TABLE, "excval", new BigDecimal(excval),
                "indirectexrate", new BigDecimal(indirect), "precision", 0, "effectdate", date(effect), "enable", true);
    }

    @Test
    void newestEffectiveRateWins() {
        rate(USD, CNY, "7.0", "0.1429", "2024-01-01");
        rate(USD, CNY, "7.1", "0.1408", "2024-03-01");
        rate(USD, CNY, "7.3", "0.1370", "2024-09-01");

        // The query date falls after the second row's effective date and before the third's, so
        // the second row, 7.1, is returned.
        ExchangeRate rate = RateServiceHelper.getExchangeRate(USD, CNY, TABLE, date("2024-06-30"));

        // BigDecimal.equals compares scale too, so the value must come back with exactly eight
        // decimals.
        assertEquals(new BigDecimal("7.10000000"), rate.getValue());
    }

    @Test
    void reversedQuoteIsSwappedWhenOnlyTheOtherDirectionIsStored() {
        rate(CNY, USD, "0.1408", "7.1", "2024-03-01");

        // Only CNY→USD is stored. Asking for USD→CNY swaps its two values: the direct 7.1 comes
        // from the stored indirect, and the indirect 0.1408 from the stored direct.
        ExchangeRate rate = RateServiceHelper.getExchangeRate(USD, CNY, TABLE, date("2024-06-30"));

        assertEquals(new BigDecimal("7.10000000"), rate.getValue());
        assertEquals(new BigDecimal("0.1408"), rate.getIndirectRate());
    }

    @Test
    void nullArgumentGivesNoRateAndDefaultPrecision() {
        rate(USD, CNY, "7.1", "0.1408", "2024-03-01");

        assertNull(RateServiceHelper.getExchangeRate(USD, null, TABLE, date("2024-06-30")));
        // Precision falls back to 8 when an argument is null.
        assertEquals(8, RateServiceHelper.getRatePrecision(null, CNY, TABLE, null));
        // Same currency gives exactly ONE without precision applied, even with a null date.
        assertEquals(BigDecimal.ONE, RateServiceHelper.getExchangeRate(CNY, CNY, TABLE, null).getValueNoPrecision());
    }

    @Test
    void aPairConfiguredAsIndirectIsQuotedByItsIndirectRate() {
        rate(USD, CNY, "7.1", "0.1408", "2024-03-01");
        DynamicObject config = EntityStore.newRow("bd_exrate_config");
        DynamicObject pair = config.getDynamicObjectCollection("entryentity").addNew();
        pair.set("effectivedate", date("2024-01-01"));
        pair.set("sourcecur", put("bd_currency", "id", USD));
        pair.set("targetcur", put("bd_currency", "id", CNY));
        pair.set("isindirect", true);
        EntityStore.put("bd_exrate_config", config);

        ExchangeRate rate = RateServiceHelper.getExchangeRate(USD, CNY, TABLE, date("2024-06-30"));

        // The config entry takes effect before the query date and makes the pair indirect, so the
        // rate type is INDIRECT_RATE and the value is the stored indirect 0.1408.
        assertEquals(RateType.INDIRECT_RATE, rate.getRateType());
        assertEquals(new BigDecimal("0.1408"), rate.getValue());
    }
}
