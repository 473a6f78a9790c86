/*
 * Tests one import through the account form. AccountListData stores account 1001 and a January
 * 2024 period. fireImportData hands three source rows to the form's import events and returns one
 * result per row, null when the row passed. The source maps are changed in place, so the first row
 * can be checked for its resolved parent and type. The form model afterwards holds the 1001.01
 * bill, and the store holds what was saved.
 */
package kd.fi.bd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.store.EntityStore;

/**
 * The account form's import events (AccountviewEdit.initImportData/
 * beforeImportData/afterImportData) and the save of each imported bill.
 */
class AccountviewEditImportTest {

    /** A source row of the account import (as the import hands it to the form): org G, table T1, type 1. */
    private static Map<String, Object> row(String number) {
        // The nested maps are mutable HashMaps because the import writes into them; the
        // accounttype map gains an id, which is asserted below.
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        row.put("name", "科目" + number);
        row.put("createorg", new HashMap<>(Map.of("number", "G")));
        row.put("accounttable", new HashMap<>(Map.of("number", "T1")));
        row.put("accounttype", new HashMap<>(Map.of("number", "1")));
        return row;
    }

    @Test
    void aRowGetsItsParentByNumberAndANumberTwiceInTheFileIsRefusedAndTheOthersAreStored() {
        AccountListData data = new AccountListData();
        DynamicObject a1001 = data.account("1001", null);
        FormTestData.put("bd_period", "number", "202401", "begindate", FormTestData.date("2024-01-01"),
                "enddate", FormTestData.date("2024-01-31"));
        // The list is mutable. 1002 appears twice, so both copies are refused with a message that
        // counts 2 such numbers.
        List<Map<String, Object>> rows = new ArrayList<>(Arrays.asList(row("1001.01"), row("1002"), row("1002")));
        FormView form = FormRunner.open(AccountListData.ACCOUNT);

        List<String> results = form.fireImportData(rows);

        // Null for 1001.01 means it passed. Each duplicate 1002 row gets the same refusal text.
        assertEquals(Arrays.asList(null, "导入列表中存在2个编码为1002的科目", "导入列表中存在2个编码为1002的科目"), results);
        // The import looked up the parent by number and put a map holding the stored 1001's number
        // and id into the source row.
        Map<?, ?> parent = (Map<?, ?>) rows.get(0).get("parent");
        assertEquals("1001", parent.get("number"));
        assertEquals(String.valueOf(a1001.getPkValue()), String.valueOf(parent.get("id")));
        assertEquals(data.type, ((Map<?, ?>) rows.get(0).get("accounttype")).get("id"));
        assertEquals("1001.01", form.getModel().getValue("number"));
        assertEquals(a1001.getPkValue(), form.getModel().getValue("parent_id"));
        assertEquals(2, form.getModel().getValue("level"));
        DynamicObject stored = EntityStore.rows(AccountListData.ACCOUNT).stream()
                .filter(r -> "1001.01".equals(r.getString("number"))).findFirst().get();
        // longnumber and fullname join the parent's value and the child's own with "_". useorg is
        // stored as AccountListData.ROOT.
        assertEquals("1001_1001.01", stored.getString("longnumber"));
        assertEquals("1001_科目1001.01", stored.getString("fullname"));
        assertEquals(AccountListData.ROOT, stored.getLong("useorg_id"));
    }
}
