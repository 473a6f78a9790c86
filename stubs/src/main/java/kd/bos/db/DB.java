// Stand-in of the host platform (kd.bos.*): runs the given SQL unchanged on the stand-in's in-memory H2 database (one for all routes).
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.stub.store.EntityStore;
import kd.bos.stub.store.H2Database;

public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        H2Database.update(sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return H2Database.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return H2Database.batch(sql, paramsList);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return H2Database.query(sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return H2Database.query(sql, params, handler);
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return H2Database.query(sql, H2Database.values(params), handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return H2Database.query(sql.getSQL(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return H2Database.queryDataSet(sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return H2Database.queryDataSet(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return H2Database.queryDataSet(sql.getSQL(), sql.getParams());
    }

    /** No table is sharded in the stand-in. */
    public static boolean isSharded(String tableName) {
        return false;
    }

    /**
     * Ids come from the stub's EntityStore counter, not from the platform's global id service.
     */
    public static long genGlobalLongId() {
        return EntityStore.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.nextId();
        }
        return ids;
    }
}
