// Stand-in of the host platform (kd.bos.*): queries of the in-memory entity store (rows with the selected fields).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityQuery;
import kd.bos.stub.store.EntityStore;
import kd.bos.stub.store.QueryResults;

/**
 * Answers queries from the in-memory store: EntityQuery.query picks the rows and fields, and
 * QueryResults turns them into a collection or a DataSet, with algoKey ignored. queryOne asks for
 * one row and gives null when there is none; exists tests filters through ids with a top of 1, or
 * a key through EntityStore.find.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryResults.toCollection(entity, EntityQuery.query(entity, selectFields, filters, orderBy, top));
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryResults.toDataSet(EntityQuery.query(entity, selectFields, filters, orderBy, top));
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return EntityQuery.ids(entity, filters, orderBy, top);
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
        return EntityQuery.ids(entity, filters, orderBy, top);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityQuery.ids(entity, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return EntityStore.find(entity, pk) != null;
    }
}
