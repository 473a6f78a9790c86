/*
 * Exercises four account-table checks against rows for table 7, built in the entity store and the
 * gl use tables. setUp resets the store, puts org 1 and makes a fresh check context; each service
 * is built on that context and writes its task results into it. Each test builds accounts with
 * account(), runs one service through run(), and compares the results as "status code: message"
 * strings, so both the texts and their order are part of the expectation.
 */
package kd.fi.bd.checktools.account.check.service;

import static kd.fi.bd.TestRows.date;
import static kd.fi.bd.TestRows.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/** The account table health checks, created by the check framework for one account table. */
class AccountCheckServicesTest {

    private static final long TABLE = 7L, ORG = 1L;
    /**
     * The end date a version chain must reach; the version-date check reports a chain that stops
     * before it.
     */
    private static final String LATEST = "2999-12-31";

    private ControlCheckCtx ctx;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        put("bos_org", "id", ORG, "number", "01", "name", "总部");
        ctx = new ControlCheckCtx(TABLE);
    }

    /** A version of an account in the table, used (and registered) by the orgs. */
    private static void account(long id, String number, String longNumber, int level, String start, String end, long... useOrgs) {
        put("bd_accountview", "id", id, "masterid", id, "number", number, "longnumber", longNumber, "level", level,
                "name", new LocaleString("科目" + number), "fullname", new LocaleString("科目" + number),
                "accounttable_id", TABLE, "createorg_id", ORG, "startdate", date(start), "enddate", date(end));
        // Each use org gets a row in both t_bd_account_u and t_bd_accountusereg, the latter naming
        // org 1 as creator; with no orgs given, the account has no use rows.
        for (long org : useOrgs) {
            DB.update(DBRoute.of("gl"), "INSERT INTO t_bd_account_u (fdataid, fuseorgid) VALUES (?, ?)", new Object[] {id, org});
            DB.update(DBRoute.of("gl"), "INSERT INTO t_bd_accountusereg (fdataid, fuseorgid, fcreateorgid) VALUES (?, ?, ?)",
                    new Object[] {id, org, ORG});
        }
    }

    private List<String> run(AbstractCheckSubscribeService service) {
        // check() must return true even when it finds faults; the faults appear only in the
        // context's results, which are read after the call.
        assertTrue(service.check());
        return ctx.getTaskExecutionResults().stream().map(r -> r.getStatus() + " " + r.getMsgCode() + ": " + r.getFailedMsg())
                .collect(Collectors.toList());
    }

    @Test
    void twoLatestAccountsWithOneNumberInOneOrgAreReported() {
        account(11L, "1001", "1001", 1, "1900-01-01", LATEST, ORG);
        account(12L, "1001", "1001", 1, "1900-01-01", LATEST, ORG);
        // Accounts 13 and 14 share number 1002 but are consecutive versions, and only 14 reaches
        // LATEST, so 1002 is not reported; only the two latest 1001 rows are.
        account(13L, "1002", "1002", 1, "1900-01-01", "2024-01-01", ORG);
        account(14L, "1002", "1002", 1, "2024-01-01", LATEST, ORG, 2L);

        assertEquals(List.of("failed 科目重复: 组织'总部(01)'的'1001(1001)'科目的重复了'2(2)'次"),
                run(new RepeatAccountCheckSubscribeServiceImpl(ctx)));
        // The first result also carries the account and org as data, not only inside the message.
        TaskExecutionResult<AccountOrgPairVO> result = ctx.getTaskExecutionResults().get(0);
        assertEquals("1001", result.getData().getAccountNumber());
        assertEquals("总部", result.getData().getOrgName());
    }

    @Test
    void levelNotMatchingTheLongNumberAndBlankNamesAreReported() {
        account(11L, "1001", "1001", 1, "1900-01-01", LATEST, ORG);
        // Long number 1001_100101 has two segments but the level is 1, so the code check reports
        // it.
        account(12L, "100101", "1001_100101", 1, "1900-01-01", LATEST, ORG);
        // Account 13 names creator org 99, which has no bos_org row; the expected list has the
        // org-missing result for it and nothing about its blank name.
        put("bd_accountview", "id", 13L, "number", "1002", "longnumber", "1002", "level", 1, "name", new LocaleString(" "),
                "fullname", new LocaleString("现金"), "accounttable_id", TABLE, "createorg_id", 99L);

        assertEquals(List.of("failed 组织不存在: 组织不存在",
                "failed 科目编码: 组织'总部(01)'的'100101(100101)'科目的科目级次'1(1)'或者长编码'1001_100101(1001_100101)'不正确"),
                run(new LongNumberCheckSubscribeServiceImpl(ctx)));
    }

    @Test
    void anAccountWithoutNameRowIsReported() {
        // No name or fullname is set, so both come back as null and the message prints them as
        // 'null'.
        put("bd_accountview", "id", 11L, "number", "1001", "longnumber", "1001", "level", 1, "accounttable_id", TABLE,
                "createorg_id", ORG);

        assertEquals(List.of("failed 科目名称: 组织'总部(01)'的'1001(1001)'科目的名称'null(null)'或者长名称'null(null)'不正确"),
                run(new LongNumberCheckSubscribeServiceImpl(ctx)));
    }

    @Test
    void segmentsMissingInAnOrgAndOrgsWithoutRecordAreReported() {
        // Level 2 under parent 1001, which no row defines in org 1; org 3 uses the account but has
        // no bos_org row. The two results come in no fixed order, hence the sort.
        account(12L, "100101", "1001_100101", 2, "1900-01-01", LATEST, ORG, 3L);

        assertEquals(List.of("failed 科目缺失: 组织'总部(01)'的'1001(1001)'科目缺失",
                "failed 组织不存在: 组织不存在"),
                run(new RelationIncompleteCheckSubscribeServiceImpl(ctx)).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void versionsMustChainUpToTheLatestEndDate() {
        account(11L, "1001", "1001", 1, "1900-01-01", "2024-01-01", ORG);
        account(12L, "1001", "1001", 1, "2024-01-01", LATEST, ORG);
        // 1001 chains, because 11 ends where 12 starts and 12 ends at LATEST. For 1002, 22 starts
        // a month after 21 ends and stops well before LATEST, which gives one message for the
        // missing LATEST end and one for the broken dates.
        account(21L, "1002", "1002", 1, "1900-01-01", "2024-01-01", ORG);
        account(22L, "1002", "1002", 1, "2024-02-01", "2024-06-01", ORG);

        assertEquals(List.of("failed 科目版本化日期: 组织'总部(01)'的'1002(1002)'科目版本化日期存在问题(缺失2999-12-31)",
                "failed 科目版本化日期: 组织'总部(01)'的'1002(1002)'科目版本化日期存在问题（版本化日期不正确）"),
                run(new VersionDateCheckSubscribeServiceImpl(ctx)));
    }
}
