/*
 * Keeps task and group progress in a distributed cache that is fed asynchronously.
 * reportTaskStatus puts events on a SimpleAsyncPipe whose consumer, onConsumePipeQueue, optionally
 * merges each event with the status already cached for it and writes the result back as JSON.
 * getTaskStatus and getGroupStatus rebuild events from a cached JSON array whose first element
 * names the class. Cancellation is stored as a separate control flag under a key built with a
 * doubled separator. Subclasses supply the cache module, which prefixes every key.
 */
package kd.fi.bd.tasks.common;

import com.alibaba.fastjson.JSONArray;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.tasks.IDataWorkTaskStatusMgr;
import kd.fi.bd.tasks.IGroupTaskStatusEvent;
import kd.fi.bd.tasks.ITaskStatusEvent;
import kd.fi.bd.threads.ThreadCategoryEnum;
import kd.fi.bd.util.bean.IDataBeanUtil;
import kd.fi.bd.util.data.IDataJsonUtil;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.pipe.SimpleAsyncPipe;
import kd.fi.bd.util.pipe.datablock.IAsyncStreamDataBlock;

/**
 * 任务进度消费抽象类
 */
public abstract class AbstractWorkTaskStatusConsumer implements IDataWorkTaskStatusMgr {

    private static final Log logger = LogFactory.getLog(AbstractWorkTaskStatusConsumer.class);

    /** 定义默认的缓存过期时间 */
    private final static int cacheTimeOut = 10 * 60;

    /**
     * Initialized before the constructor body runs; its consumer writes through the cache field,
     * which the constructor sets.
     */
    protected SimpleAsyncPipe<ITaskStatusEvent> processPipe = new SimpleAsyncPipe<>(ThreadCategoryEnum.FI_PIPE,
        (category, data) -> onConsumePipeQueue(category, data));

    /**
     * All entries use keys from getTaskCacheKey and JSON values.
     */
    protected DistributeCache cache;

    protected abstract CacheModule getCacheModel();

    /**
     * Returns 600 unless a subclass overrides it.
     */
    protected int getCacheTimeOut() {
        return cacheTimeOut;
    }

    /**
     * getCacheModel is called here, while the subclass's own fields are still unset, so it must
     * not depend on them; a null module is rejected.
     */
    protected AbstractWorkTaskStatusConsumer() {
        if (getCacheModel() == null) {
            throw new IllegalArgumentException();
        }
        cache = new DistributeCache(getCacheModel());
    }

    protected void onConsumePipeQueue(ThreadCategoryEnum category, IAsyncStreamDataBlock<ITaskStatusEvent> dataBlock) {
        if (dataBlock != null) {
            ITaskStatusEvent taskStatus = dataBlock.getData();
            if (taskStatus != null) {
                Object groupId = taskStatus.getGroupId();
                Object taskId = taskStatus.getTaskId();
                // When merging is requested, the cached status is read without removal and folded
                // into the incoming event before it is written.
                if (taskStatus.needMergeStatus()) {
                    switch (taskStatus.getStatusEventType()) {
                        case Group_Status:
                            taskStatus.mergeStatus(getGroupStatus(groupId, false));
                            break;
                        case Task_Status:
                            taskStatus.mergeStatus(getTaskStatus(groupId, taskId, false));
                            break;
                        default:
                            // Control_Flag events and any other type are rejected here, on the
                            // pipe's consumer side.
                            throw new IllegalArgumentException("Not Support StatusEventType:" + taskStatus.getStatusEventType());
                    }
                }
                // The event is written whether or not it was merged, replacing the previous entry
                // under the same key.
                putCacheValue(taskStatus);
            }
        }
    }

    /**
     * 获取任务的唯一缓存业务标识
     */
    protected String getTaskCacheKey(StatusModelType modelType, Object groupId, Object taskId) {
        // Control flags use a doubled separator. Example: if the module prints as M, group g1 and
        // task t1 give the status key M|g1|t1 and the flag key M||g1||t1, and the group status key
        // is M|g1.
        String splitter = modelType != null && modelType.isControlType() ? "||" : "|";
        if (taskId == null) {
            return getCacheModel() + splitter + groupId;
        } else {
            return getCacheModel() + splitter + groupId + splitter + taskId;
        }
    }

    protected String getTaskCacheKey(ITaskStatusEvent taskStatusEvent) {
        switch (taskStatusEvent.getStatusEventType()) {
            case Group_Status:
                // Group status events are keyed by group only, even if they carry a task ID.
                return getTaskCacheKey(taskStatusEvent.getStatusEventType(),taskStatusEvent.getGroupId(), null);
            default:
                // Task and control-flag events are keyed by both group ID and task ID.
                return getTaskCacheKey(taskStatusEvent.getStatusEventType(),taskStatusEvent.getGroupId(), taskStatusEvent.getTaskId());
        }
    }

    protected String serializeValue(StatusModelType modelType, Object groupId, Object taskId, Object value) {
        // The model type and IDs are unused by default and are available to overriding subclasses.
        return IDataJsonUtil.toJSONString(value);
    }

    protected ITaskStatusEvent deserializeTaskStatus(StatusModelType modelType, Object groupId, Object taskId, Object value) {
        // Expects a JSON array whose first element is a class name; that class is instantiated
        // from the whole array, and a missing or empty value yields null.
        JSONArray jsonArray = IDataValueUtil.toJSONArray(value);
        if (jsonArray != null && !jsonArray.isEmpty()) {
            Class taskAnalysisModelClass = IDataBeanUtil.getClassByName(String.valueOf(jsonArray.get(0)));
            return IDataBeanUtil.getClassNewInstance(taskAnalysisModelClass, jsonArray);
        } else {
            return null;
        }
    }

