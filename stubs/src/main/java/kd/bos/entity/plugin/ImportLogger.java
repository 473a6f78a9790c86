// Stand-in of the host platform (kd.bos.*): the log of one imported file: messages by sheet row, the row being read, failed bills.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {

    private final Map<Integer, List<String>> logs = new TreeMap<>();
    private final Counter failed = new Counter();
    private int rowIndex;
    private int lastRowIndex;

    /** A count that goes up by one on each tick. */
    public static class Counter {
        private int count;

        public Counter tick() {
            count++;
            return this;
        }

        public int getCount() {
            return count;
        }
    }

    public ImportLogger setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
        return this;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public ImportLogger setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
        return this;
    }

    public int getLastRowIndex() {
        return lastRowIndex;
    }

    public ImportLogger log(Integer row, String message) {
        logs.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger log(Integer row, Throwable e) {
        return log(row, String.valueOf(e.getMessage() == null ? e : e.getMessage()));
    }

    /** The count of bills that failed. */
    public Counter fail() {
        return failed;
    }

    /** Messages by sheet row. */
    public Map<Integer, List<String>> getLogs() {
        return logs;
    }
}
