// Stand-in of the host platform (kd.bos.*): an entity (header or entry) type; its fields are the properties it has learned.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;

public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** Fields by name: the simple and reference properties (not the entries). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** A known property, or (for a name not met yet) a plain property of that name that is not registered. */
    @Override
    public DynamicProperty getProperty(String name) {
        DynamicProperty p = super.getProperty(name);
        if (p == null && name != null) {
            DynamicSimpleProperty lazy = new DynamicSimpleProperty(name, Object.class, null);
            lazy.setParent(this);
            p = lazy;
        }
        return p;
    }

    public DynamicProperty findProperty(String name) {
        return getProperty(name);
    }

    @Override
    public void learnProperty(String name, Object value) {
        IDataEntityProperty old = getProperties().get(name);
        if (value instanceof DynamicObject && (old == null || !(old instanceof BasedataProp))) {
            String baseEntity = ((DynamicObject) value).getDynamicObjectType().getName();
            BasedataProp prop;
            if ("bos_org".equals(baseEntity) || name.endsWith("org")) {
                prop = "createorg".equals(name) || "org".equals(name) ? new MainOrgProp() : new OrgProp();
            } else {
                prop = new BasedataProp();
            }
            prop.setName(name);
            prop.setAlias("f" + name + "id");
            prop.setBaseEntityId(baseEntity);
            addProperty(prop);
            return;
        }
        super.learnProperty(name, value);
        IDataEntityProperty learned = getProperties().get(name);
        if (old == null && learned instanceof DynamicSimpleProperty) {
            ((DynamicSimpleProperty) learned).setAlias("f" + name);
        }
    }

    @Override
    public DynamicObjectType getOrCreateCollectionItemType(String name) {
        IDataEntityProperty old = getProperties().get(name);
        if (old instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) old).getDynamicCollectionItemPropertyType();
        }
        EntryType item = new EntryType(name);
        item.setParent(this);
        EntryProp prop = new EntryProp(name, item);
        addProperty(prop);
        return item;
    }
}
