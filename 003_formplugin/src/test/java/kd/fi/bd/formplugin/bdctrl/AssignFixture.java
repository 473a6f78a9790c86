package kd.fi.bd.formplugin.bdctrl;

import static kd.fi.bd.formplugin.FormTestData.put;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.formplugin.FormTestData;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * The data of the assign tests: orgs Head (100) > East (101) > Sales (103) in the admin (01), accounting (10)
 * and control (16) views, control units; period 202401; account table T1 ("4-2-2") of Head with 1001 and its leaf 100101,
 * both Head's, assigned level by level.
 */
final class AssignFixture {

    static final long HEAD = 100L;
    static final long EAST = 101L;
    static final long SALES = 103L;

    final long table;
    final long type;
    final long period;
    final DynamicObject a1001;
    final DynamicObject a100101;

    AssignFixture() {
        EntityStore.reset();
        RequestContext.get().setOrgId(HEAD);
        put("bos_org", "id", HEAD, "number", "Head", "name", "Head");
        put("bos_org", "id", EAST, "number", "East", "name", "East");
        put("bos_org", "id", SALES, "number", "Sales", "name", "Sales");
        for (String treeType : new String[] {"01", "10", "16"}) {
            Object view = put("bos_org_viewschema", "id", Long.parseLong(treeType), "number", treeType, "name", treeType,
                    "treetype", treeType, "isdefault", true);
            FormTestData.orgTree(view, new long[] {HEAD, 0L, EAST, HEAD, SALES, EAST}, "isctrlunit", true);
        }
        table = put("bd_accounttable", "number", "T1", "name", "T1", "org", HEAD, "enable", true, "accountlevel", "4-2-2",
                "isinternational", false).getLong("id");
        type = put("bd_accounttype", "number", "1", "name", "资产", "accounttype", "0", "accounttableid", table)
                .getLong("id");
        period = put("bd_period", "number", "202401", "begindate", Date.valueOf("2024-01-01"),
                "enddate", Date.valueOf("2024-01-31")).getLong("id");
        a1001 = account(HEAD, "1001", null);
        a100101 = account(HEAD, "100101", a1001);
    }

    /** The latest version of an org's account, its own master; a child is a leaf, a top account is not. */
    DynamicObject account(long org, String number, DynamicObject parent) {
        return EntityStore.put("bd_accountview", FormTestData.account(table, type, org, number,
                "name", new LocaleString("科目" + number), "longnumber", parent == null ? number : parent.getString("longnumber") + "_" + number,
                "level", parent == null ? 1 : 2, "isleaf", parent != null, "parent", parent == null ? null : parent.getPkValue()));
    }

    /** The use registrations of an org: data id -> assigning org. */
    static Map<Long, Long> useRegs(long org) {
        return DB.query(DBRoute.of("gl"), "select fdataid, fassignorgid from t_bd_accountusereg where fuseorgid = ?",
                new Object[] {org}, rs -> {
                    Map<Long, Long> regs = new TreeMap<>();
                    while (rs.next()) {
                        if (regs.put(rs.getLong(1), rs.getLong(2)) != null) {
                            throw new AssertionError("use registration twice: " + rs.getLong(1) + " of org " + org);
                        }
                    }
                    return regs;
                });
    }

    /** Registers accounts for an org as assigned by another (what an assignment writes). */
    static void assigned(long org, long byOrg, DynamicObject... accounts) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject a : accounts) {
            long createOrg = a.getLong("createorg_id");
            rows.add(new Object[] {org, a.getPkValue(), createOrg, createOrg, "1", "1", byOrg});
        }
        AccountVersionUtil.doAssign(null, rows);
    }

    /** Waits (up to 10 s) until the condition holds, as the progress bar polls a background job. */
    static void await(BooleanSupplier done) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("background job did not finish");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
