// Stand-in of the host platform (kd.bos.*): an operation run from a form or list (the source of the before/after operation events).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.ConfirmTypes;

public class FormOperate extends AbstractOperate {

    private ConfirmTypes confirmTypes = ConfirmTypes.Default;

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }

    public ConfirmTypes getConfirmTypes() {
        return confirmTypes;
    }

    public void setConfirmTypes(ConfirmTypes confirmTypes) {
        this.confirmTypes = confirmTypes;
    }
}
