/*
 * Tests deleting the latest version of account 1001 from the version list, with the request
 * running as org A. setUp closes the original 1001 at 1 Mar 2024, writes it back, and stores a
 * newer 1001 from that date linked to it by masterid. Both delete operations must remove the newer
 * row and reset the predecessor's end date to AccountVersionUtil.getEndDate.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.AccountEditData.ACCOUNT;
import static kd.fi.bd.formplugin.AccountFixture.ORG_A;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/** Deleting the latest account version from the version list (AccountTreeList on bd_accountversion). */
class AccountVersionListTest {

    private AccountEditData data;
    private DynamicObject latest;

    @BeforeEach
    void setUp() {
        data = new AccountEditData();
        RequestContext.get().setOrgId(ORG_A);
        Date versionDate = FormTestData.date("2024-03-01");
        // The original must be closed at the version date and stored again before the new version
        // is added after it.
        data.a1001.set("enddate", versionDate);
        EntityStore.put(ACCOUNT, data.a1001);
        latest = data.account("1001", "现金", versionDate, null, "masterid", data.a1001.getPkValue());
    }

    /** The version list as the account list opens it for 1001 (AccountTreeList.itemClick "versionlist"), the latest selected. */
    private ListView openVersionList() {
        ListView list = AccountFixture.versionList(data.table);
        list.selectRows(latest.getPkValue());
        return list;
    }

    private void assertPredecessorReopened() {
        assertNull(EntityStore.find(ACCOUNT, latest.getPkValue()));
        Date end = EntityStore.find(ACCOUNT, data.a1001.getPkValue()).getDate("enddate");
        // The two dates must compare equal, meaning the predecessor is open-ended again.
        assertEquals(0, AccountVersionUtil.compareDate(AccountVersionUtil.getEndDate(), end));
    }

    @Test
    void deleteFromTheVersionListReopensThePredecessor() {
        OperationResult result = openVersionList().invokeOperation("delete");
        assertTrue(result.isSuccess(), result.toString());
        assertPredecessorReopened();
        // The plain delete also writes an oplog row of type DELETE whose first entry names the
        // removed version.
        DynamicObject log = EntityStore.rows("bd_account_oplog").get(0);
        assertEquals("DELETE", log.getString("operationtype"));
        assertEquals(latest.getPkValue(), log.getDynamicObjectCollection("entryentity").get(0).get("accountid"));
    }

    @Test
    void versionDeleteReopensThePredecessor() {
        OperationResult result = openVersionList().invokeOperation("versiondelete");
        assertTrue(result.isSuccess(), result.toString());
        assertPredecessorReopened();
    }
}
