/*
 * Saves and deletes gl_cashflowitem through the registered operation plug-ins. setUp stores org
 * 100, its org tree, dimension 501 and a top-level item "01" with control strategy "2". stored()
 * writes an item as its own master with an "@"-joined longnumber, and newItem() builds an unsaved
 * row the way the edit form hands it over. The save tests cover inheriting the parent's control
 * strategy, deriving the full name, and refusing a repeated dimension, a second net profit item, a
 * notice flag without a dimension, and an assist row without a dimension. The delete tests remove
 * an unused item and keep one that the initial cash flow uses.
 */
package kd.fi.bd.opplugin;

import static kd.fi.bd.opplugin.OpTestData.messages;
import static kd.fi.bd.opplugin.OpTestData.put;
import static kd.fi.bd.opplugin.OpTestData.save;
import static kd.fi.bd.opplugin.OpTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationRunner;
import kd.bos.stub.store.EntityStore;

/** Saving and deleting gl_cashflowitem through the registered operation plug-ins. */
class CashflowItemOpTest {

    private static final String ITEM = "gl_cashflowitem";
    private static final long ORG = 100L;

    /**
     * The top-level item "01" from setUp, parent of the children built in the tests.
     */
    private DynamicObject parent;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        put("bos_org", "id", ORG, "number", "O100");
        OpTestData.orgTree(10L, ORG, 0L);
        // Dimension 501 is the only one stored, so every assist row here refers to it.
        put("bd_asstacttype", "id", 501L, "flexfield", "f0001", "name", "客户");
        // Control strategy "2" differs from newItem's default "1", which shows when a child takes
        // its parent's value.
        parent = stored("01", "经营活动", null, "type", "1", "direction", "b", "ctrlstrategy", "2");
    }

    /** A stored item of the org (its own master), under a stored parent or at the top. */
    private static DynamicObject stored(String number, String name, DynamicObject parent, Object... more) {
        // The new id doubles as masterid, and for a child the longnumber joins numbers with "@",
        // as in "01@0102".
        long id = EntityStore.nextId();
        DynamicObject row = newItem(number, name, parent, "id", id, "masterid", id, "fullname", new LocaleString(name),
                "longnumber", parent == null ? number : parent.getString("longnumber") + "@" + number);
        return EntityStore.put(ITEM, set(row, more));
    }

    /** A new item as the edit form hands it to the save. */
    private static DynamicObject newItem(String number, String name, DynamicObject parent, Object... more) {
        // The parent is reloaded by key. Defaults are type "1", direction "b" and ctrlstrategy
        // "1", and `more` is applied last so it overrides them.
        DynamicObject row = set(EntityStore.newRow(ITEM), "number", number, "name", new LocaleString(name),
                "parent", parent == null ? null : EntityStore.load(ITEM, parent.getPkValue()),
                "level", parent == null ? 1 : parent.getInt("level") + 1, "isleaf", true, "type", "1", "direction", "b",
                "createorg", ORG, "useorg", ORG, "ctrlstrategy", "1");
        return set(row, more);
    }

    private static OperationResult delete(DynamicObject item) {
        return OperationRunner.execute("delete", ITEM, new Object[] {item.getPkValue()}, null);
    }

    @Test
    void childIsStoredWithItsParentsControlStrategyAndFullName() {
        // The child is built with ctrlstrategy "1" but is expected to be stored with the parent's
        // "2".
        DynamicObject child = newItem("0101", "销售商品收到的现金", parent, "direction", "1");
        OperationResult result = save(ITEM, child);

        assertTrue(result.isSuccess(), () -> messages(result));
        DynamicObject row = EntityStore.find(ITEM, child.getPkValue());
        assertEquals("2", row.getString("ctrlstrategy"));
        // Both fullname and longnumber join parent and child with "@".
        assertEquals("经营活动@销售商品收到的现金", row.getString("fullname"));
        assertEquals("01@0101", row.getString("longnumber"));
    }

    @Test
    void saveRefusesRepeatedDimensionSecondNetProfitAndNoticeWithoutDimension() {
        DynamicObject twice = newItem("02", "筹资活动", null);
        for (int i = 0; i < 2; i++) {
            // Two assist rows point at the same dimension 501.
            twice.getDynamicObjectCollection("assistentry").addNew().set("asstypeid", EntityStore.load("bd_asstacttype", 501L));
        }
        assertEquals("核算维度重复，请检查数据。", messages(save(ITEM, twice)));

        // A chain 03, 0301 and 030101 of type "3", where 030101 is already marked as net profit,
        // so a second item with isprefit set is refused.
        DynamicObject supp = stored("03", "补充资料", null, "type", "3");
        DynamicObject supp2 = stored("0301", "净利润调节", supp, "type", "3", "level", 2);
        stored("030101", "净利润", supp2, "type", "3", "level", 3, "isprefit", true);
        DynamicObject second = newItem("030102", "净利润2", supp2, "type", "3", "isprefit", true);
        assertEquals("已存在净利润。", messages(save(ITEM, second)));

        // the harmless mistake: notice ticked on an item without a dimension
        assertEquals("当前现金流量项目没有设置核算维度，不能勾选通知单。", messages(save(ITEM, newItem("04", "投资活动", null, "notice", true))));
        // Only the four items stored directly remain (01, 03, 0301 and 030101), so none of the
        // refused saves stored a row.
        assertEquals(4, EntityStore.rows(ITEM).size());
    }

    @Test
    void topLevelItemTakesItsNewNameAsFullName() {
        DynamicObject renamed = EntityStore.load(ITEM, parent.getPkValue());
        renamed.set("name", new LocaleString("经营活动现金流量"));
        // A top-level item takes its new name as its fullname.
        assertTrue(save(ITEM, renamed).isSuccess());
        assertEquals("经营活动现金流量", EntityStore.find(ITEM, parent.getPkValue()).getString("fullname"));
    }

    @Test
    void newTopLevelItemTakesItsNameAsFullName() {
        DynamicObject item = newItem("06", "投资活动", null);
        // A new top-level item without a parent takes its name as its fullname.
        assertTrue(save(ITEM, item).isSuccess());
        assertEquals("投资活动", EntityStore.find(ITEM, item.getPkValue()).getString("fullname"));
    }

    @Test
    void unusedItemIsDeleted() {
        // Stored directly with no referencing rows, so the delete has nothing to refuse.
        DynamicObject item = stored("0102", "其他", parent);
        OperationResult result = delete(item);

        assertTrue(result.isSuccess(), () -> messages(result));
        assertNull(EntityStore.find(ITEM, item.getPkValue()));
    }

    @Test
    void itemSavedByTheOperationAndUsedInTheInitialCashFlowIsKept() {
        DynamicObject item = newItem("0102", "其他", parent);
        // Saved through the operation so that it has a key; the result is not checked here.
        save(ITEM, item);
        Object bookType = put("bd_accountbookstype", "number", "1").getPkValue();
        // The initial cash flow row refers to the item in ORG, which must block the delete.
        put("gl_initcashflow", "cashflowitem", item.getPkValue(), "org", ORG, "booktype", bookType);

        assertEquals("存在现金流量初始化。", messages(delete(item)));
        assertNotNull(EntityStore.find(ITEM, item.getPkValue()));
    }

    @Test
    void anAssistRowWithoutDimensionIsReported() {
        DynamicObject item = newItem("05", "投资活动", null);
        // The assist row has isrequire set but no dimension, which gives the empty-dimension
        // message.
        item.getDynamicObjectCollection("assistentry").addNew().set("isrequire", false);
        assertEquals("当核算维度分录中核算维度明细为空时，是否必录和是否非明细也应该为空。", messages(save(ITEM, item)));
    }
}
