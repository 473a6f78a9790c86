// Stand-in of the host platform (kd.bos.*): the platform's save plug-in of base data, which the project's save plug-ins extend; it adds nothing of its own here.
package kd.bos.form.plugin.bdctrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class BaseDataSavePlugin extends AbstractOperationServicePlugIn {
}
