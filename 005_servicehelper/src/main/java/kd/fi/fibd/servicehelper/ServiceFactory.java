/*
 * Maps a service name to an implementation class name through a fixed static table, then asks
 * TypesContainer for a singleton instance of that class.
 */
package kd.fi.fibd.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
    /**
     * Filled only in the static block below and read only by getService; keys are service names,
     * values are fully qualified class names.
     */
    private static Map<String, String> serviceMap = new HashMap<String, String>(16);

    static {
        // 初始化会计科目service
        serviceMap.put("AccountRelevantInit", "kd.fi.bd.upgradeservice.AccountRelevantInitService");
        // 会计政策
        serviceMap.put("AccountingsysInit", "kd.fi.bd.upgradeservice.AccountingsysInitService");
        serviceMap.put("InsertYXKExpenseitemServiceImpl", "kd.fi.bd.upgradeservice.InsertYXKExpenseitemServiceImpl");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name fails fast with a localized message that includes the requested
        // name.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager
                .loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "fi-bd-servicehelper",
                    new Object[0]), serviceName));
        }
        // Returned as Object, so callers must cast it to the type they expect.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
