/*
 * Static helper that reads JVM system properties; the private constructor stops anyone creating an
 * instance.
 */
package kd.fi.bd.service.balance;

/**
 * 应用参数读取
 */
public class AppHelper {

    private AppHelper() {
    }

    /**
     * 读取系统参数，未配置时返回默认值
     */
    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
