// Stand-in of the host platform (kd.bos.*): hands out loggers that write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        @Override
        public void debug(String message, Object... args) {
            log(Level.FINE, message, args);
        }

        @Override
        public void info(String message, Object... args) {
            log(Level.INFO, message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            log(Level.WARNING, message, args);
        }

        @Override
        public void error(String message, Object... args) {
            log(Level.SEVERE, message, args);
        }

        @Override
        public void error(String message, Throwable t) {
            logger.log(Level.SEVERE, message, t);
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, t == null ? null : t.getMessage(), t);
        }

        private void log(Level level, String message, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            int count = args == null ? 0 : args.length;
            if (count > 0 && args[count - 1] instanceof Throwable) {
                thrown = (Throwable) args[count - 1];
                count--;
            }
            logger.log(level, format(message, args, count), thrown);
        }

        /** Replaces each "{}" in order with the next argument. */
        private static String format(String message, Object[] args, int count) {
            if (message == null || count == 0) {
                return message;
            }
            StringBuilder sb = new StringBuilder(message.length() + 16 * count);
            int from = 0;
            int argIndex = 0;
            int at;
            while (argIndex < count && (at = message.indexOf("{}", from)) >= 0) {
                sb.append(message, from, at).append(argIndex < args.length ? String.valueOf(args[argIndex]) : "{}");
                argIndex++;
                from = at + 2;
            }
            sb.append(message.substring(from));
            return sb.toString();
        }
    }
}
