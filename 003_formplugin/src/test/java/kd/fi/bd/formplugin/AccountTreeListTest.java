/*
 * Tests the account tree list. Each test builds accounts and tables through AccountListData and
 * opens the list. It then drives the list through toolbar items, operations, tree node selection
 * and closed callbacks, and checks the rows shown, the forms opened, the stored accounts and the
 * tips. numbers reads the list's current rows sorted by number, so the order of loading does not
 * matter. The list, the new-account form and the version list are all expected to narrow to the
 * org's default account table.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.AccountListData.ACCOUNT;
import static kd.fi.bd.formplugin.AccountListData.ROOT;
import static kd.fi.bd.formplugin.FormTestData.tips;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityStore;

/** The account list (AccountTreeList on bd_accountview_list and the version list). */
class AccountTreeListTest {

    /**
     * Id of the tree's root node, which must be the current node right after the list opens.
     */
    private static final String ROOT_NODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private AccountListData data;

    @BeforeEach
    void setUp() {
        data = new AccountListData();
    }

    static List<String> numbers(ListView list) {
        return list.getListRows().stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void theOrgsTablesFillTheComboAndFilterTheTreeAndTheList() {
        data.account("1001", null);
        // 1002 gets this date as its fifth argument and 2001 belongs to table t2, and neither of
        // them may appear in the list, which shows only 1001.
        data.account("1002", null, ROOT, null, FormTestData.date("2024-01-01"));
        data.account("2001", null, ROOT, null, null, "accounttable", data.t2);

        ListView list = AccountListData.openList();

        CommonFilterColumn tables = AccountListData.tableColumn(list);
        // The combo lists the org's tables t1 then t2 by id, and t1 is the default.
        assertEquals(List.of(String.valueOf(data.t1), String.valueOf(data.t2)),
                tables.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(String.valueOf(data.t1), tables.getDefaultValue());
        TreeListModel tree = list.getTreeListView().getTreeModel();
        assertEquals(ROOT_NODE, tree.getCurrentNodeId());
        // Each tree filter restricts accounttableid to the default table t1.
        for (QFilter f : tree.getTreeFilter()) {
            assertEquals("accounttableid", f.getProperty());
            assertEquals(data.t1, f.getValue());
        }
        assertEquals(List.of("1001"), numbers(list));
    }

    @Test
    void versioningOpensTheVersionEditAndTheVersionListOfTheSelectedNumbers() {
        DynamicObject a1001 = data.account("1001", null, ROOT, null, FormTestData.date("2024-01-01"));
        // current is linked to a1001 through masterid, so the version list opened for number 1001
        // must show both rows.
        DynamicObject current = data.account("1001", null, ROOT, FormTestData.date("2024-01-01"), null, "masterid", a1001.getPkValue());
        data.account("1002", null);
        ListView list = AccountListData.openList();
        list.selectRows(current.getPkValue());

        list.fireItemClick("versioned");
        list.fireItemClick("versionlist");

        // Shown forms are recorded in click order: the version edit first, then the version list.
        FormShowParameter edit = list.getShownForms().get(0);
        assertEquals(ACCOUNT, edit.getFormId());
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        assertEquals(Boolean.TRUE, edit.getCustomParam("isversion"));
        ListShowParameter versions = (ListShowParameter) list.getShownForms().get(1);
        assertEquals("bd_accountversion", versions.getBillFormId());
        assertEquals("1001", versions.getCustomParam("versionlistfilters"));
        assertEquals(List.of("1001", "1001"), numbers((ListView) list.getShownViews().get(1)));

        // Closing the version edit with the isversion callback clears the list's selection.
        list.fireClosedCallBack("isversion", null);
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    void deletingTheOnlyChildMakesItsParentALeaf() {
        // The parent starts as non-leaf with control level 2. Deleting its only child must reset
        // it to a leaf with level 1.
        DynamicObject a1001 = data.account("1001", null, ROOT, null, null, "isleaf", false, "orgcontrollevel", "2");
        DynamicObject child = data.account("1001.01", a1001);
        ListView list = AccountListData.openList();
        list.selectRows(child.getPkValue());

        assertTrue(list.invokeOperation("delete").isSuccess());

        assertEquals(null, EntityStore.find(ACCOUNT, child.getPkValue()));
        DynamicObject parent = EntityStore.find(ACCOUNT, a1001.getPkValue());
        assertTrue(parent.getBoolean("isleaf"));
        assertEquals("1", parent.getString("orgcontrollevel"));
        // parentAcctsSet must not be left in the page cache once the delete finishes.
        assertEquals(null, list.getPageCache().get("parentAcctsSet"));
    }

    @Test
    void clearingTheCacheRebuildsTheOrgsUseRangeAndSaysSo() {
        DynamicObject a1001 = data.account("1001", null);
        ListView list = AccountListData.openList();
        // t_bd_account_u is emptied directly, so the root org's row can only come back through the
        // cache clear.
        DB.execute(DBRoute.of("gl"), "DELETE FROM t_bd_account_u");

        list.fireItemClick("v_clearcache");

        assertEquals(List.of("清除缓存完成。"), tips(list));
        assertEquals(List.of(a1001.getLong("id")), DB.query(DBRoute.of("gl"), "SELECT fdataid FROM t_bd_account_u WHERE fuseorgid = ?",
                new Object[] {ROOT}, rs -> {
                    List<Long> ids = new java.util.ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                }));
    }

    @Test
    void newNeedsADetailTypeAndATableAndVersioningNeedsARow() {
        ListView list = AccountListData.openList();
        TreeView tree = list.getControl("treeview");
        // A selected type node marked as a parent makes new fail with the tip asking for a detail
        // account type.
        tree.getTreeState().getSelectedNodes().add(Map.of("id", String.valueOf(data.type), "isParent", true));

        assertFalse(list.invokeOperation("new").isSuccess());
        // versioned with no row selected adds the second tip and opens no form.
        list.fireItemClick("versioned");
        assertEquals(List.of("请选择明细科目类型", "请选择要执行的数据"), tips(list));
        assertTrue(list.getShownForms().isEmpty());

        // The same list opened in lookup mode with the root org searched refuses new, this time
        // with a tip asking for an account table.
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setFormId(AccountListData.LIST);
        lookUp.setBillFormId(ACCOUNT);
        lookUp.setLookUp(true);
        ListView f7 = FormRunner.open(lookUp);
        FormTestData.search(f7, ROOT, null);
        assertFalse(f7.invokeOperation("new").isSuccess());
        assertEquals(List.of("请选择科目表"), tips(f7));
    }

    @Test
    void enableAllEnablesTheSelectedAccounts() {
        // The account starts disabled, with enable set to 0. enable_all must store 1 and show one
        // tip.
        DynamicObject a1001 = data.account("1001", null, ROOT, null, null, "enable", "0");
        ListView list = AccountListData.openList();
        list.selectRows(a1001.getPkValue());

        list.invokeOperation("enable_all");

        assertEquals("1", EntityStore.find(ACCOUNT, a1001.getPkValue()).getString("enable"));
        assertEquals(List.of("启用成功"), tips(list));
    }

    @Test
    void aNewAccountFromTheListIsTheListOrgsAndFindsItsParentByNumber() {
        DynamicObject a1001 = data.account("1001", null);
        ListView list = AccountListData.openList();
        ((TreeView) list.getControl("treeview")).getTreeState().getSelectedNodes().add(Map.of("id", String.valueOf(data.type), "isParent", false));
        list.selectRows(a1001.getPkValue());
        list.invokeOperation("new");
        BaseView account = list.getShownViews().get(0);

        // Typing 1001.01 is enough for the new account to find 1001 as its parent and take level
        // 2. Its creating org is the list's org, ROOT.
        account.getModel().setValue("number", "1001.01");

        assertEquals(ROOT, ((DynamicObject) account.getModel().getValue("createorg")).getPkValue());
        assertEquals(a1001.getPkValue(), ((DynamicObject) account.getModel().getValue("parent")).getPkValue());
        assertEquals(2, account.getModel().getValue("level"));
    }
}
