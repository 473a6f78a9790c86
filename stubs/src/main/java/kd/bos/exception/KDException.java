// Stand-in of the host platform (kd.bos.*): the platform's runtime exception, an error code plus the arguments of its message.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(buildMessage(cause, errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    /**
     * The code's message with the arguments filled in. A bare "%s" template given no arguments
     * takes the cause's message.
     */
    private static String buildMessage(Throwable cause, ErrorCode errorCode, Object[] args) {
        String template = errorCode == null ? null : errorCode.getMessage();
        if (template == null) {
            return cause == null ? null : cause.getMessage();
        }
        if (args != null && args.length > 0) {
            try {
                return String.format(template, args);
            } catch (IllegalFormatException e) {
                return template;
            }
        }
        if ("%s".equals(template)) {
            return cause == null ? null : cause.getMessage();
        }
        return template;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
