/*
 * Tests enabling an account table mapping for org 100 (ORG) and its sub-org 101 (SUB) at a fixed
 * date. It checks the result for each org, the enable records written and the edit lock. Each test
 * changes one thing in the RefData before enabling.
 */
package kd.fi.bd.accounttableref;

import static kd.fi.bd.TestRows.date;
import static kd.fi.bd.TestRows.put;
import static kd.fi.bd.TestRows.set;
import static kd.fi.bd.accounttableref.RefData.DATE;
import static kd.fi.bd.accounttableref.RefData.ORG;
import static kd.fi.bd.accounttableref.RefData.SUB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.stub.store.EntityStore;

/** The rules of enabling a mapping for an org tree (the org results, the enable records, the locks). */
class AccountTableRefEnableTest {

    private RefData data;

    @BeforeEach
    void setUp() {
        data = new RefData();
    }

    @AfterEach
    void tearDown() {
        // Clears the request context, because one test sets a user id on it.
        RequestContext.copyAndSet(null);
    }

    /** Org id → "success: messages" of enabling the mapping for org 100 and its sub-orgs. */
    private Map<Long, String> enable() {
        List<SingleOrgExcuteResult> results = VirtualOrgExcutor.getInstance()
                .enable(new VirtualOrgExcuteParam(ORG, data.ref.getLong("id"), DATE, null, null));
        // TreeMap sorts by org id, so toString gives a fixed order, such as {100=..., 101=...}, to
        // compare against.
        Map<Long, String> byOrg = new TreeMap<>();
        for (SingleOrgExcuteResult r : results) {
            byOrg.put(r.getExcuteParam().getOrgId(), r.getCommonResult().isSuccess() + ": " + r.getCommonResult().getMsgs());
        }
        return byOrg;
    }

    private static List<DynamicObject> records() {
        return EntityStore.rows("bd_accttabref_record");
    }

    @Test
    void enablingTwiceLeavesTheRecordsAndSaysAlreadyEnabled() {
        assertEquals("{100=true: [], 101=true: []}", enable().toString());
        assertEquals(2, records().size());
        String again = "true: [该组织当前所选科目表版本化基础资料已启用过，无需再次启用]";
        // On the second run, both orgs still succeed but carry the already-enabled message, and no
        // record is added.
        assertEquals(Map.of(ORG, again, SUB, again), enable());
        assertEquals(2, records().size());
        assertTrue(records().stream().allMatch(r -> "C".equals(r.getString("enablestatus"))));
    }

    @Test
    void aChildThatFailsStopsItsParent() {
        // A record for SUB that already exists with another mapping and an earlier date. SUB fails
        // with a message about its current enable date, ORG fails because a sub-org failed, and
        // only this record remains.
        put("bd_accttabref_record", "org", SUB, "accountref", 1L, "enabledate", date("2024-06-01"),
                "enablestatus", "C");
        Map<Long, String> results = enable();
        assertTrue(results.get(SUB).startsWith("false: [该组织当前启用日期："), results.get(SUB));
        assertEquals("false: [下级组织存在启用失败。]", results.get(ORG));
        assertEquals(1, records().size());
    }

    @Test
    void aRowWithoutSourceAccountIsReported() {
        set(data.ref.getDynamicObjectCollection("mappingentry").addNew(), "seq", 2);
        EntityStore.put("bd_accounttableref", data.ref);
        Map<Long, String> results = enable();
        assertTrue(results.get(SUB).contains("分录中第2行源科目未填写。"), results.get(SUB));
        assertFalse(results.get(ORG).startsWith("true"));
        // ORG does not succeed, and no record is written for either org.
        assertTrue(records().isEmpty());
    }

    @Test
    void aDimensionWithoutDefaultValueDoesNotStopTheEnable() {
        set(data.ref.getDynamicObjectCollection("mappingentry").get(0).getDynamicObjectCollection("assgrpentry").addNew(),
                "assisttype_id", 501L);
        EntityStore.put("bd_accounttableref", data.ref);
        assertEquals("{100=true: [], 101=true: []}", enable().toString());
    }

    @Test
    void aMappingBeingEditedIsNotOperatedOn() {
        put("bos_user", "id", 7L, "name", "张三");
        RequestContext.get().setUserId("7");
        String id = data.ref.getPkValue().toString();
        // Holds the modify lock on the mapping as user 7, so the operation is refused with that
        // user's name in the message.
        assertTrue(DataMutex.create().require(id, "default_netctrl", "bd_accounttableref", "modify"));
        KDBizException e = assertThrows(KDBizException.class,
                () -> AccountTableRefOpService.excute("refenable", ORG, data.ref.getLong("id"), DATE, null));
        assertEquals("张三正在编辑该记录，请稍后再试或联系系统管理员。", e.getMessage());
        assertTrue(records().isEmpty());
        // Once the lock is released, the same call goes through and writes a record for each org.
        DataMutex.create().release(id, "bd_accounttableref", "modify");
        AccountTableRefOpService.excute("refenable", ORG, data.ref.getLong("id"), DATE, null);
        assertEquals(2, records().size());
    }
}
