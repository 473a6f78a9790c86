/*
 * Reads and writes regtext rows in t_bd_regtextinfo and entry-to-regtext links in
 * T_BD_RegTextOwnership, always through the route from ExIndexConstant.getRegTextDBRoute(). The
 * query methods stream rows to a caller's handler, which can stop the loop early. The insert
 * methods return per-statement counts from DB.executeBatch. The refcount update groups the
 * requested ids and applies increments and optional deletions in one transaction. deleteRegText
 * removes matching rows in chunks of 1500 until none remain. Every member is static, and the only
 * state they share is the constant SQL and the algo keys.
 */
package kd.fi.bd.indexing.cdc;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.iterators.impl.BaseBufferedIterator;

/**
 * The set of utility functions for field 'regtext'
 */
public class RegTextDBServiceHelper {

    private static final Log logger = LogFactory.getLog(RegTextDBServiceHelper.class);

    /**
     * Prefix for the algo key that names each DataSet query made here.
     */
    private static final String AlgoKey_Prefix = "fi/bd/RegTextDBServiceHelper/";

    /*
        batch query of exist regtextinfo
     */

    private static final String SQL_queryExistingRegText = "select fid, fregtext from t_bd_regtextinfo where fstatus ='3' and  forgid=? and fperiodid=? and fregtext in %s order by fid";

    private static final String AlgoKey_queryExistingRegText = AlgoKey_Prefix + "queryExistingRegText";

