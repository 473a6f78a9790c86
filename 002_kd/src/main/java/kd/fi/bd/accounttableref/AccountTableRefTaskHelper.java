/*
 * Keeps a background task's progress in the shared "fibd" application cache as two string counters
 * per task, each keyed by the task ID plus a suffix. The task sets the total and adds to the
 * executed count as orgs finish. The progress page reads both counters, and clearCache removes
 * them.
 */
package kd.fi.bd.accounttableref;

import java.util.Objects;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 科目表版本化后台任务的执行进度：总组织数与已执行组织数，按任务ID记录在应用缓存中，
 * 由后台任务写入、进度界面读取。
 */
public class AccountTableRefTaskHelper {

    private static final String TOTAL_COUNT = "_accttabref_total";

    private static final String EXCUTED_COUNT = "_accttabref_excuted";

    private static final IAppCache CACHE = AppCache.get("fibd");

    private AccountTableRefTaskHelper() {
    }

    public static void setTotalCount(String taskId, int totalCount) {
        CACHE.put(taskId + TOTAL_COUNT, String.valueOf(totalCount));
    }

    public static int getTotalCount(String taskId) {
        return getCount(taskId + TOTAL_COUNT);
    }

    /**
     * Children of one node finish on several pool threads, so the read and write are done under
     * one lock.
     */
    public static synchronized void addExcutedCount(String taskId, int count) {
        // The stored count is read, added to and written back. With "3" stored and count 2, the
        // key becomes "5"; a missing key starts from 0.
        CACHE.put(taskId + EXCUTED_COUNT, String.valueOf(getCount(taskId + EXCUTED_COUNT) + count));
    }

    public static int getExcutedCount(String taskId) {
        return getCount(taskId + EXCUTED_COUNT);
    }

    public static void clearCache(String taskId) {
        CACHE.remove(taskId + TOTAL_COUNT);
        CACHE.remove(taskId + EXCUTED_COUNT);
    }

    private static int getCount(String key) {
        String value = CACHE.get(key, String.class);
        // An absent key reads as 0, so a page that polls before setTotalCount sees 0 of 0.
        return Objects.isNull(value) ? 0 : Integer.parseInt(value);
    }
}
