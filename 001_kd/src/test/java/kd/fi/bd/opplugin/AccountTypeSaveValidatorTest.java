/*
 * Checks the account type save validator: names must be unique within a table, a child's type
 * attribute must equal its parent's, and a top-level attribute value may not repeat within a
 * table. setUp stores table T1 and one top-level type "01" with attribute "0". saveNew builds a
 * new row from name-value pairs, saves it and returns the joined messages, or "" on success.
 */
package kd.fi.bd.opplugin;

import static kd.fi.bd.opplugin.OpTestData.messages;
import static kd.fi.bd.opplugin.OpTestData.put;
import static kd.fi.bd.opplugin.OpTestData.save;
import static kd.fi.bd.opplugin.OpTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.OperationRunner;
import kd.bos.stub.store.EntityStore;

/** The rules of AccountTypeSaveValidator, registered on the save of bd_accounttype. */
class AccountTypeSaveValidatorTest {

    private static final String TYPE = "bd_accounttype";

    private Object table1;
    private Object current;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        table1 = put("bd_accounttable", "number", "T1").getPkValue();
        // current is the parent for child types and the stored row that clashing names and
        // attributes are compared against.
        current = put(TYPE, "number", "01", "name", "流动资产", "accounttype", "0", "level", 1, "accounttableid", table1).getPkValue();
    }

    private static String saveNew(Object... pairs) {
        return messages(save(TYPE, set(EntityStore.newRow(TYPE), pairs)));
    }

    @Test
    void sameNameInTheSameTableIsRefused() {
        // The same name inside T1 is refused.
        assertEquals("该科目表下名称已存在", saveNew("number", "02", "name", "流动资产", "accounttype", "1", "level", 1,
                "accounttableid", table1));
        Object table2 = put("bd_accounttable", "number", "T2").getPkValue();
        // The same name under another table passes, so names only need to be unique per table.
        assertEquals("", saveNew("number", "02", "name", "流动资产", "accounttype", "1", "level", 1, "accounttableid", table2));
        // saving the stored type again does not find itself
        assertEquals("", messages(save(TYPE, EntityStore.load(TYPE, current))));
    }

    @Test
    void childKeepsItsParentsTypeAndTopLevelTypesDoNotRepeat() {
        // The parent "01" has attribute "0", so a child with "1" is refused and a child with "0"
        // passes.
        assertEquals("科目属性与上级不符", saveNew("number", "0101", "name", "现金", "accounttype", "1", "level", 2,
                "parent", current, "accounttableid", table1));
        assertEquals("", saveNew("number", "0102", "name", "银行", "accounttype", "0", "level", 2, "parent", current,
                "accounttableid", table1));
        // A second top-level type with attribute "0" in T1 repeats the attribute of "01".
        assertEquals("该科目表下科目属性已存在", saveNew("number", "03", "name", "非流动资产", "accounttype", "0", "level", 1,
                "accounttableid", table1));
    }

    @Test
    void aTypeWithoutTableDoesNotEndTheChecksOfTheBatch() {
        // This row has no accounttableid. The batch must still check the next row, and only the
        // next row's duplicate-name message is expected.
        DynamicObject noTable = set(EntityStore.newRow(TYPE), "number", "02", "name", "非流动资产", "accounttype", "0", "level", 1);
        DynamicObject sameName = set(EntityStore.newRow(TYPE), "number", "03", "name", "流动资产", "accounttype", "1", "level", 1,
                "accounttableid", table1);
        assertEquals("该科目表下名称已存在",
                messages(OperationRunner.execute("save", TYPE, new DynamicObject[] {noTable, sameName}, null)));
    }
}
