/*
 * Turns a stored account-table mapping record into an AccountTableRef and checks every mapping row
 * on the way. castFromDynamicObject walks the mapping entries twice. The first pass checks that
 * source and target accounts are filled in and groups the rows' default dimension values by
 * base-data entity. When enabling, it then queries which of those values the organisation may use
 * and what their master ids are. The second pass resolves both accounts against each table's
 * usable accounts at versionDate, checks that they are compatible, and adds each passing row to an
 * AccountRef. Errors collect in one list and are thrown together after each pass, so a single
 * exception reports all failing rows.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.MasterBaseDataUtils;
import kd.fi.bd.util.QFBuilder;

/**
 * @Description 转换DynamicObject为AccountTableRef
 */
public class AccountTableRefCastUtils {
    /**
     * Resource project name passed to every ResManager lookup of the localized messages below.
     */
    private static final String FI_BD_COMMON = "fi-bd-common";
    /**
     * Entity id used for dimensions whose valuetype is "2"; these values are looked up as
     * assistant-data details instead of through the dimension's own value source.
     */
    private static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

    private AccountTableRefCastUtils() {
    }

    /**
     * Boolean-like account attributes that must be equal between source and target when enabling;
     * the first difference rejects the row.
     */
    private static final String[] ARG_FIELDS = {"iscash", "isbank", "iscashequivalent", "isqty"};

