// Stand-in of the host platform (kd.bos.*): writes data entities into the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.store.EntityStore;

public class SaveServiceHelper {

    /** Stores each entity (new ids where missing) and returns the same array. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            EntityStore.save(obj);
        }
        return dataEntities;
    }

    /** Writes the properties each entity holds over its stored row. */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            EntityStore.update(obj.getDynamicObjectType().getName(), obj);
        }
    }
}
