/*
 * Takes and releases modify locks on records through DataMutex. requireMutex tries each id and,
 * for ids it could not lock, builds a localized message naming the record's number. releaseMutex
 * frees the locks for the same entity and ids. Each call opens its own DataMutex and closes it
 * with try-with-resources.
 */
package kd.fi.bd.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 科目数据的网络互斥：申请修改互斥锁，使被处理的科目不能同时被他人编辑
 */
public class AccountDataMutexUtil {

    /**
     * 互斥分组
     */
    private static final String GROUP_ID = "default_netctrl";
    /**
     * 互斥的操作：修改
     */
    private static final String OP_KEY = "modify";

    private AccountDataMutexUtil() {
    }

    /**
     * 为每个数据申请互斥锁。返回未能锁定的数据及原因；锁定成功的数据由调用方在处理完成后释放。
     */
    public static Map<Long, String> requireMutex(String entityId, Set<Long> dataIds) {
        Map<Long, String> failed = new HashMap<>(4);
        if (dataIds == null || dataIds.isEmpty()) {
            // An empty result means every id was locked, which includes the case of no ids.
            return failed;
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<Long, String> numbers = null;
            for (Long dataId : dataIds) {
                // A successful lock is kept; locks already taken stay held when a later id fails.
                if (dataMutex.require(String.valueOf(dataId), GROUP_ID, entityId, OP_KEY)) {
                    continue;
                }
                if (numbers == null) {
                    // Numbers are loaded once for the whole set, and only after the first failed
                    // lock.
                    numbers = loadNumbers(entityId, dataIds);
                }
                // An id that has no loaded number is shown by its raw id instead.
                failed.put(dataId, String.format(ResManager.loadKDString("%s正在被其他用户编辑，请稍后再试。",
                        "AccountDataMutexUtil_0", "fi-bd-common"), numbers.getOrDefault(dataId, String.valueOf(dataId))));
            }
        } catch (IOException e) {
            throw new IllegalStateException(ResManager.loadKDString("申请互斥锁出错。", "AccountDataMutexUtil_1", "fi-bd-common"), e);
        }
        return failed;
    }

    /**
     * 释放 requireMutex 为这些数据申请的互斥锁
     */
    public static void releaseMutex(String entityId, Set<Long> dataIds) {
        // dataIds must not be null, because the loop iterates over it directly.
        try (DataMutex dataMutex = DataMutex.create()) {
            for (Long dataId : dataIds) {
                dataMutex.release(String.valueOf(dataId), entityId, OP_KEY);
            }
        } catch (IOException e) {
            throw new IllegalStateException(ResManager.loadKDString("释放互斥锁出错。", "AccountDataMutexUtil_2", "fi-bd-common"), e);
        }
    }

    private static Map<Long, String> loadNumbers(String entityId, Set<Long> dataIds) {
        // Loads only id and number through the cache-backed loader.
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityId, "id,number",
                new QFilter[]{new QFilter("id", "in", dataIds)});
        Map<Long, String> numbers = new HashMap<>(dataMap.size());
        for (DynamicObject data : dataMap.values()) {
            numbers.put(data.getLong("id"), data.getString("number"));
        }
        return numbers;
    }
}
