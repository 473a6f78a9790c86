/*
 * Drives the account list, searched with Head as the use org, through its assign operation and its
 * assign-query toolbar item, and checks the notifications and which form each one opens. Each test
 * starts from a fresh AssignFixture and a newly opened list, so no selection or notification
 * carries over between tests.
 */
package kd.fi.bd.formplugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.list.ListView;
import kd.fi.bd.formplugin.FormTestData;

/** The assign checks and dialogs of the account list (AccountTreeListPlugin). */
class AccountTreeListPluginTest {

    private AssignFixture data;
    private ListView list;

    @BeforeEach
    void setUp() {
        // Runs before the list opens, so the list sees the fixture's orgs and accounts.
        data = new AssignFixture();
        list = FormRunner.open("bd_accountview_list");
        // the user searches the list with Head as the use org
        FormTestData.search(list, AssignFixture.HEAD, null);
    }

    @Test
    void assignNeedsTheLeafAndOpensTheAssignFormWithTheSelection() {
        list.selectRows(data.a1001.getPkValue());
        // With only the non-leaf 1001 selected, the operation fails and its notification names
        // 1001.
        assertFalse(list.invokeOperation("v_assign").isSuccess());
        assertEquals("分配科目要包含到明细科目，当前科目1001未包含明细科目", list.getNotifications().get(0).getMessage());
        assertTrue(list.getShownForms().isEmpty());

        list.selectRows(data.a1001.getPkValue(), data.a100101.getPkValue());
        list.invokeOperation("v_assign");
        FormShowParameter assign = list.getShownForms().get(0);
        assertEquals("bd_v_assign_new", assign.getFormId());
        // Compared as sets, so the order in which the ids are passed on does not matter.
        assertEquals(Set.of(data.a1001.getPkValue(), data.a100101.getPkValue()),
                new HashSet<>((List<?>) assign.getCustomParam("ids")));
        // The cast selects the Object overload, so the parameter must be a Long equal to 100; an
        // Integer would not match.
        assertEquals((Object) AssignFixture.HEAD, assign.getCustomParam("useOrgId"));
        assertEquals("bd_accountview", assign.getCustomParam("entityNumber"));
    }

    @Test
    void anAssignQueryWithNothingSelectedAsksForData() {
        // With no row selected, the item click is refused and returns false, and nothing is
        // opened.
        assertFalse(list.fireItemClick("bar_assign_search"));
        assertEquals("请选择要执行的数据", list.getNotifications().get(0).getMessage());
        assertTrue(list.getShownForms().isEmpty());
    }
}
