/*
 * Creates timers that log milliseconds elapsed between checkpoints through a logger for the given
 * class; checkpoints log and restart only while DebugTrace.enable() is true.
 */
package kd.fi.bd.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TimerFactory {

    public static class Timer {
        private long time = System.currentTimeMillis();
        private final Log logger;

        protected Timer(Class<?> timeOn) {
            logger = LogFactory.getLog(timeOn);
            time(timeOn.getSimpleName() + " time begin ===========================================");
        }

        /**
         * When tracing is off, the start time is not reset, so the next logged checkpoint includes
         * the skipped time.
         */
        public final void time(String timeAt) {
            if (!DebugTrace.enable()) return;
            logger.info(timeAt + " cost " + (System.currentTimeMillis() - time) + " ms.");
            time = System.currentTimeMillis();
        }
    }

    public static Timer getTimer(Class<?> timeOn) {
        return new Timer(timeOn);
    }
}
