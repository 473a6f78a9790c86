/*
 * Tests the account type form. setUp resets EntityStore and stores table T1 and, under it, a
 * top-level leaf type 02 with accounttype 1 and classify 3. The first test opens a child from the
 * type list, with the tree parent passed as a custom parameter. It checks the inherited type,
 * classify and classify options, saves, and then checks the leaf flags and the list's tree filter.
 * The second test checks how the type sets the classify options and that type and table are locked
 * once an account uses the type.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.FormTestData.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityStore;

/** The account type form (AccountTypeEdit) and its save (AccountTypeSaveValidator). */
class AccountTypeEditTest {

    private static final String TYPE = "bd_accounttype";

    private Object table;
    private Object parent;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        table = put("bd_accounttable", "number", "T1").getPkValue();
        parent = put(TYPE, "number", "02", "name", "负债", "accounttype", "1", "classify", "3", "level", 1,
                "isleaf", true, "accounttableid", table).getPkValue();
    }

    /**
     * Values offered by the classify combo. In these tests type 0 offers 1 and 2, and type 1
     * offers 3 and 4.
     */
    private static List<String> classifyOptions(BaseView view) {
        return ((ComboEdit) view.getControl("classify")).getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toList());
    }

    @Test
    void childTypeTakesItsParentsTypeAndTheParentBecomesNonLeaf() {
        ListView list = FormRunner.open("bd_accounttype_list");
        // The list's table comes from its page cache under accTableId. The child's table and the
        // tree filter are both expected to match it.
        list.getPageCache().put("accTableId", String.valueOf(table));
        BillShowParameter p = new BillShowParameter();
        p.setFormId(TYPE);
        p.setStatus(OperationStatus.ADDNEW);
        // The parent id is passed in a map under value.
        p.setCustomParam("tree_parent_id", Map.of("value", parent));
        list.showForm(p);
        BaseView view = list.getShownViews().get(0);
        assertEquals("1", view.getModel().getValue("accounttype"));
        assertEquals("3", view.getModel().getValue("classify"));
        assertEquals(List.of("3", "4"), classifyOptions(view));

        view.getModel().setValue("number", "0201");
        view.getModel().setValue("name", "流动负债");
        view.getModel().setValue("level", 2);
        view.getModel().setValue("parent", parent);
        // The message supplier prints the operation results only when the save fails.
        assertTrue(view.invokeOperation("save").isSuccess(), () -> view.getOperationResults().toString());
        DynamicObject child = EntityStore.find(TYPE, view.getModel().getValue("id"));
        assertEquals(List.of("1", "3", table), List.of(child.getString("accounttype"), child.getString("classify"),
                child.getDynamicObject("accounttableid").getPkValue()));
        // Saving a child makes the stored parent a non-leaf, while the child itself is stored as a
        // leaf.
        assertFalse(EntityStore.find(TYPE, parent).getBoolean("isleaf"));
        assertTrue(child.getBoolean("isleaf"));
        List<QFilter> treeFilter = list.getTreeListView().getTreeModel().getTreeFilter();
        // The tree's first filter restricts it to the cached table. The two filters are compared
        // through their string form.
        assertEquals(new QFilter("accounttableid", "=", table).toString(), treeFilter.get(0).toString());
    }

    @Test
    void typeSetsTheClassifyOptionsAndIsLockedOnceAccountsUseIt() {
        BaseView view = FormRunner.open(TYPE);
        // Setting type 0 offers classify 1 and 2 and selects 1.
        view.getModel().setValue("accounttype", "0");
        assertEquals(List.of("1", "2"), classifyOptions(view));
        assertEquals("1", String.valueOf(view.getModel().getValue("classify")));

        // An account referencing the parent type puts the type in use, so the form opened on it
        // disables both type and table.
        put("bd_accountview", "number", "2001", "accounttype", parent);
        BaseView used = FormRunner.open(TYPE, parent);
        assertFalse(used.isEnabled("accounttype"));
        assertFalse(used.isEnabled("accounttableid"));
    }
}
