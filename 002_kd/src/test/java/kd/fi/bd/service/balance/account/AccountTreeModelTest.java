/*
 * Tests AccountTreeModel against an in-memory entity store. setUp stores one period ending
 * 2024-03-31 and five account versions of table 9 with their use orgs. Each test builds a model
 * for orgs 1 and 2 and checks which account rows and map entries it yields.
 */
package kd.fi.bd.service.balance.account;

import static kd.fi.bd.TestRows.date;
import static kd.fi.bd.TestRows.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.service.balance.QueryParam;

class AccountTreeModelTest {

    private static final long TABLE = 9L, MARCH = 202403L;
    private static final Long[] ORGS = {1L, 2L};

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        put("bd_period", "id", MARCH, "enddate", date("2024-03-31"));
        account(11L, 11L, "1001", "1001", 0L, "2020-01-01", "2999-12-31", "1", 1L, 2L);
        // Master 21 has two versions: 21 ends before the period end and 22 starts before it, so
        // only 22 is expected.
        account(21L, 21L, "100101", "1001_100101", 11L, "2020-01-01", "2024-01-31", "1", 1L);
        account(22L, 21L, "100101", "1001_100101", 11L, "2024-02-01", "2999-12-31", "1", 1L);
        // Starts after the period end, so it appears in no expected row.
        account(31L, 31L, "1002", "1002", 0L, "2024-06-01", "2999-12-31", "1", 1L, 2L);
        // Strategy 5 with no use-org rows, yet the expected rows list it for both orgs.
        account(41L, 41L, "6001", "6001", 0L, "2020-01-01", "2999-12-31", "5");
    }

    /** An account version of the table, used by the given orgs. */
    private static void account(long id, long masterId, String number, String longNumber, long parent, String start,
            String end, String ctrlStrategy, Long... useOrgs) {
        put("bd_accountview", "id", id, "masterid", masterId, "number", number, "longnumber", longNumber, "parent_id", parent,
                "accounttable_id", TABLE, "startdate", date(start), "enddate", date(end), "ctrlstrategy", ctrlStrategy,
                "status", "C");
        for (Long org : useOrgs) {
            DB.update(DBRoute.of("fi"), "INSERT INTO t_bd_account_u (fdataid, fuseorgid) VALUES (?, ?)", new Object[] {id, org});
        }
    }

    @Test
    void oneRowPerAccountVersionInEffectAtPeriodEndPerOrg() {
        AccountTreeModel model = new AccountTreeModel(ORGS, TABLE, MARCH, new QueryParam(null, false, false));

        Set<String> rows = model.getAccountTreeData().stream().map(Arrays::toString).collect(Collectors.toCollection(TreeSet::new));
        // Each row prints as account id, master id, parent id (null where the parent is 0) and org
        // id.
        assertEquals(new TreeSet<>(Arrays.asList("[11, 11, null, 1]", "[11, 11, null, 2]", "[22, 21, 11, 1]",
                "[41, 41, null, 1]", "[41, 41, null, 2]")), rows);
        // The key takes org 1 and master 21, and finds version 22 with parent 11.
        assertEquals(11L, model.toMap().get(new AccountTreeModel.OrgAccMidKey(1L, 21L)).getParentAccId());
    }

    @Test
    void noParamOrUnknownPeriodLoadsNothing() {
        AccountTreeModel none = new AccountTreeModel(ORGS, TABLE, MARCH, null);
        // With no query param the data stays null rather than empty.
        assertNull(none.getAccountTreeData());
        assertTrue(none.toMap().isEmpty());

        // Period 1 has no stored row and gives an empty list, not null.
        assertTrue(new AccountTreeModel(ORGS, TABLE, 1L, new QueryParam(null, false, false)).getAccountTreeData().isEmpty());
    }
}
