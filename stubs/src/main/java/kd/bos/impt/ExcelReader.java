// Stand-in of the host platform (kd.bos.*): reads the first sheet of an .xlsx file with Apache POI and hands each row to a SheetHandler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.SAXException;

public class ExcelReader {

    /** Rows present in the sheet, in order; cells as the sheet shows them; empty cells left out. */
    public void read(InputStream in, SheetHandler handler) throws IOException, SAXException {
        try (Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            handler.setRowCount(sheet.getLastRowNum() + 1);
            for (Row row : sheet) {
                Map<Integer, String> data = new LinkedHashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell);
                    if (text != null && !text.trim().isEmpty()) {
                        data.put(cell.getColumnIndex(), text.trim());
                    }
                }
                try {
                    handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
                } catch (RuntimeException e) {
                    // as the host's SAX reading does, a handler's failure arrives wrapped (its cause and message kept)
                    throw new SAXException(e.getMessage(), e);
                }
            }
            handler.endDocument();
        }
    }
}
