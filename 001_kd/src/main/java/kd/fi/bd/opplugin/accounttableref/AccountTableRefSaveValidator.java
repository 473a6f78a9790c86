/*
 * Validates an account table mapping before it is saved, and restores already-enabled data when
 * the mappings have changed. For each entity, singleValidate runs the header checks in order and
 * stops at the first failure. It then runs validateAccountMappingEntries, which gathers every
 * entry error before reporting. Only when all of these pass does restore run. restore reloads the
 * saved copy and, if an enable record in status "D" exists, uses getChangeData to flag which saved
 * entries differ from the new ones. When any entry is flagged, it hands the flagged copy to
 * AccountTableRefOpService.restoreAfterSave.
 */
package kd.fi.bd.opplugin.accounttableref;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefOpService;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.QFBuilder;

/**
 * 前置处理校验
 *
 */
public class AccountTableRefSaveValidator extends AbstractValidator {

    /**
     * 多个行号连接
     */
    private static final String PAUSE = "、";

    /**
     * 科目现金属性字段
     */
    private static final String[] CASH_ARG_FIELDS = { "iscash", "isbank", "iscashequivalent" };

    public static final String ID_SUFFIX = "_id";
    private static final String MASTERID_SUFFIX = ".masterid";

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        // restore is skipped for rejected entities, so enabled data is never rolled back for a
        // save that will fail anyway.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            boolean singleValidate = singleValidate(extendedDataEntity);
            if(singleValidate){
                restore(extendedDataEntity);
            }
        }
    }

    /**
     * The saved row is loaded by primary key. The mapping counts as personalized when its use
     * organization differs from its creating organization. In that case only a status "D" record
     * for that use organization triggers restoration. Otherwise a status "D" record for any
     * organization does.
     */
    private void restore(ExtendedDataEntity extendedDataEntity) {
        DynamicObject newData = extendedDataEntity.getDataEntity();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", extendedDataEntity.getBillPkId());
        DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttableref", qfBuilder.toArray());

        DynamicObject restoreData = null;
        boolean isPersonalized = false;

        long useOrgId = newData.getLong("useorg_id");
        long createOrgId = newData.getLong("createorg_id");
        if(useOrgId != createOrgId){
            // 个性化
            isPersonalized = true;
            qfBuilder.clear();
            qfBuilder.add("org", "=", useOrgId);
            qfBuilder.add("accountref", "=",extendedDataEntity.getBillPkId());
            qfBuilder.add("enablestatus", "=", "D");

            if(QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray()) && !Objects.isNull(originalData)){
                restoreData = getChangeData(originalData, newData);
            }
        }else {
            qfBuilder.clear();
            qfBuilder.add("accountref", "=",extendedDataEntity.getBillPkId());
            qfBuilder.add("enablestatus", "=", "D");
            if(QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())){
                restoreData = getChangeData(originalData, newData);
            }
        }

        // restoreData stays null when no matching status "D" record exists, so nothing is
        // restored.
        if(null != restoreData){
            // The ischange flags checked here are the ones getChangeData set on the reloaded
            // entries. If none are true, the restore service is not called.
            boolean isEntryChange = restoreData.getDynamicObjectCollection("mappingentry").stream()
                    .anyMatch(x -> x.getBoolean("ischange"));
            if(isEntryChange) {
                // item1 reports success. On failure, item2 is converted to a string and stored in
                // the operation variable "op_report" next to the error message.
                Tuple<Boolean, Object> restoreResult = AccountTableRefOpService.restoreAfterSave(restoreData, useOrgId, isPersonalized);
                boolean isSuccess = restoreResult.item1;
                if(!isSuccess) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("还原已启用数据失败。", "AccountTableRefSaveValidator_22", "fi-bd-opplugin"));
                    getOption().setVariableValue("op_report", restoreResult.item2.toString());
                }
            }
        }
    }
    private static Log LOGGER = LogFactory.getLog(AccountTableRefSaveValidator.class);

    /**
     * Marks which saved entries no longer appear in the new data and returns the same reloaded
     * object it was given, with those flags set. When the target account table is unchanged, each
     * saved pair of source and target master ids is matched against the new pairs. When the target
     * table changed, every entry is marked.
     */
    private DynamicObject getChangeData(DynamicObject oldData, DynamicObject newData){
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("AccountTableRef_ReStore rows：");

        long oldDataNewAccountTableId = oldData.getLong("newacttable_id");
        long newDataNewAccountTableId = newData.getLong("newacttable_id");

        boolean doLog = false;

        if(oldDataNewAccountTableId == newDataNewAccountTableId){
            // When two new rows share a source master id, the merge function keeps the later
            // target.
            Map<Long, Long> newDataOldIdAndNewId = newData.getDynamicObjectCollection("mappingentry").stream()
                    .collect(Collectors.toMap(
                            x -> x.getLong("oldaccount.masterid"),
                            x -> x.getLong("newaccount.masterid"),
                            (oldVal, newVal) -> newVal));

            DynamicObjectCollection mappingEntries = oldData.getDynamicObjectCollection("mappingentry");
            oldData.set("isentrychange", false);
            for (DynamicObject entry : mappingEntries){
                // remove(key, value) succeeds only for an identical pair and consumes it. Example:
                // saved rows seq1 A→X and seq2 B→Y, new rows A→X and B→Z. Seq1 matches and is
                // removed. Seq2 fails, so it is flagged and "2," is logged. A second saved row
                // with an already-consumed pair is also flagged. Rows that exist only in the new
                // data are never flagged.
                if(!newDataOldIdAndNewId.remove(entry.getLong("oldaccount.masterid"), entry.getLong("newaccount.masterid"))){
                    doLog = true;
                    entry.set("ischange", true);
                    logBuilder.append(entry.getInt("seq"));
                    logBuilder.append(",");
                }
            }
        }else{
            // A different target account table invalidates every mapping, so all entries are
            // marked and the whole entry set is flagged as changed.
            oldData.set("isentrychange", true);
            logBuilder.append("all rows");
            doLog = true;
            DynamicObjectCollection mappingEntries = oldData.getDynamicObjectCollection("mappingentry");
            for (DynamicObject entry : mappingEntries){
                entry.set("ischange", true);
            }
        }
        if(doLog){
            // Logged at error level whenever at least one row was flagged.
            LOGGER.error(logBuilder.toString());
        }

        return oldData;
    }
    /**
     * Runs the header checks in order and returns false with exactly one message at the first
     * failure. Only when all pass are the entries checked.
     */
    private boolean singleValidate(ExtendedDataEntity extendedDataEntity) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("accountref", "=", extendedDataEntity.getBillPkId());
        qfBuilder.add("enablestatus", "=", "C");

        // A status "C" enable record blocks any edit until the mapping is disabled.
        if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("科目表版本化已经被启用，请反启用后再进行修改", "AccountTableRefSaveValidator_0", "fi-bd-opplugin"));
            return false;
        }

        DynamicObject accountTableRefDO = extendedDataEntity.getDataEntity();

        // 控制策略须为逐级分配（1）
        if (!"1".equals(accountTableRefDO.getString("ctrlstrategy"))) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请修改当前组织的控制策略为逐级分配。", "AccountTableRefSaveValidator_21", "fi-bd-opplugin"));
            return false;
        }

        //源科目表与目标科目表相同时，保存不成功。
        long oldAccountTableId = accountTableRefDO.getLong("oldacttable_id");
        long newAccountTableId = accountTableRefDO.getLong("newacttable_id");
        // The source and target tables must be different. Example: both ids 100 → rejected.
        if (oldAccountTableId == newAccountTableId) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("源科目表与目标科目表相同", "AccountTableRefSaveValidator_1", "fi-bd-opplugin"));
            return false;
        }

        //如果源科目表与目标科目表的对照关系已经存在，保存不成功。
        qfBuilder.clear();

        // The id != condition excludes the record being saved, and the base-data filter limits the
        // check to mappings visible to the use organization. A second mapping for the same pair of
        // tables is then a duplicate.
        qfBuilder.add("newacttable", "=", accountTableRefDO.getLong("newacttable_id"));
        qfBuilder.add("oldacttable", "=", oldAccountTableId);
        qfBuilder.add("id", "!=", extendedDataEntity.getBillPkId());
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", accountTableRefDO.getLong("useorg_id")));

        if (QueryServiceHelper.exists("bd_accounttableref", qfBuilder.toArray())) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前源科目表与目标科目表的对照关系已经存在，保存不成功", "AccountTableRefSaveValidator_2", "fi-bd-opplugin"));
            return false;
        }
        long id = accountTableRefDO.getLong("id");
        long masterId = accountTableRefDO.getLong("masterid");
        long useOrgId = accountTableRefDO.getLong("useorg_id");
        long createOrgId = accountTableRefDO.getLong("createorg_id");

        // This branch covers personalized copies (use organization differs from creator) and
        // non-master versions (id differs from masterid).
        if(useOrgId != createOrgId || id != masterId){
            if(useOrgId != createOrgId){
                qfBuilder.clear();
                qfBuilder.add("org", "=", accountTableRefDO.getLong("useorg_id"));
                qfBuilder.add("accountref.masterId", "=", masterId);
                // Any enable record for this use organization on the same master that is not in
                // status "D" blocks personalization.
                qfBuilder.add("enablestatus", "!=", "D");
                if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("科目表版本化已经被启用，请反启用后再进行个性化", "AccountTableRefSaveValidator_3", "fi-bd-opplugin"));
                    return false;
                }
            }
            qfBuilder.clear();
            qfBuilder.add("id", "=", masterId);
            // The master row is the reference point, so a personalized copy must keep the master's
            // source account table.
            DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttableref", qfBuilder.toArray());

            if(!Objects.isNull(originalData) && oldAccountTableId != originalData.getLong("oldacttable_id")){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("个性化数据不能修改源科目", "AccountTableRefSaveValidator_4", "fi-bd-opplugin"));
                return false;
            }
        }

        // 源科目的科目表能在供用的科目名称范围内查询到、目标科目的科目表能在供用的科目名称范围内查询到；
        return validateAccountMappingEntries(extendedDataEntity);
    }

    /**
     * 校验对照分录：<br/>
     * 源科目不能重复；源科目、目标科目须在使用组织下可用。<br/>
     * 勾选校验科目类型时，源科目与目标科目的科目类型须一致。<br/>
     * 币别核算须匹配，源科目为多币别时目标科目的币别须覆盖源科目币别。<br/>
     * 现金属性（是否现金、是否银行、是否现金等价物）与数量核算属性须一致。<br/>
     * @param extendedDataEntity 待校验数据
     * @return 无错误时返回 true
     */
    private boolean validateAccountMappingEntries(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountTableRefDO = extendedDataEntity.getDataEntity();
        long orgId = accountTableRefDO.getLong("useorg_id");
        boolean checkAccountType = accountTableRefDO.getBoolean("checkaccounttype");
        DynamicObjectCollection mappingEntries = accountTableRefDO.getDynamicObjectCollection("mappingentry");
        // Entry seq numbers are grouped by source account id. Each group with more than one seq
        // produces one duplicate message listing them, for example seqs 2 and 5 → "2、5".
        Map<Long, List<Integer>> id2rows = mappingEntries.stream()
                .filter(x -> null != x && null != x.getDynamicObject("oldaccount"))
                .collect(Collectors.groupingBy(
                        x -> x.getDynamicObject("oldaccount").getLong("id"),
                        Collectors.mapping(x -> x.getInt("seq"), Collectors.toList())));
        List<String> errorMsgs = id2rows.values().stream()
                .filter(x -> x.size() > 1)
                .map(x -> String.format(ResManager.loadKDString("分录中第%s行旧科目重复", "AccountTableRefSaveValidator_5", "fi-bd-opplugin"),
                        StringUtils.join(x.toArray(), PAUSE)))
                .collect(Collectors.toList());

        // 取该组织所用科目表中当前有效的科目id集
        long oldAccountTableId = accountTableRefDO.getLong("oldacttable_id");
        long newAccountTableId = accountTableRefDO.getLong("newacttable_id");

        // 校验该科目表是否在该组织下可用
        Set<Long> orgOldAccountIds = AccountUtils.getAccountIdSet(
                orgId, oldAccountTableId, accountTableRefDO.getDate("enabledate"), null);
        Set<Long> orgNewAccountIds = AccountUtils.getAccountIdSet(
                orgId, newAccountTableId, accountTableRefDO.getDate("enabledate"), null);
        for (DynamicObject row : mappingEntries) {
            String seq = row.getString("seq");
            // 新旧科目，若其中一个为空，则不校验
            DynamicObject oldAccount = row.getDynamicObject("oldaccount");
            DynamicObject newAccount = row.getDynamicObject("newaccount");
            if (Objects.isNull(oldAccount)) {
                continue;
            }

            // remove, not contains, is used, so a source account can pass only once. In the
            // example above, seq 5 also gets an "unavailable" error because seq 2 already consumed
            // the id.
            if (!orgOldAccountIds.remove(oldAccount.getLong("id"))) {
                errorMsgs.add(String.format(ResManager.loadKDString(
                        "分录中第%s行源科目当前组织不可用", "AccountTableRefSaveValidator_7", "fi-bd-opplugin"), seq));
                continue;
            }

            // A row without a target account only has its source availability checked.
            if (Objects.isNull(newAccount)) {
                continue;
            }

            // contains is used for targets, so several rows may map to the same target account.
            if (!orgNewAccountIds.contains(newAccount.getLong("id"))) {
                errorMsgs.add(String.format(ResManager.loadKDString(
                        "分录中第%s行目标科目当前组织不可用", "AccountTableRefSaveValidator_9", "fi-bd-opplugin"), seq));
                continue;
            }

            // 校验科目类型
            if (checkAccountType) {
                long oldAccountTypeId = oldAccount.getLong("accounttype_id");
                long newAccountTypeId = newAccount.getLong("accounttype_id");
                // Both account types are loaded in one query keyed by id. If either is missing, or
                // their accounttype strings differ, the row is rejected. If both accounts share
                // one type id, the same object is compared with itself and the check passes.
                Map<Object, DynamicObject> types = BusinessDataServiceHelper.loadFromCache(
                        "bd_accounttype", "accounttype",
                        new QFilter("id", "in", new Long[] { oldAccountTypeId, newAccountTypeId }).toArray());

                DynamicObject oldType = types.get(oldAccountTypeId);
                DynamicObject newType = types.get(newAccountTypeId);
                if (oldType == null || newType == null || !oldType.getString("accounttype")
                        .equals(newType.getString("accounttype"))) {
                    errorMsgs.add(
                            String.format(ResManager.loadKDString("分录中第%s行源科目与目标科目科目类型不一致", "AccountTableRefSaveValidator_12",
                                    "fi-bd-opplugin"), seq));
                }
            }

            // 源科目为全币别时目标科目须为全币别；源科目为多币别时目标科目不能为不核算，且目标为多币别时须包含源科目全部币别。
            String oldCurType = oldAccount.getString("acctcurrency");
            String newCurType = newAccount.getString("acctcurrency");
            // Only "allcurrency" and "descurrency" sources are constrained. Any other source
            // currency setting accepts any target.
            if ("allcurrency".equals(oldCurType)) {
                if (!"allcurrency".equals(newCurType)) {
                    errorMsgs.add(
                            String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目币别核算不一致", "AccountTableRefSaveValidator_13",
                                    "fi-bd-opplugin"), seq));
                }
            } else if ("descurrency".equals(oldCurType)) {
                if ("nocurrency".equals(newCurType)) {
                    errorMsgs.add(
                            String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目币别核算不一致", "AccountTableRefSaveValidator_13",
                                    "fi-bd-opplugin"), seq));
                } else if("descurrency".equals(newCurType)) {
                    // 目标科目与源科目都是“多币别” 目标币别覆盖原科目币别
                    Set<Long> oldCurs = oldAccount.getDynamicObjectCollection("currencyentry").stream()
                            .map(x -> x.getLong("currency_id")).collect(Collectors.toSet());
                    Set<Long> newCurs = newAccount.getDynamicObjectCollection("currencyentry").stream()
                            .map(x -> x.getLong("currency_id")).collect(Collectors.toSet());

                    // A target must cover every source currency. Example: source {1,2} with target
                    // {1,2,3} passes, while target {1,3} fails.
                    if (newCurs.size() < oldCurs.size() || !newCurs.containsAll(oldCurs)) {
                        errorMsgs.add(
                                String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目币别核算不一致", "AccountTableRefSaveValidator_13",
                                        "fi-bd-opplugin"), seq));
                    }
                }
            }

            // 目标科目上的现金属性必须与源科目一致
            for (String cashField : CASH_ARG_FIELDS) {
                if (!oldAccount.get(cashField).equals(newAccount.get(cashField))) {
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目现金属性不一致。", "AccountTableRefSaveValidator_14",
                            "fi-bd-opplugin"), seq));
                    break;
                }
            }

            // 新旧科目的数量核算属性须一致
            if (!oldAccount.get("isqty").equals(newAccount.get("isqty"))) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目数量核算属性不一致。",
                        "AccountTableRefSaveValidator_20", "fi-bd-opplugin"), seq));
            }
            
        }

        // Every collected message is reported at once. The method returns true only when the list
        // is empty, which is what lets restore run.
        errorMsgs.forEach(error -> addErrorMessage(extendedDataEntity, error));
        return errorMsgs.isEmpty();
    }
}
