// Stand-in of the host platform (kd.bos.*): a business error whose message is shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super((Throwable) null, new ErrorCode("###", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super((Throwable) null, errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
