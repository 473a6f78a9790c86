package kd.fi.bd.formplugin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/** Accounts (bd_accountview) and an org tree in the store, for the account form tests of issue 13 (jobs 6 to 8). */
final class AccountFixture {

    static final long ORG_A = 1L;
    static final long ORG_B = 2L;

    private AccountFixture() {
    }

    /** Org A with its sub-org B in the accounting view 10. */
    static void orgs() {
        FormTestData.put("bos_org", "id", ORG_A, "number", "A", "name", "A");
        FormTestData.put("bos_org", "id", ORG_B, "number", "B", "name", "B");
        Object view = FormTestData.put("bos_org_viewschema", "id", 10L, "number", "10", "treetype", "10", "isdefault", true);
        FormTestData.put("bos_org_structure", "org", ORG_A, "view", view, "isleaf", false, "longnumber", "A");
        FormTestData.put("bos_org_structure", "org", ORG_B, "parent", ORG_A, "view", view, "isleaf", true, "longnumber", "A!B");
    }

    static long table() {
        return FormTestData.put("bd_accounttable", "number", "T1", "name", "T1", "maxlevel", 4, "accountlevel", "4-2-2-2",
                "org", ORG_A, "enable", true).getLong("id");
    }

    /** A leaf account of an org, its own master, valid from start to end. */
    static DynamicObject account(long org, long table, String number, Date start, Date end) {
        long id = EntityStore.nextId();
        return FormTestData.put("bd_accountview", "id", id, "masterid", id, "number", number, "longnumber", number,
                "name", new LocaleString(number), "level", 1, "orgcontrollevel", "1", "isleaf", true, "accounttable", table,
                "createorg", org, "useorg", org, "org", org, "ctrlstrategy", "1", "enable", "1", "startdate", start, "enddate", end, "accounttype", type(table),
                "pltype", "0", "accrualdirection", "nocontrol", "iscash", false, "isbank", false, "iscashequivalent", false,
                "isjournal", false, "acnotice", false, "ischangecurrency", false, "isqty", false);
    }

    /** The account type "asset" of a table. */
    private static long type(long table) {
        for (DynamicObject t : EntityStore.rows("bd_accounttype")) {
            if (t.getLong("accounttableid") == table) {
                return t.getLong("id");
            }
        }
        return FormTestData.put("bd_accounttype", "number", "1", "name", "asset", "accounttableid", table, "accounttype", "1")
                .getLong("id");
    }

    static DynamicObject latest(long org, long table, String number) {
        return account(org, table, number, AccountVersionUtil.getInitBeginDate(), AccountVersionUtil.getEndDate());
    }

    static Date date(String day) {
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
