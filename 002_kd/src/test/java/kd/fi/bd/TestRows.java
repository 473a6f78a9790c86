package kd.fi.bd;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.store.EntityStore;

/** Test data for the stand-in's store: rows of an entity from property/value pairs ("x_id" sets a reference by id), org trees. */
public final class TestRows {

    private TestRows() {
    }

    public static DynamicObject put(String entity, Object... pairs) {
        return EntityStore.put(entity, set(EntityStore.newRow(entity), pairs));
    }

    /** Adds a row to an entry of a row not stored yet; returns the parent row. */
    public static DynamicObject entry(DynamicObject parent, String entry, Object... pairs) {
        set(parent.getDynamicObjectCollection(entry).addNew(), pairs);
        return parent;
    }

    public static DynamicObject set(DynamicObject row, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    /**
     * The structure rows of orgs in an org view, given as org/parent pairs (parent 0: a root; a parent before its children),
     * with level, isleaf and longnumber (the parent's, "!" and the org's number as stored in bos_org).
     */
    public static void orgTree(Object view, long... orgAndParent) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (int i = 0; i < orgAndParent.length; i += 2) {
            DynamicObject up = rows.get(orgAndParent[i + 1]);
            DynamicObject org = EntityStore.find("bos_org", orgAndParent[i]);
            String number = org == null ? String.valueOf(orgAndParent[i]) : org.getString("number");
            rows.put(orgAndParent[i], set(EntityStore.newRow("bos_org_structure"), "org", orgAndParent[i],
                    "parent", orgAndParent[i + 1], "view", view, "level", up == null ? 1 : up.getInt("level") + 1, "isleaf", true,
                    "longnumber", up == null ? number : up.getString("longnumber") + "!" + number));
            if (up != null) {
                up.set("isleaf", false);
            }
        }
        rows.values().forEach(row -> EntityStore.put("bos_org_structure", row));
    }

    /** A date from "yyyy-MM-dd". */
    public static Date date(String day) {
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
