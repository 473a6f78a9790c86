package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.AccountFixture.ORG_A;
import static kd.fi.bd.formplugin.FormTestData.date;
import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.FormTestData.set;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * The data an account edit or save needs: orgs A and B (AccountFixture), account table "4-2-2"
 * with separator "." created by A, an asset type, a period, and account 1001 of A (first version, leaf).
 */
final class AccountEditData {

    static final String ACCOUNT = "bd_accountview";

    final Object table;
    final Object type;
    final DynamicObject a1001;

    AccountEditData() {
        AccountFixture.setUp();
        table = put("bd_accounttable", "number", "T1", "name", "科目表", "seperator", ".", "isinternational", false,
                "isextendpnum", true, "accountlevel", "4-2-2", "maxlevel", 3, "org", ORG_A, "enable", true).getPkValue();
        type = put("bd_accounttype", "number", "1", "name", "资产", "accounttype", "0", "accounttableid", table)
                .getPkValue();
        put("bd_period", "number", "202403", "begindate", date("2024-03-01"), "enddate", date("2024-03-31"));
        a1001 = account("1001", "现金", AccountVersionUtil.getInitBeginDate(), null);
    }

    /** A stored top-level account of org A (version from start to end; end null: the latest), its own master. */
    DynamicObject account(String number, String name, Date start, Date end, Object... more) {
        DynamicObject row = FormTestData.account(table, type, ORG_A, number, "name", new LocaleString(name),
                "fullname", new LocaleString(name), "startdate", start, "enddate", end == null ? AccountVersionUtil.getEndDate() : end);
        return EntityStore.put(ACCOUNT, set(row, more));
    }
}
