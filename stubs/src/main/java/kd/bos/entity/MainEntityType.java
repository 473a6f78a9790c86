// Stand-in of the host platform (kd.bos.*): the header type of an entity (form id), with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType implements Cloneable {

    private String appId;
    private LocaleString displayName;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
        setAlias("t_" + name);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAppId() {
        if (appId == null && getName() != null && getName().indexOf('_') > 0) {
            return getName().substring(0, getName().indexOf('_'));
        }
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDBRouteKey() {
        String name = getName() == null ? "" : getName();
        if (name.startsWith("bos_")) {
            return "sys";
        }
        return name.startsWith("gl_") ? "gl" : "fi";
    }

    /** Fields of the header and of all entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collectFields(this, all);
        return all;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                collectFields(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), all);
            } else {
                all.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** The header and all entry types, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collectEntities(this, all);
        return all;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item instanceof EntityType) {
                    all.put(p.getName(), (EntityType) item);
                }
                collectEntities(item, all);
            }
        }
    }

    public void createPropIndexsNoCache() {
        // properties are found by name at any time; nothing to index
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.setProperties(new DataEntityPropertyCollection(getProperties()));
        return copy;
    }
}
