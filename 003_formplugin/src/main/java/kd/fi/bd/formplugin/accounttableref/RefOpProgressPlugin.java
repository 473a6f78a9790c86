/*
 * Opens a progress form that runs an account table version operation as a background schedule job
 * and tracks it until it ends. When the form's data is bound, it sets a start flag, starts the
 * progress bar and dispatches a realtime job. The job is built from the form's org, date, account
 * table ref id and op key parameters, and the returned task id is kept in the page cache. On each
 * bar tick, onProgress queries the task and turns its executed and total counts into a percentage.
 * When the task ends, it stops the bar, passes any report back to the parent view or shows the
 * failure reason, and closes the form. The start, finish and close flags live in the page cache
 * and let beforeClosed block closing while a dispatched job is still running.
 */
package kd.fi.bd.formplugin.accounttableref;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefTaskHelper;
import kd.fi.bd.util.ContextUtil;

/**
 * <p>
 * 科目表版本化操作进度插件：派发后台任务并轮询显示执行进度
 * </p>
 *
 */
public class RefOpProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * These page cache keys hold lifecycle flags, each stored as the string "true" and read back
     * by the matching is* method.
     */
    private static final String CLOSE = "close";
    private static final String FINISH = "finish";
    private static final String START = "start";
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String LABELAP = "labelap";
    /**
     * This page cache key holds the scheduler task id; a blank value means no task was dispatched.
     */
    private static final String TASK_ID = "taskId";
    /**
     * The scheduler runs the task for the job through this fully qualified class name.
     */
    private static final String TASK_CLASS = "kd.fi.bd.accounttableref.AccountTableRefTask";
    /**
     * The same keys name the form's custom parameters and the job's params map, so the task
     * receives the values under the names the caller used.
     */
    private static final String OP_KEY = "op_key";
    private static final String ACCOUNT_TABLE_REF_ID = "accountTableRefId";
    private static final String ORG = "org";
    private static final String DATE = "date";


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The job is dispatched as soon as the form has bound its data.
        startDoJob();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        ProgressBar progressbar = this.getControl(PROGRESSBARAP);
        // Registering this plugin makes the bar call onProgress on each poll once startBar has
        // started it.
        progressbar.addProgressListener(this);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Closing is refused only after the start flag is set and before finish or close is set,
        // so closing stays possible before dispatch, after a skipped dispatch and after
        // closeAndReturnData.
        if (!isClose() && isStart() && !isFinish()) {
            getView().showTipNotification(ResManager.loadKDString("操作未执行结束，请稍后。", "RefOpProgressPlugin_0",
                    "fi-bd-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        String taskId = getTaskId();
        // A blank task id means dispatch was skipped or has not stored an id; the finish flag
        // tells these two cases apart.
        if (StringUtils.isBlank(taskId)) {
            if (isFinish()) {
                e.setProgress(100);
                setProgressTip(ResManager.loadKDString("未执行。", "RefOpProgressPlugin_1",
                        "fi-bd-formplugin", new Object[0]));
                // This branch runs after invalid parameters; setting the close flag keeps
                // beforeClosed from cancelling the user's close.
                setClose();
            } else {
                e.setProgress(0);
                setProgressTip(ResManager.loadKDString("开始执行...", "RefOpProgressPlugin_2",
                        "fi-bd-formplugin", new Object[0]));
            }
        } else {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (taskInfo.isTaskEnd()) {
                setProgressTip(ResManager.loadKDString("执行结束,请查看操作报告。", "RefOpProgressPlugin_3",
                        "fi-bd-formplugin", new Object[0]));
                e.setProgress(100);
                // Stops the bar, so no further ticks call onProgress for this task.
                closeAndReturnData(taskInfo, taskId);
            } else {
                setExcutedCount(e, taskId);
            }
        }
    }

    private void setProgressTip(String tip) {
        Label lblTip = this.getControl(LABELAP);
        lblTip.setText(tip);
    }

    private void setExcutedCount(ProgressEvent e, String taskId) {
        int totalCount = AccountTableRefTaskHelper.getTotalCount(taskId);
        int excutedCount = AccountTableRefTaskHelper.getExcutedCount(taskId);

        // A zero total means the task has not reported its size yet, so the bar shows 1 percent as
        // "running" rather than 0.
        if (totalCount == 0) {
            setProgressTip(ResManager.loadKDString("正在执行...", "RefOpProgressPlugin_4",
                    "fi-bd-formplugin", new Object[0]));
            e.setProgress(1);
        } else {
            setProgressTip(String.format(ResManager.loadKDString("共执行%1$d个核算组织，已完成%2$d...",
                    "RefOpProgressPlugin_5", "fi-bd-formplugin", new Object[0]), totalCount, excutedCount));
            // Integer percent is clamped to 1..99 while the task runs, so 100 appears only once
            // the scheduler reports the end; for example, 7 of 8 gives 87, 8 of 8 gives 100 and is
            // shown as 99, and 0 of 8 is shown as 1.
            int progress = excutedCount * 100 / totalCount;
            if (progress >= 100)
                progress = 99;
            if (progress < 1)
                progress = 1;
            e.setProgress(progress);
        }
    }

    private void startDoJob() {
        // The start flag is set before dispatch, so beforeClosed already blocks closing while the
        // job is being created.
        setStart();
        startBar();
        dispatchTask();
    }

    private void dispatchTask() {
        JobInfo jobInfo = buildJobInfo();
        if (Objects.isNull(jobInfo)) {
            getView().showTipNotification(ResManager.loadKDString("执行操作参数有误，请重新返回选择数据进行操作。",
                    "RefOpProgressPlugin_6", "fi-bd-formplugin", new Object[0]));
            // Setting finish without a task id makes the next tick report that nothing was run,
            // and lets the form close.
            setFinish();
        } else {
            String taskId = ScheduleServiceHelper.dispatch(jobInfo);
            putTaskId(taskId);
        }
    }

    /**
     * Returns null if the date is missing, the org or account table ref id is not positive, or the
     * op key is blank. Otherwise it builds a realtime job run as the current user, in the current
     * language, under the form's service app.
     */
    private JobInfo buildJobInfo() {
        if (Objects.isNull(getDate())) return null;
        if (getOrgId() <= 0) return null;
        if (getAccountTableRefId() <= 0) return null;
        if (StringUtils.isBlank(getOpKey())) return null;

        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(ResManager.loadKDString("执行科目表版本化操作", "RefOpProgressPlugin_7",
                "fi-bd-formplugin", new Object[0]));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(ContextUtil.getUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setTaskClassname(TASK_CLASS);
        Map<String, Object> params = new HashMap<>();
        params.put(ORG, getOrgId());
        params.put(DATE, getDate());
        params.put(ACCOUNT_TABLE_REF_ID, getAccountTableRefId());
        params.put(OP_KEY, getOpKey());
        jobInfo.setParams(params);

        return jobInfo;
    }

    @SuppressWarnings("unchecked")
    private void closeAndReturnData(TaskInfo info, String taskId) {
        // Finish and close are set before getView().close() so that beforeClosed does not cancel
        // this close.
        stopBar();
        setFinish();
        setClose();
        // Clears the helper's cache for this task id, which holds the counts read by
        // setExcutedCount.
        AccountTableRefTaskHelper.clearCache(taskId);
        String strData = info.getData();
        // The task data is a JSON map, and only its "report" entry is returned to the parent. The
        // failure reason is shown on the parent only when the task left no data.
        if (StringUtils.isNotBlank(strData)) {
            Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);
            Object report = data.get("report");
            if (!Objects.isNull(report)) {
                getView().returnDataToParent(report);
            }
        } else if (info.isFailure()) {
            getView().getParentView().showErrMessage(ResManager.loadKDString("执行异常。",
                    "RefOpProgressPlugin_8",
                    "fi-bd-formplugin", new Object[0]),
                    info.getFailureReason());
        }

        getView().close();
    }

    private void startBar() {
        ProgressBar bar = getView().getControl(PROGRESSBARAP);
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = getView().getControl(PROGRESSBARAP);
        bar.stop();
    }

    private void setStart() {
        getPageCache().put(START, Boolean.TRUE.toString());
    }

    private boolean isStart() {
        return Objects.equals(Boolean.TRUE.toString(), getPageCache().get(START));
    }

    private void setFinish() {
        getPageCache().put(FINISH, Boolean.TRUE.toString());
    }

    private boolean isFinish() {
        return Objects.equals(Boolean.TRUE.toString(), getPageCache().get(FINISH));
    }

    private void setClose() {
        getPageCache().put(CLOSE, Boolean.TRUE.toString());
    }

    private boolean isClose() {
        return Objects.equals(Boolean.TRUE.toString(), getPageCache().get(CLOSE));
    }

    private void putTaskId(String taskId) {
        getPageCache().put(TASK_ID, taskId);
    }

    private String getTaskId() {
        return getPageCache().get(TASK_ID);
    }

    private Date getDate() {
        Object dateParam = getView().getFormShowParameter().getCustomParam(DATE);
        // The date parameter arrives Base64 serialized; a blank value gives null, which stops
        // buildJobInfo from building a job.
        if (StringUtils.isNotBlank(dateParam)) {
            return (Date) SerializationUtils.deSerializeFromBase64(dateParam.toString());
        } else {
            return null;
        }
    }

    private long getOrgId() {
        return getLongParamValue(ORG);
    }

    private long getAccountTableRefId() {
        return getLongParamValue(ACCOUNT_TABLE_REF_ID);
    }

    private String getOpKey() {
        Object param = getView().getFormShowParameter().getCustomParam(OP_KEY);
        if (StringUtils.isNotBlank(param)) {
            return param.toString();
        } else {
            return "";
        }
    }

    /**
     * A missing or blank parameter gives 0, which buildJobInfo treats as invalid; a non-numeric
     * value makes Long.parseLong throw NumberFormatException.
     */
    private long getLongParamValue(String paramKey) {
        Object param = getView().getFormShowParameter().getCustomParam(paramKey);
        if (StringUtils.isNotBlank(param)) {
            return Long.parseLong(param.toString());
        } else {
            return 0;
        }
    }
}
