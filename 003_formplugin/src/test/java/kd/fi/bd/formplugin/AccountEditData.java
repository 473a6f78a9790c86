package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.AccountFixture.ORG_A;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * The data an account edit or save needs (issue 13, jobs 1 to 4): orgs A and B (AccountFixture), account table "4-2-2"
 * with separator "." created by A, an asset type, a period, and account 1001 of A (first version, leaf).
 */
final class AccountEditData {

    static final String ACCOUNT = "bd_accountview";

    final Object table;
    final Object type;
    final DynamicObject a1001;

    AccountEditData() {
        EntityStore.reset();
        AccountFixture.orgs();
        table = FormTestData.put("bd_accounttable", "number", "T1", "name", "科目表", "seperator", ".", "isinternational", false,
                "isextendpnum", true, "accountlevel", "4-2-2", "maxlevel", 3, "org", ORG_A, "enable", true).getPkValue();
        type = FormTestData.put("bd_accounttype", "number", "1", "name", "资产", "accounttype", "0", "accounttableid", table)
                .getPkValue();
        FormTestData.put("bd_period", "number", "202403", "begindate", AccountFixture.date("2024-03-01"),
                "enddate", AccountFixture.date("2024-03-31"));
        a1001 = account("1001", "现金", AccountVersionUtil.getInitBeginDate(), null);
    }

    /** A stored top-level account of org A (version from start to end; end null: the latest), its own master. */
    DynamicObject account(String number, String name, Date start, Date end, Object... more) {
        long id = EntityStore.nextId();
        Object[] pairs = {"id", id, "masterid", id, "number", number, "name", new LocaleString(name),
            "fullname", new LocaleString(name), "longnumber", number, "level", 1, "isleaf", true, "accounttable", table,
            "accounttype", type, "createorg", ORG_A, "org", ORG_A, "useorg", ORG_A, "ctrlstrategy", "1", "startdate", start,
            "enddate", end == null ? AccountVersionUtil.getEndDate() : end, "dc", "1", "accrualdirection", "nocontrol",
            "acctcurrency", "nocurrency", "pltype", "0", "orgcontrollevel", "1", "isallowca", true, "ismanual", true,
            "iscash", false, "isbank", false, "iscashequivalent", false, "enable", "1"};
        DynamicObject row = EntityStore.newRow(ACCOUNT);
        for (Object[] p : new Object[][] {pairs, more}) {
            for (int i = 0; i < p.length; i += 2) {
                row.set((String) p[i], p[i + 1]);
            }
        }
        return EntityStore.put(ACCOUNT, row);
    }
}