    protected IGroupTaskStatusEvent deserializeGroupStatus(StatusModelType modelType, Object groupId, Object value) {
        // Uses the same array format as task statuses, with a class name first.
        JSONArray jsonArray = IDataValueUtil.toJSONArray(value);
        if (jsonArray != null && !jsonArray.isEmpty()) {
            Class taskAnalysisModelClass = IDataBeanUtil.getClassByName(String.valueOf(jsonArray.get(0)));
            return IDataBeanUtil.getClassNewInstance(taskAnalysisModelClass, jsonArray);
        } else {
            return null;
        }
    }

    protected void putCacheValue(ITaskStatusEvent taskStatusEvent) {
        if (taskStatusEvent == null) {
            return;
        }
        // Uses the same lock as the read-and-remove path in getCacheValue, so a write from this
        // instance cannot fall between its get and its remove.
        synchronized (cache) {
            cache.put(getTaskCacheKey(taskStatusEvent), serializeValue(taskStatusEvent.getStatusEventType(), taskStatusEvent.getGroupId(), taskStatusEvent.getTaskId(),
                taskStatusEvent));
        }
    }

    protected Object getCacheValue(String key, boolean remove) {
        if (remove) {
            // Reading and removing are two separate cache calls, guarded against local writes.
            synchronized (cache) {
                Object result = cache.get(key);
                cache.remove(key);
                return result;
            }
        } else {
            // A plain read takes no lock.
            return cache.get(key);
        }
    }

    /**
     * 查询某个任务的状态
     */
    @Override
    public ITaskStatusEvent getTaskStatus(Object groupId, Object taskId, boolean removeFromCache) {
        // With removeFromCache true, the entry is consumed, and a later read returns null until a
        // new event is written.
        return deserializeTaskStatus(StatusModelType.Task_Status, groupId, taskId, getCacheValue(getTaskCacheKey(StatusModelType.Task_Status, groupId, taskId), removeFromCache));
    }

    /**
     * 查询某个任务组的状态
     */
    @Override
    public IGroupTaskStatusEvent getGroupStatus(Object groupId, boolean remove) {
        return deserializeGroupStatus(StatusModelType.Group_Status, groupId, getCacheValue(getTaskCacheKey(StatusModelType.Group_Status, groupId, null), remove));
    }

    /**
     * 设定控制标识
     */
    public void setCacheStatusFlag(Object groupId, Object taskId, Object statusFlag) {
        // With taskId null, the flag is stored under the group-level flag key.
        cache.put(getTaskCacheKey(StatusModelType.Control_Flag, groupId, taskId), IDataJsonUtil.toJSONString(statusFlag));
    }

    /**
     * 获取控制标识
     */
    protected <T> T getCacheStatusFlag(Object groupId, Object taskId, Class<T> targetClass, boolean removeFromCache) {
        String cacheKey = getTaskCacheKey(StatusModelType.Control_Flag, groupId, taskId);
        // The flag is read and, when asked, removed in one guarded step, so the caller gets the
        // value even when it is being cleared.
        String cacheValue = (String) getCacheValue(cacheKey, removeFromCache);
        T result = IDataJsonUtil.parseJsonString(cacheValue, targetClass);
        return result;
    }

    /**
     * 发送任务进度事件
     *
     * @return 上报结果
     */
    @Override
    public boolean reportTaskStatus(ITaskStatusEvent taskStatusEvent) {
        // 上报状态数据到 Pipe 队列
        processPipe.putToQueue(taskStatusEvent);
        // Always true; the value does not reflect how onConsumePipeQueue handles the event.
        return true;
    }

    /**
     * 根据入参，组装任务进度事件
     */
    @Override
    public ITaskStatusEvent buildTaskStatusEvent(Object groupId, Object taskId, int completedPoint, Integer taskTotalPoint, CDCStageEnum statusCode, String statusInfo) {
        if (groupId == null) {
            throw new IllegalArgumentException("Invalid Task Group ID!");
        }
        ITaskStatusEvent resultEvent = null;
        // A non-null total selects the constructors that carry the total and the stage; a null
        // total builds an event with true as its flag and no total or stage. Example: taskId null
        // with total 10 gives BaseTaskGroupStatus(groupId, false, completedPoint, 10, statusCode,
        // statusInfo).
        boolean registerNew = taskTotalPoint != null;
        if (taskId == null) {
            if (registerNew) {
                // IDs are converted with String.valueOf, so the later cache keys use their string
                // forms.
                resultEvent = new BaseTaskGroupStatus(String.valueOf(groupId), false, completedPoint, taskTotalPoint, statusCode, statusInfo);
            } else {
                resultEvent = new BaseTaskGroupStatus(String.valueOf(groupId), true, completedPoint, statusInfo);
            }
        } else {
            if (registerNew) {
                resultEvent = new BaseTaskStatus(String.valueOf(groupId), String.valueOf(taskId), false, completedPoint, taskTotalPoint, statusCode, statusInfo);
            } else {
                resultEvent = new BaseTaskStatus(String.valueOf(groupId), String.valueOf(taskId), true, completedPoint, statusInfo);
            }
        }
        return resultEvent;
    }

    /**
     * 根据任务ID设置取消标识
     */
    @Override
    public void cancelTask(Object groupId, Object taskId) {
        // Only the cached flag is set; no TaskGroupCondition is changed here, so a task sees the
        // cancellation only by reading the flag.
        setCacheStatusFlag(groupId, taskId, CDCStageEnum.Canceled);
    }

    /**
     * 根据任务组ID,取消该组的后续任务处理
     */
    @Override
    public void cancelGroup(Object groupId) {
        // With no task ID, this writes the group-level flag key, for example M||g1.
        setCacheStatusFlag(groupId, null, CDCStageEnum.Canceled);
    }
}
