/*
 * Tests the hidden repair tools on the account list. Each test builds accounts through a new
 * AccountListData, opens the list and clicks one toolbar item. It then checks the stored account
 * rows, the use-registration table read over the gl route, and the tips or notifications the list
 * showed. count and registrations read the stores directly rather than through the list, so they
 * see exactly what a repair wrote.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.AccountListData.ACCOUNT;
import static kd.fi.bd.formplugin.AccountListData.ROOT;
import static kd.fi.bd.formplugin.AccountListData.SUB;
import static kd.fi.bd.formplugin.FormTestData.tips;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.store.EntityStore;

/** The account use-range repair tools (AccountRepairPlugin on the account list). */
class AccountRepairPluginTest {

    /**
     * Toolbar items that stay invisible until the shortcut event fires. Both loops of the first
     * test walk them, and the item key is passed as the assertion message so a failure names the
     * item.
     */
    private static final String[] HIDDEN = {"repairrepeat", "cleancahce", "backuptable"};

    private AccountListData data;

    @BeforeEach
    void setUp() {
        data = new AccountListData();
    }

    /**
     * Counts stored account rows, not list rows, that have this number and were created by org. A
     * duplicate that a repair left behind shows up as 2.
     */
    private static long count(String number, long org) {
        return EntityStore.rows(ACCOUNT).stream()
                .filter(r -> number.equals(r.getString("number")) && r.getLong("createorg_id") == org).count();
    }

    private static List<String> registrations() {
        // Flattens each registration to dataid:useorgid:isassign:assignorgid, ordered by data id
        // and then use org, so the whole table can be compared with one List.of. For example,
        // account id 5 used unassigned by its own creating org reads 5:ROOT:0:0.
        return DB.query(DBRoute.of("gl"), "SELECT fdataid, fuseorgid, fisassign, fassignorgid FROM t_bd_accountusereg ORDER BY fdataid, fuseorgid",
                new Object[0], rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getLong(1) + ":" + rs.getLong(2) + ":" + rs.getString(3) + ":" + rs.getLong(4));
                    }
                    return rows;
                });
    }

    @Test
    void shiftMShowsTheToolsAndFixuseregResetsTheFlagsOfSelfCreatedRegistrations() {
        long a1001 = data.account("1001", null).getLong("id");
        AccountListData.use(a1001, SUB, ROOT);
        ListView list = AccountListData.openList();
        for (String item : HIDDEN) {
            assertFalse(list.isVisible(item), item);
        }

        // The shortcut event comes before the item click. The hidden items are expected to be
        // visible only after it, and the first client action must be setShortCuts.
        list.fireCustomEvent("", "shortCuts", "[16,77]");
        list.fireItemClick("fixusereg");

        for (String item : HIDDEN) {
            assertTrue(list.isVisible(item), item);
        }
        assertEquals("setShortCuts", list.getClientActions().get(0).keySet().iterator().next());
        // After fixusereg the creating org's own registration has isassign 0 and assign org 0,
        // while SUB's keeps 1 with ROOT as assigner. The ORDER BY puts the ROOT row first.
        assertEquals(List.of(a1001 + ":" + ROOT + ":0:0", a1001 + ":" + SUB + ":1:" + ROOT), registrations());
    }

    @Test
    void repairrepeatLeavesOneLatestAccountPerNumberInAnOrg() {
        DynamicObject first = data.account("1001", null);
        // A second 1001 in ROOT, linked to the first through masterid. 1002 stays single as a
        // control that the repair must not touch.
        long second = data.account("1001", null, ROOT, null, null, "masterid", first.getPkValue()).getLong("id");
        data.account("1002", null);
        ListView list = AccountListData.openList();

        list.fireItemClick("repairrepeat");

        assertEquals(1, count("1001", ROOT));
        assertEquals(1, count("1002", ROOT));
        assertEquals(2, registrations().size());
        assertEquals("fix success", list.getNotifications().get(0).getMessage());
        // The check does not depend on which of the two 1001 rows was removed. Together with the
        // count of 1, exactly one of them is gone.
        assertTrue(EntityStore.find(ACCOUNT, first.getPkValue()) == null || EntityStore.find(ACCOUNT, second) == null);
    }

    @Test
    void anOrgScopedRepairWithTheRootOrgSelectedDoesNothing() {
        data.account("1001", null);
        data.account("1001", null);
        data.account("2001", null, SUB, null, null);
        data.account("2001", null, SUB, null, null);
        ListView list = AccountListData.openList();

        // With no org searched, fixdata2 still tips success but leaves both pairs of duplicates in
        // place.
        list.fireItemClick("fixdata2");
        assertEquals(2, count("1001", ROOT));
        assertEquals(2, count("2001", SUB));

        // Once SUB is searched, the same item removes one 2001 in SUB while ROOT's 1001 pair stays
        // untouched. Each run adds one success tip.
        FormTestData.search(list, SUB, null);
        list.fireItemClick("fixdata2");
        assertEquals(2, count("1001", ROOT));
        assertEquals(1, count("2001", SUB));
        assertEquals(List.of("success", "success"), tips(list));
    }

    @Test
    void backuptableCopiesTheAccountRowsIntoADatedTable() {
        data.account("1001", null);
        ListView list = AccountListData.openList();

        list.fireItemClick("backuptable");

        assertEquals(List.of("success"), tips(list));
        // The backup table is found by its name prefix only. The underscore is escaped so LIKE
        // matches it literally rather than as a one-character wildcard, and exactly one such table
        // must exist.
        assertEquals(Long.valueOf(1L), DB.query(DBRoute.of("gl"), "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE LOWER(TABLE_NAME) LIKE 't_bd_account\\_2%' ESCAPE '\\'", new Object[0], rs -> rs.next() ? rs.getLong(1) : 0L));
    }
}
