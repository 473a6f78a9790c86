/*
 * Checks the level-layout rules that the account table save validator applies to bd_accounttable.
 * saveLevels sets the level string on a row, saves it and returns the joined error messages, or ""
 * on success. The tests cover layouts that clash with stored accounts, malformed layouts on a new
 * table, and a batch in which each table reports its own error.
 */
package kd.fi.bd.opplugin;

import static kd.fi.bd.opplugin.OpTestData.messages;
import static kd.fi.bd.opplugin.OpTestData.put;
import static kd.fi.bd.opplugin.OpTestData.save;
import static kd.fi.bd.opplugin.OpTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.OperationRunner;
import kd.bos.stub.store.EntityStore;

/** The rules of AccountTableSaveValidator on the save of bd_accounttable (AccountTableSavePlugin adds it). */
class AccountTableSaveValidatorTest {

    private static final String TABLE = "bd_accounttable";

    @BeforeEach
    void setUp() {
        EntityStore.reset();
    }

    /**
     * The caller must pass a row loaded or built fresh, because the level string is set on it in
     * place before the save.
     */
    private static String saveLevels(DynamicObject table, String accountlevel) {
        table.set("accountlevel", accountlevel);
        return messages(save(TABLE, table));
    }

    @Test
    void levelsThatHoldAccountsCannotBeChangedOrCut() {
        Object id = put(TABLE, "number", "T1", "accountlevel", "4-2-2-2", "maxlevel", 4).getPkValue();
        put("bd_accountview", "number", "1001", "accounttable", id, "level", 3);
        // An account exists at level 3, so changing the third segment from 2 to 3 is refused, and
        // so is cutting the layout to two levels.
        assertEquals("当前科目表已有第3级次的科目，无法修改科目表级次的第3级", saveLevels(EntityStore.load(TABLE, id), "4-2-3-2"));
        assertEquals("当前科目表已有第3级次的科目，无法删减科目表级次到3级以下", saveLevels(EntityStore.load(TABLE, id), "4-2"));
        // Both refused saves left the stored layout as it was.
        assertEquals("4-2-2-2", EntityStore.find(TABLE, id).getString("accountlevel"));
        // the level below the deepest account may change
        assertEquals("", saveLevels(EntityStore.load(TABLE, id), "4-2-2-3"));
        assertEquals("4-2-2-3", EntityStore.find(TABLE, id).getString("accountlevel"));
    }

    @Test
    void badLevelLayoutsAreRefused() {
        DynamicObject table = EntityStore.newRow(TABLE);
        table.set("number", "T2");
        // A zero segment gets its own message. "4--2" and "4-22" both get the format message, and
        // eleven one-digit segments get yet another message.
        assertEquals("级次不能设置为0", saveLevels(table, "4-0-2"));
        assertEquals("科目级次格式不正确或级次超过十位", saveLevels(table, "4--2"));
        assertEquals("科目级次格式不正确或级次超过十位", saveLevels(table, "4-22"));
        assertEquals("级次超过十位", saveLevels(table, "1-1-1-1-1-1-1-1-1-1-1"));
        // None of the refused saves stored a row.
        assertTrue(EntityStore.rows(TABLE).isEmpty());
    }

    @Test
    void everyTableOfABatchIsChecked() {
        DynamicObject zero = set(EntityStore.newRow(TABLE), "number", "T3", "accountlevel", "4-0-2");
        DynamicObject bad = set(EntityStore.newRow(TABLE), "number", "T4", "accountlevel", "4--2");
        // The messages of both rows are joined with "|" in batch order, so an error in the first
        // row does not stop the check of the second.
        assertEquals("级次不能设置为0|科目级次格式不正确或级次超过十位",
                messages(OperationRunner.execute("save", TABLE, new DynamicObject[] {zero, bad}, null)));
    }
}
