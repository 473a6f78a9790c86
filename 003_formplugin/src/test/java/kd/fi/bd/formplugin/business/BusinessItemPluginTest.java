/*
 * Tests the business item edit form against data built in setUp: the fixture's item01, three
 * enabled bill types A, B and C, and one item parameter P1. The form keeps parameters in the
 * paramentry entry and bill types in billtypeentry, where a ticked setrelate marks a relation.
 * Saving writes these to the bd_busitemrelparam and bd_businessitembill entities, and opening an
 * item reads them back. The relate helper ticks entry rows and the rows helper reads the stored
 * relations of one item, so each test can drive the form and then check the store.
 */
package kd.fi.bd.formplugin.business;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.business.BusItemFixture.ORG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityStore;

class BusinessItemPluginTest {

    private long item01;
    private long a;
    private long b;
    private long p1;

    @BeforeEach
    void setUp() {
        item01 = BusItemFixture.setUp();
        a = (Long) put("er_billtype", "number", "A", "name", "A", "enable", true).getPkValue();
        b = (Long) put("er_billtype", "number", "B", "name", "B", "enable", true).getPkValue();
        // C is never related, so it shows up only as an unticked third row of the bill type entry.
        put("er_billtype", "number", "C", "name", "C", "enable", true);
        p1 = (Long) put("bd_busitemparam", "number", "P1", "name", "P1").getPkValue();
    }

    /** Ticks or unticks the bill type row of a type. */
    private static void relate(IDataModel model, long billType, boolean related) {
        // Every row holding that bill type is set, and a type absent from the entry changes
        // nothing; billType is boxed to Long for equals, so the row's key must be a Long to match.
        for (int i = 0; i < model.getEntryRowCount("billtypeentry"); i++) {
            if (((DynamicObject) model.getValue("billtype", i)).getPkValue().equals(billType)) {
                model.setValue("setrelate", related, i);
            }
        }
    }

    /**
     * Keeps the store's row order and reduces reference fields to their key, so a billtype column
     * yields plain ids such as a and b that compare directly with the fields.
     */
    private static List<Object> rows(String entity, long item, String field) {
        return EntityStore.rows(entity).stream().filter(r -> r.getLong("businessitem_id") == item)
                .map(r -> r.get(field) instanceof DynamicObject ? ((DynamicObject) r.get(field)).getPkValue() : r.get(field))
                .collect(Collectors.toList());
    }

    @Test
    void typingANumberUnderAnItemSetsItsParentAndSavingRewritesTheRelations() {
        BaseView view = FormRunner.open("bd_businessitem");
        IDataModel model = view.getModel();
        // Typing 01.02 finds item 01 as the parent and gives level 2, one below it.
        model.setValue("number", "01.02");
        assertEquals(item01, ((DynamicObject) model.getValue("parent")).getPkValue());
        assertEquals(2, model.getValue("level"));
        model.setValue("name", "Taxi");
        model.createNewEntryRow("paramentry");
        model.setValue("paramnumber", p1, 0);
        model.setValue("paramvalue", "10", 0);
        relate(model, a, true);
        relate(model, b, true);
        // The model's summary ends each number with a semicolon, while the saved item holds "A;B"
        // without the trailing one.
        assertEquals("A;B;", model.getValue("relbilltype"));

        assertTrue(view.invokeOperation("save").isSuccess());
        // The key is read only after the save has stored the item.
        long id = (Long) model.getDataEntity().getPkValue();
        assertEquals(List.of(p1), rows("bd_busitemrelparam", id, "paramid"));
        assertEquals(List.of("10"), rows("bd_busitemrelparam", id, "value"));
        assertEquals(List.of(a, b), rows("bd_businessitembill", id, "billtype"));
        // Checks the fields the save fills on a relation row besides its two keys.
        DynamicObject bill = EntityStore.rows("bd_businessitembill").get(0);
        assertEquals(ORG, bill.getLong("createOrg"));
        assertEquals(1, bill.getInt("enable"));
        assertEquals("A", bill.getString("status"));
        assertEquals("A;B", EntityStore.find("bd_businessitem", id).getString("relbilltype"));
        assertEquals("保存成功", view.getNotifications().get(0).getMessage());

        // A second save rewrites the relations: with B unticked only a stays, and the parameter
        // row is not duplicated.
        relate(model, b, false);
        view.invokeOperation("save");
        assertEquals(List.of(a), rows("bd_businessitembill", id, "billtype"));
        assertEquals(List.of(p1), rows("bd_busitemrelparam", id, "paramid"));
        assertEquals("A", EntityStore.find("bd_businessitem", id).getString("relbilltype"));
    }

