// Stand-in of the host platform (kd.bos.*): turns query results into rows (DynamicObjectCollection) or a DataSet.
package kd.bos.stub.store;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public final class QueryResults {

    private QueryResults() {
    }

    /** One row object per result row; its properties are the column names (e.g. "group.id" or an alias). */
    public static DynamicObjectCollection toCollection(String entity, EntityQuery.Result result) {
        MainEntityType rowType = new MainEntityType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : result.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.getValues().put(result.columns.get(i), values[i]);
                rowType.learnProperty(result.columns.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DataSet toDataSet(EntityQuery.Result result) {
        return ListDataSet.of(result.columns, result.rows);
    }
}
