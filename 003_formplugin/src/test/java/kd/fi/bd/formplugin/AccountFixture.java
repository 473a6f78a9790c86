package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.FormTestData.put;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/** Accounts (bd_accountview) and an org tree in the store, for the account form tests. */
final class AccountFixture {

    static final long ORG_A = 1L;
    static final long ORG_B = 2L;

    private AccountFixture() {
    }

    /** Resets the store and puts org A with its sub-org B in the accounting view 10. */
    static void setUp() {
        EntityStore.reset();
        put("bos_org", "id", ORG_A, "number", "A", "name", "A");
        put("bos_org", "id", ORG_B, "number", "B", "name", "B");
        Object view = put("bos_org_viewschema", "id", 10L, "number", "10", "treetype", "10", "isdefault", true);
        FormTestData.orgTree(view, new long[] {ORG_A, 0L, ORG_B, ORG_A});
    }

    static long table() {
        return put("bd_accounttable", "number", "T1", "name", "T1", "maxlevel", 4, "accountlevel", "4-2-2-2",
                "org", ORG_A, "enable", true).getLong("id");
    }

    /** A leaf account of an org, its own master, valid from start to end. */
    static DynamicObject account(long org, long table, String number, Date start, Date end) {
        return EntityStore.put("bd_accountview", FormTestData.account(table, type(table), org, number, "startdate", start,
                "enddate", end, "isjournal", false, "acnotice", false, "ischangecurrency", false, "isqty", false));
    }

    /** The account type "asset" of a table. */
    private static long type(long table) {
        for (DynamicObject t : EntityStore.rows("bd_accounttype")) {
            if (t.getLong("accounttableid") == table) {
                return t.getLong("id");
            }
        }
        return put("bd_accounttype", "number", "1", "name", "asset", "accounttableid", table, "accounttype", "1")
                .getLong("id");
    }

    static DynamicObject latest(long org, long table, String number) {
        return account(org, table, number, AccountVersionUtil.getInitBeginDate(), AccountVersionUtil.getEndDate());
    }

    /** The version list of org A's 1001 in a table, as the account list's "versionlist" opens it. */
    static ListView versionList(Object table) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_templatetreelist");
        p.setBillFormId("bd_accountversion");
        p.setCustomParam("versionlistorg", ORG_A);
        p.setCustomParam("versionlistfilters", "1001");
        p.setCustomParam("versionlisttable", table);
        return FormRunner.open(p);
    }
}
