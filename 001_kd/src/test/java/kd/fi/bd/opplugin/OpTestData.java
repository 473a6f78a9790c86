package kd.fi.bd.opplugin;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationRunner;
import kd.bos.stub.store.EntityStore;

/** Rows for the store and the messages of an operation's result, shared by the operation tests of this package. */
final class OpTestData {

    private OpTestData() {
    }

    static DynamicObject put(String entity, Object... pairs) {
        DynamicObject row = EntityStore.newRow(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return EntityStore.put(entity, row);
    }

    static OperationResult save(String entity, DynamicObject row) {
        return OperationRunner.execute("save", entity, new DynamicObject[] {row}, null);
    }

    /** The error and validation messages of a result, joined by "|". */
    static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|"));
    }
}
