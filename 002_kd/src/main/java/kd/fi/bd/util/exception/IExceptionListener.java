package kd.fi.bd.util.exception;

/**
 * Told of an error raised in asynchronous work.
 */
@FunctionalInterface
public interface IExceptionListener {

    /**
     * @return whether the error was handled
     */
    boolean onError(Throwable ex);
}
