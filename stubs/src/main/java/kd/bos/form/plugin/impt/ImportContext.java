// Stand-in of the host platform (kd.bos.*): the state of one import: its files (urls), option, the bills read per file, the log per file, progress.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.entity.plugin.ImportLogger;

public class ImportContext {

    private final String entityNumber;
    private final List<String> urls;
    private final Map<String, Object> option;
    private final Map<String, LinkedBlockingQueue<ImportBillData>> queues = new LinkedHashMap<>();
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();
    private final Set<String> resolved = new LinkedHashSet<>();
    private boolean newFormat = true;
    private boolean batchByEntry;
    private int batchEntryRowSize = Integer.MAX_VALUE;
    private int progress;

    public ImportContext(String entityNumber, List<String> urls, Map<String, Object> option) {
        this.entityNumber = entityNumber;
        this.urls = new ArrayList<>(urls);
        this.option = option == null ? new HashMap<>() : option;
        for (String url : urls) {
            queues.put(url, new LinkedBlockingQueue<>());
            loggers.put(url, new ImportLogger());
        }
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<String> getAllUrls() {
        return urls;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, u -> new ImportLogger());
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return queues.computeIfAbsent(url, u -> new LinkedBlockingQueue<>());
    }

    public void addBillData(String url, ImportBillData billData) {
        getDataQueue(url).add(billData);
    }

    /** The bills read from a file so far. */
    public List<ImportBillData> getBillData(String url) {
        return new ArrayList<>(getDataQueue(url));
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }

    public boolean isNewFormat() {
        return newFormat;
    }

    public void setNewFormat(boolean newFormat) {
        this.newFormat = newFormat;
    }

    public boolean isBatchByEntry() {
        return batchByEntry;
    }

    public void setBatchByEntry(boolean batchByEntry) {
        this.batchByEntry = batchByEntry;
    }

    public int getBatchEntryRowSize() {
        return batchEntryRowSize;
    }

    public void setBatchEntryRowSize(int batchEntryRowSize) {
        this.batchEntryRowSize = batchEntryRowSize;
    }

    /** Records progress: the bills queued so far over all files. */
    public void feedbackProgress(int progress, ImportLogger logger, String url) {
        int queued = 0;
        for (LinkedBlockingQueue<ImportBillData> q : queues.values()) {
            queued += q.size();
        }
        this.progress = Math.max(progress, queued);
    }

    public int getProgress() {
        return progress;
    }
}
