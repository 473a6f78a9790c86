/*
 * Tests the period scheme bill bd_periodoutline_tree for a monthly type with one adjustment
 * period. newYear opens a new year from the period list with the type selected. save fires the
 * plug-in's save_btn checks and runs the save operation only if they pass. Generated period ids
 * follow type × 100000000 + year × 10000 + a period part. For example, May 2024 is 300000000 +
 * 20240000 + 50 = 320240050, and the adjustment ends in 131.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.PeriodTestData.TYPE;
import static kd.fi.bd.formplugin.PeriodTestData.newYear;
import static kd.fi.bd.formplugin.PeriodTestData.time;
import static kd.fi.bd.formplugin.PeriodTestData.voucherOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.store.EntityStore;

class PeriodEditTest {

    @BeforeEach
    void setUp() {
        // The store is cleared before the type is added so each test sees only its own rows.
        EntityStore.reset();
        PeriodTestData.monthlyType();
    }

    /** The save button: the plug-in's checks, then (unless they cancel) the save operation. */
    private static OperationResult save(BaseView bill) {
        // A false return from fireItemClick means the checks cancelled. Null then comes back, so
        // only tests whose checks pass read the result.
        return bill.fireItemClick("save_btn") ? bill.invokeOperation("save") : null;
    }

    @Test
    void newYearGeneratesTwelveMonthsAndAnAdjustmentPeriodThatSaveWritesAsPeriods() {
        BaseView bill = newYear(2024);

        assertTrue(save(bill).isSuccess());

        // Twelve months plus one adjustment period make 13 stored rows.
        assertEquals(13, EntityStore.rows("bd_period").size());
        DynamicObject may = EntityStore.find("bd_period", 320240050L);
        assertEquals("202405", may.getString("number"));
        assertEquals("2024年5期", may.getString("name"));
        assertEquals(time("2024-05-01T00:00:00"), may.getDate("begindate"));
        // Each month ends at 23:59:59 of its last day; May falls in quarter 2.
        assertEquals(time("2024-05-31T23:59:59"), may.getDate("enddate"));
        assertEquals(2, may.getInt("periodquarter"));
        DynamicObject adjustment = EntityStore.find("bd_period", 320240131L);
        assertEquals("202413T", adjustment.getString("number"));
        assertTrue(adjustment.getBoolean("isadjustperiod"));
        // The adjustment period starts at midnight on 31 December, inside the last month.
        assertEquals(time("2024-12-31T00:00:00"), adjustment.getDate("begindate"));
        assertEquals(bill.getModel().getDataEntity().getPkValue(), may.get("periodoutline"));
    }

    @Test
    void adjustmentAndSaveNeedGeneratedRows() {
        // The outline is stored with 13 periods but no generated entry rows, so both buttons
        // refuse with the two tips below.
        DynamicObject outline = put("bd_periodoutline_tree", "group_id", TYPE, "periodyear", 2030, "periodyear1", 2030,
                "period", 13, "outlinebegindate", time("2030-01-01T00:00:00"), "outlineenddate", time("2030-12-31T23:59:59"));
        BaseView bill = FormRunner.open("bd_periodoutline_tree", outline.getPkValue());

        assertFalse(bill.fireItemClick("insertadjust"));
        assertFalse(bill.fireItemClick("save_btn"));

        assertEquals("请先生成调整期", bill.getNotifications().get(0).getMessage());
        assertEquals("请先进行会计期间生成操作", bill.getNotifications().get(1).getMessage());
    }

    @Test
    void theYearOfASchemeWithReferencedPeriodsCannotChange() {
        BaseView bill = newYear(2024);
        save(bill);
        // A voucher on May 2024 makes that year referenced. Changing the year then fails, and
        // periods and outline stay as saved.
        voucherOn(320240050L);
        BaseView stored = FormRunner.open("bd_periodoutline_tree", bill.getModel().getDataEntity().getPkValue());
        stored.getModel().setValue("periodyear1", "2025");

        OperationResult result = save(stored);

        assertFalse(result.isSuccess());
        assertEquals("2024年期间已被gl_voucher引用，无法修改会计年度", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(13, EntityStore.rows("bd_period").size());
        assertEquals(2024, EntityStore.rows("bd_periodoutline_tree").get(0).getInt("periodyear"));
    }

    @Test
    void aYearThatLeavesAGapAfterTheSavedYearsIsRefused() {
        save(newYear(2024));
        // 2026 after a saved 2024 leaves 2025 missing.
        BaseView gap = newYear(2026);

        assertFalse(gap.fireItemClick("save_btn"));

        assertTrue(FormTestData.tips(gap).contains("不允许跨年增加会计期间"));
    }

    @Test
    void aYearBeforeASavedYearBeginsAtMidnightOfItsFirstDay() {
        // A year before an already saved year still begins at midnight on 1 January.
        save(newYear(2025));
        BaseView before = newYear(2024);

        assertEquals(time("2024-01-01T00:00:00"), before.getModel().getValue("outlinebegindate"));
    }

    @Test
    void anAdjustmentInsertedAfterTheLastPeriodTakesTheNextNumber() {
        // A second type, id 6, is stored with different generate settings. Its node is selected,
        // and row 11 (the twelfth) is made current, so the insert adds row 12 numbered 13.
        put("bd_period_type", "id", 6L, "number", "P6", "generatetype", "1", "adjusttype", "1", "times", "0");
        ListView list = PeriodTestData.periodList();
        ((TreeView) list.getControl("treeview")).getTreeState().select(new TreeNode("0", "6", "P6"));
        list.invokeOperation("new");
        BaseView bill = list.getShownViews().get(0);
        bill.getModel().setValue("periodyear1", "2024");
        bill.getModel().setEntryCurrentRowIndex("period_entry", 11);

        assertTrue(bill.fireItemClick("insertadjust"));

        assertEquals(13, bill.getModel().getEntryRowEntity("period_entry", 12).get("periodnumber"));
    }
}
