package kd.fi.bd.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.store.EntityStore;

/** Rows for the store from property/value pairs, shared by the form tests of this package. */
final class FormTestData {

    private FormTestData() {
    }

    static DynamicObject put(String entity, Object... pairs) {
        DynamicObject row = EntityStore.newRow(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return EntityStore.put(entity, row);
    }
}
