// Stand-in of the host platform (kd.bos.*): receives the rows of an Excel sheet one by one from ExcelReader.
package kd.bos.impt;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.SAXException;

public abstract class SheetHandler {

    private int rowCount;
    private boolean interrupt;

    /** One row of the sheet: its 0-based number and the text of its non-empty cells by 0-based column. */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = new TreeMap<>(data);
        }

        public int getRowNum() {
            return rowNum;
        }

        public String get(int col) {
            return data.get(col);
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }

        @Override
        public String toString() {
            return rowNum + ":" + data;
        }
    }

    public abstract void handleRow(ParsedRow row);

    /** Called after the last row. */
    public void endDocument() throws SAXException {
    }

    /** The number of rows of the sheet. */
    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }
}
