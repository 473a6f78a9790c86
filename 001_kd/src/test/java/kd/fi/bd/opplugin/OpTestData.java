package kd.fi.bd.opplugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationRunner;
import kd.bos.stub.store.EntityStore;

/** Rows for the store from property/value pairs, org trees and operation results, shared by the tests of this module. */
public final class OpTestData {

    private OpTestData() {
    }

    public static DynamicObject put(String entity, Object... pairs) {
        return EntityStore.put(entity, set(EntityStore.newRow(entity), pairs));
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

    public static OperationResult save(String entity, DynamicObject row) {
        return OperationRunner.execute("save", entity, new DynamicObject[] {row}, null);
    }

    /** The error and validation messages of a result, joined by "|". */
    public static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|"));
    }
}
