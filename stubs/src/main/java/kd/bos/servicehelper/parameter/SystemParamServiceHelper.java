// Stand-in of the host platform (kd.bos.*): system and application parameters; the stand-in stores no application parameter, so every one reads as not set (null), and stack traces are not shown to users.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    public static boolean isShowStackTrace() {
        return false;
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return null;
    }
}
