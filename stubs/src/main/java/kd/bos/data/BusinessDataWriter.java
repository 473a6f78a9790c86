// Stand-in of the host platform (kd.bos.*): writes data entities into (and deletes them from) the in-memory entity store.
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityQuery;
import kd.bos.stub.store.EntityStore;

public class BusinessDataWriter {

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            EntityStore.save(type.getName(), (DynamicObject) o);
        }
        return dataEntities;
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            EntityStore.update(type.getName(), (DynamicObject) o);
        }
    }

    public static void delete(String entity, QFilter[] filters) {
        EntityStore.delete(entity, EntityQuery.ids(entity, filters, null, -1));
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        EntityStore.delete(type.getName(), Arrays.asList(pks));
    }
}
