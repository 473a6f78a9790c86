// Stand-in of the host platform (kd.bos.*): loads a data entity from the in-memory entity store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.store.EntityStore;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return EntityStore.load(type.getName(), pk);
    }
}
