/*
 * Tests the custom previous-period compare of the voucher filter, which replaces a booked-date
 * condition with a period condition. setUp builds org 1 with a primary main book whose current
 * period is the last of three monthly periods, plus one voucher in that period. parse() hands all
 * rows to CustomComparePlugin and takes the last row as the one being parsed, so the booked-date
 * row must come last.
 */
package kd.fi.bd.plugin;

import static kd.fi.bd.TestRows.date;
import static kd.fi.bd.TestRows.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterResult;
import kd.bos.entity.filter.FilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityStore;

class CustomComparePluginTest {

    private DynamicObject feb;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        put("bos_org", "id", 1L, "number", "01", "name", "总部");
        put("bd_accountbookstype", "id", 11L, "number", "main", "accounttype", "1");
        // Three consecutive periods of period type 5; the book's curperiod 202403 points at the
        // last of them.
        put("bd_period", "id", 202401L, "periodtype_id", 5L, "begindate", date("2024-01-01"), "enddate", date("2024-01-31"));
        feb = put("bd_period", "id", 202402L, "periodtype_id", 5L, "begindate", date("2024-02-01"), "enddate", date("2024-02-29"));
        DynamicObject mar = put("bd_period", "id", 202403L, "periodtype_id", 5L, "begindate", date("2024-03-01"),
                "enddate", date("2024-03-31"));
        put("gl_accountbook", "org_id", 1L, "bookstype_id", 11L, "isbizunit", true, "curperiod_id", 202403L);
        put("gl_voucher", "org_id", 1L, "period", mar, "bookeddate", date("2024-03-05"));
    }

    private static FilterRow row(String field, String refEntity, String compare, QFilter built) {
        return new FilterRow(new FilterField(field, refEntity, field, null), new CompareType(compare),
                Collections.emptyList(), new FilterResult(built));
    }

    private static QFilter parse(FilterRow... rows) {
        // The row being parsed is taken from the end of the list; the rows before it serve as
        // context.
        FilterRow booked = rows[rows.length - 1];
        return new CustomComparePlugin().parse(new FilterContantParserArgs(EntityMetadataCache.getDataEntityType("gl_voucher"),
                "bookeddate", booked, Arrays.asList(rows)));
    }

    @Test
    void previousPeriodOfTheOrgsPrimaryBook() {
        // Org 1's book is at period 202403, so its previous period is 202402, and the booked-date
        // row becomes period = 202402.
        QFilter filter = parse(row("org.number", "bos_org", "67", new QFilter("org.number", "=", "01")),
                row("bookeddate", null, CustomCompare.PREVPERIOD, null));

        assertEquals("period", filter.getProperty());
        assertEquals("=", filter.getCP());
        assertEquals(feb.getPkValue(), filter.getValue());
    }

    @Test
    void headerOnlyFilterIsRejected() {
        // With only the booked-date row, parsing throws a KDBizException with this fixed message.
        KDBizException e = assertThrows(KDBizException.class, () -> parse(row("bookeddate", null, CustomCompare.PREVPERIOD, null)));

        assertEquals("暂不支持在表头过滤上一期", e.getMessage());
    }
}
