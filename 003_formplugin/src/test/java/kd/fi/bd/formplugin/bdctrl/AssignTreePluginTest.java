/*
 * Searches the org tree of the assign form and of bd_v_assign_query_new after East has been
 * checked by hand, and reads the checked, expanded and focused nodes.
 */
package kd.fi.bd.formplugin.bdctrl;

import static kd.fi.bd.formplugin.bdctrl.AssignFixture.HEAD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.form.FormView;

/**
 * Searching orgs in the org tree of the assign form and of the assigned-data query (AssignTreePlugin,
 * AssignTreeQueryPlugin).
 */
class AssignTreePluginTest {

    private AssignFixture data;

    @BeforeEach
    void setUp() {
        data = new AssignFixture();
    }

    private static TreeView search(FormView view, String text) {
        TreeView tree = view.getControl("treeviewap");
        // East is checked before each search, so each test can see whether the search keeps it.
        view.fireTreeNodeCheck("treeviewap", "", String.valueOf(AssignFixture.EAST), true);
        view.fireSearch("searchap_tree", text, null);
        return tree;
    }

    @Test
    void salesIsFoundUnderEastWhichIsExpandedAndSalesChecked() {
        TreeView tree = search(AssignPluginTest.openAssign(data.a1001, data.a100101), "Sales");

        // In the assign form, Head (100) is checked as well, listed above East (101), and the hit
        // Sales (103) is added.
        assertEquals(List.of("100", "101", "103"), tree.getTreeState().getCheckedNodeIds());
        assertTrue(tree.getExpandedNodeIds().containsAll(List.of("101", "103")));
        assertEquals("103", tree.getTreeState().getFocusNodeId());
    }

    @Test
    void aBlankSearchIsRefusedAndKeepsTheCheckedOrgs() {
        FormView view = AssignPluginTest.openAssign(data.a1001, data.a100101);
        // A single space counts as blank, so the search is refused.
        TreeView tree = search(view, " ");

        assertEquals("请输入查询关键字", view.getNotifications().get(0).getMessage());
        // The checked nodes are unchanged from the check of East, which also checked Head.
        assertEquals(List.of("101", "100"), tree.getTreeState().getCheckedNodeIds());
    }

    @Test
    void theQueryTreeChecksTheHitOnlyAndKeepsTheOrgsCheckedByHand() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_v_assign_query_new");
        p.setCustomParam("entityNumber", "bd_accountview");
        p.setCustomParam("useOrgId", HEAD);
        TreeView tree = search(FormRunner.open(p), "Sales");

        // Here Head is not checked; only East, which was checked by hand, and the hit Sales are.
        assertEquals(List.of("101", "103"), tree.getTreeState().getCheckedNodeIds());
    }
}
