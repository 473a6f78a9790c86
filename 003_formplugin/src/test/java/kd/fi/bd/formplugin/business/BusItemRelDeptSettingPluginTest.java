/*
 * Drives the setting form that relates business items to orgs. The form is opened with item ids as
 * strings and the org; it shows the items in a label, the admin org tree and an entry of related
 * orgs, and on save it rewrites bd_busitemreldept. Each test resets the store through
 * BusItemFixture.setUp before building the org tree.
 */
package kd.fi.bd.formplugin.business;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.business.BusItemFixture.ORG;
import static kd.fi.bd.formplugin.business.BusItemFixture.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.formplugin.FormTestData;

class BusItemRelDeptSettingPluginTest {

    /** Orgs 100 > 101, 102, 103, 104 in the admin org view (1); org 999 is outside it. */
    private static void orgs() {
        put("bos_org_viewschema", "id", 1L, "number", "01", "name", "Admin", "treetype", "01", "isdefault", true);
        for (long org : new long[] {ORG, 101L, 102L, 103L, 104L, 999L}) {
            put("bos_org", "id", org, "number", "O" + org, "name", "Org " + org, "enable", "1");
        }
        // The array holds pairs of org and parent, with 0 marking the root; 999 is left out, so it
        // is not in the tree.
        FormTestData.orgTree(1L, new long[] {ORG, 0L, 101L, ORG, 102L, ORG, 103L, ORG, 104L, ORG}, "isfreeze", "0");
    }

    private static BaseView open(List<String> busItems) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bd_busitemreldept_setting");
        parameter.setCustomParam("busitems", busItems);
        // The org is passed as a string, like the item ids.
        parameter.setCustomParam("org", String.valueOf(ORG));
        return FormRunner.open(parameter);
    }

    @Test
    void twoItemsWithThreeSubItemsAndFourOrgsGiveTwentyRelations() {
        long item01 = BusItemFixture.setUp();
        long item02 = item("02", "Office", null, false);
        item("01.01", "Taxi", item01, true);
        long item0102 = item("01.02", "Hotel", item01, true);
        long item0201 = item("02.01", "Paper", item02, true);
        orgs();
        put("bd_busitemreldept", "businessitem", item01, "relorg", 101L);
        put("bd_busitemreldept", "businessitem", item0201, "relorg", 104L);
        put("bd_busitemreldept", "businessitem", item0102, "relorg", 999L);
        // Only items 01 and 02 are opened, and the label lists just those two.
        BaseView view = open(List.of(String.valueOf(item01), String.valueOf(item02)));

        assertEquals(" (01)Travel; (02)Office; ", ((Label) view.getControl("busitemslabel")).getText());
        TreeView tree = view.getControl("tree_allorg");
        // Five nodes: 100 and its four children, without 999.
        assertEquals(5, tree.getNodes().size());
        // Only item 01's own relation, to 101, is shown; the sub-items' relations to 104 and 999
        // are not.
        assertEquals(List.of("101"), tree.getTreeState().getCheckedNodeIds());
        assertEquals(1, view.getModel().getEntryRowCount("orgrelate"));

        for (long org : new long[] {101L, 102L, 103L, ORG}) {
            tree.getTreeState().getSelectedNodes().add(Map.of("id", String.valueOf(org)));
        }
        view.fireClick("btn_add");
        // 101 was already a row, so adding 101, 102, 103 and 100 adds three rows and gives four.
        assertEquals(4, view.getModel().getEntryRowCount("orgrelate"));
        view.fireItemClick("toolbar", "bar_save");

        List<DynamicObject> rels = EntityStore.rows("bd_busitemreldept");
        // The 21 rows are 5 items (01, 02 and three sub-items) times 4 orgs, which gives 20, plus
        // the 01.02 relation to 999, which lies outside the tree and is kept. 104 is not among the
        // orgs, so that relation is gone.
        assertEquals(21, rels.size());
        assertTrue(rels.stream().anyMatch(r -> r.getLong("relorg_id") == 999L));
        Set<Long> orgs = rels.stream().map(r -> r.getLong("relorg_id")).collect(Collectors.toSet());
        assertEquals(Set.of(ORG, 101L, 102L, 103L, 999L), orgs);
        assertEquals(5, rels.stream().map(r -> r.getLong("businessitem_id")).distinct().count());
        assertEquals("保存成功", view.getNotifications().get(0).getMessage());
    }

    /** A department row deleted before saving is no longer related. */
    @Test
    void deletedRowIsNotRelatedOnSave() {
        long item01 = BusItemFixture.setUp();
        orgs();
        put("bd_busitemreldept", "businessitem", item01, "relorg", 101L);
        put("bd_busitemreldept", "businessitem", item01, "relorg", 102L);
        BaseView view = open(List.of(String.valueOf(item01)));

        // Row 1 is the second row, the relation to 102.
        view.fireEntryRowClick("orgrelate", 1);
        view.fireClick("btn_del");
        view.fireItemClick("toolbar", "bar_save");

        assertEquals(List.of(101L), EntityStore.rows("bd_busitemreldept").stream().map(r -> r.getLong("relorg_id")).collect(Collectors.toList()));
    }
}
