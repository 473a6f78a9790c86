/*
 * Runs the list operations on an account table mapping, and the restore after save, and records
 * each run in a report. excute holds a mutex on the mapping through MutexLockExcutor while
 * doExcute dispatches on the operation key. Enable and re-enable go to VirtualOrgExcutor.enable.
 * Disable and delete go to VirtualOrgExcutor.disable, each with different DisableParam flags.
 * Balance transfer goes to SingleOrgExcutor for one org. restoreAfterSave disables each org whose
 * record has status "D" through SingleOrgExcutor. Both paths end in saveReport, which saves one
 * bd_refop_report with a row per org and returns its key.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.QFBuilder;

/**
 * 科目表版本化操作：启用、重新启用、反启用、反启用并还原、余额结转，以及保存后还原已启用数据。
 * 每次操作生成一张操作报告（bd_refop_report），返回其主键。
 */
public class AccountTableRefOpService {

    /**
     * Operation keys matched in doExcute; OP_RESTORE is only written to reports by
     * restoreAfterSave.
     */
    public static final String OP_ENABLE = "refenable";
    public static final String OP_REENABLE = "refreenable";
    public static final String OP_DISABLE = "refdisable";
    public static final String OP_DELETE = "refdelete";
    public static final String OP_BALTRANS = "baltrans";
    public static final String OP_RESTORE = "refrestore";

    private static final String REPORT = "bd_refop_report";

    private AccountTableRefOpService() {
    }

    /**
     * 执行列表上的操作
     *
     * @param opKey 操作标识
     * @param orgId 执行组织（批量操作的根组织）
     * @param accountTableRefMasterId 科目表版本化主数据ID
     * @param date 启用日期
     * @param taskId 后台任务ID，用于记录进度
     * @return 操作报告主键
     */
    public static Object excute(String opKey, long orgId, long accountTableRefMasterId, Date date, String taskId) {
        // The mapping is locked against editing and other operations while the operation runs.
        return MutexLockExcutor.requireLock("bd_accounttableref", accountTableRefMasterId, opKey,
                () -> doExcute(opKey, orgId, accountTableRefMasterId, date, taskId));
    }

    /**
     * Each branch produces a list of per-org results, and saveReport turns that list into the
     * report.
     */
    private static Object doExcute(String opKey, long orgId, long accountTableRefMasterId, Date date, String taskId) {
        List<SingleOrgExcuteResult> results;
        switch (opKey) {
            case OP_ENABLE:
            // Both keys make the same call, with a null DisableParam.
            case OP_REENABLE:
                // Re-enabling reuses the logically disabled record of the same date.
                results = VirtualOrgExcutor.getInstance().enable(new VirtualOrgExcuteParam(orgId, accountTableRefMasterId, date, null, taskId));
                break;
            case OP_DISABLE:
                // A logical disable marks the records "D" so the mapping can be edited.
                results = VirtualOrgExcutor.getInstance()
                        .disable(new VirtualOrgExcuteParam(orgId, accountTableRefMasterId, date, new DisableParam(false, false), taskId));
                break;
            case OP_DELETE:
                // Disabling with restore calls the services back and deletes the records.
                results = VirtualOrgExcutor.getInstance()
                        .disable(new VirtualOrgExcuteParam(orgId, accountTableRefMasterId, date, new DisableParam(true, true), taskId));
                break;
            case OP_BALTRANS:
                // Progress is tracked only when a task id is given; the balance transfer counts as
                // one unit, with a total of 1 and then 1 done after the call.
                if (StringUtils.isNotBlank(taskId)) {
                    AccountTableRefTaskHelper.setTotalCount(taskId, 1);
                }
                // Only orgId itself is processed; if balTrans throws, the executed count is not
                // added and no report is saved.
                results = Collections.singletonList(SingleOrgExcutor.getInstance().balTrans(orgId, accountTableRefMasterId, date));
                if (StringUtils.isNotBlank(taskId)) {
                    AccountTableRefTaskHelper.addExcutedCount(taskId, 1);
                }
                break;
            default:
                // Any other key, OP_RESTORE included, throws before a report is saved.
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的操作：%s", "AccountTableRefOpService_0", "fi-bd-common"), opKey));
        }
        return saveReport(accountTableRefMasterId, orgId, opKey, date, results);
    }