    @Test
    void anItemOpensWithItsRelationsAndAParameterUsedAboveIsRemoved() {
        // p2 is used only in the new second parameter row.
        long p2 = (Long) put("bd_busitemparam", "number", "P2", "name", "P2").getPkValue();
        put("bd_busitemrelparam", "businessitem", item01, "paramid", p1, "value", "10");
        put("bd_businessitembill", "businessitem", item01, "billtype", b);
        BaseView view = FormRunner.open("bd_businessitem", item01);
        IDataModel model = view.getModel();
        // An existing item opens with its parent locked.
        assertFalse(view.isEnabled("parent"));
        assertEquals(p1, ((DynamicObject) model.getValue("paramnumber", 0)).getPkValue());
        assertEquals(b, ((DynamicObject) model.getValue("billtype", 0)).getPkValue());
        // The related type b comes first and ticked, followed by the other two types unticked.
        assertEquals(List.of(true, false, false), model.getEntryEntity("billtypeentry").stream()
                .map(r -> r.getBoolean("setrelate")).collect(Collectors.toList()));

        model.createNewEntryRow("paramentry");
        model.setValue("paramnumber", p2, 1);
        // The selector for row 1 excludes parameters already used in other rows, here only p1, and
        // preselects the row's own value p2.
        ListShowParameter list = view.fireBeforeF7Select("paramnumber", 1).getFormShowParameter();
        QFilter filter = list.getListFilterParameter().getFilter();
        assertEquals("not in", filter.getCP());
        assertEquals(List.of(p1), List.copyOf((java.util.Collection<?>) filter.getValue()));
        assertEquals(p2, list.getSelectedRow());

        // Picking p1, already used in row 0, reports a duplicate and drops row 1 instead of
        // keeping it.
        model.setValue("paramnumber", p1, 1);
        assertEquals("参数编码已存在", view.getNotifications().get(0).getMessage());
        assertEquals(1, model.getEntryRowCount("paramentry"));
        assertEquals(p1, ((DynamicObject) model.getValue("paramnumber", 0)).getPkValue());
    }

    @Test
    void closingTheBillTypeListKeepsTheUnsavedEdits() {
        put("bd_businessitembill", "businessitem", item01, "billtype", b);
        BaseView view = FormRunner.open("bd_businessitem", item01);
        IDataModel model = view.getModel();
        model.createNewEntryRow("paramentry");
        model.setValue("paramnumber", p1, 0);
        relate(model, a, true);
        relate(model, b, false);

        // The close callback of the bill type list must leave unsaved edits alone: the new
        // parameter row stays and only a remains ticked.
        view.fireClosedCallBack("er_billtype", null);

        assertEquals(List.of(p1), model.getEntryEntity("paramentry").stream()
                .map(r -> r.getDynamicObject("paramnumber").getPkValue()).collect(Collectors.toList()));
        assertEquals(List.of(a), model.getEntryEntity("billtypeentry").stream().filter(r -> r.getBoolean("setrelate"))
                .map(r -> r.getDynamicObject("billtype").getPkValue()).collect(Collectors.toList()));
    }

    @Test
    void aNumberUnderAnItemThatDoesNotExistIsUndone() {
        BaseView view = FormRunner.open("bd_businessitem");
        IDataModel model = view.getModel();
        // A valid number first, so the rejected one below has a prior value to fall back to.
        model.setValue("number", "01.03");
        // Parent 09 does not exist, so an error is shown and both number and parent revert to
        // their 01.03 values.
        model.setValue("number", "09.01");
        assertEquals("error", view.getNotifications().get(0).getKind());
        assertEquals("父节点不存在, 请重新设置", view.getNotifications().get(0).getMessage());
        assertEquals("01.03", model.getValue("number"));
        assertEquals(item01, ((DynamicObject) model.getValue("parent")).getPkValue());
    }
}
