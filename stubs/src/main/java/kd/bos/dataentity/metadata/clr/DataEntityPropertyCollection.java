// Stand-in of the host platform (kd.bos.*): the ordered properties of a type, also reachable by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection() {
    }

    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> props) {
        super(props);
    }

    /** The property of that name; for "x_id" of a base data property x, a property giving the referenced id. */
    public IDataEntityProperty get(String name) {
        IDataEntityProperty p = find(name);
        if (p == null && name != null && name.endsWith("_id")) {
            IDataEntityProperty base = find(name.substring(0, name.length() - 3));
            if (base instanceof DynamicComplexProperty) {
                return new RefIdProperty(name);
            }
        }
        return p;
    }

    private IDataEntityProperty find(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return find(name) != null;
    }

    /** The id of a base data reference, read as a Long. */
    private static final class RefIdProperty extends DynamicSimpleProperty {
        RefIdProperty(String name) {
            super(name, Long.class, 0L);
        }

        @Override
        public Object getValue(Object dataEntity) {
            return DynamicObject.toLong(((DynamicObject) dataEntity).get(getName()));
        }
    }

    @Override
    public boolean add(IDataEntityProperty prop) {
        IDataEntityProperty old = find(prop.getName());
        if (old != null) {
            set(indexOf(old), prop);
            return true;
        }
        return super.add(prop);
    }
}
