// Stand-in of the host platform (kd.bos.*): deletes rows of the in-memory entity store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityQuery;
import kd.bos.stub.store.EntityStore;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(entity, EntityQuery.ids(entity, filters, null, -1));
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return EntityStore.delete(type.getName(), Arrays.asList(pks));
    }
}
