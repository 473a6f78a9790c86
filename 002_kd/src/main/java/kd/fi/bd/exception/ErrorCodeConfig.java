/*
 * Builds error codes for config-file parsing and stream-closing failures, with localized messages
 * loaded through ResManager; get() returns a new instance on each call, so each call loads the
 * field's message again.
 */
package kd.fi.bd.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.fi.bd.util.FibdApp;

public class ErrorCodeConfig {

    private ErrorCodeConfig() {

    }

    public static ErrorCodeConfig get() {
        return new ErrorCodeConfig();
    }


    public final ErrorCode configFileParseError = new ErrorCode("config-parse", ResManager.loadKDString("读取配置文件异常，请联系开发人员查看。", "ErrorCodeConfig_0", FibdApp.instance.commonModule()));

    /**
     * 配置文件解析异常
     *
     * @param configFile：附加到错误码后的明细
     */
    public ErrorCode configFileParse(String configFile) {
        // The code is the string form of configFileParseError followed by a colon and the detail;
        // the message is reused from that field.
        return new ErrorCode(this.configFileParseError + ":" + configFile, this.configFileParseError.getMessage());
    }

    /***
     * 关闭流异常
     */
    public final ErrorCode streamClose() {
        return new ErrorCode("stream-close", ResManager.loadKDString("系统处理异常，请联系开发人员查看。", "ErrorCodeConfig_1", FibdApp.instance.commonModule()));
    }

}