    /***
     * query existing regtext
     *
     * @param queryTexts       query data
     * @param resultHandler    called per row; returning false stops the iteration
     */
    public static void queryExistingRegText(long forgid, long fperiodid, Object[] queryTexts, Function<Row, Boolean> resultHandler) {
        // A null argument is rejected, while an empty text array returns before any SQL is built.
        if (queryTexts == null || resultHandler == null) {
            throw new IllegalArgumentException("Query Text or Process Function is null!");
        }
        int size = queryTexts.length;
        if (size <= 0) {
            return;
        }
        // The org and period fill the two placeholders that come before the IN list, so three
        // texts give five params: [org, period, t1, t2, t3].
        Object[] sqlParams = new Object[size + 2];
        sqlParams[0] = forgid;
        sqlParams[1] = fperiodid;
        /*
                根据机构、账期查询现存的摘要信息
         */
        System.arraycopy(queryTexts, 0, sqlParams, 2, queryTexts.length);
        // The number of placeholders from buildSQLParamHolder(size) must equal the texts copied
        // after the first two params. Only rows with status '3' are returned, ordered by fid.
        try (DataSet dataSet = DB.queryDataSet(AlgoKey_queryExistingRegText,
                ExIndexConstant.getRegTextDBRoute(),
                String.format(
                        SQL_queryExistingRegText,
                        QFilterBuilder.buildSQLParamHolder(size)
                ),
                sqlParams
        )) {
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row dataRow = dataSet.next();
                    // A false return ends the loop, and the try-with-resources then closes the
                    // DataSet; a null return would throw when it is unboxed.
                    if (!resultHandler.apply(dataRow)) {
                        break;
                    }
                }
            }
        }
    }

    /*
            batch insert of 'regtext'
     */

    private static final String SQL_Insert_RegText = "Insert into t_bd_regtextinfo " +
            "(fid, fOrgID, fPeriodId, fRegText, fCreateTime, fRefCount, fStatus)" +
            "Values(?, ?, ?, ?, ?, ?, '3')";

    /**
     * Each Object[] must hold six values in column order: fid, org, period, text, create time and
     * refcount; the status is fixed to '3' in the SQL.
     */
    public static int[] batchInsertRegText(List<Object[]> paramsToInsert) {
        if (paramsToInsert == null || paramsToInsert.isEmpty()) {
            return new int[0];
        }
        int[] result = null;
        // inserts in batches of 1500 rows
        BaseBufferedIterator<Object[]> batchIterator = new BaseBufferedIterator<>(paramsToInsert.iterator(), 1500);
        while (batchIterator.hasNext()) {
            // The result keeps the length of the first batch's array, and later batches are added
            // to it index by index. With 1600 rows, there are 1500 counts, and the first 100 hold
            // the sum of both batches.
            result = mergeIntArray(
                    result,
                    DB.executeBatch(ExIndexConstant.getRegTextDBRoute(), SQL_Insert_RegText, Arrays.asList(batchIterator.next()))
            );
        }
        return result;
    }

    /*
        batch update of 'regtext' - refcount
     */

    /***
     * Adds target to src element-wise over the shorter length; a null array yields the other one.
     */
    public static int[] mergeIntArray(int[] src, int[] target) {
        // A null side returns the other array unchanged, and a non-null src is changed in place.
        // For example, src [1,1] and target [1,1,1] give [2,2].
        if (target == null) {
            return src;
        }
        if (src == null) {
            return target;
        }
        int length = Math.min(src.length, target.length);
        for (int i = 0; i < length; i++) {
            src[i] = src[i] + target[i];
        }
        return src;
    }

    private static final String SQL_Update_RegText_RefCnt = "update t_bd_regtextinfo set " +
            "fRefCount=fRefCount+? where fid=? and fstatus ='3' ";

    /***
     * @return [number of updated ids, number of deleted ids]
     */
    public static int[] batchUpdateRegTextRefCnt(List<Long> regTextIds, boolean deleteZero) {
        // Index 0 counts the ids to update and index 1 the ids to delete; a null list returns
        // [0,0].
        int[] result = new int[2];
        Arrays.fill(result, 0);
        if (regTextIds == null) {
            return result;
        }
        QFilterBuilder builder = new QFilterBuilder();
        builder.addIn("id", regTextIds);
        // Looks up which of the requested ids still exist in bd_regtextinfo, so unknown ids are
        // dropped before any write.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AlgoKey_Prefix + "batchUpdateRegTextRefCnt",
                "bd_regtextinfo",
                "id",
                builder.toArray(),
                null
        )) {
            if (dataSet == null) {
                return result;
            }
            List<Object[]> updateRefParams = new LinkedList<>();
            List<Object> deletePks = new LinkedList<>();
            // Groups the rows per id. Only ids still present in bd_regtextinfo appear, and the
            // number of times an id is in regTextIds is the amount added to fRefCount.
            try (DataSet grpDs = dataSet.groupBy(new String[]{"id"}).count("cnt").finish()) {
            while (grpDs.hasNext()) {
                Row dataRow = grpDs.next();
                long idBuf = dataRow.getLong(0);
                // frequency compares the boxed id with equals, so [7,7,9] gives 2 for id 7 and 1
                // for id 9. An id with a count of zero is only queued for deletion when deleteZero
                // is set.
                int refCnt = Collections.frequency(regTextIds, idBuf);
                if (refCnt > 0) {
                    updateRefParams.add(new Object[]{refCnt, idBuf});
                } else if (deleteZero) {
                    deletePks.add(idBuf);
                }
            }
            }
            // Both counts are taken from the planned lists before any write runs.
            result[0] = updateRefParams.size();
            result[1] = deletePks.size();
            if (updateRefParams.isEmpty() && deletePks.isEmpty()) {
                return result;
            }
            //FIXME: magic string
            try (TXHandle tx = TX.required("batchUpdateRegTextRefCnt")) {
                if (!deletePks.isEmpty()) {
                    BusinessDataWriter.delete(
                            EntityMetadataCache.getDataEntityType("bd_regtextinfo"),
                            deletePks.toArray());
                }
                if (!updateRefParams.isEmpty()) {
                    // Each param array is [increment, fid], matching the order of the placeholders
                    // in the update.
                    DB.executeBatch(ExIndexConstant.getRegTextDBRoute(),
                            SQL_Update_RegText_RefCnt, updateRefParams);
                }
            }
        }
        return result;
    }


    /*
            Batch Query OfEntry - Owner relation OfRegText
     */

    private static final String SQL_Select_RegTextOwnership = "Select fEntryId, fid, fOwnerRecId " +
            "from T_BD_RegTextOwnership " +
            "where fEntryId in %s " +
            "order by fid";

    private static final String AlgoKey_RegTextOwnership = AlgoKey_Prefix + "RegTextOwnership";

    /***
     * @param resultHandler called per row; returning false stops the iteration
     */
    public static void getRegTextOwnership(Object[] entryIds, Function<Row, Boolean> resultHandler) {
        // A null or empty entryIds never queries and never calls the handler.
        if (entryIds != null && entryIds.length > 0) {
            // Each row carries fEntryId, fid and fOwnerRecId, ordered by fid; a false return from
            // the handler stops the iteration.
            try (DataSet dataSet = DB.queryDataSet(AlgoKey_RegTextOwnership,
                    ExIndexConstant.getRegTextDBRoute(),
                    String.format(
                            SQL_Select_RegTextOwnership,
                            QFilterBuilder.buildSQLParamHolder(entryIds.length)),
                    entryIds
            )) {
                if (dataSet == null) {
                    return;
                }
                while (dataSet.hasNext()) {
                    Row dataRow = dataSet.next();
                    if (!resultHandler.apply(dataRow)) {
                        break;
                    }
                }
            }
        }
    }

    /*
         Batch delete of entry-RegText relation
     */

    private static final String SQL_Select_DeletedRegTextOwnership = "Select fEntryId " +
            "from T_BD_RegTextOwnership " +
            "where fEntryId in %s " +
            "order by fEntryId";

    private static final String SQL_DeletedRegTextOwnership = "delete from T_BD_RegTextOwnership " +
            "where fEntryId in %s";

    /***
     * @param deletionList entry ids whose relations are deleted
     */
    public static boolean deleteRegTextOwnership(Long[] deletionList) {
        // Returns false without touching the database for a null or empty list; otherwise it
        // returns the result of DB.execute.
        if (deletionList == null || deletionList.length <= 0) {
            return false;
        }
        return DB.execute(ExIndexConstant.getRegTextDBRoute(),
                String.format(
                        SQL_DeletedRegTextOwnership,
                        QFilterBuilder.buildSQLParamHolder(deletionList.length)),
                deletionList);
    }

    /*
         Batch insert of entry-RegText relation
     */
    private static final String SQL_Insert_RegTextOwnership = "Insert into T_BD_RegTextOwnership " +
            "(fEntryId, fid, fOwnerRecId)" +
            "Values(?, ?, ?)";

    /**
     * Each array is [entryId, fid, ownerRecId]. The whole list goes to a single executeBatch call
     * without being split into chunks.
     */
    public static int[] batchInsertRegTextOwnership(List<Object[]> regTextOwnership) {
        if (regTextOwnership == null || regTextOwnership.isEmpty()) {
            return new int[0];
        }
        return DB.executeBatch(ExIndexConstant.getRegTextDBRoute(), SQL_Insert_RegTextOwnership, regTextOwnership);
    }


    private static final String SQL_Delete_RegTextOwnership_Batch = "Delete from t_bd_regtextownership r1 " +
            "where fentryid in (" +
            "select top %s fentryid from t_gl_voucherentry v1 " +
            "where fid in %s" +
            ")";

    /**
     * The first %s is the TOP row limit and the second is the filter clause appended after "1=1".
     * The same pattern holds for the two statements below.
     */
    private static final String SQL_Select_RegText = "select top %s fid from T_BD_RegTextInfo where 1=1 %s order by fid";

    private static final String SQL_Delete_RegText = "Delete from T_BD_RegTextInfo where fid in (select top %s fid from T_BD_RegTextInfo where 1=1 %s order by fid)";

    private static final String SQL_DeletedRegTextOwnership_1 = "delete from T_BD_RegTextOwnership where fid in (select top %s fid from T_BD_RegTextInfo where 1=1 %s order by fid)";


    /***
     * Deletes regtext and its ownership rows of the given orgs and periods in batches of 1500.
     *
     * @return number of executed batches
     */
    //FIXME: 设定batch_size
    public static int deleteRegText(Collection<Long> fOrgIds, Collection<Long> periodIds) {
        // The org clause comes before the period clause, and params are concatenated in the same
        // order, so the placeholders line up with their values.
        String sqlClause = new StringBuilder(QFilterBuilder.buildClause("forgid", fOrgIds))
                .append(QFilterBuilder.buildClause("fperiodid", periodIds)).toString();
        // The ownership rows are deleted first, using the same "top 1500 by fid" subquery as the
        // main delete. Each pass therefore clears the links of exactly the fids it is about to
        // remove.
        String deleteEntrySql = String.format(SQL_DeletedRegTextOwnership_1, 1500, sqlClause);
        String deleteMainSql = String.format(SQL_Delete_RegText, 1500, sqlClause);
        // A TOP 1 probe is enough to tell whether any matching regtext row remains.
        String checkExistSql = String.format(SQL_Select_RegText, 1, sqlClause);
        Object[] params = IDataValueUtil.concatToArray(fOrgIds, periodIds);

        int batchCnt = 0;
        // The loop only ends when the probe finds nothing. For example, 3200 matching rows need
        // three passes of 1500, 1500 and 200, and the method returns 3.
        while (true) {
            // re-check on each pass whether rows remain
            try (DataSet dataSet = DB.queryDataSet(AlgoKey_Prefix + "deleteRegText", ExIndexConstant.getRegTextDBRoute(), checkExistSql, params)) {
                if (!dataSet.hasNext()) {
                    break;
                }
            }
            DB.execute(ExIndexConstant.getRegTextDBRoute(), deleteEntrySql, params);
            DB.execute(ExIndexConstant.getRegTextDBRoute(), deleteMainSql, params);
            batchCnt++;
        }
        return batchCnt;
    }
}
