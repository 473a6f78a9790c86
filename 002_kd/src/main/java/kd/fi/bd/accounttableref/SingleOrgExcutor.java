/*
 * Runs enable, disable and balance-transfer actions on an account-table-ref for one organisation,
 * and keeps the bd_accttabref_record log rows in step. The entry points enable, disable and
 * balTrans do their work inside ShareLockExcutor.requireLock, and a null result from it becomes a
 * "try again later" failure. doEnable and doDisable each re-run their validator first and stop on
 * any failure or any message. doEnable also runs a pending disable before the enable. Each
 * validator checks the log records and the user's permission, then calls the external check
 * service of AccountTableRefServiceExcutor, and exceptions from that service are rethrown as
 * KDException.
 */
package kd.fi.bd.accounttableref;

import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.ContextUtil;

/**
 * 处理单个组织下的启用反启用动作
 */
public class SingleOrgExcutor {

    private SingleOrgExcutor() {
    }

    /**
     * Single shared instance; the class has no instance fields, so callers sharing it share no
     * state.
     */
    private static final SingleOrgExcutor EXCUTOR = new SingleOrgExcutor();

    protected static SingleOrgExcutor getInstance() {
        return EXCUTOR;
    }

    /**
     * 生效前的校验
     */
    protected ExcuteCommonResult enableValidate(SingleOrgExcuteParam excuteParam) {
        // The result starts successful, and each failed check flips it and returns at once, so
        // only the first failing check's message reaches the caller.
        ExcuteCommonResult result = new ExcuteCommonResult();
        result.setSuccess(true);
        // 当前登录用户的日期格式化
        Format format = FormatFactory.get(FormatTypes.Date).getFormat(InteServiceHelper.getUserFormat(ContextUtil.getUserId()));
        DynamicObject accountTableRefDO = excuteParam.getAccountTableRefDO();
        // 数据权限校验，生效日期跟当前组织最新的生效日期一致
        if (Objects.isNull(accountTableRefDO)) {
            result.setSuccess(false);
            // A null ref object is reported with the execute date, formatted in the current user's
            // date format.
            result.addMsg(String.format(ResManager.loadKDString("该组织下当前科目表版本化基础资料的启用日期与上级组织不一致：%s", "SingleOrgExcutor_0",
                    "fi-bd-common", new Object[0]), format.format(excuteParam.getExcuteDate())));
            return result;
        }
        // 校验当前组织下生效日期范围内和相同科目表版本（可能是新科目表版本也可能是旧科目表版本）是否存在启用数据，有：不允许，无：进行下一步校验
        QFilter orgFilter = new QFilter("org", "=", excuteParam.getOrgId());
        QFilter dateLargeFilter = new QFilter("enabledate", ">=", excuteParam.getExcuteDate());
        DynamicObjectCollection orgRecords =
                QueryServiceHelper.query("bd_accttabref_record", String.join(",", "enabledate", "accountref.masterid", "enablestatus", "oldaccttab"),
                        new QFilter[] {orgFilter, dateLargeFilter});
        // 生效日期之后已存在启用记录
        if (orgRecords.stream().anyMatch(x -> x.getDate("enabledate").compareTo(excuteParam.getExcuteDate()) > 0)) {
            result.setSuccess(false);
            result.addMsg(String.format(ResManager.loadKDString("该组织当前启用日期：%s 之后存在科目表版本化启用记录", "SingleOrgExcutor_1", "fi-bd-common", new Object[0]),
                    format.format(excuteParam.getExcuteDate())));
            return result;
        }
        // 过滤掉新科目表版本作为另外一个关系的旧科目表版本
        Map<Long, String> masterIdStatus =
                orgRecords.stream().filter(x -> x.getLong("oldaccttab") == accountTableRefDO.getLong("oldacttable_id"))
                        .collect(Collectors.toMap(x -> x.getLong("accountref.masterid"), x -> x.getString("enablestatus")));
        // 校验当前启用日期不存在的相同基础资料数据源科目表
        if (masterIdStatus.containsKey(excuteParam.getAccountTableRefMasterId())) {
            // The map holds only same-date records that share this ref's old table, so any second
            // master means another ref on the same source table is already recorded for this date.
            if (masterIdStatus.size() != 1) {
                result.setSuccess(false);
                result.addMsg(ResManager.loadKDString("该组织当前所选科目表版本化基础资料源科目表存在启用记录", "SingleOrgExcutor_2", "fi-bd-common", new Object[0]));
                return result;
            }
            // 校验当前启用日期的启用数据是否是已经启用的
            String status = masterIdStatus.get(excuteParam.getAccountTableRefMasterId());
            // 已经启用
            if ("C".equals(status)) {
                // Success is kept but a message is added, and doEnable treats any message as a
                // stop, so re-enabling a "C" record does nothing instead of failing. A record in
                // any other status falls through, and doEnable later updates it.
                result.setSuccess(true);
                result.addMsg(ResManager.loadKDString("该组织当前所选科目表版本化基础资料已启用过，无需再次启用", "SingleOrgExcutor_3", "fi-bd-common", new Object[0]));
                return result;
            }
        } else if (masterIdStatus.size() > 0) {
            // No record exists for this master, but another master on the same old table has one
            // for this date.
            result.setSuccess(false);
            result.addMsg(ResManager.loadKDString("该组织当前所选科目表版本化基础资料源科目表存在启用记录", "SingleOrgExcutor_2", "fi-bd-common", new Object[0]));
            return result;
        }
        // 再校验一波当前是否有启用的权限
        if (PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), excuteParam.getOrgId(), "10", "fibd", "bd_accounttableref", "4730fc5d000000ac") == 0) {
            result.setSuccess(false);
            result.addMsg(ResManager.loadKDString("当前用户没有该组织启用的权限", "SingleOrgExcutor_4", "fi-bd-common", new Object[0]));
            return result;
        }
        // 校验通过的话继续调用校验接口
        AccountTableRefServiceExcutor.ServiceExcuteResult checkResult = AccountTableRefServiceExcutor.getInstance().excuteEnableCheckService(excuteParam);
        Exception exception = checkResult.getException();
        if (!Objects.isNull(exception)) {
            // A service exception is thrown, not returned, so it aborts the caller instead of
            // producing a failed result.
            throw new KDException(exception, new ErrorCode("ACCOUNT_REF_SERVICE_ERROR",
                    ResManager.loadKDString("接口执行失败，请联系开发排查。", "SingleOrgExcutor_5", "fi-bd-common", new Object[0])));
        }
        // 校验失败的话直接返回，在单据界面给出提示
        if (!checkResult.getCommonResult().isSuccess()) {
            // The service's own result replaces the local one, so its messages are the ones the
            // caller sees.
            return checkResult.getCommonResult();
        }
        return result;
    }

    /**
     * 执行启用动作
     */
    protected SingleOrgExcuteResult enable(SingleOrgExcuteParam excuteParam) {
        // The lock is requested with the param; a null return means the lock was not obtained and
        // becomes a failure result with a retry message.
        SingleOrgExcuteResult excuteResult = ShareLockExcutor.requireLock(excuteParam, () -> doEnable(excuteParam));
        if (Objects.isNull(excuteResult)) {
            return createNonLockResult(excuteParam);
        }
        return excuteResult;
    }

    private SingleOrgExcuteResult doEnable(SingleOrgExcuteParam excuteParam) {
        SingleOrgExcuteResult result = new SingleOrgExcuteResult(excuteParam);
        // 还需要继续校验一遍
        ExcuteCommonResult commonResult = enableValidate(excuteParam);
        result.setCommonResult(commonResult);
        // 校验失败
        if (!commonResult.isSuccess() || !commonResult.getMsgs().isEmpty()) {
            return result;
        }
        // 存在反启用事件，需要先执行反启用
        if (!Objects.isNull(excuteParam.getDisableParam())) {
            // The result is replaced by the disable result. A disable that stops with success plus
            // a message, such as when no record exists, passes the check below, and the enable
            // goes on.
            result = doDisable(excuteParam);
            if (!result.getCommonResult().isSuccess()) {
                return result;
            }
            // 清空反启用事件，准备执行启用事件
            excuteParam.setDisableParam(null);
        }
        // 继续调用启用接口
        AccountTableRefServiceExcutor.ServiceExcuteResult serviceExcuteResult = AccountTableRefServiceExcutor.getInstance().excuteEnableService(excuteParam);
        Exception exception = serviceExcuteResult.getException();
        if (!Objects.isNull(exception)) {
            throw new KDException(exception, new ErrorCode("ACCOUNT_REF_SERVICE_ERROR",
                    ResManager.loadKDString("接口执行失败，请联系开发排查。", "SingleOrgExcutor_5", "fi-bd-common", new Object[0])));
        }
        // 接口返回有异常，组装错误信息直接返回
        if (!serviceExcuteResult.getCommonResult().isSuccess()) {
            result.setCommonResult((serviceExcuteResult.getCommonResult()));
            return result;
        }
        // 接口执行成功之后，创建或者更新一个启用的日志记录
        // 触发异步任务
        AccountTableRefServiceExcutor.getInstance().excuteServiceTask(excuteParam.getOrgId(), excuteParam.getExcuteDate(),
                excuteParam.getAccountTableRef(), "enable");
        // The old table id is read once and used both for the new record and to find the
        // predecessor records that get closed.
        long oldAcctTabId = excuteParam.getAccountTableRefDO().getLong("oldacttable_id");
        // 尝试获取已存在的启用日志记录并进行更新
        QFilter orgFilter = new QFilter("org", "=", excuteParam.getOrgId());
        QFilter dateFilter = new QFilter("enabledate", "=", excuteParam.getExcuteDate());
        QFilter masterEqualsFilter = new QFilter("accountref.masterid", "=", excuteParam.getAccountTableRefMasterId());
        boolean isUpdate = true;
        // Looks up the record for org, master and the exact date; if one is found it is updated,
        // otherwise a new one is created and saved.
        DynamicObject recordDO = BusinessDataServiceHelper.loadSingleFromCache("bd_accttabref_record", new QFilter[] {orgFilter, masterEqualsFilter, dateFilter});
        // 日志记录不存在时创建新的日志记录
        if (Objects.isNull(recordDO)) {
            isUpdate = false;
            recordDO = BusinessDataServiceHelper.newDynamicObject("bd_accttabref_record");
        }
        // 校验成功的的更新日志，失败的直接返回
        if (result.getCommonResult().isSuccess()) {
            recordDO.set("enablestatus", "C");
            recordDO.set("org", excuteParam.getOrgId());
            recordDO.set("accountref", excuteParam.getAccountTableRefDO().getLong("id"));
            recordDO.set("enabledate", excuteParam.getExcuteDate());
            recordDO.set("oldaccttab", oldAcctTabId);
            recordDO.set("newaccttab", excuteParam.getAccountTableRefDO().getLong("newacttable_id"));
            // The disable date is set to AccountVersionUtil.getEndDate() to mark the record as
            // open-ended. disableValidate refuses a record whose disable date is earlier than
            // this.
            recordDO.set("disabledate", AccountVersionUtil.getEndDate());
            if (isUpdate) {
                BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accttabref_record"), new DynamicObject[] {recordDO});
            } else {
                BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("bd_accttabref_record"), new DynamicObject[] {recordDO});
            }
            // 获取以当前旧科目表作为新科目表且在生效日期仍有效的日志记录
            QFilter dateLessFilter = new QFilter("enabledate", "<=", excuteParam.getExcuteDate());
            QFilter dateLargeFilter = new QFilter("disabledate", ">", excuteParam.getExcuteDate());
            QFilter newTableFilter = new QFilter("newaccttab", "=", oldAcctTabId);
            Map<Object, DynamicObject> oldTabEnableRecords = BusinessDataServiceHelper.loadFromCache("bd_accttabref_record",
                    new QFilter[] {orgFilter, dateLessFilter, dateLargeFilter, newTableFilter});
            // 保存更新后的日志的修改
            List<DynamicObject> values = new ArrayList<>(oldTabEnableRecords.values());
            for (DynamicObject oldTabRecord : values) {
                oldTabRecord.set("disabledate", excuteParam.getExcuteDate());
            }
            // The update is called even when the list is empty.
            BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accttabref_record"), values.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /**
     * 反启用的校验逻辑
     */
    protected ExcuteCommonResult disableValidate(SingleOrgExcuteParam excuteParam) {
        ExcuteCommonResult result = new ExcuteCommonResult();
        result.setSuccess(true);
        // Unlike enableValidate, the date format is built only on the path that needs it.
        DynamicObject accountTableRefDO = excuteParam.getAccountTableRefDO();
        // 先校验当前组织的使用权
        if (Objects.isNull(accountTableRefDO)) {
            // A null ref object is reported as the organisation having no usage right.
            result.setSuccess(false);
            result.addMsg(ResManager.loadKDString("该组织下没有当前所选科目表版本化基础资料的使用权", "SingleOrgExcutor_6", "fi-bd-common", new Object[0]));
            return result;
        }
        QFilter orgFilter = new QFilter("org", "=", excuteParam.getOrgId());
        QFilter dateEqualsFilter = new QFilter("enabledate", "=", excuteParam.getExcuteDate());
        QFilter masterEqualsFilter = new QFilter("accountref.masterid", "=", excuteParam.getAccountTableRefMasterId());
        // Only the record on exactly the execute date is checked; records on other dates are
        // ignored.
        DynamicObject record = QueryServiceHelper.queryOne("bd_accttabref_record", String.join(",", "oldaccttab", "newaccttab", "enablestatus", "disabledate"),
                new QFilter[] {orgFilter, dateEqualsFilter, masterEqualsFilter});
        if (Objects.isNull(record)) {
            // A missing record is a success with a message, so doDisable stops, and in doEnable
            // the pre-enable disable passes and the enable continues.
            result.setSuccess(true);
            result.addMsg(ResManager.loadKDString("该组织下当前日期没有当前所选科目表版本化基础资料的启用记录，无需反启用", "SingleOrgExcutor_7",
                    "fi-bd-common", new Object[0]));
            return result;
        }
        // Without record deletion, a real disable stops as already done on status "E" and a
        // logical disable stops on "D". With deletion, only status "C" may go on.
        String existsStatus = record.getString("enablestatus");
        // 不删除启用记录的反启用
        if (!excuteParam.getDisableParam().isDeleteRecord()) {
            // 真实的反启用动作
            if (excuteParam.getDisableParam().isRealDisable()) {
                if (Objects.equals("E", existsStatus)) {
                    result.setSuccess(true);
                    result.addMsg(ResManager.loadKDString("当前组织所选科目表版本化基础资料已经反启用，无需再次反启用", "SingleOrgExcutor_8", "fi-bd-common",
                            new Object[0]));
                    return result;
                }
            } else { // 非真实的反启用动作
                // 当前状态已经反启用过
                if (Objects.equals("D", existsStatus)) {
                    result.setSuccess(true);
                    result.addMsg(ResManager.loadKDString("当前组织所选科目表版本化基础资料已经反启用，无需再次反启用", "SingleOrgExcutor_8", "fi-bd-common",
                            new Object[0]));
                    return result;
                }
            }
        } else {
            // Any status other than "C", including "D" and "E", blocks a delete-disable with a
            // hard failure.
            if (!Objects.equals("C", existsStatus)) {
                result.setSuccess(false);
                result.addMsg(ResManager.loadKDString("当前组织所选科目表版本化基础资料未启用，不能反启用并还原数据。", "SingleOrgExcutor_13",
                        "fi-bd-common", new Object[0]));
                return result;
            }
        }
        Date disableDate = record.getDate("disabledate");
        // A disable date earlier than the end date means a later enable has closed this record
        // (see doEnable), so the disable is refused with the same later-record message that
        // enableValidate uses.
        if (disableDate.compareTo(AccountVersionUtil.getEndDate()) < 0) {
            result.setSuccess(false);
            // 当前登录用户的日期格式化
            Format format = FormatFactory.get(FormatTypes.Date).getFormat(InteServiceHelper.getUserFormat(ContextUtil.getUserId()));
            result.addMsg(String.format(ResManager.loadKDString("该组织当前启用日期：%s 之后存在科目表版本化启用记录", "SingleOrgExcutor_1", "fi-bd-common", new Object[0]),
                    format.format(excuteParam.getExcuteDate())));
            return result;
        }
        // 再校验一波当前是否有反启用的权限
        if (PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), excuteParam.getOrgId(), "10", "fibd", "bd_accounttableref", "47150e89000000ac") == 0) {
            result.setSuccess(false);
            result.addMsg(ResManager.loadKDString("当前用户没有该组织反启用的权限", "SingleOrgExcutor_9", "fi-bd-common", new Object[0]));
            return result;
        }
        // 真实的反启用或者真实的删除反启用的动作需要执行一次反启用的校验接口
        if (excuteParam.getDisableParam().isRealDisable()
                && (excuteParam.getDisableParam().isDeleteRecord() || excuteParam.isRefChanged())) {
            AccountTableRefServiceExcutor.ServiceExcuteResult checkResult =
                    AccountTableRefServiceExcutor.getInstance().excuteDisableCheckService(excuteParam, excuteParam.isAccountTableChanged());
            Exception exception = checkResult.getException();
            if (!Objects.isNull(exception)) {
                throw new KDException(exception, new ErrorCode("ACCOUNT_REF_SERVICE_ERROR",
                        ResManager.loadKDString("接口执行失败，请联系开发排查。", "SingleOrgExcutor_5", "fi-bd-common", new Object[0])));
            }
            // 校验失败的话直接返回
            if (!checkResult.getCommonResult().isSuccess()) {
                return checkResult.getCommonResult();
            }
        }
        return result;
    }

    /**
     * 执行反启用动作
     */
    protected SingleOrgExcuteResult disable(SingleOrgExcuteParam excuteParam) {
        SingleOrgExcuteResult excuteResult = ShareLockExcutor.requireLock(excuteParam, () -> {
            return doDisable(excuteParam);
        });
        if (Objects.isNull(excuteResult)) {
            return createNonLockResult(excuteParam);
        }
        return excuteResult;
    }

    private SingleOrgExcuteResult doDisable(SingleOrgExcuteParam excuteParam) {
        // 先执行一遍校验
        ExcuteCommonResult disableValidateResult = disableValidate(excuteParam);
        SingleOrgExcuteResult result = new SingleOrgExcuteResult(excuteParam);
        result.setCommonResult(disableValidateResult);
        // 校验失败，直接返回
        if (!disableValidateResult.isSuccess() || !disableValidateResult.getMsgs().isEmpty()) {
            return result;
        }
        QFilter orgFilter = new QFilter("org", "=", excuteParam.getOrgId());
        QFilter dateFilter = new QFilter("enabledate", "=", excuteParam.getExcuteDate());
        QFilter masterEqualsFilter = new QFilter("accountref.masterid", "=", excuteParam.getAccountTableRefMasterId());
        // 真实的反启用动作
        if (excuteParam.getDisableParam().isRealDisable()) {
            // 关系变更或删除启用记录时需要调用反启用接口处理
            if (excuteParam.isRefChanged() || excuteParam.getDisableParam().isDeleteRecord()) {
                AccountTableRefServiceExcutor.ServiceExcuteResult serviceExcuteResult =
                        AccountTableRefServiceExcutor.getInstance().excuteDisableService(excuteParam, excuteParam.isAccountTableChanged());
                Exception exception = serviceExcuteResult.getException();
                if (!Objects.isNull(exception)) {
                    throw new KDException(exception, new ErrorCode("ACCOUNT_REF_SERVICE_ERROR",
                            ResManager.loadKDString("接口执行失败，请联系开发排查。", "SingleOrgExcutor_5", "fi-bd-common", new Object[0])));
                }
                // 接口返回异常，直接报错返回
                if (!serviceExcuteResult.getCommonResult().isSuccess()) {
                    result.setCommonResult((serviceExcuteResult.getCommonResult()));
                    return result;
                }
                // 触发异步任务
                AccountTableRefServiceExcutor.getInstance().excuteServiceTask(excuteParam.getOrgId(), excuteParam.getExcuteDate(),
                        excuteParam.getAccountTableRef(), "disable");
            }
            if (excuteParam.getDisableParam().isDeleteRecord()) {
                // 删除启用记录时，恢复以当前旧科目表为新科目表的上一条日志记录的失效日期
                QFilter disableDateEuqalsEnableDateFilter = new QFilter("disabledate", "=", excuteParam.getExcuteDate());
                QFilter newTabEuqalsOldTabFilter = new QFilter("newaccttab", "=", excuteParam.getAccountTableRefDO().getLong("oldacttable_id"));
                Map<Object, DynamicObject> lastRecordDynObjs = BusinessDataServiceHelper.loadFromCache("bd_accttabref_record",
                        new QFilter[] {orgFilter, disableDateEuqalsEnableDateFilter, newTabEuqalsOldTabFilter});
                Collection<DynamicObject> lastRecords = lastRecordDynObjs.values();
                for (DynamicObject lastRecord : lastRecords) {
                    lastRecord.set("disabledate", AccountVersionUtil.getEndDate());
                }
                BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accttabref_record"), lastRecords.toArray(new DynamicObject[0]));
                // The delete uses the same org, date and master filters that were used when the
                // record was written.
                DeleteServiceHelper.delete("bd_accttabref_record", new QFilter[] {orgFilter, dateFilter, masterEqualsFilter});
            }
        } else { // 逻辑性删除，不用调用反启用接口
            // Logical disable: the record is kept with status "D" and no service is called; if the
            // record is missing, nothing is written.
            DynamicObject recordDO = BusinessDataServiceHelper.loadSingleFromCache("bd_accttabref_record", new QFilter[] {orgFilter, dateFilter, masterEqualsFilter});
            if (!Objects.isNull(recordDO)) {
                recordDO.set("enablestatus", "D");
                BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accttabref_record"), new DynamicObject[] {recordDO});
            }
        }
        return result;
    }

    /**
     * 执行余额转换动作
     * 
     * @param orgId 组织
     * @param accountTableRefId 科目表版本化主键
     * @param date 转换日期
     * @return 执行结果
     */
    protected SingleOrgExcuteResult balTrans(long orgId, long accountTableRefId, Date date) {
        // 校验科目表版本化存不存在
        if (!QueryServiceHelper.exists("bd_accounttableref", accountTableRefId)) {
            // A missing ref is thrown as a business exception, not returned as a failed result.
            throw new KDBizException(String.format(ResManager.loadKDString("当前ID:%s对应的科目表版本化关系已经不存在，数据可能被删除", "SingleOrgExcutor_10",
                    "fi-bd-common", new Object[0]), accountTableRefId));
        }
        // 获取masterid
        long accountTableRefMasterId = BusinessDataServiceHelper.loadSingle(accountTableRefId, "bd_accounttableref", "masterid").getLong("masterid");
        SingleOrgExcuteParam param = SingleOrgExcuteParam.create(orgId, date, accountTableRefMasterId, null);
        // A null ref object for this org is reported as the organisation lacking the usage right
        // for the ref, and is thrown.
        if (Objects.isNull(param.getAccountTableRefDO())) {
            throw new KDBizException(ResManager.loadKDString("当前组织没有该新科目对照关系使用权", "SingleOrgExcutor_11", "fi-bd-common", new Object[0]));
        }
        // Inside the lock the balance-transfer service is called. Its return value is not read, so
        // the result only carries the param.
        SingleOrgExcuteResult result = ShareLockExcutor.requireLock(param, () -> {
            SingleOrgExcuteResult excuteResult = new SingleOrgExcuteResult(param);
            AccountTableRefServiceExcutor.getInstance().excuteBalTransService(param.getOrgId(), param.getExcuteDate(), param.getAccountTableRef());
            return excuteResult;
        });
        if (Objects.isNull(result)) {
            return createNonLockResult(param);
        }
        return result;
    }

    private static SingleOrgExcuteResult createNonLockResult(SingleOrgExcuteParam param) {
        // Builds the failure result used whenever requireLock returns null, with a single retry
        // message.
        return createFailResult(param, Collections.singletonList(
                ResManager.loadKDString("当前组织当前源科目表正在进行其他操作，请稍后再尝试。", "SingleOrgExcutor_12", "fi-bd-common", new Object[0])));
    }

    private static SingleOrgExcuteResult createFailResult(SingleOrgExcuteParam param, List<String> errorMsgs) {
        SingleOrgExcuteResult excuteResult = new SingleOrgExcuteResult(param);
        // Messages are appended first and then success is cleared, so the result reads as failed
        // with the given messages.
        excuteResult.getCommonResult().addMsgs(errorMsgs);
        excuteResult.getCommonResult().setSuccess(false);
        return excuteResult;
    }
}
