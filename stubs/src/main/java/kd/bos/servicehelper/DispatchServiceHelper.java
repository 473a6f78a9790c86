// Stand-in of the host platform (kd.bos.*): calls a business service of another cloud/app; services live in a registry here (the example or a test registers them), and calling one that is not registered is a KDBizException.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    /** A registered business service: answers a call of one of its methods. */
    @FunctionalInterface
    public interface BizService {
        Object invoke(String methodName, Object[] params);
    }

    private static final Map<String, BizService> SERVICES = new ConcurrentHashMap<>();

    public static void register(String cloudId, String appId, String serviceName, BizService service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        BizService service = SERVICES.get(key);
        if (service == null) {
            throw new KDBizException(new ErrorCode("bos.serviceNotFound", "Service not found: %s"), key);
        }
        return (T) service.invoke(methodName, params);
    }
}
