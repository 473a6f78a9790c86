/*
 * Exercises the business item list form on two items, X (01.01) and Y (01.02), which setUp creates
 * with the fixture's item01 before each test. The tests open the list through FormRunner, select
 * rows and click toolbar items, then read what the view recorded: the forms it showed and their
 * custom parameters, its refresh count, page cache, columns, rows and notifications. They cover
 * the three relation buttons, the org handed to a setting form after a search, the expense-item
 * mode chosen by the formFlag parameter, and a click with nothing selected.
 */
package kd.fi.bd.formplugin.business;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.business.BusItemFixture.ORG;
import static kd.fi.bd.formplugin.business.BusItemFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.list.ListView;
import kd.fi.bd.formplugin.FormTestData;

class BusinessItemListPluginTest {

    /**
     * Ids returned by item for X and Y, rebuilt in setUp so each test starts with fresh ones.
     */
    private long x;
    private long y;

    @BeforeEach
    void setUp() {
        long item01 = BusItemFixture.setUp();
        x = item("01.01", "X", item01, true);
        y = item("01.02", "Y", item01, true);
    }

    @Test
    void theRelationButtonsOpenTheirSettingFormsWithTheSelection() {
        ListView list = FormRunner.open("bd_businessitem_list");
        // In the default mode the expense-item button is hidden, yet the click on it below still
        // opens its form.
        assertFalse(list.isVisible("bar_relexpenseitem"));
        list.selectRows(x, y);
        list.fireItemClick("bar_relexpenseitem");
        list.fireItemClick("bar_reldept");
        list.fireItemClick("bar_setrelation");

        List<FormShowParameter> shown = list.getShownForms();
        assertEquals(List.of("bd_busitemrelexp_setting", "bd_busitemreldept_setting", "bd_busitembill_setting"),
                shown.stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
        List<String> selection = List.of(String.valueOf(x), String.valueOf(y));
        // Every form, whichever button opened it, gets the same ordered list of id strings under
        // busitems.
        shown.forEach(p -> assertEquals(selection, p.getCustomParam("busitems")));
        // The org travels under different keys: useorg for the expense-item form, org for the
        // department form.
        assertEquals(String.valueOf(ORG), shown.get(0).getCustomParam("useorg"));
        assertEquals(String.valueOf(ORG), shown.get(1).getCustomParam("org"));
        assertEquals(OperationStatus.EDIT, shown.get(2).getStatus());
        // Counted relative to the value before the close, since opening the list may already have
        // refreshed it; closing the bill setting form must add exactly one.
        int refreshed = list.getRefreshCount();
        list.fireClosedCallBack("bd_busitembill_setting", null);
        assertEquals(refreshed + 1, list.getRefreshCount());
    }

    @Test
    void afterASearchInAnotherUseOrgTheRelationIsCheckedInTheOrgTheFormOpensWith() {
        ListView list = FormRunner.open("bd_businessitem_list");
        // After a search with use org 200 the list keeps "200" in its page cache, and the
        // department form takes that org instead of the fixture's ORG.
        FormTestData.search(list, 200L, null);
        list.selectRows(x);
        list.fireItemClick("bar_reldept");

        assertEquals("200", list.getShownForms().get(0).getCustomParam("org"));
        assertEquals("200", list.getPageCache().get("useorg"));
    }

    @Test
    void inExpenseItemModeALeafShowsTheExpenseItemsItIsRelatedTo() {
        // Three expense items, each related to x: A and B created in ORG, Z in org 999.
        for (Object[] e : new Object[][] {{"A", ORG}, {"B", ORG}, {"Z", 999L}}) {
            Object expenseItem = put("er_expenseitemedit", "number", e[0], "name", e[0], "createorg", e[1]).getPkValue();
            put("bd_busitemrelexpitem_", "businessitem", x, "expenseitem", expenseItem);
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bd_businessitem_list");
        parameter.setBillFormId("bd_businessitem");
        parameter.setCustomParam("formFlag", "relexpenseitem");
        ListView list = FormRunner.open(parameter);

        assertTrue(list.isVisible("bar_relexpenseitem"));
        assertFalse(list.isVisible("bar_reldept"));
        assertEquals("relexpenseitem", list.getListColumns().get(3).getListFieldKey());
        List<DynamicObject> rows = list.getListRows();
        assertEquals(List.of(x, y), rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // The cell for x joins the names of its related items with commas; Z, created in another
        // org, is left out of "A,B".
        assertEquals("A,B", rows.get(0).getString("relexpenseitem"));
        // Y has no relation, so its cell is null rather than an empty string.
        assertNull(rows.get(1).getString("relexpenseitem"));
    }

    @Test
    void aRelationButtonWithNothingSelectedOnlyAsksForASelection() {
        ListView list = FormRunner.open("bd_businessitem_list");
        list.fireItemClick("bar_reldept");
        // The message is compared exactly, leading space included, and no form may open.
        assertEquals(" 请选择要执行的数据。", list.getNotifications().get(0).getMessage());
        assertTrue(list.getShownForms().isEmpty());
    }
}
