/*
 * Tests the Excel account import end to end. upload builds an xlsx workbook in memory with Apache
 * POI and uploads it to the attachment file service. FormRunner then runs the import form
 * "bd_accountview_import" on the returned URL, and the tests read the bills, logs and completion
 * flag that the import context keeps for that URL. keysWithItemGroups builds the key row for any
 * number of repeated check-item column groups. One test expects the groups of a single row to
 * become entries of one account, and the other expects a sheet whose row 0 names another entity to
 * be refused with a log message.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.FormRunner;

/** The account import by Excel (AccountBatchImportPlugin, AccountBatchImportSheetHandler). */
class AccountBatchImportPluginTest {

    /**
     * The six column keys of one check-item group. keysWithItemGroups repeats them after the five
     * account columns, so each group fills six consecutive columns.
     */
    private static final String[] ITEM_GROUP = {"checkitementry_id", "asstactitem.number", "asstactitem.name", "isrequire",
        "isdetail", "enaccheck"};

    /** An import file as the account template lays it out: entity in row 0, field keys in row 2, captions in row 3, data from row 4. */
    private static String upload(String name, String entityRow, String[] keys, String[]... data) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue(entityRow);
            // Two extra slots hold the key row and the caption row. The caption row repeats the
            // keys because no real captions are needed here, so one data row gives three entries,
            // written to sheet rows 2, 3 and 4.
            String[][] rows = new String[data.length + 2][];
            rows[0] = keys;
            rows[1] = keys;
            System.arraycopy(data, 0, rows, 2, data.length);
            for (int r = 0; r < rows.length; r++) {
                // The offset of 2 places the keys in sheet row 2 and the data from row 4, leaving
                // row 1 empty below the entity text in row 0.
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
            // The returned URL is the key under which the import context later reports bills, logs
            // and completion.
            return FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem(name, "/tmp/import/" + name, new ByteArrayInputStream(out.toByteArray())));
        }
    }

    private static String[] keysWithItemGroups(int groups) {
        // For 2 groups this makes 5 + 12 = 17 keys, matching the 17 values of the data row. Group
        // g starts at column 5 + 6g, so the groups start at columns 5 and 11.
        String[] keys = new String[5 + 6 * groups];
        System.arraycopy(new String[] {"number", "name", "createorg.number", "accounttable.number", "accounttype.number"}, 0, keys, 0, 5);
        for (int g = 0; g < groups; g++) {
            System.arraycopy(ITEM_GROUP, 0, keys, 5 + 6 * g, 6);
        }
        return keys;
    }

    @Test
    void aRowWithTwoCheckItemGroupsBecomesOneAccountWithTwoCheckItemRows() throws IOException {
        // Columns 5 and 11 (checkitementry_id) are empty, so both check items are new entries. The
        // first group holds 0001 with isrequire "1", and the second holds 0002 with isrequire "0",
        // isdetail "1" and enaccheck "1".
        String url = upload("科目_按列引入.xlsx", "会计科目 # bd_accountview", keysWithItemGroups(2),
                new String[] {"1001", "现金", "O100", "T1", "1", "", "0001", "客户", "1", "0", "0", "", "0002", "部门", "0", "1", "1"});

        ImportContext ctx = FormRunner.importFiles("bd_accountview_import", List.of(url), null);

        List<ImportBillData> bills = ctx.getBillData(url);
        assertEquals(1, bills.size());
        JSONObject account = bills.get(0).getData();
        assertEquals("1001", account.getString("number"));
        assertEquals("T1", account.getJSONObject("accounttable").getString("number"));
        JSONArray items = account.getJSONArray("checkitementry");
        assertEquals(2, items.size());
        assertEquals("0001", items.getJSONObject(0).getJSONObject("asstactitem").getString("number"));
        assertEquals("1", items.getJSONObject(0).getString("isrequire"));
        assertEquals("部门", items.getJSONObject(1).getJSONObject("asstactitem").getString("name"));
        assertEquals("1", items.getJSONObject(1).getString("enaccheck"));
        assertTrue(ctx.isResolveComplete(url));
    }

    @Test
    void aTemplateOfAnotherEntityIsRefused() throws IOException {
        String url = upload("科目表.xlsx", "科目表 # bd_accounttable", new String[] {"number", "name"}, new String[] {"T1", "科目表"});

        ImportContext ctx = FormRunner.importFiles("bd_accountview_import", List.of(url), null);

        // The first log entry is itself a list and is expected to hold only the mismatch message,
        // which ends with the text of row 0.
        assertEquals(List.of("数据模板与单据不匹配，引入失败！数据：科目表 # bd_accounttable"), ctx.getLogger(url).getLogs().get(0));
        // A refused file is still marked as resolved.
        assertTrue(ctx.isResolveComplete(url));
    }
}
