// Stand-in of the host platform (kd.bos.*): entity queries as data sets and entity types.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.store.EntityQuery;
import kd.bos.stub.store.ListDataSet;

public class ORM {

    private final Map<String, IDataEntityType> types = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public void setDataEntityType(String entity, IDataEntityType type) {
        types.put(entity, type);
    }

    public MainEntityType getDataEntityType(String entity) {
        IDataEntityType t = types.get(entity);
        return t instanceof MainEntityType ? (MainEntityType) t : EntityMetadataCache.getDataEntityType(entity);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, orderBy, top);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        EntityQuery.Result all = EntityQuery.query(entity, selectFields, filters, orderBy, start + limit);
        int from = Math.min(start, all.rows.size());
        return ListDataSet.of(all.columns, new ArrayList<>(all.rows.subList(from, all.rows.size())));
    }
}
