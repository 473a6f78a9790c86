/*
 * Tests deleting period years from the period list. setUp stores the years 2018 to 2022, each with
 * an outline and two periods. delete selects outlines by year, clicks delete_btn and answers Yes
 * if a confirm was raised. storedYears gives the distinct sorted years left in an entity, so
 * assertions can see which years the deletion removed.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.PeriodTestData.TYPE;
import static kd.fi.bd.formplugin.PeriodTestData.periodList;
import static kd.fi.bd.formplugin.PeriodTestData.voucherOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.store.EntityStore;

class PeriodListTest {

    /** Outline id by year; each year has periods 1 and 2. */
    private final Map<Integer, Object> years = new HashMap<>();

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        PeriodTestData.monthlyType();
        for (int year = 2018; year <= 2022; year++) {
            Object outline = put("bd_periodoutline_tree", "group_id", TYPE, "periodyear", year).getPkValue();
            years.put(year, outline);
            for (int number = 1; number <= 2; number++) {
                // Example: 2022 period 1 gives 300000000 + 20220000 + 10 = 320220010, the id
                // voucherOn uses below.
                put("bd_period", "id", TYPE * 100000000L + year * 10000L + number * 10L, "periodtype_id", TYPE,
                        "periodyear", year, "periodoutline", outline);
            }
        }
    }

    private static List<Integer> storedYears(String entity) {
        return EntityStore.rows(entity).stream().map(r -> r.getInt("periodyear")).distinct().sorted()
                .collect(Collectors.toList());
    }

    private ListView delete(int... selected) {
        ListView list = periodList();
        list.selectRows(java.util.Arrays.stream(selected).mapToObj(years::get).toArray());
        // The confirm is answered only when the click passed its checks and raised one; a refused
        // click leaves a notification and no confirm.
        if (list.fireItemClick("delete_btn") && !list.getConfirms().isEmpty()) {
            list.fireConfirm("delete_comfirm", MessageBoxResult.Yes);
        }
        return list;
    }

    @Test
    void deletingTheLastYearsDeletesTheirPeriodsAndOutlines() {
        // 2021 and 2022 are the last years, so nothing stays after them.
        ListView list = delete(2021, 2022);

        assertEquals("删除成功", list.getNotifications().get(0).getMessage());
        assertEquals(List.of(2018, 2019, 2020), storedYears("bd_periodoutline_tree"));
        assertEquals(List.of(2018, 2019, 2020), storedYears("bd_period"));
    }

    @Test
    void aGapNoSelectionOrAReferencedYearIsNotDeleted() {
        // Deleting 2020 and 2021 would leave 2022 after the gap, so it is refused.
        assertEquals("删除失败，所选中的会计期间之前/之后还存在会计期间，请依年度从前往后/从后往前删除！",
                delete(2020, 2021).getNotifications().get(0).getMessage());
        // With nothing selected, the list asks for a selection and raises no confirm.
        ListView none = delete();
        assertEquals("请选择要执行的数据！", none.getNotifications().get(0).getMessage());
        assertTrue(none.getConfirms().isEmpty());

        // A voucher on 2022's first period makes that year referenced. A message with detail is
        // shown, and the outline and all periods stay.
        voucherOn(320220010L);
        ListView referenced = delete(2022);

        assertEquals("删除期间有年度被引用无法删除", referenced.getMessages().get(0).getMessage());
        assertTrue(referenced.getMessages().get(0).getDetail().contains("引用了2022年度的期间明细，不能删除。"));
        assertFalse(referenced.getNotifications().stream().anyMatch(n -> "删除成功".equals(n.getMessage())));
        assertNotNull(EntityStore.find("bd_periodoutline_tree", years.get(2022)));
        assertEquals(List.of(2018, 2019, 2020, 2021, 2022), storedYears("bd_period"));
    }
}
