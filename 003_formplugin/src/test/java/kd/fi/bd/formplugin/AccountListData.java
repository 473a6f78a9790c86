package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.FormTestData.set;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * The account list's data: root org 100 with sub-org 101 in the admin view (01) and the accounting view (10),
 * account tables T1 and T2 of org 100 (T3 of org 101), one account type of T1; the current org is 100.
 */
final class AccountListData {

    static final String LIST = "bd_accountview_list";
    static final String ACCOUNT = "bd_accountview";
    static final long ROOT = 100L;
    static final long SUB = 101L;

    final long t1;
    final long t2;
    final long type;

    AccountListData() {
        EntityStore.reset();
        RequestContext.copyAndSet(null).setOrgId(ROOT);
        put("bos_org", "id", ROOT, "number", "G", "name", "集团");
        put("bos_org", "id", SUB, "number", "S", "name", "子公司");
        for (long view : new long[] {1L, 10L}) {
            String type = view == 1L ? "01" : "10";
            put("bos_org_viewschema", "id", view, "number", type, "treetype", type, "isdefault", true);
            FormTestData.orgTree(view, new long[] {ROOT, 0L, SUB, ROOT});
        }
        t1 = table("T1", ROOT);
        t2 = table("T2", ROOT);
        table("T3", SUB);
        type = put("bd_accounttype", "number", "1", "name", "资产", "accounttype", "0", "accounttableid", t1, "isleaf", true).getLong("id");
    }

    private static long table(String number, long org) {
        return put("bd_accounttable", "number", number, "name", number, "org", org, "enable", true,
                "seperator", ".", "isinternational", false, "accountlevel", "4-2-2").getLong("id");
    }

    /** A version of an account of T1 created and used by an org (end null: the latest), its own master; also in the use table. */
    DynamicObject account(String number, DynamicObject parent, long org, Date start, Date end, Object... more) {
        DynamicObject row = FormTestData.account(t1, type, org, number,
                "longnumber", parent == null ? number : parent.getString("longnumber") + "_" + number,
                "level", parent == null ? 1 : 2, "parent", parent == null ? 0L : parent.getPkValue(),
                "startdate", start == null ? AccountVersionUtil.getInitBeginDate() : start,
                "enddate", end == null ? AccountVersionUtil.getEndDate() : end);
        EntityStore.put(ACCOUNT, set(row, more));
        use(row.getLong("id"), org, org);
        return row;
    }

    DynamicObject account(String number, DynamicObject parent) {
        return account(number, parent, ROOT, null, null);
    }

    /** The account is used by the org (use table and use registration). */
    static void use(long id, long org, long createOrg) {
        DB.update(DBRoute.of("gl"), "INSERT INTO t_bd_account_u (fdataid, fuseorgid) VALUES (?, ?)", new Object[] {id, org});
        DB.update(DBRoute.of("gl"), "INSERT INTO t_bd_accountusereg (fdataid, fuseorgid, fcreateorgid, fisassign, fassignorgid)"
                + " VALUES (?, ?, ?, ?, ?)", new Object[] {id, org, createOrg, "1", createOrg});
    }

    /** The account list opened as the user sees it; its first search runs with org 100 and the table column's default. */
    static ListView openList() {
        ListView list = FormRunner.open(LIST);
        FormTestData.search(list, ROOT, tableColumn(list).getDefaultValue());
        return list;
    }

    /** The account table column of the list's filter bar. */
    static CommonFilterColumn tableColumn(ListView list) {
        FilterContainer bar = list.getControl("filtercontainerap");
        return (CommonFilterColumn) bar.getCommonFilterColumns().stream()
                .filter(c -> "accounttable.id".equals(c.getFieldName())).findFirst().get();
    }
}
