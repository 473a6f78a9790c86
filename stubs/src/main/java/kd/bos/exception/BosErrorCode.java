// Stand-in of the host platform (kd.bos.*): the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
}
