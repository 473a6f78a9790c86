package kd.fi.bd.util.timemeter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of stopwatches, addressed by index or by name, that writes time logs to its outputs.
 * Templates use "{}" placeholders.
 */
public class TimeCostMeter {

    /**
     * Receives one log line: its template and the parameters.
     */
    @FunctionalInterface
    public interface LogOutput {
        void output(String template, Object[] params);
    }

    private long[] startTimes;
    private final Map<String, Integer> meterNames = new LinkedHashMap<>(4);
    private final List<LogOutput> logOutputs = new ArrayList<>(2);
    private String fixLogPrefix = "";
    private boolean outputEnabled = true;

    /**
     * A meter with the given number of stopwatches, all started now.
     */
    public TimeCostMeter(int meterCnt) {
        this.startTimes = new long[Math.max(meterCnt, 1)];
        reset();
    }

    public static TimeCostMeter create(LogOutput logOutput, int meterCnt) {
        TimeCostMeter meter = new TimeCostMeter(meterCnt);
        meter.addLogOutput(logOutput);
        return meter;
    }

    /**
     * One stopwatch per name, in order (index 0 for the first name).
     */
    public static TimeCostMeter create(LogOutput logOutput, String... meterNames) {
        return create(true, logOutput, meterNames);
    }

    /**
     * As create(logOutput, names); with outputEnabled false, outputTimeLog writes nothing.
     */
    public static TimeCostMeter create(boolean outputEnabled, LogOutput logOutput, String... meterNames) {
        TimeCostMeter meter = new TimeCostMeter(meterNames == null ? 1 : meterNames.length);
        meter.outputEnabled = outputEnabled;
        meter.addLogOutput(logOutput);
        if (meterNames != null) {
            for (int i = 0; i < meterNames.length; i++) {
                meter.meterNames.put(meterNames[i], i);
            }
        }
        return meter;
    }

    public void setFixLogPrefix(String fixLogPrefix) {
        this.fixLogPrefix = fixLogPrefix == null ? "" : fixLogPrefix;
    }

    public void addLogOutput(LogOutput logOutput) {
        if (logOutput != null) {
            logOutputs.add(logOutput);
        }
    }

    /**
     * Milliseconds since the stopwatch was last reset.
     */
    public long getTimeCost(int index) {
        return System.currentTimeMillis() - startTimes[index];
    }

    /**
     * Milliseconds since the last reset; the stopwatch restarts.
     */
    public long getAndReset(int index) {
        long now = System.currentTimeMillis();
        long cost = now - startTimes[index];
        startTimes[index] = now;
        return cost;
    }

    public void resetMeter(int index) {
        startTimes[index] = System.currentTimeMillis();
    }

    /**
     * Restarts every stopwatch.
     */
    public void reset() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < startTimes.length; i++) {
            startTimes[i] = now;
        }
    }

    /**
     * The index of the named stopwatch, which is restarted; an unknown name gets a new stopwatch
     * after all existing ones.
     */
    public synchronized int getMeterIndexAndResetTime(String meterName) {
        Integer index = meterNames.get(meterName);
        if (index == null) {
            index = startTimes.length;
            meterNames.put(meterName, index);
            long[] grown = new long[index + 1];
            System.arraycopy(startTimes, 0, grown, 0, startTimes.length);
            startTimes = grown;
        }
        resetMeter(index);
        return index;
    }

    public int[] getMeterIndexAndResetTime(String... meterNames) {
        int[] result = new int[meterNames.length];
        for (int i = 0; i < meterNames.length; i++) {
            result[i] = getMeterIndexAndResetTime(meterNames[i]);
        }
        return result;
    }

    /**
     * Hands the template, behind the fixed prefix, and the parameters to every output.
     */
    public void outputTimeLog(String template, Object... params) {
        if (!outputEnabled) {
            return;
        }
        String line = fixLogPrefix + template;
        for (LogOutput output : logOutputs) {
            output.output(line, params);
        }
    }
}