    /**
     * 保存后还原已启用数据：对启用记录为逻辑反启用（D）的组织，按原数据中变更的对照行执行真实反启用，
     * 撤回各应用中已替换的科目引用。
     *
     * @param restoreData 保存前的原数据，变更的对照行已标记ischange
     * @param useOrgId 使用组织
     * @param isPersonalized 是否个性化数据（只还原使用组织）
     * @return item1 是否全部成功，item2 操作报告主键
     */
    public static Tuple<Boolean, Object> restoreAfterSave(DynamicObject restoreData, long useOrgId, boolean isPersonalized) {
        // Records are matched by this mapping row's id, while the report below is keyed by its
        // masterid.
        QFBuilder qfBuilder = new QFBuilder("accountref", "=", restoreData.getLong("id"));
        qfBuilder.add("enablestatus", "=", "D");
        // For personalized data only the use org is restored; otherwise every org with a "D"
        // record is restored.
        if (isPersonalized) {
            qfBuilder.add("org", "=", useOrgId);
        }
        DynamicObjectCollection records = QueryServiceHelper.query("bd_accttabref_record", "org,enabledate", qfBuilder.toArray());
        // Differs from the delete operation's DisableParam(true, true) only in its second flag.
        DisableParam disableParam = new DisableParam(true, false);
        List<SingleOrgExcuteResult> results = new ArrayList<>(records.size());
        boolean success = true;
        for (DynamicObject record : records) {
            SingleOrgExcuteParam param = SingleOrgExcuteParam.create(record.getLong("org"), record.getDate("enabledate"), restoreData, disableParam);
            SingleOrgExcuteResult result;
            // Only KDBizException becomes a failed row; any other exception leaves the loop, and
            // no report is saved.
            try {
                result = SingleOrgExcutor.getInstance().disable(param);
            } catch (KDBizException e) {
                result = new SingleOrgExcuteResult(param);
                result.getCommonResult().addMsg(e.getMessage());
                result.getCommonResult().setSuccess(false);
            }
            // success stays true only if every org succeeds; with no records it is true and the
            // report has no rows.
            success &= result.getCommonResult().isSuccess();
            results.add(result);
        }
        // The report uses the mapping's own enabledate, not the dates of the individual records.
        Object reportId = saveReport(restoreData.getLong("masterid"), useOrgId, OP_RESTORE, restoreData.getDate("enabledate"), results);
        return Tuple.create(success, reportId);
    }

    /**
     * One entry row per org with its success flag and messages joined by new lines.
     */
    private static Object saveReport(long accountTableRefId, long orgId, String opKey, Date date, List<SingleOrgExcuteResult> results) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(REPORT);
        report.set("accttabref", accountTableRefId);
        report.set("org", orgId);
        report.set("opkey", opKey);
        report.set("enabledate", date);
        // allMatch on an empty list is true, so a run with no orgs is reported as successful.
        report.set("success", results.stream().allMatch(x -> x.getCommonResult().isSuccess()));
        DynamicObjectCollection entries = report.getDynamicObjectCollection("entryentity");
        for (SingleOrgExcuteResult result : results) {
            DynamicObject entry = entries.addNew();
            entry.set("entryorg", result.getExcuteParam().getOrgId());
            entry.set("entrysuccess", result.getCommonResult().isSuccess());
            // Messages are joined by new lines; e.g. ["a", "b"] gives "a\nb", and no messages give
            // "".
            entry.set("message", String.join("\n", result.getCommonResult().getMsgs()));
        }
        SaveServiceHelper.save(new DynamicObject[] {report});
        // The key is read from the report after it is saved.
        return report.getPkValue();
    }
}
