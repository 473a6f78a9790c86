// Stand-in of the host platform (kd.bos.*): the import of Excel files into an entity: reads each file (resolveExcel) into bills queued in the ImportContext; FormRunner.importFiles runs it.
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;

public class BatchImportPlugin {

    protected ImportContext ctx;

    /** Reads the context's files; returns the context with the bills and logs. */
    public ImportContext execute(ImportContext context) {
        this.ctx = context;
        resolveExcel();
        return ctx;
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    /** The entity the files are imported into. */
    protected MainEntityType buildMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber == null ? ctx.getEntityNumber() : entityNumber);
    }

    /**
     * The platform's reading: row 0 names the entity, row 2 holds the field keys, row 3 their captions, data from
     * row 4; a row with empty header columns adds entry rows to the bill before it.
     */
    protected void resolveExcel() {
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                new ExcelReader().read(in, new PlainSheetHandler(url));
            } catch (Exception e) {
                ctx.getLogger(url).log(0, e);
            } finally {
                ctx.setResolveComplete(url);
            }
        }
    }

    private class PlainSheetHandler extends SheetHandler {

        private final String url;
        private ImportEntityMapping mapping;
        private ParsedRow previous;
        private JSONObject data;
        private int start;

        PlainSheetHandler(String url) {
            this.url = url;
        }

        @Override
        public void handleRow(ParsedRow row) {
            if (row.getRowNum() == 2) {
                Map<Integer, String> names = row.getData();
                mapping = ImportEntityMapping.create(buildMainEntityType(null), names);
            } else if (row.getRowNum() > 3 && mapping != null && !row.isEmpty()) {
                if (!mapping.isSameOne(previous, row.getData())) {
                    flush(row.getRowNum() - 1);
                    data = new JSONObject();
                    start = row.getRowNum();
                }
                List<String> errors = mapping.push(previous, row, data);
                if (!errors.isEmpty()) {
                    ctx.getLogger(url).log(row.getRowNum(), String.join("; ", errors));
                }
                previous = row;
            }
        }

        private void flush(int end) {
            if (data != null) {
                ctx.addBillData(url, new ImportBillData(data, start, end, mapping));
            }
        }

        @Override
        public void endDocument() {
            flush(previous == null ? start : previous.getRowNum());
        }
    }
}
