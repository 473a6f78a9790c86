/*
 * Tests of the account mapping bill and its comparison view against the in-memory store. Each test
 * starts from setUp: org A, tables A, B and C, and the latest versions of 1001 and 1002 in table
 * A. mapping() opens a new bill with table A as source and the given goal tables. autoMapping()
 * clicks the menu item and answers Yes to its confirmation. The tests then check grid values,
 * tips, stored bills and the filters or columns handed to child views.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.FormTestData.tips;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.store.EntityStore;

/** The account mapping bill (AccountMappingEditPlugin) and its dimension comparison (AssgrepCompareFormPlugin). */
class AccountMappingEditPluginTest {

    /**
     * Org A from AccountFixture creates every table and account here, so the bill's createorg
     * matches them.
     */
    private static final long ORG = AccountFixture.ORG_A;

    private long tableA;
    private long tableB;
    private long tableC;
    private DynamicObject a1001;
    private long a1002;

    @BeforeEach
    void setUp() {
        AccountFixture.setUp();
        tableA = put("bd_accounttable", "number", "A", "name", "A", "org", ORG).getLong("id");
        tableB = put("bd_accounttable", "number", "B", "name", "B", "org", ORG).getLong("id");
        tableC = put("bd_accounttable", "number", "C", "name", "C", "org", ORG).getLong("id");
        // Only table A gets accounts in setUp; each test adds the goal accounts it needs.
        a1001 = AccountFixture.latest(ORG, tableA, "1001");
        a1002 = AccountFixture.latest(ORG, tableA, "1002").getLong("id");
    }

    /** A new mapping of table A onto the given goal tables, as the user fills the header. */
    private BaseView mapping(Long... goalTables) {
        BaseView view = FormRunner.open("bd_accountmapping");
        view.getModel().setValue("number", "M1");
        view.getModel().setValue("name", "M1");
        view.getModel().setValue("createorg", ORG);
        view.getModel().setValue("srcacttable", tableA);
        // The goal tables field is set as a whole collection. Each row holds a stored table in
        // fbasedataid, and the order given decides the goal column order: goal_act0 for the first
        // table, and so on.
        DynamicObjectCollection goals = new DynamicObjectCollection(view.getModel().getEntryEntity("goalacttable").getDynamicObjectType(), null);
        for (Long table : goalTables) {
            goals.addNew().set("fbasedataid", EntityStore.find("bd_accounttable", table));
        }
        view.getModel().setValue("goalacttable", goals);
        return view;
    }

    private static void autoMapping(BaseView view) {
        // The click alone only asks for confirmation. The Yes answer on the callback
        // "call_back_auto_mapping" does the filling, so both steps are needed.
        view.fireItemClick("mappingentryoptions", "automapping");
        view.fireConfirm("call_back_auto_mapping", MessageBoxResult.Yes);
    }

    @Test
    void autoMappingFillsEqualNumbersAndSaveStoresThePairs() {
        // Table B gets only 1001, so source 1002 finds no goal with an equal number and its row
        // reads "否".
        long b1001 = AccountFixture.latest(ORG, tableB, "1001").getLong("id");
        BaseView view = mapping(tableB);
        autoMapping(view);
        assertEquals(b1001, ((DynamicObject) view.getModel().getValue("goal_act0", 0)).getLong("id"));
        assertEquals(List.of("是", "否"), view.getModel().getEntryEntity("mappingshowentry").stream()
                .map(r -> r.getString("ismapping")).collect(Collectors.toList()));

        view.invokeOperation("save");
        assertEquals(List.of("保存成功！"), tips(view));
        // Each pair reads as seq:source number->goal id@rowindex. seq counts from 0, rowindex from
        // 1, and an unmapped source is still saved with an empty goal, as "1:1002->@2" shows.
        List<String> pairs = EntityStore.rows("bd_accountmapping").get(0).getDynamicObjectCollection("mappinginfoentry").stream()
                .map(r -> r.getInt("seq") + ":" + r.getDynamicObject("srcact").getString("number") + "->"
                        + (r.getDynamicObject("goalact") == null ? "" : r.getDynamicObject("goalact").getLong("id")) + "@" + r.getInt("rowindex"))
                .collect(Collectors.toList());
        assertEquals(List.of("0:1001->" + b1001 + "@1", "1:1002->@2"), pairs);
    }

