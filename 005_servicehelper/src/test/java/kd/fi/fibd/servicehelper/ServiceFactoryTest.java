/*
 * Runs upgrade services fetched by name from ServiceFactory against a store that setUp reduces to
 * an org tree: a default view schema and root org 7 in it. The count helper reads single numbers
 * from the fi and sys databases, and before calls the before-SQL hook with fixed arguments. Each
 * preset test runs a service twice, checking the data written by the first run and the skip log of
 * the second; the last test checks the lookup itself.
 */
package kd.fi.fibd.servicehelper;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.stub.store.EntityStore;

/** The host runs the upgrade services by name through the factory, on an empty database. */
class ServiceFactoryTest {

    /**
     * The root org of the view set up below; every preset account must name it as creating org.
     */
    private static final long ROOT_ORG = 7L;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        DynamicObject view = EntityStore.newRow("bos_org_viewschema");
        view.set("id", 1L);
        view.set("number", "01");
        view.set("treetype", "01");
        view.set("isdefault", true);
        EntityStore.put("bos_org_viewschema", view);
        DynamicObject root = EntityStore.newRow("bos_org_structure");
        root.set("org", ROOT_ORG);
        // Parent 0 in view 1, the default view schema above, places org 7 at the root of the tree.
        root.set("parent", 0L);
        root.set("view", 1L);
        EntityStore.put("bos_org_structure", root);
    }

    private static long count(String route, String sql) {
        // Reads the first column of the first row, or -1 when the query returns none, so an empty
        // result fails any positive count check.
        return DB.query(DBRoute.of(route), sql, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    private static UpgradeResult before(String name) {
        return ((IUpgradeService) ServiceFactory.getService(name)).beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
    }

    @Test
    void accountRelevantInitPresetsOnceWithRootOrg() {
        DynamicObject customer = EntityStore.newRow("bd_asstacttype");
        // A bd_asstacttype row with a fixed id must exist before the first run.
        customer.set("id", 251805847271815168L);
        EntityStore.put("bd_asstacttype", customer);

        UpgradeResult first = before("AccountRelevantInit");
        assertTrue(first.isSuccess(), first.getErrorInfo());
        assertTrue(count("fi", "select count(*) from t_bd_account") > 0);
        assertEquals(0, count("fi", "select count(*) from t_bd_account where fcreateorgid <> " + ROOT_ORG));
        long items = count("fi", "select count(*) from t_bd_accountasstactitem");
        // Equal counts mean no entry id repeats among the account item rows.
        assertEquals(items, count("fi", "select count(distinct fentryid) from t_bd_accountasstactitem"));

        UpgradeResult second = before("AccountRelevantInit");
        assertTrue(second.isSuccess());
        // The second run still succeeds but only logs that it skipped.
        assertEquals("is not new user,skip init", second.getLog());
    }

    @Test
    void accountingsysInitRunsOnlyOnEmptyTable() {
        assertTrue(before("AccountingsysInit").isSuccess());
        assertTrue(count("fi", "select count(*) from t_bd_accountingsys") > 0);
        // No view schema is created by org 100000 in sys.
        assertEquals(0, count("sys", "select count(*) from t_org_viewschema where fcreateorgid = 100000"));
        assertEquals("bd_accountingsys is not empty,skip init", before("AccountingsysInit").getLog());
    }

    @Test
    void expenseItemsPresetOnce() {
        IUpgradeService service = (IUpgradeService) ServiceFactory.getService("InsertYXKExpenseitemServiceImpl");
        service.afterExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertEquals(22, count("sys", "select count(*) from t_er_expenseitem"));
        assertEquals(1, count("sys", "select count(*) from t_er_expenseitem where fnumber = 'FYXM0022'"));
        // One zh_CN row per preset item.
        assertEquals(22, count("sys", "select count(*) from t_er_expenseitem_l where flocaleid = 'zh_CN'"));

        // The second call only logs that items exist and adds none.
        assertEquals("当前数据中心存在费用项目,不再预置", service.afterExecuteSqlWithResult("1", "1", "fi", "x.sql").getLog());
        assertEquals(22, count("sys", "select count(*) from t_er_expenseitem"));
    }

    @Test
    void serviceLookup() {
        // The same name yields the same instance; an unknown name throws with that name in the
        // message.
        assertSame(ServiceFactory.getService("AccountRelevantInit"), ServiceFactory.getService("AccountRelevantInit"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("nope"));
        assertEquals("nope对应的服务实现未找到", e.getMessage());
    }
}
