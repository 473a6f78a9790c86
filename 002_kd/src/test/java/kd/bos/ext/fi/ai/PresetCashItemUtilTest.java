/*
 * Tests how preset rules pick the cash flow item of a voucher line. Single-line lookups go by
 * account, assist group and direction; batch lookups go by account long code and return only the
 * matched lines. Each test builds a fresh org, account table and a 1002_01 account with one assist
 * dimension on f0001.
 */
package kd.bos.ext.fi.ai;

import static kd.fi.bd.TestRows.entry;
import static kd.fi.bd.TestRows.put;
import static kd.fi.bd.TestRows.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.TestRows;

/** The ledger picks the cash flow items of a voucher line from the preset rules. */
class PresetCashItemUtilTest {

    private long org;
    private long table;
    private DynamicObject account;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        // new ids in each test: the preset lookups are cached by org and account table
        org = put("bos_org", "number", "O" + EntityStore.nextId()).getLong("id");
        DynamicObject view = put("bos_org_viewschema", "number", "10", "treetype", "10", "isdefault", true);
        TestRows.orgTree(view, org, 0L);
        table = put("bd_accounttable", "number", "T1").getLong("id");
        DynamicObject f0001 = put("bd_asstacttype", "flexfield", "f0001");
        // Rules below name account 1002 rather than 01, yet they are expected to match this
        // account, whose long code begins with 1002.
        DynamicObject acct = set(EntityStore.newRow("bd_accountview"), "number", "01", "longnumber", "1002_01", "accounttable", table);
        account = EntityStore.put("bd_accountview", entry(acct, "checkitementry", "asstactitem", f0001));
    }

    /** A leaf cash flow item of the org and the org's preset rule giving it to debit lines of the account (with assist values). */
    private long rule(String number, String accountNumber, long assgrp) {
        DynamicObject item = put("gl_cashflowitem", "number", number, "longnumber", number, "type", "1", "isleaf", true,
                "createorg", org, "useorg", org, "ctrlstrategy", "1");
        DynamicObject acct = put("bd_accountview", "number", accountNumber, "longnumber", accountNumber, "accounttable", table);
        // The rule points at the item loaded back from the store. Its one entry ties the account,
        // direction dc 1 and the assist group together.
        DynamicObject preset = set(EntityStore.newRow("gl_presetcashflowitem"), "createorg", org, "accounttable", table,
                "group", EntityStore.load("gl_cashflowitem", item.getPkValue()));
        EntityStore.put("gl_presetcashflowitem", entry(preset, "entryentity", "account", acct, "dc", "1", "assgrp", assgrp));
        return item.getLong("id");
    }

    private long mainItem(long assgrp, String direction) {
        // Returns only the main item id; the map also carries SUPPITEM.
        Map<String, Long> ids = PresetCashItemUtil.getCashFlowItemIds(account, assgrp, direction, org);
        return ids.get(PresetCashItemUtil.MAINITEM);
    }

    @Test
    void debitLineMatchingARuleGetsItsMainItem() {
        long item = rule("0101", "1002", 0L);

        Map<String, Long> ids = PresetCashItemUtil.getCashFlowItemIds(account, 0L, "debitlocal", org);

        assertEquals(item, ids.get(PresetCashItemUtil.MAINITEM));
        // The rule sets no supplementary item, and the lookup reports 0 for it instead of leaving
        // the key out.
        assertEquals(0L, ids.get(PresetCashItemUtil.SUPPITEM));
    }

    @Test
    void ruleWithTheLinesAssistValueWinsOverTheRuleWithout() {
        long plain = rule("0101", "1002", 0L);
        long forCustomer55 = rule("0102", "1002", 7L);
        // Assist group 7 holds value 55 on f0001. Assist 9 carries 55, so it meets the group-7
        // rule; assist 10 carries 56, so it falls back to the rule with group 0.
        put("gl_assist_bd", "hg", 7L, "asstype", "f0001", "assval", 55L);
        put("gl_assist", "id", 9L, "assvals", "{\"f0001\":55}");
        put("gl_assist", "id", 10L, "assvals", "{\"f0001\":56}");

        assertEquals(forCustomer55, mainItem(9L, "debitlocal"));
        assertEquals(plain, mainItem(10L, "debitlocal"));
        // any direction but "debitlocal" is a credit line, and no rule covers credit lines
        assertEquals(0L, mainItem(9L, "debit"));
    }

    @Test
    void batchLookupGivesMatchedLinesTheirItemAndLeavesOthersOut() {
        long item = rule("0101", "1002", 0L);
        PresetCashFlowItemParam debit = new PresetCashFlowItemParam("1002_01", "1", "1", 0L);
        // The two lines differ only in the third value, 1 against -1, which marks debit against
        // credit.
        PresetCashFlowItemParam credit = new PresetCashFlowItemParam("1002_01", "1", "-1", 0L);

        Map<PresetCashFlowItemParam, Long> ids = PresetCashItemUtil.batchGetCashFlowItemIds(List.of(debit, credit), org, table);

        // The credit line is missing from the map altogether rather than mapped to 0.
        assertEquals(Map.of(debit, item), ids);
    }

    @Test
    void aFailedBatchLookupLeavesNoTableForTheNextLookup() {
        long item = rule("0101", "1002", 21L);
        // The value "{" can't be parsed, so the first batch call is expected to throw.
        DynamicObject assgrp = put("gl_assgrp", "id", 21L, "value", "{");
        PresetCashFlowItemParam debit = new PresetCashFlowItemParam("1002_01", "1", "1", 0L);

        assertThrows(RuntimeException.class, () -> PresetCashItemUtil.batchGetCashFlowItemIds(List.of(debit), org, table));
        // Once the value is repaired, the same call must succeed. This shows the failed call left
        // nothing behind that the retry would clash with.
        EntityStore.put("gl_assgrp", set(assgrp, "value", "{}"));

        assertEquals(Map.of(debit, item), PresetCashItemUtil.batchGetCashFlowItemIds(List.of(debit), org, table));
    }
}