    @Test
    void theAccountListOfAGoalColumnOffersTheAccountsOfItsTableOnly() {
        BaseView view = mapping(tableB);
        autoMapping(view);

        // The list parameters of the first goal column's lookup on row 0, taken before the list
        // opens.
        ListShowParameter list = view.fireBeforeF7Select("goal_act0", 0).getFormShowParameter();

        // The value is compared as a boxed Long because the filter holds the table id as an
        // object.
        assertTrue(list.getListFilterParameter().getQFilters().stream()
                .anyMatch(f -> "accounttable".equals(f.getProperty()) && Long.valueOf(tableB).equals(f.getValue())));
    }

    @Test
    void noSourceTableStopsAutoMappingAndADuplicateSourceStopsTheSave() {
        // A bill with no source table: the click shows a tip and no confirmation.
        BaseView empty = FormRunner.open("bd_accountmapping");
        empty.fireItemClick("mappingentryoptions", "automapping");
        assertEquals(List.of("请先选择源科目表"), tips(empty));
        assertTrue(empty.getConfirms().isEmpty());

        BaseView view = mapping(tableB);
        // The second row gets 1001 as well. The save names the duplicate number and the 1-based
        // rows 1 and 2, and stores no bill.
        view.getModel().setValue("src_act", a1001.getLong("id"), 1);
        view.invokeOperation("save");
        assertEquals(List.of("对照信息中源科目【1001,1001】第【1】行和第【2】行重复"), tips(view));
        assertTrue(EntityStore.rows("bd_accountmapping").isEmpty());
    }

    @Test
    void aRowMappedIntoTwoTablesShowsOneRowWithBothColumnGroups() {
        // A dimension on C's 1001, put back into the store so the stored account carries the item
        // when the comparison reads it.
        long dim = put("bd_asstacttype", "number", "D1", "name", "D1").getLong("id");
        long b1001 = AccountFixture.latest(ORG, tableB, "1001").getLong("id");
        DynamicObject c1001 = AccountFixture.latest(ORG, tableC, "1001");
        c1001.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", EntityStore.find("bd_asstacttype", dim));
        EntityStore.put("bd_accountview", c1001);
        BaseView view = mapping(tableB, tableC);
        autoMapping(view);

        // The comparison opens as a child view of the bill, bd_assgrepcompare.
        view.fireItemClick("mappingentryoptions", "assgrepcompare");
        BaseView compare = view.getShownViews().get(0);
        assertEquals("bd_assgrepcompare", compare.getFormId());
        // one grid row per mapping row: 1001 with its goals in B and C, 1002 (no goal) with its source only
        List<List<Long>> rows = compare.getModel().getEntryEntity("compareentry").stream()
                .map(r -> List.of(r.getLong("actfield0"), r.getLong("actfield1"), r.getLong("actfield2"))).collect(Collectors.toList());
        // actfield0 holds the source and actfield1 and actfield2 the goals in B and C. For 1002,
        // which has no goal, the goal columns read 0.
        assertEquals(List.of(List.of(a1001.getLong("id"), b1001, c1001.getLong("id")), List.of(a1002, 0L, 0L)), rows);
        Map<String, Map<String, Object>> columns = ((EntryGrid) compare.getControl("compareentry")).getColumnProperties();
        // With two goal tables, column groups 1 and 2 are visible and group 3 is hidden. The
        // headers carry the goal tables' names in the order chosen.
        assertEquals(List.of(true, true, false), List.of(columns.get("fieldgroup1").get("vi"), columns.get("fieldgroup2").get("vi"),
                columns.get("fieldgroup3").get("vi")));
        assertEquals(List.of("B", "C"), List.of(((LocaleString) columns.get("fieldgroup1").get("header")).getLocaleValue(),
                ((LocaleString) columns.get("fieldgroup2").get("header")).getLocaleValue()));
    }

    @Test
    void comparisonOpenedWithoutSourceTableRefusesTheAccountList() {
        // The comparison is opened with a goal table and an org but no source table id. Its source
        // account lookup is cancelled with a tip.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bd_assgrepcompare");
        parameter.setCustomParams(Map.of("goalActTableId", new JSONArray(List.of(tableB)), "orgId", String.valueOf(ORG),
                "assgrepCompareInfo", new JSONArray()));
        BaseView compare = FormRunner.open(parameter);
        assertTrue(compare.fireBeforeF7Select("srcaccount").isCancel());
        assertEquals(List.of("未从页面参数中取到源科目表id"), tips(compare));
    }
}
