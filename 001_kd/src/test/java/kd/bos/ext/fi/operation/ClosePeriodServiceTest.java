/*
 * Runs the closeperiod operation on a fixed-asset book and a general-ledger book against the
 * in-memory entity store. The reconciliation service is stubbed, and the close session's check
 * items are held in the general ledger's app cache. setUp builds three periods, the org, both book
 * registrations and one passing check item. It also builds the two books, linked through the
 * ledger book's assetbook entry. The tests then check which period each book lands on, which
 * reconciliation requests were sent and which rows the close appended to the cached check list.
 */
package kd.bos.ext.fi.operation;

import static kd.fi.bd.opplugin.OpTestData.put;
import static kd.fi.bd.opplugin.OpTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.service.operation.OperationRunner;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.store.EntityStore;

/** Period close as the closing form runs it: the book's close operation with the options of the close session. */
class ClosePeriodServiceTest {

    private static final long ORG = 100L, BOOK = 500L, GL_BOOK = 900L, GL_BOOK_TYPE = 1L;
    /**
     * Only P202413 is an adjustment period: its id ends in 1, so id % 10 == 1 in setUp, while the
     * other two ids end in 0.
     */
    private static final long P202412 = 320240120L, P202413 = 320240131L, P202501 = 320250010L;

    /** The reconciliation requests (JSON) the close sent. */
    private final List<JSONObject> reconciliations = new ArrayList<>();

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        for (long id : new long[] {P202412, P202413, P202501}) {
            put("bd_period", "id", id, "periodtype_id", 3L, "isadjustperiod", id % 10 == 1);
        }
        put("bos_org", "id", ORG, "name", "Org");
        // Each app names its book-type field differently; closeAssetBook passes the asset-book
        // field name "booktype" in the option.
        put("bd_accountbookregister", "bizapp", "fa", "booktypefieldid", "booktype");
        put("bd_accountbookregister", "bizapp", "gl", "booktypefieldid", "bookstype");
        put("fa_assetbook", "id", BOOK, "org_id", ORG, "booktype_id", 7L, "curperiod_id", P202412);
        DynamicObject glBook = set(EntityStore.newRow("gl_accountbook"), "id", GL_BOOK, "org_id", ORG, "bookstype_id", GL_BOOK_TYPE,
                "enable", "1", "curperiod_id", P202412);
        // Linking the asset book to the ledger book is what makes the asset-book close reconcile;
        // the last test removes the link to show the opposite.
        glBook.getDynamicObjectCollection("assetbook").addNew().set("fbasedataid_id", BOOK);
        EntityStore.put("gl_accountbook", glBook);
        checkItems("1");
        reconciliations.clear();
        // The stub keeps every request, parsed from its first parameter, and answers "balanced";
        // tests that need another answer register a new stub.
        reconciliation((method, params) -> {
            reconciliations.add(JSONObject.parseObject((String) params[0]));
            return "balanced";
        });
    }

    /** The reconciliation service (cloud fi, app frm) that the close calls. */
    private static void reconciliation(DispatchServiceHelper.BizService service) {
        DispatchServiceHelper.register("fi", "frm", "ReconciliationService", service);
    }

    /** The close session's check items (one, with this state) in the general ledger's cache. */
    private static void checkItems(String state) {
        DynamicObject items = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
        DynamicObject item = items.getDynamicObjectCollection("entryentity").addNew();
        item.set("checkitem", "vouchers posted");
        item.set("checkstate", state);
        AppCache.get("gl").put("periodClose_s1", DataEntitySerializer.serializerToString(items));
    }

    private static DynamicObjectCollection checkRows() {
        String cached = AppCache.get("gl").get("periodClose_s1", String.class);
        DynamicObject items = (DynamicObject) DataEntitySerializer.deSerializerFromString(cached,
                EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
        return items.getDynamicObjectCollection("entryentity");
    }

    private static OperationResult closeAssetBook(long reachPeriod) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("bizapp", "fa");
        option.setVariableValue("booktype", "booktype");
        // "s1" matches the "periodClose_s1" entry that checkItems writes, so the close reads that
        // session's check list.
        option.setVariableValue("closeCacheKey", "s1");
        option.setVariableValue("reachperiod", String.valueOf(reachPeriod));
        return OperationRunner.execute("closeperiod", "fa_assetbook", new Object[] {BOOK}, option);
    }

    private static long curPeriod(String entity, long book) {
        return EntityStore.find(entity, book).getLong("curperiod_id");
    }

    @Test
    void subLedgerBookMovesToTheNextRegularPeriodAfterItsReconciliation() {
        // Starting from P202412 with reach period P202501, the book passes over the adjustment
        // period P202413.
        OperationResult result = closeAssetBook(P202501);

        assertTrue(result.isSuccess());
        assertEquals(P202501, curPeriod("fa_assetbook", BOOK));
        assertEquals(1, reconciliations.size());
        assertEquals(P202412, reconciliations.get(0).getLongValue("periodId"));
        assertEquals(BOOK, reconciliations.get(0).getLongValue("bizBookId"));
        // Index 1 because row 0 is the item seeded by checkItems; the close appends its own
        // reconciliation row after it.
        DynamicObject row = checkRows().get(1);
        assertEquals("期末对账检查", row.getString("checkitem"));
        assertEquals("1", row.getString("checkstate"));
    }

    @Test
    void generalLedgerBookWithAnOpenedPeriodRecordKeepsItsPeriodOnce() {
        put("gl_openedperiod", "org_id", ORG, "booktype_id", GL_BOOK_TYPE, "period_id", P202501);
        OperateOption option = OperateOption.create();
        option.setVariableValue("bizapp", "gl");
        option.setVariableValue("openedperiod", String.valueOf(P202501));

        // The first close only consumes the opened-period record: the record is deleted and the
        // book stays on P202412.
        assertTrue(OperationRunner.execute("closeperiod", "gl_accountbook", new Object[] {GL_BOOK}, option).isSuccess());
        assertTrue(EntityStore.rows("gl_openedperiod").isEmpty());
        assertEquals(P202412, curPeriod("gl_accountbook", GL_BOOK));

        // With no record left, the second close moves on to the next period, here the adjustment
        // period P202413, and a ledger book sends no reconciliation.
        OperationRunner.execute("closeperiod", "gl_accountbook", new Object[] {GL_BOOK}, option);
        assertEquals(P202413, curPeriod("gl_accountbook", GL_BOOK));
        assertTrue(reconciliations.isEmpty());
    }

    @Test
    void anUnbalancedReconciliationOrAFailedCheckItemKeepsThePeriod() {
        reconciliation((method, params) -> {
            // The error message "rst=1" is kept as the failed row's formquery, next to its
            // formnumber.
            throw new KDBizException(new ErrorCode("2", "unbalanced"), "rst=1");
        });
        assertFalse(closeAssetBook(P202501).isSuccess());
        DynamicObject row = checkRows().get(1);
        assertEquals("本期与总账对账不平", row.getString("checkitem"));
        assertEquals("0", row.getString("checkstate"));
        assertEquals("frm_reconciliation_rst_fst", row.getString("formnumber"));
        assertEquals("rst=1", row.getString("formquery"));
        assertEquals(P202412, curPeriod("fa_assetbook", BOOK));

        reconciliation((method, params) -> "balanced");
        // Reconciliation now balances, but the seeded check item fails, and that alone keeps the
        // book on P202412.
        checkItems("0");
        assertFalse(closeAssetBook(P202501).isSuccess());
        assertEquals(P202412, curPeriod("fa_assetbook", BOOK));
    }

    @Test
    void aBookNoLedgerBookIsLinkedToClosesWithoutReconciliation() {
        DynamicObject glBook = EntityStore.load("gl_accountbook", GL_BOOK);
        glBook.getDynamicObjectCollection("assetbook").clear();
        EntityStore.save("gl_accountbook", glBook);

        assertTrue(closeAssetBook(P202501).isSuccess());

        assertTrue(reconciliations.isEmpty());
        // No reconciliation row is appended, so only the seeded check item remains.
        assertEquals(1, checkRows().size());
        assertEquals(P202501, curPeriod("fa_assetbook", BOOK));
    }
}
