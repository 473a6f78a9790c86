/*
 * Exercises the accounting system edit form on the fixture's orgs R, C and B and main view V1.
 * Choosing a view scheme and clicking an org in the org tree caches that tree as JSON under
 * "treenode" in the page cache. Business orgs are added through a closed callback, and a save
 * rewrites bizorgentry as business org / accounting org pairs. Other tests cover reopening a saved
 * system, clearing the view, refusing a second legal system and keeping a business org whose books
 * are in use.
 */
package kd.fi.bd.formplugin.accountingsys;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.FormTestData.set;
import static kd.fi.bd.formplugin.accountingsys.AccSysFixture.B;
import static kd.fi.bd.formplugin.accountingsys.AccSysFixture.C;
import static kd.fi.bd.formplugin.accountingsys.AccSysFixture.R;
import static kd.fi.bd.formplugin.accountingsys.AccSysFixture.V1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.stub.store.EntityStore;

class AccountingSysEditTest {

    /**
     * Id of system S, recreated by setUp for each test.
     */
    private long sys;

    @BeforeEach
    void setUp() {
        sys = AccSysFixture.setUp();
    }

    /** A new system whose user picked view scheme V1 and clicked leaf org C. */
    private static BaseView newSystemOnC() {
        BaseView view = FormRunner.open("bd_accountingsys");
        view.getModel().setValue("number", "S2");
        view.getModel().setValue("acctviewschema", V1);
        view.fireTreeNodeClick("orgtree", String.valueOf(R), String.valueOf(C));
        return view;
    }

    @Test
    void pickingAViewLoadsItsOrgTreeAndSavingRebuildsTheBusinessOrgs() {
        BaseView view = newSystemOnC();
        // The cached tree is read back to check the node data of C: it sits under the root at
        // level "2", and its full name joins R and C with an underscore.
        TreeNode root = SerializationUtils.fromJsonString(view.getPageCache().get("treenode"), TreeNode.class);
        Map<?, ?> child = (Map<?, ?>) root.getChildren().get(0).getData();
        assertEquals(String.valueOf(C), root.getChildren().get(0).getId());
        assertEquals("2", child.get("level"));
        assertEquals("R_C", child.get("fullname"));

        // addbizorg opens the picker, and the closed callback then hands back B as if the user had
        // picked it.
        view.fireClick("addbizorg");
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(B));
        view.fireClosedCallBack("bizorg", picked);
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject saved = EntityStore.find("bd_accountingsys", view.getModel().getValue("id"));
        Set<String> rows = saved.getDynamicObjectCollection("bizorgentry").stream()
                .map(r -> r.getLong("bizorg_id") + "@" + r.getLong("bizacctorg_id")).collect(Collectors.toSet());
        // Each row is encoded as business org @ accounting org. C maps to itself, and the added B
        // is attached to the clicked accounting org C.
        assertEquals(Set.of(C + "@" + C, B + "@" + C), rows);
    }

    @Test
    void aSavedSystemReopensOnItsMainViewsOrgTreeAndKeepsItsBusinessOrgs() {
        BaseView view = FormRunner.open("bd_accountingsys", sys);
        view.fireTreeNodeClick("orgtree", String.valueOf(R), String.valueOf(C));
        view.invokeOperation("save");

        // Reopening and saving a second time must still leave C mapped to itself, with no other
        // pair.
        BaseView again = FormRunner.open("bd_accountingsys", sys);
        again.fireTreeNodeClick("orgtree", String.valueOf(R), String.valueOf(C));
        again.invokeOperation("save");

        assertEquals(String.valueOf(C), SerializationUtils.fromJsonString(again.getPageCache().get("treenode"), TreeNode.class)
                .getChildren().get(0).getId());
        assertEquals(Set.of(C + "@" + C), EntityStore.find("bd_accountingsys", sys).getDynamicObjectCollection("bizorgentry").stream()
                .map(r -> r.getLong("bizorg_id") + "@" + r.getLong("bizacctorg_id")).collect(Collectors.toSet()));
    }

    @Test
    void clearingTheViewKeepsTheRootOrgsBusinessOrgs() {
        // A business org row under the root org is added straight to the stored system before the
        // form loads it.
        long root = OrgUnitServiceHelper.getRootOrgId();
        set(EntityStore.find("bd_accountingsys", sys).getDynamicObjectCollection("bizorgentry").addNew(), "bizorg_id", B,
                "bizacctorg_id", root);
        BaseView view = FormRunner.open("bd_accountingsys", sys);

        // Returning 0 from the view picker clears the view scheme.
        view.fireClosedCallBack("acctviewschema", 0L);
        assertTrue(view.invokeOperation("save").isSuccess());

        assertTrue(EntityStore.find("bd_accountingsys", sys).getDynamicObjectCollection("bizorgentry").stream()
                .anyMatch(r -> r.getLong("bizorg_id") == B && r.getLong("bizacctorg_id") == root));
    }

    @Test
    void aSecondLegalSystemIsNotSaved() {
        // Marking stored S as legal makes the new system a second legal one.
        EntityStore.find("bd_accountingsys", sys).set("islegal", true);
        BaseView view = newSystemOnC();
        view.getModel().setValue("islegal", true);

        // fireItemClick returns false because the save is stopped.
        assertFalse(view.fireItemClick("bar_save"));

        assertEquals("一个数据中心只能存在一个法人核算体系。", view.getNotifications().get(0).getMessage());
        // The new system's id is not in the store, so nothing was written.
        assertNull(EntityStore.find("bd_accountingsys", view.getModel().getValue("id")));
    }

    @Test
    void aBusinessOrgWhoseBooksAreInUseIsKept() {
        BaseView view = newSystemOnC();
        // An asset book of C is linked through a general ledger book of this system, so C's books
        // count as in use.
        long book = (Long) put("fa_assetbook", "org", C).getPkValue();
        DynamicObject glBook = set(EntityStore.newRow("gl_accountbook"), "org", C, "accountingsys", view.getModel().getValue("id"));
        glBook.getDynamicObjectCollection("assetbook").addNew().set("fbasedataid_id", book);
        EntityStore.put("gl_accountbook", glBook);

        view.fireClick("delbizorg");

        assertEquals("请先删除会计账簿中关联数据", view.getMessages().get(0).getMessage());
        // The single business org row is still there after delbizorg is refused.
        assertEquals(1, view.getModel().getEntryEntity("vbizorgentry").size());
    }
}
