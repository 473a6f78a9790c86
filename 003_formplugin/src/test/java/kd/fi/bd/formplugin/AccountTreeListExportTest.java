/*
 * Tests the list's export when it rewrites a column-import file. export writes a workbook in the
 * host's layout: a title in sheet row 0, field keys in rows 2 and 3, and data from row 4. It then
 * runs fireExport on that file and reads back every row from 2 on except row 3. The expected
 * results widen the check-item and currency groups to as many copies as the file's continuation
 * rows need. Each account's continuation rows, the ones without a number, are folded into its
 * first row.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.AccountListData.ACCOUNT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.store.EntityStore;

/**
 * The account list's "import by column" export (AccountTreeList.beforeQueryOfExport/afterExportFile)
 * gets one column group per check item and currency, with each account's entry rows folded into its first row.
 */
class AccountTreeListExportTest {

    /** The export's field keys (row 2): account, check item group, more account fields, currency group. */
    private static final String[] KEYS = {"number", "name", "checkitementry_id", "asstactitem.number", "asstactitem.name",
        "isrequire", "isdetail", "enaccheck", "dc", "iscash", "isbank", "isqty", "ismanual", "currency.number", "currency.name"};
    /**
     * One check-item group's keys as the exported header repeats them, joined with commas to match
     * a row's joined cells.
     */
    private static final String ITEMS = "checkitementry_id,asstactitem.number,asstactitem.name,isrequire,isdetail,enaccheck";
    /**
     * The account fields that sit between the item groups and the currency group.
     */
    private static final String FIELDS = "dc,iscash,isbank,isqty,ismanual";

    @TempDir
    File dir;

    private AccountListData data;

    @BeforeEach
    void setUp() {
        data = new AccountListData();
    }

    /** A stored account of T1 with this many check item and currency entry rows. */
    private void account(String number, int items, int currencies) {
        // Reloads the stored account so its entry collections can be grown and written back with
        // put. Every check-item row is marked required, and currencies get ids 1, 2 and so on.
        DynamicObject row = EntityStore.load(ACCOUNT, data.account(number, null).getPkValue());
        for (int i = 0; i < items; i++) {
            row.getDynamicObjectCollection("checkitementry").addNew().set("isrequire", true);
        }
        for (int i = 0; i < currencies; i++) {
            row.getDynamicObjectCollection("currencyentry").addNew().set("currency", 1L + i);
        }
        EntityStore.put(ACCOUNT, row);
    }

    /** Exports the list into a file the host wrote with these data rows (from row 4; null: a blank cell); returns the sheet's rows. */
    private List<String> export(String[]... dataRows) throws IOException {
        File file = new File(dir, "会计科目_按列引入.xlsx");
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("会计科目 # bd_accountview");
            // The key row is written twice, at sheet rows 2 and 3, and the data rows follow from
            // row 4.
            List<String[]> rows = new ArrayList<>(List.of(KEYS, KEYS));
            rows.addAll(List.of(dataRows));
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < rows.get(r).length; c++) {
                    // A null leaves the cell absent rather than writing an empty string, which is
                    // how the host leaves a blank cell.
                    if (rows.get(r)[c] != null) {
                        row.createCell(c).setCellValue(rows.get(r)[c]);
                    }
                }
            }
            wb.write(out);
        }
        ListView list = AccountListData.openList();
        list.fireExport(file, file.getName());
        List<String> result = new ArrayList<>();
        try (Workbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = wb.getSheetAt(0);
            // Row 3, the second key row, is skipped. The result is therefore the rewritten key row
            // followed by one line per account, with absent cells read as empty strings.
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                if (r != 3) {
                    List<String> cells = new ArrayList<>();
                    for (int c = 0; c < sheet.getRow(r).getLastCellNum(); c++) {
                        Cell cell = sheet.getRow(r).getCell(c);
                        cells.add(cell == null ? "" : cell.getStringCellValue());
                    }
                    result.add(String.join(",", cells));
                }
            }
        }
        return result;
    }

    private static String[] row(String number, String item, String dc, String currency) {
        // Builds one value per KEYS column. The name is "科目" plus the number and the item name is
        // "项目" plus the item. isrequire is 1, isdetail and enaccheck are 0, and dc is repeated
        // into iscash and ismanual. A null number, item or currency blanks that cell and its name,
        // which marks a continuation row.
        return new String[] {number, number == null ? null : "科目" + number, null, item, item == null ? null : "项目" + item,
            "1", "0", "0", dc, dc, null, null, dc, currency, currency == null ? null : "币" + currency};
    }

    @Test
    void upToThreeCheckItemsGiveThreeItemGroupsAndOneRowPerAccount() throws IOException {
        account("1001", 3, 0);
        account("1002", 1, 0);

        // 1001's two numberless rows fold into its first row as the second and third item groups.
        // 1002 has one item, so its other two groups stay blank before its fields -1,-1,,,-1.
        List<String> rows = export(row("1001", "0001", "1", null), row(null, "0002", null, null), row(null, "0003", null, null),
                row("1002", "0001", "-1", null));

        assertEquals(List.of("number,name," + ITEMS + "," + ITEMS + "," + ITEMS + "," + FIELDS + ",currency.number,currency.name",
                "1001,科目1001,,0001,项目0001,1,0,0,,0002,项目0002,1,0,0,,0003,项目0003,1,0,0,1,1,,,1",
                "1002,科目1002,,0001,项目0001,1,0,0,,,,,,,,,,,,,-1,-1,,,-1"), rows);
    }

    @Test
    void theColumnsAfterTheItemGroupKeepTheirValuesWhenThereAreMoreOfThemThanNewColumns() throws IOException {
        account("1001", 2, 1);

        List<String> rows = export(row("1001", "0001", "1", "USD"), row(null, "0002", null, null));

        // With two item groups, the fields and the single currency after them keep their values
        // rather than being shifted out by the added columns.
        assertEquals(List.of("number,name," + ITEMS + "," + ITEMS + "," + FIELDS + ",currency.number,currency.name",
                "1001,科目1001,,0001,项目0001,1,0,0,,0002,项目0002,1,0,0,1,1,,,1,USD,币USD"), rows);
    }

    @Test
    void currencyRowsAloneAreFoldedIntoTheirAccountsRow() throws IOException {
        account("1001", 1, 2);
        account("1002", 0, 1);

        // The middle row has only a currency, so it becomes a second currency group on 1001's row.
        // 1002, which has no check item, keeps a blank item group.
        List<String> rows = export(row("1001", "0001", "1", "USD"), new String[] {null, null, null, null, null, null, null, null,
            null, null, null, null, null, "EUR", "币EUR"}, row("1002", null, "1", "CNY"));

        assertEquals(List.of("number,name," + ITEMS + "," + FIELDS + ",currency.number,currency.name,currency.number,currency.name",
                "1001,科目1001,,0001,项目0001,1,0,0,1,1,,,1,USD,币USD,EUR,币EUR",
                "1002,科目1002,,,,1,0,0,1,1,,,1,CNY,币CNY"), rows);
    }
}
