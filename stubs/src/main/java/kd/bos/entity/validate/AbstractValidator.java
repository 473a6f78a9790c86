// Stand-in of the host platform (kd.bos.*): base of an operation's validators; the operation runner sets the data, option and key, then calls validate().
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private String entityKey;
    private OperateOption option;
    private final ValidateResult validateResult = new ValidateResult();
    private final Set<ExtendedDataEntity> falseDataEntities = new LinkedHashSet<>();

    public abstract void validate();

    public void initializeConfiguration() {
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** The data entities this validator gave an error. */
    public Collection<ExtendedDataEntity> getFalseDataEntities() {
        return new ArrayList<>(falseDataEntities);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Object pk = dataEntity == null ? null : dataEntity.getBillPkId();
        OperateErrorInfo info = new OperateErrorInfo(entityKey, level, pk);
        info.setMessage(message);
        validateResult.getAllErrorInfo().add(info);
        if (dataEntity != null && level == ErrorLevel.Error) {
            falseDataEntities.add(dataEntity);
        }
    }
}
