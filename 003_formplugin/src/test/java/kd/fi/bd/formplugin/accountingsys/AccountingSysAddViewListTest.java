/*
 * Opens the view-scheme picker list of accounting system S and checks deletion. Besides main view
 * V1, S has a plain view V2 with its own org tree, and an account book references S. Clicking
 * delete with nothing selected throws. With both views selected, V1 is kept with a notification,
 * while V2's scheme, org view and org structure rows are all removed.
 */
package kd.fi.bd.formplugin.accountingsys;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.accountingsys.AccSysFixture.C;
import static kd.fi.bd.formplugin.accountingsys.AccSysFixture.R;
import static kd.fi.bd.formplugin.accountingsys.AccSysFixture.V1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.formplugin.FormTestData;

class AccountingSysAddViewListTest {

    /**
     * Id of the second, non-main view scheme.
     */
    private static final long V2 = 600L;

    @Test
    void deletingRemovesAPlainViewAndKeepsAMainViewABookUses() {
        long sys = AccSysFixture.setUp();
        AccSysFixture.view(V2, "V2", false, sys);
        FormTestData.orgTree(V2, new long[] {C, 0L});
        put("gl_accountbook", "org", R, "accountingsys", sys);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bd_accountingaddviewf7");
        parameter.setBillFormId("bd_accountingsysviewsch");
        parameter.setCustomParam("accsysid", sys);
        ListView list = FormRunner.open(parameter);
        // No rows are selected yet, so the click must fail with a business exception before any
        // data changes.
        assertThrows(KDBizException.class, () -> list.fireClick("clickdelete"));

        list.selectRows(V1, V2);
        list.fireClick("clickdelete");

        assertEquals("V1 视图存在核算体系的引用，不允许删除", list.getNotifications().get(0).getMessage());
        assertNotNull(EntityStore.find("bd_accountingsysviewsch", V1));
        assertEquals(null, EntityStore.find("bd_accountingsysviewsch", V2));
        assertEquals(null, EntityStore.find("bos_org_viewschema", V2));
        assertTrue(EntityStore.rows("bos_org_structure").stream().noneMatch(r -> r.getLong("view_id") == V2));
        // Only V1's two structure rows remain, root R and child C.
        assertEquals(2, EntityStore.rows("bos_org_structure").size());
    }
}
