package kd.fi.bd;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.store.EntityStore;

/** Test data for the stand-in's store: rows of an entity from property/value pairs ("x_id" sets a reference by id). */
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

    /** A date from "yyyy-MM-dd". */
    public static Date date(String day) {
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
