/*
 * Builds a fresh account fixture in the stub entity store. The constructor resets the store, then
 * writes the orgs, the org tree, the account table, the account type, a period and account 1001,
 * in that order because later rows refer to the table and type keys captured earlier. account()
 * stores further accounts or versions and derives the long number, full name and level from an
 * optional parent. newChild() builds an unsaved row the way the edit form submits it. All
 * instances share the static store, so constructing one wipes whatever earlier tests left there.
 */
package kd.fi.bd.opplugin;

import static kd.fi.bd.opplugin.OpTestData.put;
import static kd.fi.bd.opplugin.OpTestData.set;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * Accounts in the store: org 100 with sub-org 101 (org view 10), account table "4-2-2" with separator "." created
 * by org 100, one asset type, one period, and account 1001 (first version, leaf) of org 100.
 */
final class AccountData {

    static final String ACCOUNT = "bd_accountview";
    static final long ORG = 100L;
    static final long SUB_ORG = 101L;

    /**
     * Primary keys of the stored account table and account type, put on every account this class
     * builds.
     */
    final Object table;
    final Object type;
    final DynamicObject a1001;

    AccountData() {
        // Clears every entity, so rows from an earlier test cannot leak in.
        EntityStore.reset();
        for (long org : new long[] {ORG, SUB_ORG}) {
            put("bos_org", "id", org, "number", "O" + org, "name", "组织" + org);
        }
        // Org view 10, followed by org and parent pairs: ORG at the root (parent 0) and SUB_ORG
        // under ORG.
        OpTestData.orgTree(10L, ORG, 0L, SUB_ORG, ORG);
        // The save tests expect second-level numbers such as "1001.01" under this table and refuse
        // "1001.1".
        table = put("bd_accounttable", "number", "T1", "name", "科目表", "seperator", ".", "isinternational", false,
                "isextendpnum", true, "accountlevel", "4-2-2", "maxlevel", 3, "org", ORG, "enable", true).getPkValue();
        type = put("bd_accounttype", "number", "1", "name", "资产", "accounttype", "0", "accounttableid", table).getPkValue();
        put("bd_period", "number", "202403", "begindate", date("2024-03-01"), "enddate", date("2024-03-31"));
        // The initial begin date and a null end, which becomes the util's end date, make 1001 the
        // only and latest version.
        a1001 = account("1001", "现金", null, ORG, AccountVersionUtil.getInitBeginDate(), null);
    }

    /** A stored account (version from start to end; end null: the latest), its own master unless masterId given. */
    DynamicObject account(String number, String name, DynamicObject parent, long org, Date start, Date end, Object... more) {
        // The same new id is also used as masterid, so each stored account is its own master
        // unless `more` overrides it.
        long id = EntityStore.nextId();
        // For a child, longnumber joins the parent's longnumber and the number with "_", so parent
        // "1001" and number "100101" give "1001_100101". fullname joins the names the same way,
        // and level is the parent's plus one.
        DynamicObject row = set(EntityStore.newRow(ACCOUNT), "id", id, "masterid", id, "number", number, "name", new LocaleString(name),
                "fullname", new LocaleString(parent == null ? name : parent.getString("fullname") + "_" + name),
                "longnumber", parent == null ? number : parent.getString("longnumber") + "_" + number,
                "level", parent == null ? 1 : parent.getInt("level") + 1, "parent", parent == null ? 0L : parent.getPkValue(),
                "isleaf", true, "accounttable", table, "accounttype", type, "createorg", org, "org", org, "useorg", org,
                "ctrlstrategy", "1", "startdate", start, "enddate", end == null ? AccountVersionUtil.getEndDate() : end,
                "dc", "1", "accrualdirection", "nocontrol", "acctcurrency", "nocurrency", "pltype", "0",
                "orgcontrollevel", "1", "isallowca", true, "ismanual", true, "enable", "1", "status", "C");
        // `more` is applied last, so its pairs override the defaults above, for example masterid.
        return EntityStore.put(ACCOUNT, set(row, more));
    }

    /** A new account (not stored) under a parent, as the edit form hands it to the save. */
    DynamicObject newChild(DynamicObject parent, String number, String name) {
        // No id or masterid is set, so the save must assign them. The parent is reloaded from the
        // store by its key rather than taken from the given row.
        DynamicObject row = EntityStore.newRow(ACCOUNT);
        set(row, "number", number, "name", new LocaleString(name), "fullname", new LocaleString(name),
                "parent", EntityStore.load(ACCOUNT, parent.getPkValue()), "level", parent.getInt("level") + 1,
                "isleaf", true, "accounttable", table, "accounttype", type, "createorg", ORG, "org", ORG, "useorg", ORG,
                "ctrlstrategy", "1", "startdate", AccountVersionUtil.getInitBeginDate(),
                "enddate", AccountVersionUtil.getEndDate(), "dc", "1", "accrualdirection", "nocontrol",
                "acctcurrency", "nocurrency", "pltype", "0", "orgcontrollevel", "2", "isallowca", true, "ismanual", true);
        return row;
    }

    static Date date(String day) {
        // Midnight of the given day in the JVM's default zone, so "2024-03-01" becomes that day at
        // 00:00 local time.
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
