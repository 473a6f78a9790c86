// Stand-in of the host platform (kd.bos.*): runs an entity's operation through the operation plug-ins, validators and service that the registration names, and saves or deletes in the store.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.OperationContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.Registration;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * {@code OperationRunner.execute("save", "bd_accounttable", objs, option)} runs, in the host's order:
 * each plug-in's onPreparePropertys, onAddValidators, each validator's initializeConfiguration and validate
 * (registered validators first, then those the plug-ins added), beforeExecuteOperationTransaction (on the entities
 * no validator failed), the service's beforeCallOperationTransaction, beginOperationTransaction, the store action
 * (or the service's executeOperate), endOperationTransaction, the service's afterCallOperationTransaction,
 * afterExecuteOperationTransaction and the service's writeLog. A KDBizException thrown on the way ends the operation
 * with a failed result carrying its message.
 */
public final class OperationRunner {

    private OperationRunner() {
    }

    /** Runs the operation on the stored rows with these ids. */
    public static OperationResult execute(String opKey, String entity, Object[] pks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return execute(opKey, entity, BusinessDataServiceHelper.load(pks, type), option);
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        DynamicObject[] data = dataEntities == null ? new DynamicObject[0] : dataEntities;
        result.setBillCount(data.length);

        OperationContext context = OperationContext.get();
        context.setEntityTypeId(entity);

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : Registration.operationPlugins(entity, opKey)) {
            AbstractOperationServicePlugIn plugin = Registration.newInstance(name, AbstractOperationServicePlugIn.class);
            plugin.initialize(type, opt, result);
            plugins.add(plugin);
        }
        EntityOperateService service = null;
        String serviceName = Registration.operationService(entity, opKey);
        if (serviceName != null) {
            service = Registration.newInstance(serviceName, EntityOperateService.class);
            service.initialize(type, Registration.operationName(entity, opKey), opt, result, context);
        }
        try {
            run(opKey, entity, type, data, opt, result, plugins, service);
        } catch (KDBizException e) {
            OperateErrorInfo info = new OperateErrorInfo(opKey, ErrorLevel.Error, null);
            info.setMessage(e.getMessage());
            result.addErrorInfo(info);
            result.setMessage(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    private static void run(String opKey, String entity, MainEntityType type, DynamicObject[] data, OperateOption opt,
            OperationResult result, List<AbstractOperationServicePlugIn> plugins, EntityOperateService service) {
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
        }

        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : Registration.operationValidators(entity, opKey)) {
            validators.add(Registration.newInstance(name, AbstractValidator.class));
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators, data);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(addValidators);
        }

        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (int i = 0; i < data.length; i++) {
            extended[i] = new ExtendedDataEntity(data[i], i, 0);
            set.add(entity, extended[i]);
        }
        if (service != null) {
            service.setExtendDataEntitySet(set);
        }

        Set<ExtendedDataEntity> failed = new LinkedHashSet<>();
        for (AbstractValidator validator : new ArrayList<>(addValidators.getValidators())) {
            if (validator.getEntityKey() == null) {
                validator.setEntityKey(entity);
            }
            validator.initializeConfiguration();
            validator.setOption(opt);
            validator.setDataEntities(extended.clone());
            validator.validate();
            ValidateResult vr = validator.getValidateResult();
            if (!vr.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(vr);
            }
            failed.addAll(validator.getFalseDataEntities());
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity e : extended) {
            if (!failed.contains(e)) {
                valid.add(e);
            }
        }
        if (valid.isEmpty() && data.length > 0) {
            finish(result, service);
            return;
        }

        BeforeOperationArgs before = new BeforeOperationArgs(valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                finish(result, service);
                return;
            }
        }
        DynamicObject[] objs = before.getValidExtDataEntities().stream().map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new);

        if (service != null) {
            service.beforeCallOperationTransaction(objs);
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(objs);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(begin);
        }
        // No database transaction wraps the steps from beginOperationTransaction to
        // endOperationTransaction here. Rows already written by store stay written if a later
        // plug-in or service hook throws, while the platform runs these steps in one transaction
        // that it rolls back on failure.
        if (service != null) {
            service.executeOperate(objs);
        } else {
            store(Registration.operationType(entity, opKey), type, objs);
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(objs);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.endOperationTransaction(end);
        }
        for (DynamicObject obj : objs) {
            Object pk = obj.getPkValue();
            if (!result.getSuccessPkIds().contains(pk)) {
                result.addSuccessPkId(pk);
            }
        }
        if (service != null) {
            service.setSuccessDataEntities(objs);
            service.afterCallOperationTransaction(objs);
        }
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
        }
        AfterOperationArgs after = new AfterOperationArgs(objs);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(after);
        }
        finish(result, service);
    }

    private static void finish(OperationResult result, EntityOperateService service) {
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
        }
        if (service != null) {
            service.writeLog(result);
        }
    }

    /** What the operation does to the store. */
    private static void store(String kind, MainEntityType type, DynamicObject[] objs) {
        if (objs.length == 0) {
            return;
        }
        switch (kind) {
            case "save":
                SaveServiceHelper.save(objs);
                break;
            case "delete":
                DeleteServiceHelper.delete(type, Arrays.stream(objs).map(DynamicObject::getPkValue).toArray());
                break;
            case "disable":
            case "enable":
                for (DynamicObject obj : objs) {
                    obj.set("enable", "disable".equals(kind) ? "0" : "1");
                }
                SaveServiceHelper.save(objs);
                break;
            // Any other operation type, such as submit or audit, changes nothing in the store in
            // this stub. The platform's operations of those types do update the rows.
            default:
                break;
        }
    }
}
