// Stand-in of the host platform (kd.bos.*): deep copy of a data entity, optionally without its ids.
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    /**
     * The onlyDbProperty flag is stored but never read, so every value is copied, whereas the host
     * with true copies only properties stored in the database.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        return copy(source, true);
    }

    private DynamicObject copy(DynamicObject source, boolean deep) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = target.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : from) {
                    to.add(copy(row, true));
                }
            } else if (v instanceof LocaleString) {
                LocaleString ls = new LocaleString();
                ls.putAll((LocaleString) v);
                target.getValues().put(e.getKey(), ls);
            } else {
                // references to other entities are shared, not copied
                target.getValues().put(e.getKey(), v);
            }
        }
        if (clearPrimaryKeyValue) {
            target.getValues().put(source.getDynamicObjectType().getPrimaryKeyName(), null);
        } else {
            target.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        }
        return target;
    }
}
