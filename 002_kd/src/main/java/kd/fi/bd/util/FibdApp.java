/*
 * Single shared instance naming the module that holds the common resource strings.
 */
package kd.fi.bd.util;

/**
 * 财务基础资料应用：多语言资源所在的工程
 */
public class FibdApp {

    public static final FibdApp instance = new FibdApp();

    private FibdApp() {
    }

    /**
     * 公共资源工程
     */
    public String commonModule() {
        return "fi-bd-common";
    }
}
