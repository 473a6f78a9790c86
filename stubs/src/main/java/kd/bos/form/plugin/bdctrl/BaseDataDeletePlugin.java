// Stand-in of the host platform (kd.bos.*): the platform's delete plug-in of base data: adds a check that no other stored data refers to the data being deleted (entities named in the option "ignorerefentityids" are not checked).
package kd.bos.form.plugin.bdctrl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.stub.store.EntityStore;

public class BaseDataDeletePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String ignore = getOption().getVariableValue("ignorerefentityids", "");
        Set<String> ignored = new HashSet<>(Arrays.asList(ignore.split(",")));
        e.addValidator(new RefenceValidator(billEntityType.getName(), ignored));
    }

    /** Fails each data entity that a stored row of another entity (or of the same, not being deleted) refers to. */
    private static class RefenceValidator extends AbstractValidator {

        private final String entity;
        private final Set<String> ignored;

        RefenceValidator(String entity, Set<String> ignored) {
            this.entity = entity;
            this.ignored = ignored;
        }

        @Override
        public void validate() {
            Map<Object, ExtendedDataEntity> byId = new HashMap<>();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                byId.put(EntityStore.key(dataEntity.getBillPkId()), dataEntity);
            }
            Set<Object> reported = new HashSet<>();
            for (String other : EntityStore.entityNames()) {
                if (ignored.contains(other)) {
                    continue;
                }
                for (DynamicObject row : EntityStore.rows(other)) {
                    if (other.equals(entity) && byId.containsKey(EntityStore.key(row.getPkValue()))) {
                        continue;
                    }
                    for (Object id : references(row)) {
                        ExtendedDataEntity target = byId.get(id);
                        if (target != null && reported.add(id)) {
                            addErrorMessage(target, String.format("“%s”已被“%s”引用，不能删除。",
                                    target.getDataEntity().getString("number"), other));
                        }
                    }
                }
            }
        }

        private Set<Object> references(DynamicObject row) {
            Set<Object> ids = new HashSet<>();
            for (Object v : row.getValues().values()) {
                if (v instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) v;
                    if (entity.equals(ref.getDynamicObjectType().getName())) {
                        ids.add(EntityStore.key(ref.getPkValue()));
                    }
                } else if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                        ids.addAll(references(entryRow));
                    }
                }
            }
            return ids;
        }
    }
}
