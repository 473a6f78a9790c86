// Stand-in of the host platform (kd.bos.*): the actions a form sends to its client.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    void preInvokeControlMethod(String key, String methodName, Map<String, Object> args);
}
