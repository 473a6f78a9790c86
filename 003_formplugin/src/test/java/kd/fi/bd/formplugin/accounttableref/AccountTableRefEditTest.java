/*
 * Builds mapping bills on RefFixture's org and its old and new account tables. Once the header
 * fields are set, the bill holds one row per old-table account, sorted by number. Auto mapping
 * fills the new account wherever the new table has an account with the same number, and save
 * stores the rows. The second test gives a new account a required dimension. Choosing that account
 * adds an assgrpentry sub-row, and the dimension dialog sets its value, which assgrpdesc then
 * summarizes.
 */
package kd.fi.bd.formplugin.accounttableref;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.FormTestData.set;
import static kd.fi.bd.formplugin.accounttableref.RefFixture.DATE;
import static kd.fi.bd.formplugin.accounttableref.RefFixture.ORG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.store.EntityStore;

/**
 * A mapping bill loads the old table's accounts, auto-maps them by number and saves. The rows
 * come sorted, a new account's added dimension gets its sub-row, whose value the dimension dialog sets.
 */
class AccountTableRefEditTest {

    /** Old account number → new account number (or null) of each row. */
    private static Map<String, String> rows(DynamicObject ref) {
        // A TreeMap orders the rows by old number, so the string comparisons below do not depend
        // on row order.
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject row : ref.getDynamicObjectCollection("mappingentry")) {
            DynamicObject newAccount = row.getDynamicObject("newaccount");
            // Unmapped rows map to null, which shows up as "1002=null" in the string form.
            rows.put(row.getDynamicObject("oldaccount").getString("number"), newAccount == null ? null : newAccount.getString("number"));
        }
        return rows;
    }

    @Test
    void autoMappingFillsTheNewAccountOfEqualNumberAndTheMappingSaves() {
        RefFixture f = new RefFixture();
        RefFixture.account(f.oldTable, "1001");
        RefFixture.account(f.oldTable, "1002");
        RefFixture.account(f.newTable, "1001");
        RefFixture.account(f.newTable, "2001");
        BaseView bill = FormRunner.open("bd_accounttableref");
        IDataModel model = bill.getModel();
        for (Object[] value : new Object[][] {{"number", "M1"}, {"createorg", ORG}, {"useorg", ORG}, {"ctrlstrategy", "1"},
                {"enabledate", DATE}, {"oldacttable", f.oldTable}, {"newacttable", f.newTable}}) {
            model.setValue((String) value[0], value[1]);
        }
        // After these header values are set, the bill holds one empty row per old-table account.
        assertEquals("{1001=null, 1002=null}", rows(model.getDataEntity()).toString());
        bill.fireItemClick("bar_automapping");
        // Old 1001 finds new 1001. Old 1002 has no equal number in the new table, which holds
        // 2001, so it stays empty.
        assertEquals("{1001=1001, 1002=null}", rows(model.getDataEntity()).toString());
        // The operation results serve as the failure message if the save is refused.
        assertTrue(bill.invokeOperation("save").isSuccess(), bill.getOperationResults().toString());
        assertEquals("{1001=1001, 1002=null}", rows(EntityStore.rows("bd_accounttableref").get(0)).toString());
    }

    @Test
    void anAddedDimensionOfTheNewAccountIsSetThroughTheDialog() {
        RefFixture f = new RefFixture();
        put("bos_assistantdata_detail", "id", 101L, "number", "D01", "name", "华东");
        DynamicObject region = put("bd_asstacttype", "name", "地区", "valuetype", "2");
        for (String number : new String[] {"1001", "1002", "2001"}) {
            RefFixture.account(f.oldTable, number);
        }
        DynamicObject newAccount = RefFixture.account(f.newTable, "2001");
        set(newAccount.getDynamicObjectCollection("checkitementry").addNew(), "asstactitem", region, "isrequire", true);
        // The required region dimension is added to the loaded copy, which is written back so the
        // bill sees it.
        EntityStore.put("bd_accountview", newAccount);
        BaseView bill = FormRunner.open("bd_accounttableref");
        IDataModel model = bill.getModel();
        for (Object[] value : new Object[][] {{"createorg", ORG}, {"useorg", ORG}, {"enabledate", DATE}, {"oldacttable", f.oldTable},
                {"newacttable", f.newTable}}) {
            model.setValue((String) value[0], value[1]);
        }
        // The rows come in old-number order, whatever order the accounts were put in.
        assertEquals(List.of("1001", "1002", "2001"), model.getEntryEntity("mappingentry").stream()
                .map(r -> r.getDynamicObject("oldaccount").getString("number")).toList());
        // Row 2, counting from 0, is old account 2001. Mapping it to the new 2001 copies the
        // region dimension into the row's assgrpentry.
        model.setValue("newaccount", newAccount.getLong("id"), 2);
        DynamicObject row = model.getEntryRowEntity("mappingentry", 2);
        assertEquals(region.getPkValue(), row.getDynamicObjectCollection("assgrpentry").get(0).getDynamicObject("assisttype").getPkValue());
        // The row click selects row 2, so the assgrpdesc click opens the dialog for that row.
        bill.fireEntryRowClick("mappingentry", 2);
        bill.fireClick("assgrpdesc");
        BaseView dialog = bill.getShownViews().get(0);
        // Dialog row 0 is the region dimension, and 101 is the assistant data detail put above.
        dialog.getModel().setValue("basevalue", 101L, 0);
        dialog.fireClick("btnok");
        assertEquals("101", row.getDynamicObjectCollection("assgrpentry").get(0).getString("value"));
        // The description joins the dimension name with the detail's number and name.
        assertEquals("地区：D01-华东", model.getValue("assgrpdesc", 2));
    }
}
