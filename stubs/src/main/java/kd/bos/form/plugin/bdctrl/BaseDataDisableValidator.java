// Stand-in of the host platform (kd.bos.*): the platform's disable check of base data: data already disabled can't be disabled again.
package kd.bos.form.plugin.bdctrl;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BaseDataDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if ("0".equals(String.valueOf(dataEntity.getValue("enable")))) {
                addErrorMessage(dataEntity, "数据已禁用，不能重复禁用。");
            }
        }
    }
}
