// Stand-in of the host platform (kd.bos.*): one shared type per entity id, made on first request (bd_*/bos_* ids are base data);
// base-data fields and entries declared in classpath resources metadata/entities.properties are known from the start.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;

/**
 * Declarations (all resources merged): {@code <entity>.entries=entryA,entryA.subentryB} and
 * {@code <entity>.basedata=field:baseEntity,entryA.field:baseEntity,...} (base entity bos_org gives an org field; the
 * main org field, createorg of base data or org of bills, a main org field) and
 * {@code <entity>.fields=field:int,entryA.field:boolean,field:multilang,field:long,field:text,field:date} (typed fields: their
 * default is 0, false, an empty multi-language text, 0L or null; {@code field:boolean=true}, {@code field:text=value} and
 * {@code field:date=yyyy-MM-dd} give another)
 * and {@code <entity>.unstored=field,entryA} (fields and entries of the form that the entity does not store).
 */
public class EntityMetadataCache {

    private static final String RESOURCE = "metadata/entities.properties";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static Properties declarations;

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            synchronized (TYPES) {
                type = TYPES.get(entityName);
                if (type == null) {
                    type = newType(entityName);
                    TYPES.put(entityName, type);
                }
            }
        }
        return type;
    }

    /** Puts a type (e.g. one with known fields) in place of the one made on demand. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /** The fields and entries declared unstored: a save leaves them out. */
    public static List<String> unstoredFields(String entityName) {
        String unstored = declarations().getProperty(entityName + ".unstored");
        return unstored == null ? Collections.emptyList() : Arrays.asList(unstored.split(","));
    }

    private static MainEntityType newType(String name) {
        MainEntityType type = name.startsWith("bd_") || name.startsWith("bos_") ? new BasedataEntityType(name)
                : new BillEntityType(name);
        declare(type);
        return type;
    }

    private static synchronized Properties declarations() {
        if (declarations == null) {
            Properties all = new Properties();
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl == null) {
                    cl = EntityMetadataCache.class.getClassLoader();
                }
                for (URL url : Collections.list(cl.getResources(RESOURCE))) {
                    Properties p = new Properties();
                    try (InputStream in = url.openStream()) {
                        p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                    for (String key : p.stringPropertyNames()) {
                        String old = all.getProperty(key);
                        String add = p.getProperty(key).trim();
                        all.setProperty(key, old == null || old.isEmpty() ? add : old + "," + add);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + RESOURCE, e);
            }
            declarations = all;
        }
        return declarations;
    }

    private static void declare(MainEntityType type) {
        Properties decl = declarations();
        String entries = decl.getProperty(type.getName() + ".entries");
        if (entries != null) {
            for (String path : entries.split(",")) {
                if (!path.trim().isEmpty()) {
                    ownerOf(type, path.trim() + ".x");
                }
            }
        }
        String fields = decl.getProperty(type.getName() + ".fields");
        if (fields != null) {
            for (String item : fields.split(",")) {
                String[] parts = item.trim().split("[:=]");
                if (parts.length >= 2) {
                    String path = parts[0].trim();
                    String given = parts.length > 2 ? parts[2].trim() : null;
                    boolean flag = "boolean".equals(parts[1].trim());
                    boolean text = "multilang".equals(parts[1].trim());
                    boolean id = "long".equals(parts[1].trim());
                    boolean combo = "text".equals(parts[1].trim());
                    boolean date = "date".equals(parts[1].trim());
                    ownerOf(type, path).addProperty(new DynamicSimpleProperty(path.substring(path.lastIndexOf('.') + 1),
                            flag ? Boolean.class : text ? LocaleString.class : id ? Long.class : combo ? String.class
                                    : date ? Date.class : Integer.class,
                            flag ? Boolean.valueOf("true".equals(given)) : text ? new LocaleString() : id ? (Object) Long.valueOf(0L)
                                    : combo ? given : date ? dateOf(given) : Integer.valueOf(0)));
                }
            }
        }
        String basedata = decl.getProperty(type.getName() + ".basedata");
        if (basedata == null) {
            return;
        }
        String mainOrg = type instanceof BasedataEntityType ? "createorg" : "org";
        for (String item : basedata.split(",")) {
            String[] parts = item.trim().split(":");
            if (parts.length != 2) {
                continue;
            }
            String path = parts[0].trim();
            String baseEntity = parts[1].trim();
            DynamicObjectType owner = ownerOf(type, path);
            String field = path.substring(path.lastIndexOf('.') + 1);
            BasedataProp prop;
            if ("bos_org".equals(baseEntity)) {
                prop = owner == type && mainOrg.equals(field) ? new MainOrgProp() : new OrgProp();
            } else {
                prop = new BasedataProp();
            }
            prop.setName(field);
            prop.setAlias("f" + field + "id");
            prop.setBaseEntityId(baseEntity);
            owner.addProperty(prop);
        }
    }

    /** A declared date default (yyyy-MM-dd) or null. */
    private static Date dateOf(String given) {
        return given == null ? null : new Date(java.sql.Date.valueOf(given).getTime());
    }

    /** The type that holds the last field of a path: the header or the entry the path walks through. */
    private static DynamicObjectType ownerOf(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        DynamicObjectType owner = type;
        for (int i = 0; i < segs.length - 1; i++) {
            owner = owner.getOrCreateCollectionItemType(segs[i]);
        }
        return owner;
    }
}
