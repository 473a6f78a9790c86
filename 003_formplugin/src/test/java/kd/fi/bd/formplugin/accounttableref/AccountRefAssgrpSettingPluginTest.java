/*
 * Opens the dimension dialog from a mapping bill whose use org is RefFixture.ORG. The rows are
 * passed as a JSON array of [assist type id, must input, value]. In the first test, OK returns a
 * map from assist type id to value that holds only the assistant-data row, as the long 101; the
 * text row with an empty string is absent. In the second, a must-input row left null blocks
 * closing with a notice that names its row.
 */
package kd.fi.bd.formplugin.accounttableref;

import static kd.fi.bd.formplugin.FormTestData.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;

/** The dialog of a mapping row's dimension values returns them to the mapping bill. */
class AccountRefAssgrpSettingPluginTest {

    /**
     * Assist type ids: valuetype "2" takes assistant data detail ids such as 101, and valuetype
     * "3" takes text.
     */
    private long assistant;
    private long text;

    @BeforeEach
    void setUp() {
        // The constructor resets the store, seeds the orgs and tables, and registers the ledger
        // service; the instance is not kept.
        new RefFixture();
        put("bos_assistantdata_detail", "id", 101L, "number", "D01");
        assistant = put("bd_asstacttype", "valuetype", "2").getLong("id");
        text = put("bd_asstacttype", "valuetype", "3").getLong("id");
    }

    /** The dialog opened from a mapping bill of org 100 with rows [assist type, must input, value] (JSON). */
    private static BaseView dialog(String params) {
        BaseView bill = FormRunner.open("bd_accounttableref");
        bill.getModel().setValue("useorg", RefFixture.ORG);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bd_accountref_assgrpsetting");
        parameter.setCustomParam("params", params);
        // The dialog is shown from the bill, so it can read the bill's use org and return its data
        // there.
        bill.showForm(parameter);
        return bill.getShownViews().get(0);
    }

    @Test
    void okReturnsTheValuesByAssistType() {
        BaseView dialog = dialog("[[" + assistant + ",true,101],[" + text + ",false,\"\"]]");
        dialog.fireClick("btnok");
        assertEquals(Map.of(assistant, 101L), dialog.getReturnedData());
        assertTrue(dialog.isClosed());
    }

    @Test
    void aMustInputRowLeftEmptyIsTold() {
        BaseView dialog = dialog("[[" + text + ",false,\"abc\"],[" + assistant + ",true,null]]");
        dialog.fireClick("btnok");
        // Rows are counted from 1, and the null value sits in the second JSON row.
        assertEquals("请填写第2行核算维度值", dialog.getNotifications().get(0).getMessage());
        assertFalse(dialog.isClosed());
    }
}
