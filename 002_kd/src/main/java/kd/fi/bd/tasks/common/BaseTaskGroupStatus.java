/*
 * Group-level progress event. Every constructor passes a null task id to BaseTaskStatus, and the
 * type reports Group_Status, so a store can keep these events apart from task entries.
 */
package kd.fi.bd.tasks.common;

import com.alibaba.fastjson.JSONArray;

import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.tasks.IGroupTaskStatusEvent;

/**
 * 任务组进度状态（无任务ID）
 */
public class BaseTaskGroupStatus extends BaseTaskStatus implements IGroupTaskStatusEvent {

    private static final long serialVersionUID = 1L;

    public BaseTaskGroupStatus(String groupId, boolean needMerge, int completedPoint, Integer totalPoint,
                               CDCStageEnum statusCode, String statusInfo) {
        super(groupId, null, needMerge, completedPoint, totalPoint, statusCode, statusInfo);
    }

    public BaseTaskGroupStatus(String groupId, boolean needMerge, int completedPoint, String statusInfo) {
        super(groupId, null, needMerge, completedPoint, statusInfo);
    }

    /**
     * The task id slot is read back as it was cached, so it comes back null only if null was
     * written.
     */
    public BaseTaskGroupStatus(JSONArray jsonArray) {
        super(jsonArray);
    }

    @Override
    public StatusModelType getStatusEventType() {
        return StatusModelType.Group_Status;
    }
}
