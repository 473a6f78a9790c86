/*
 * Exports the results of adding accounting dimensions to an xlsx workbook and uploads it to the
 * attachment file service. fillAssistOperateResultWorkbook builds the sheet, generateFileName
 * gives a timestamped name, and getDownloadUrl writes, closes and uploads the workbook, so it must
 * be the last call made on a workbook.
 */
package kd.fi.bd.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * 新增核算维度执行结果的 Excel 导出
 */
public class POIUtils {

    private POIUtils() {
    }

    /**
     * 每个结果一行：组织、科目编码、执行状态、说明，按调度顺序排列
     */
    public static Workbook fillAssistOperateResultWorkbook(List<TaskExecutionResult<AccountOrgPairVO>> results) {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(ResManager.loadKDString("执行结果", "POIUtils_0", "fi-bd-common"));
        Row header = sheet.createRow(0);
        header.createCell(0).setCellValue(ResManager.loadKDString("组织", "POIUtils_1", "fi-bd-common"));
        header.createCell(1).setCellValue(ResManager.loadKDString("科目编码", "POIUtils_2", "fi-bd-common"));
        header.createCell(2).setCellValue(ResManager.loadKDString("执行状态", "POIUtils_3", "fi-bd-common"));
        header.createCell(3).setCellValue(ResManager.loadKDString("说明", "POIUtils_4", "fi-bd-common"));
        // Sorting a copy leaves the caller's list in its order; results must not be null.
        List<TaskExecutionResult<AccountOrgPairVO>> sorted = new ArrayList<>(results);
        sorted.sort(Comparator.comparingInt(TaskExecutionResult::getScheduleSeq));
        int rowIndex = 1;
        for (TaskExecutionResult<AccountOrgPairVO> result : sorted) {
            Row row = sheet.createRow(rowIndex++);
            AccountOrgPairVO data = result.getData();
            // Missing data or names become empty cells rather than null values.
            row.createCell(0).setCellValue(data == null || data.getOrgName() == null ? "" : data.getOrgName());
            row.createCell(1).setCellValue(data == null || data.getAccountNumber() == null ? "" : data.getAccountNumber());
            row.createCell(2).setCellValue(statusText(result.getStatus()));
            row.createCell(3).setCellValue(result.getFailedMsg() == null ? "" : result.getFailedMsg());
        }
        for (int i = 0; i < 4; i++) {
            // Widths are in 1/256 of a character, so the note column is 80 characters wide and the
            // others 24.
            sheet.setColumnWidth(i, i == 3 ? 80 * 256 : 24 * 256);
        }
        return workbook;
    }

    /**
     * 名称加上时间戳和扩展名，如 "1001_20240105103000.xlsx"
     */
    public static String generateFileName(String name) {
        // The timestamp has one-second precision, so two exports of the same name within one
        // second get the same file name.
        return name + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
    }

    /**
     * 把工作簿存入文件服务，返回其下载地址
     */
    public static String getDownloadUrl(Workbook workbook, String fileName) {
        byte[] bytes;
        // Listing the workbook as a resource closes it once written, so the caller cannot reuse it
        // after this call.
        try (Workbook wb = workbook; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            bytes = out.toByteArray();
        } catch (IOException e) {
            // Write failures surface as an unchecked exception carrying a localized message.
            throw new IllegalStateException(ResManager.loadKDString("导出文件失败。", "POIUtils_5", "fi-bd-common"), e);
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Every export goes under one fixed folder, keyed only by the file name.
        String path = "/fibd/export/" + fileName;
        return fileService.upload(new FileItem(fileName, path, new ByteArrayInputStream(bytes)));
    }

    private static String statusText(TaskExecutionResult.Status status) {
        if (status == null) {
            return "";
        }
        switch (status) {
            case success:
                return ResManager.loadKDString("成功", "POIUtils_6", "fi-bd-common");
            case failed:
            // Both failure kinds show the same failed text, and any other status shows as waiting.
            case fast_failed:
                return ResManager.loadKDString("失败", "POIUtils_7", "fi-bd-common");
            case skip:
                return ResManager.loadKDString("跳过", "POIUtils_8", "fi-bd-common");
            default:
                return ResManager.loadKDString("等待", "POIUtils_9", "fi-bd-common");
        }
    }
}