    /**
     * Builds the mapping from the old table id to the new table id. A null disableParam means the
     * mapping is being enabled, which switches on the strict checks and the rule that every source
     * account must be mapped. Otherwise it is being disabled, and only existence checks apply.
     * Validation failures surface as a KDBizException whose text depends on whether orgId created
     * the record.
     */
    protected static AccountTableRef castFromDynamicObject(DynamicObject accountTableRefDO, Date versionDate, long orgId, DisableParam disableParam) throws KDBizException {
        boolean isOwner = orgId == accountTableRefDO.getLong("createorg_id");
        boolean isEnable = Objects.isNull(disableParam);
        // Partial change: a real disable that keeps the record. In this case only rows flagged
        // "ischange" are added to the result.
        boolean isPartChange = !isEnable && !disableParam.isDeleteRecord() && disableParam.isRealDisable();//是否是导致对照分录部分变更
        DynamicObjectCollection mappingEntries = accountTableRefDO.getDynamicObjectCollection("mappingentry");
        int size = mappingEntries.size();
        List<String> errorMsgs = new ArrayList<>(size);
        Map<String, Set<Long>> flexValues = new HashMap<>(size);
        // First pass: only presence checks and collection of default values. No account lookups
        // happen yet.
        for (DynamicObject row : mappingEntries) {
            //校验是否设置对照
            String seq = row.getString("seq");
            DynamicObject oldAccount = row.getDynamicObject("oldaccount");
            DynamicObject newAccount = row.getDynamicObject("newaccount");
            if (Objects.isNull(oldAccount)) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行源科目未填写。", "AccountTableRefCastUtils_0", FI_BD_COMMON), seq));
                continue;
            }
            // A missing target is an error only when enabling and the source is a leaf account.
            // Non-leaf rows may leave the target empty.
            if (isEnable && oldAccount.getBoolean("isleaf") && Objects.isNull(newAccount)) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目未填写。", "AccountTableRefCastUtils_1", FI_BD_COMMON), seq));
                continue;
            }
            //收集核算维度
            DynamicObjectCollection flexDefVals = row.getDynamicObjectCollection("assgrpentry");
            // Each row's assgrpentry holds default dimension values as strings. Blank ones are
            // ignored.
            for (DynamicObject flexDefVal : flexDefVals) {
                String value = flexDefVal.getString("value");
                if (StringUtils.isBlank(value)) {
                    continue;
                }
                DynamicObject assistType = flexDefVal.getDynamicObject("assisttype");
                String entityId = null;
                String valueType = assistType.getString("valuetype");
                // Only value types "1" (a base-data entity named by valuesource.number) and "2"
                // (assistant data) give an entity to check against. Other types are not collected.
                if ("1".equals(valueType)) {
                    entityId = assistType.getString("valuesource.number");
                } else if ("2".equals(valueType)) {
                    entityId = BOS_ASSISTANTDATA_DETAIL;
                }
                if (StringUtils.isNotBlank(entityId)) {
                    // Creates the id set on the first value for an entity. Long.valueOf assumes
                    // the value is a numeric id and throws NumberFormatException otherwise.
                    flexValues.compute(entityId, (k, v) -> {
                        if (Objects.isNull(v)) {
                            v = new HashSet<>(10);
                        }
                        v.add(Long.valueOf(value));
                        return v;
                    });
                }
            }
        }
        // Stops here if any row lacks a required account, before any account table is loaded.
        throwKDBizException(errorMsgs, isOwner);
        //收集当前组织可使用核算维度默认值
        QFBuilder qfBuilder = new QFBuilder();
        Map<String, List<String>> curOrgCanUseFlexValues = new HashMap<>(flexValues.size());
        Map<String, Map<String, Long>> entityIdMasterIdMap = new HashMap<>(flexValues.size());
        // Usability and master-id lookups run only when enabling. When disabling, both maps stay
        // empty, so the later default-value check never fires.
        if (isEnable) {
            for (Map.Entry<String, Set<Long>> entry : flexValues.entrySet()) {
                Set<Long> values = entry.getValue();
                if (values.isEmpty()) {
                    continue;
                }
                String entityId = entry.getKey();

                // With a null filter the entity gets no entry in curOrgCanUseFlexValues, so its
                // values are later accepted without a usability check.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                if (Objects.isNull(baseDataFilter)) {
                    continue;
                }
                qfBuilder.clear();
                qfBuilder.add("id", "in", values);
                qfBuilder.add(baseDataFilter);
                // Keeps only the collected ids that also pass the organisation's base-data filter.
                List<Object> canUseValues = QueryServiceHelper.queryPrimaryKeys(entityId, qfBuilder.toArray(), null, -1);
                Map<Object, Long> idMasterIdMap = MasterBaseDataUtils.batchGetMasterIds(entityId, canUseValues.toArray());
                if (!idMasterIdMap.isEmpty()) {
                    // Keys become strings so they can be matched directly against the string
                    // values stored on the rows.
                    entityIdMasterIdMap.put(entityId, idMasterIdMap.entrySet().stream().collect(Collectors.toMap(x -> x.getKey().toString(), Map.Entry::getValue)));
                }
                curOrgCanUseFlexValues.put(entityId, canUseValues.stream().map(Object::toString).collect(Collectors.toList()));
            }
        }
        //构建科目对照关系
        AccountRef accountRef = new AccountRef();
        long oldTabId = accountTableRefDO.getLong("oldacttable_id");
        // Accounts of the source table usable by orgId at versionDate. Rows are matched to these
        // by master id, not by account id.
        List<DynamicObject> oldAccountDOs = AccountUtils.getAccountDOs(orgId, oldTabId, versionDate, null);
        if (oldAccountDOs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("源科目表当前启用日期没有可用的科目。", "AccountTableRefCastUtils_2", FI_BD_COMMON));
        }
        //可使用的科目
        Map<Long, DynamicObject> oldMasterId2oldAccountDOs = oldAccountDOs.stream().collect(Collectors.toMap(x -> x.getLong("masterid"), x -> x, (oldVal, newVal) -> newVal));
        // Source master ids not yet mapped. Each resolved row removes its id, and any left over
        // block enabling at the end.
        Set<Long> allOldMasterIds = new HashSet<>(oldMasterId2oldAccountDOs.keySet());
        long newTabId = accountTableRefDO.getLong("newacttable_id");
        List<DynamicObject> newAccountDOs = AccountUtils.getAccountDOs(orgId, newTabId, versionDate, null);
        if (newAccountDOs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("目标科目表当前启用日期没有可用的科目。", "AccountTableRefCastUtils_3", FI_BD_COMMON));
        }
        Map<Long, DynamicObject> newMasterId2oldAccountDOs = newAccountDOs.stream().collect(Collectors.toMap(x -> x.getLong("masterid"), x -> x, (oldVal, newVal) -> newVal));
        boolean checkAccountType = accountTableRefDO.getBoolean("checkaccounttype");
        //校验科目对照关系
        Map<Long, DynamicObject> accountTypeMap = new HashMap<>(10);
        // Second pass: resolve each row's accounts in both tables and check that they are
        // compatible.
        for (DynamicObject row : mappingEntries) {
            String seq = row.getString("seq");
            DynamicObject oldAccountDO = row.getDynamicObject("oldaccount");
            DynamicObject newAccountDO = row.getDynamicObject("newaccount");
            if (Objects.isNull(oldAccountDO)) {
                continue;
            } 
            long oldMasterId = oldAccountDO.getLong("masterid");
            DynamicObject oldAccount = oldMasterId2oldAccountDOs.get(oldMasterId);
            if (Objects.isNull(oldAccount)) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行源科目找不到对应组织使用的科目。", "AccountTableRefCastUtils_4", FI_BD_COMMON), seq));
                continue;
            }
            // Removed before the target check, so a non-leaf row with no target still counts as
            // mapped.
            allOldMasterIds.remove(oldMasterId);
            if (Objects.isNull(newAccountDO)) {
                continue;
            }
            long newMasterId = newAccountDO.getLong("masterid");
            DynamicObject newAccount = newMasterId2oldAccountDOs.get(newMasterId);
            if (Objects.isNull(newAccount)) {
                errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目找不到对应组织使用的科目。", "AccountTableRefCastUtils_5", FI_BD_COMMON), seq));
                continue;
            }
            if (isEnable) {
                //校验明细类型
                if (oldAccount.getBoolean("isleaf") != newAccount.getBoolean("isleaf")) {
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行源科目与目标科目明细类型不一致", "AccountTableRefCastUtils_6", FI_BD_COMMON), seq));
                    continue;
                }
                //校验组织-科目属性设置的科目类型
                if (checkAccountType) {
                    long oldAccountTypeId = oldAccount.getLong("accounttype_id");
                    long newAccountTypeId = newAccount.getLong("accounttype_id");
                    DynamicObject oldType = accountTypeMap.get(oldAccountTypeId);
                    DynamicObject newType = accountTypeMap.get(newAccountTypeId);
                    // On a cache miss, both type ids are fetched in one query and the cache is
                    // filled.
                    if (oldType == null || newType == null) {
                        DynamicObjectCollection accountTypeColl = QueryServiceHelper.query("bd_accounttype", "id,accounttype",
                        		new QFilter("id", "in", Arrays.asList(oldAccountTypeId, newAccountTypeId)).toArray());
                        for (DynamicObject accountType : accountTypeColl) {
                            accountTypeMap.put(accountType.getLong("id"), accountType);
                        }
                        oldType = accountTypeMap.get(oldAccountTypeId);
                        newType = accountTypeMap.get(newAccountTypeId);
                    }
                    // A type that cannot be found counts as a mismatch, as do differing
                    // "accounttype" codes.
                    if (oldType == null || newType == null || !oldType.getString("accounttype")
                            .equals(newType.getString("accounttype"))) {
                        errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行源科目与目标科目科目类型不一致",
                        		"AccountTableRefCastUtils_8", FI_BD_COMMON), seq));
                        continue;
                    }
                }
                //校验现金流量属性与数量核算属性
                boolean isCheckPass = true;
                for (String cashField : ARG_FIELDS) {
                    // Compared with equals, so both values must be the same kind of object as well
                    // as equal.
                    if (!oldAccount.get(cashField).equals(newAccount.get(cashField))) {
                        errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目现金属性或数量核算属性不一致", "AccountTableRefCastUtils_9", FI_BD_COMMON), seq));
                        isCheckPass = false;
                        break;
                    }
                }
                if (!isCheckPass) {
                    continue;
                }
                //校验核算币别
                String oldCurType = oldAccount.getString("acctcurrency");
                String newCurType = newAccount.getString("acctcurrency");
                // Currency rules: an "allcurrency" source needs an "allcurrency" target. A
                // "descurrency" source rejects a "nocurrency" target. If both are "descurrency",
                // the target's currencies must include all of the source's, e.g. source {1,2} with
                // target {1,2,3} passes, but target {1,3} fails. Other combinations are not
                // checked.
                if ("allcurrency".equals(oldCurType)) {
                    if (!"allcurrency".equals(newCurType)) {
                        errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目币别核算不一致", "AccountTableRefCastUtils_10", FI_BD_COMMON), seq));
                        continue;
                    } 
                } else if ("descurrency".equals(oldCurType)) {
                    if ("nocurrency".equals(newCurType)) {
                        errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目币别核算不一致", "AccountTableRefCastUtils_10", FI_BD_COMMON), seq));
                        continue;
                    }
                    if ("descurrency".equals(newCurType)) {
                        Set<Long> oldCurs = oldAccount.getDynamicObjectCollection("currencyentry").stream().map(x -> x.getLong("currency_id")).collect(Collectors.toSet());
                        Set<Long> newCurs = newAccount.getDynamicObjectCollection("currencyentry").stream().map(x -> x.getLong("currency_id")).collect(Collectors.toSet());
                        if (newCurs.size() < oldCurs.size() || !newCurs.containsAll(oldCurs)) {
                            errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目币别核算不一致", "AccountTableRefCastUtils_10", FI_BD_COMMON), seq));
                            continue;
                        }
                    }
                }
            }
            //校验科目核算维度
            DynamicObjectCollection oldAssgrpEntries = oldAccount.getDynamicObjectCollection("checkitementry");
            DynamicObjectCollection newAssgrpEntries = newAccount.getDynamicObjectCollection("checkitementry");
            // Receivable and payable dimensions are compared only when both accounts have
            // "accheck" on.
            if (isEnable && oldAccount.getBoolean("accheck") && newAccount.getBoolean("accheck")) {
                List<Long> oldAccountAcItems = oldAssgrpEntries.stream().filter(x -> x.getBoolean("enaccheck")).map(x -> x.getLong("asstactitem_id")).collect(Collectors.toList());
                List<Long> newAccountAcItems = newAssgrpEntries.stream().filter(x -> x.getBoolean("enaccheck")).map(x -> x.getLong("asstactitem_id")).collect(Collectors.toList());
                // The enabled item lists must match as sets of equal size. For example, old [A,B]
                // and new [A,C] have the same size, but removeAll leaves [B], so the row fails.
                if (oldAccountAcItems.size() != newAccountAcItems.size()) {
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目往来核算维度不一致", "AccountTableRefCastUtils_17", FI_BD_COMMON), seq));
                    continue;
                }
                oldAccountAcItems.removeAll(newAccountAcItems);
                if (!oldAccountAcItems.isEmpty()) {
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行目标科目与源科目往来核算维度不一致", "AccountTableRefCastUtils_17", FI_BD_COMMON), seq));
                    continue;
                }
            }
            //读取已填写核算维度默认值
            Map<Long, String> rowFlexValues = row.getDynamicObjectCollection("assgrpentry").stream()
                    .filter(x -> StringUtils.isNotBlank(x.getString("value")))
                    .collect(Collectors.toMap(x -> x.getLong("assisttype_id"), x -> x.getString("value"), (oldVal, newVal) -> newVal));
            // Whether the source account required each dimension, used below to decide whether a
            // missing default is allowed.
            Map<Long, Boolean> oldAssists2mustInput = oldAssgrpEntries.stream().collect(Collectors.toMap(x -> x.getLong("asstactitem_id"), x -> x.getBoolean("isrequire"), (oldVal, newVal) -> newVal));
            boolean isCheckPass = true;
            Map<String, Object> assgrpMap = new HashMap<>(rowFlexValues.size());
            // Builds flexfield-to-value for the target account's dimensions. The loop only reaches
            // the break after an error, so each row reports at most one dimension problem.
            for (DynamicObject newAssgrpEntry : newAssgrpEntries) {
                DynamicObject assistItem = newAssgrpEntry.getDynamicObject("asstactitem");
                if (Objects.isNull(assistItem)) {
                    continue;
                }
                long newAssistId = assistItem.getLong("id");
                String value = rowFlexValues.get(newAssistId);
                if (StringUtils.isNotBlank(value)) {
                    String entityId = null;
                    String valueType = assistItem.getString("valuetype");
                    if ("1".equals(valueType)) {
                        entityId = assistItem.getString("valuesource.number");
                    } else if ("2".equals(valueType)) {
                        entityId = BOS_ASSISTANTDATA_DETAIL;
                    }

                    // With no entity to resolve against, the raw string value is stored unchanged.
                    if (!StringUtils.isNotBlank(entityId)) {
                        assgrpMap.put(assistItem.getString("flexfield"), value);
                        continue;
                    }
                    //校验核算维度默认值
                    if (isEnable && !Objects.isNull(curOrgCanUseFlexValues.get(entityId)) && !curOrgCanUseFlexValues.get(entityId).contains(value)) {
                        errorMsgs.add(String.format(ResManager.loadKDString("分录中第%1$s行%2$s核算维度默认值当前组织不可用", "AccountTableRefCastUtils_11", FI_BD_COMMON), seq, assistItem.getString("name")));
                        isCheckPass = false;
                    }else{
                    	//取出默认值的主数据ID
                    	Map<String,Long> idMasterIdMap = entityIdMasterIdMap.get(entityId);
                    	if(null != idMasterIdMap) {
                    		Long masterId = idMasterIdMap.get(value);
                    		// Stores the value's master id when one is known and non-zero.
                    		// Otherwise it stores the id itself; for example, value "1001" with
                    		// master id 900 gives 900, and with no master id gives 1001.
                    		if(null == masterId || masterId == 0L) {
                    			assgrpMap.put(assistItem.getString("flexfield"), Long.valueOf(value));
                    		}else {
                    			assgrpMap.put(assistItem.getString("flexfield"), masterId);
                    		}
                    	}else {
                			assgrpMap.put(assistItem.getString("flexfield"), Long.valueOf(value));
                		}
                    	continue;
                    }
                } else {
                    if (!isEnable) {
                        continue;
                    }
                    boolean newMustInput = newAssgrpEntry.getBoolean("isrequire");
                    Boolean oldMustInput = oldAssists2mustInput.get(newAssistId);
                    // Reads as (source required it) OR (target does not require it). A missing
                    // default is an error only when the target requires the dimension and the
                    // source did not.
                    if (!Objects.isNull(oldMustInput) && oldMustInput || !newMustInput) {
                        continue;
                    }
                    errorMsgs.add(String.format(ResManager.loadKDString("分录中第%s行核算维度默认值未设置完成", "AccountTableRefCastUtils_12", FI_BD_COMMON), seq));
                    isCheckPass = false;
                }
                // Reached only after an error has been recorded for this row.
                break;
            }
            if (!isCheckPass) {
                continue;
            }
            //支持存量对照保留之前已对照记录
            if (isPartChange && !row.getBoolean("ischange")) {
                continue;
            }
            // The target account id comes first, then the source id, both taken from the
            // org-usable account rows.
            accountRef.addAccountRef(newAccount.getLong("id"), oldAccount.getLong("id"), assgrpMap);
        }
        // Second-pass errors are reported before the completeness check, so incomplete mapping is
        // only flagged on otherwise valid data.
        throwKDBizException(errorMsgs, isOwner);
        //源组织科目是否完全映射,是否编辑源映射表，控制不完整不允许启用
        if (isEnable && !allOldMasterIds.isEmpty()) {
            if(isOwner){
                throw new KDBizException(ResManager.loadKDString("源科目未全部维护对照关系，请维护之后再点击启用。", "AccountTableRefCastUtils_14", FI_BD_COMMON));
            }else {
                throw new KDBizException(ResManager.loadKDString("源科目未完全对照，请点击“管理-维护个性化数据”按钮进行对照。", "AccountTableRefCastUtils_15", FI_BD_COMMON));
            }
        }
        return new AccountTableRef(oldTabId, newTabId, accountRef);
    }

    /**
     * Joins all messages with newlines into one exception. For a non-owner organisation, a header
     * line is inserted first; this mutates the caller's list. An empty list returns without doing
     * anything.
     */
    private static void throwKDBizException(List<String> errorMsgs, boolean isOwner) {
        if (!errorMsgs.isEmpty()) {
            if (!isOwner) {
                errorMsgs.add(0, ResManager.loadKDString("非本组织创建的科目表版本化对照关系，请点击“管理-维护个性化数据”按钮进行处理：", "AccountTableRefCastUtils_16", FI_BD_COMMON));
            }
            throw new KDBizException(StringUtils.join(errorMsgs.toArray(), "\n"));
        }
    }
}
