// Stand-in of the host platform (kd.bos.*): the type of a dynamic data entity; it learns its properties from the values set.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stub of the platform's dynamic entity type. Its primary key name is fixed to id, and a missing
 * key is made on demand as a Long property with alias fid, where the platform takes the key from
 * the type's declared metadata.
 */
public class DynamicObjectType implements IDataEntityType {

    private String name;
    private String alias;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parentType;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DynamicObjectType getParent() {
        return parentType;
    }

    public void setParent(DynamicObjectType parentType) {
        this.parentType = parentType;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    protected void setProperties(DataEntityPropertyCollection properties) {
        this.properties = properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public String getPrimaryKeyName() {
        return "id";
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty pk = properties.get(getPrimaryKeyName());
        if (!(pk instanceof ISimpleProperty)) {
            DynamicSimpleProperty p = new DynamicSimpleProperty(getPrimaryKeyName(), Long.class, 0L);
            p.setAlias("fid");
            addProperty(p);
            pk = p;
        }
        return (ISimpleProperty) pk;
    }

    public IDataEntityProperty addProperty(IDataEntityProperty prop) {
        if (prop instanceof DynamicProperty) {
            ((DynamicProperty) prop).setParent(this);
        }
        properties.add(prop);
        return prop;
    }

    /** Records a property met through a value set on an entity of this type. */
    public void learnProperty(String name, Object value) {
        IDataEntityProperty old = properties.get(name);
        if (value instanceof DynamicObjectCollection) {
            if (!(old instanceof DynamicCollectionProperty)) {
                DynamicObjectCollection col = (DynamicObjectCollection) value;
                addProperty(new DynamicCollectionProperty(name, col.getDynamicObjectType()));
            }
        } else if (value instanceof DynamicObject) {
            if (old == null || (old.getClass() == DynamicSimpleProperty.class && old.getPropertyType() == Object.class)) {
                addProperty(new DynamicComplexProperty(name, ((DynamicObject) value).getDynamicObjectType()));
            }
        } else if (old == null) {
            addProperty(new DynamicSimpleProperty(name, value == null ? Object.class : value.getClass(), null));
        }
    }

    /** The item type of the entry (collection) property name, created on first use. */
    public DynamicObjectType getOrCreateCollectionItemType(String name) {
        IDataEntityProperty old = properties.get(name);
        if (old instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) old).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType item = new DynamicObjectType(name);
        item.setParent(this);
        addProperty(new DynamicCollectionProperty(name, item));
        return item;
    }

    public PkSnapshotSet getPkSnapshot(DynamicObject dataEntity) {
        // Always null in this stub, while the platform returns the ids each table held when the
        // entity was loaded.
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
