// Stand-in of the host platform (kd.bos.*): a logger; messages take "{}" placeholders, a trailing Throwable argument is logged with its stack trace.
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);
}
