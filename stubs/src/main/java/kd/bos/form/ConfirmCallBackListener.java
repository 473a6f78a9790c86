// Stand-in of the host platform (kd.bos.*): the callback id of a confirmation box and the plug-in that hears the answer (all plug-ins of the form when none is given).
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final IConfirmCallBack plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getPlugin() {
        return plugin;
    }
}
