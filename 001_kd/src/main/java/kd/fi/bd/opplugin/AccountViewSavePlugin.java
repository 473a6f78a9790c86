/*
 * Handles saving account-view records. Depending on the operation options and on how the creating
 * org relates to the using org, each account is either saved normally or turned into versioned or
 * customized copies held in AccountOpContext. beforeExecuteOperationTransaction handles the
 * versioning and org-mismatch cases; it removes each handled entity from the valid list and
 * reports it as a success. beginOperationTransaction rebuilds full names and long numbers and
 * prepares parents that gain a new leaf. saveCustAndVersAccounts writes whatever the context has
 * collected and registers assignments and use ranges. afterExecuteOperationTransaction then clears
 * caches, starts the account-reference replacement asynchronously and refreshes use ranges for
 * each org the context collected.
 */
package kd.fi.bd.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.bdctrl.BaseDataSavePlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.accounttableref.AccountTableRefServiceExcutor;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.accounttableref.ExcuteCommonResult;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionPersonalizeUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BizHappenUtils;

/**
 * 科目方案科目插件
 */
public class AccountViewSavePlugin extends BaseDataSavePlugin {
    /**
     * Used to dump a lone entity during validator setup and to record the results of the
     * asynchronous reference replacement.
     */
    private static final Log log = LogFactory.getLog(AccountViewSavePlugin.class);

    /**
     * 添加错误信息，同时写入操作结果和操作参数
     */
    private void addOperateErrorInfo(ExtendedDataEntity dataEntity, String msg) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setLevel(ErrorLevel.Error);
        info.setMessage(msg);

        // Each caller in this class also removes the entity from the valid-entity iterator right
        // after this call, so the errored account is not saved.
        operationResult.addErrorInfo(info);
        AccountVersionOpVars.addMessageToOption(getOption(), dataEntity, msg);
    }

    /**
     * Logs the entity only when exactly one is being saved, so batch saves write no dump. The
     * account validator is added after the validators registered by the base class.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length == 1) {
            log.info(dataEntities[0].toString());
        }

        e.getValidators().add(new AccountViewSaveValidator());
    }

    /**
     * 版本化保存事务前处理：<br>
     * 版本化时创建版本化记录（名称改变时同步处理下级科目全称）；<br>
     * 使用组织与创建组织不一致时创建个性化记录。
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // When the options ask for validation only, the whole operation is cancelled at this
        // point. The validators have already run, and no data is written.
        if (AccountVersionOpVars.isOnlyValidatorWork(getOption())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("本次执行仅执行校验，不执行数据操作。", "AccountViewSavePlugin_4", "fi-bd-opplugin"));
            return;
        }

        // Every phase of this plugin fetches the context through getContext() and reads
        // collections that earlier steps filled: database snapshots, customized and versioned
        // accounts, service params and cache orgs.
        AccountOpContext ctx = AccountOpContext.getContext();
        List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
        // An explicit iterator is needed because handled or failed entities are removed from the
        // valid list while looping, which keeps the framework's own save from writing them.
        Iterator<ExtendedDataEntity> iter = objs.iterator();
        boolean isVersioning = AccountVersionOpVars.isVersioning(getOption());
        while (iter.hasNext()) {
            ExtendedDataEntity entity = iter.next();
            DynamicObject account = entity.getDataEntity();
            long createOrgId = getCreateOrgId(account);
            long useOrgId = getUseOrgId(account);
            // Applies only when versioning an account that is not share-controlled and whose
            // creating org is also its using org. Before anything is versioned, the account is
            // personalized for outer orgs; a returned failure message drops the entity with an
            // error.
            if (isVersioning && !AccountVersionUtil.isShareCtrlStrategy(account) && createOrgId == useOrgId) {
                long acct = 0;
                // Holds the context reference so it can be set back after the outer-org
                // personalization call.
                AccountOpContext context = ctx;
                // When a leaf is being added under versioning, the existing parent is what gets
                // personalized; otherwise the account itself is.
                if (!AccountVersionUtil.isVersionAddLeaf(isVersioning, account) && !AccountVersionOpVars.isVersionAddLeaf(getOption())) {
                    acct = account.getLong("id");
                } else {
                    acct = account.getDynamicObject("parent").getLong("id");

                }
                Optional<String> failedMsg = AccountVersionPersonalizeUtil.autoPersonalizedAccountOnOuterOrg(acct);
                if (failedMsg.isPresent()) {
                    addOperateErrorInfo(entity, failedMsg.get());
                    iter.remove();
                    continue;
                }
                // 针对外组织的个性化数据，回滚ctx
                ctx.setContext(context);
            }
            // A child account takes its parent's control strategy, overwriting whatever the form
            // supplied.
            DynamicObject parentAcct = account.getDynamicObject("parent");
            if (null != parentAcct) {
                account.set("ctrlstrategy", parentAcct.get("ctrlstrategy"));
            }

            Object oldPk = account.getPkValue();
            // isNew holds getFromDatabase(), which is true for an account loaded from storage. The
            // branches below therefore act on edits of stored accounts.
            boolean isNew = account.getDataEntityState().getFromDatabase();
            if (isNew && AccountVersionOpVars.isVersioning(getOption())) {// 版本化
                // Versioning runs in its own new transaction. Any exception marks that transaction
                // for rollback and is rethrown, so the operation fails instead of keeping a
                // partial version.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        // dbObj is the stored state kept in the context. Comparing it with the
                        // edited account detects a rename, and it is the source row for
                        // customization in the else branch below.
                        DynamicObject dbObj = ctx.getDbDyos().get(account.getPkValue());
                        String ctrlstrategy = dbObj.getString("ctrlstrategy");
                        if (ctrlstrategy.equals("5")) {
                        }
                        boolean isNameChanged = AccountVersionUtil.isNameChanged(account, dbObj);

                        Map<String, Boolean> changetypeMap = new HashMap<>(3);
                        changetypeMap.put("isNameChanged", isNameChanged);

                        // On a rename, sub-accounts are customized and their full names rebuilt
                        // before this account's own new row is made.
                        if (isNameChanged) {// 名称改变，单独处理
                            handleChangedVersion(changetypeMap, account, useOrgId);
                        }

                        // Formatting and then parsing with a day-only pattern drops the time of
                        // day, so the start date becomes midnight of the same day.
                        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
                        Date startDate = null;
                        try {
                            startDate = dt.parse(dt.format(account.getDate("startdate")));
                        } catch (ParseException ex) {
                            throw new KDBizException(ResManager.loadKDString("日期解析异常", "AccountViewSavePlugin_0", "fi-bd-opplugin"));
                        }
                        // Whether business already exists for the master id in the using org
                        // decides between customizing the edited account and versioning it.
                        boolean isExitBiz = BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useOrgId, null);

                        boolean isVersionAddLeaf = AccountVersionOpVars.isVersionAddLeaf(getOption());
                        DynamicObject afterAccount;

                        // With no business and no leaf being added, the edited account is
                        // customized for the using org. A reference-service param then maps the
                        // old id to the customized id. Otherwise the stored state is customized,
                        // and the edited account goes through getVersAccount, whose result takes
                        // the rename below.
                        if (!isExitBiz && !isVersionAddLeaf) {
                            afterAccount = ctx.getCustAccount(account, useOrgId, startDate, isExitBiz, dbObj);
                            ctx.prepareServiceParam(useOrgId, account.getLong("accounttable_id"), startDate,
                                afterAccount.getLong("id"), account.getLong("id"));
                        } else {
                            ctx.getCustAccount(dbObj, useOrgId, startDate, isExitBiz, null);
                            afterAccount = ctx.getVersAccount(account, useOrgId, startDate, account.getLong("id"));
                        }

                        // Full names are rebuilt per language as parent full name plus "_" plus
                        // name. For example, parent "Assets" and name "Cash" give "Assets_Cash".
                        // Without a parent, each language's full name is the name itself. Under a
                        // parent, languages whose current full name is empty are skipped.
                        if (isNameChanged) {// 名称改变，重新赋值 fulllongname
                            ILocaleString name = afterAccount.getLocaleString("name");
                            ILocaleString fullname = afterAccount.getLocaleString("fullname");
                            if (name != null) {
                                DynamicObject parent = afterAccount.getDynamicObject("parent");
                                if (parent != null) {
                                    ILocaleString pcurrentFullName = parent.getLocaleString("fullname");
                                    for (Map.Entry<String, String> nameEntry : fullname.entrySet()) {
                                        String key = nameEntry.getKey();
                                        String value = nameEntry.getValue();
                                        if (StringUtils.isEmpty(value)) {
                                            continue;
                                        }
                                        fullname.put(key, StringUtils.join(new Object[] {pcurrentFullName.get(key), name.get(key)}, "_"));
                                    }
                                } else {
                                    for (Map.Entry<String, String> nameEntry : fullname.entrySet()) {
                                        String key = nameEntry.getKey();
                                        fullname.put(key, name.get(key));
                                    }
                                }
                            }

                            afterAccount.set("fullname", fullname);
                        }
                        // Writes everything the context collected, including the sub-account
                        // versions from handleChangedVersion, and then clears the base-data cache
                        // for the using org.
                        saveCustAndVersAccounts(ctx);
                        AccountVersionUtil.clearBaseDataCache(false, Collections.singleton(useOrgId));

                        // The dataId variable exposes the pk to later readers of the options. The
                        // entity leaves the valid list and is reported successful under its
                        // original pk, so the normal save does not write it again.
                        getOption().setVariableValue("dataId", String.valueOf(account.getPkValue()));
                        iter.remove();
                        getOperationResult().addSuccessPkId(oldPk);
                        e.setCancelMessage(ResManager.loadKDString("创建版本化记录", "AccountViewSavePlugin_1", "fi-bd-opplugin"));

                    } catch (Exception exception) {
                        txHandle.markRollback();
                        throw exception;
                    }
                }

            } else if (useOrgId != createOrgId && isNew && AccountVersionOpVars.isViewSave(getOption())) {
                // In view-save mode, an org other than the creator may not edit the account, and
                // the entity is dropped with an error.
                addOperateErrorInfo(entity, ResManager.loadKDString("不能修改非本组织创建的数据", "AccountViewSavePlugin_2", "bos-form-business"));
                iter.remove();
                continue;
            } else if (useOrgId != createOrgId && isNew) {
                // Outside view-save, an edit from a non-creating org becomes a customized copy for
                // the using org with no start date. The reference-service param maps the original
                // id to the copy's id, and the entity is then reported successful in the same way
                // as in the versioning branch.
                DynamicObject customizedAcc = ctx.getCustAccount(account, useOrgId, null, false, null);

                ctx.prepareServiceParam(useOrgId, account.getLong("accounttable_id"), account.getDate("startdate"),
                    customizedAcc.getLong("id"), account.getLong("id"));

                saveCustAndVersAccounts(ctx);
                AccountVersionUtil.clearBaseDataCache(false, Collections.singleton(useOrgId));

                getOption().setVariableValue("dataId", String.valueOf(account.getPkValue()));
                iter.remove();
                getOperationResult().addSuccessPkId(oldPk);
                e.setCancelMessage(ResManager.loadKDString("使用组织与创建组织不一致，创建个性化记录。", "AccountViewSavePlugin_3", "fi-bd-opplugin"));

            }

        }

    }

    /**
     * Reads useorg whether it is stored as an object or as a raw Long. If neither yields a
     * non-zero id, it falls back to the useOrgID option variable parsed as a long; a non-numeric
     * value there throws NumberFormatException. It returns 0 when nothing is found.
     */
    private long getUseOrgId(DynamicObject obj) {
        long useOrgId = 0;
        if (obj.get("useorg") instanceof DynamicObject) {
            DynamicObject useorg = obj.getDynamicObject("useorg");
            useOrgId = (Long)useorg.getPkValue();
        } else if (obj.get("useorg") instanceof Long) {
            useOrgId = (Long)obj.get("useorg");
        }

        if (useOrgId == 0 && getOption().getVariables().containsKey("useOrgID")) {
            String useOrgID = getOption().getVariableValue("useOrgID", "0");
            useOrgId = Long.parseLong(useOrgID);
        }
        return useOrgId;
    }

    /**
     * Reads createorg like getUseOrgId but has no option fallback, so it returns 0 when the field
     * is absent or of another type. Two zero ids compare equal in the caller's org checks.
     */
    private long getCreateOrgId(DynamicObject obj) {
        long createOrgId = 0;
        if (obj.get("createorg") instanceof DynamicObject) {
            DynamicObject createorg = obj.getDynamicObject("createorg");
            createOrgId = (Long)createorg.getPkValue();
        } else if (obj.get("createorg") instanceof Long) {
            createOrgId = (Long)obj.get("createorg");
        }
        return createOrgId;
    }

    /**
     * 名称修改：为当前科目的下级科目生成版本化/个性化记录，并依级更新下级科目全称；<br>
     * 同时更新下级组织中对应下级科目的全称。
     */
    private void handleChangedVersion(Map<String, Boolean> changeTypeMap, DynamicObject obj, long useOrgId) {
        // 处理当前科目级别及子级科目方案
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
        // Truncated to midnight with the same format-and-parse step the caller uses.
        Date startDate = null;
        try {
            startDate = dt.parse(dt.format(obj.getDate("startdate")));
        } catch (ParseException ex) {
            throw new KDBizException(ResManager.loadKDString("日期解析异常", "AccountViewSavePlugin_0", "fi-bd-opplugin"));
        }

        // (1)查询下级科目
        QFilter qtable = new QFilter("accounttable", "=", obj.get("accounttable_id"));
        // Sub-accounts are rows in the same table whose longnumber starts with this account's and
        // whose level is deeper. For example, longnumber "1001" at level 1 matches "1001_01" at
        // level 2. Only rows whose enddate equals AccountVersionUtil.getEndDate() qualify.
        QFilter qlongnumber =
            new QFilter("longnumber", "like", obj.getString("longnumber") + "%").and(new QFilter("level", ">", obj.get("level")));
        QFilter qdate = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        // Narrows the search to the rows the base-data filter gives for the using org.
        QFilter qcurIds = AccountUtils.getBaseDataFilter(useOrgId);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[] {qcurIds, qtable, qlongnumber, qdate}, null, -1);
        DynamicObject[] dyos = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
        // Keyed by id, so a row appears at most once even if the load returned it twice.
        Map<Object, DynamicObject> cursubAcctsMap = new HashMap<>(dyos.length);
        for (DynamicObject dyo : dyos) {
            cursubAcctsMap.put(dyo.get("id"), dyo);
        }
        // (2)按级别分组并排序
        Map<Integer, List<DynamicObject>> levelAscSubAcctsMap = new HashMap<>(5);
        // Levels are collected and then sorted ascending. Parents are therefore processed before
        // their children, and each child finds its parent's new full name already in
        // numFullnameMap.
        List<Integer> sortLevelLists = new ArrayList<>(5);
        for (Map.Entry<Object, DynamicObject> cursubAcctsEntry : cursubAcctsMap.entrySet()) {
            DynamicObject entryVal = cursubAcctsEntry.getValue();
            int vallevel = entryVal.getInt("level");
            if (!sortLevelLists.contains(vallevel)) {
                sortLevelLists.add(vallevel);
            }

            List<DynamicObject> levelAcctLists = levelAscSubAcctsMap.computeIfAbsent(vallevel, k -> new ArrayList<>());// 按级别索引
            levelAcctLists.add(entryVal);

        }
        Collections.sort(sortLevelLists);

        // (3)生成版本化/个性化科目，并更新版本
        // 记录各科目编码对应的新全称
        AccountOpContext ctx = AccountOpContext.getContext();
        // Seeded with the renamed account's number and current full name; children look up their
        // parent's full name here by parent number.
        Map<String, ILocaleString> numFullnameMap = new HashMap<>();
        numFullnameMap.put(obj.getString("number"), obj.getLocaleString("fullname"));

        // 生成版本化科目，按科目级别依级修改名称，
        for (Integer level : sortLevelLists) {
            for (DynamicObject subAcct : levelAscSubAcctsMap.get(level)) {
                // Each sub-account gets a customized copy from the context. The new full name is
                // set on that copy, not on the loaded row.
                DynamicObject newSubAcct = ctx.getCustAccount(subAcct, useOrgId, startDate, false, subAcct);
                ILocaleString parentFullName = numFullnameMap.get(subAcct.getDynamicObject("parent").getString("number"));
                Map<String, Object> fieldValueMap = new HashMap<>(1);
                // setting 名称
                if (changeTypeMap.get("isNameChanged") && parentFullName != null) {// 处理名称变化

                    ILocaleString newFullName = new LocaleString();
                    ILocaleString currentName = subAcct.getLocaleString("name");
                    // Walks the parent's languages and skips any language where the child's name
                    // is empty. For example, parent "Assets" and child name "Cash" give
                    // "Assets_Cash".
                    parentFullName.forEach((k, v) -> {
                        String curfull = currentName.get(k);
                        StringBuilder resetFulName = new StringBuilder();
                        if (StringUtils.isEmpty(curfull)) {
                            return;
                        }
                        resetFulName.append(parentFullName.get(k)).append('_').append(curfull);
                        newFullName.put(k, resetFulName.toString());
                    });
                    fieldValueMap.put("fullname", newFullName);
                    // Recorded under the child's number so the next level builds on this result.
                    numFullnameMap.put(subAcct.getString("number"), newFullName);

                }
                for (Map.Entry<String, Object> fieldValEntry : fieldValueMap.entrySet()) {
                    newSubAcct.set(fieldValEntry.getKey(), fieldValEntry.getValue());
                }

            }
        }

        // (4)更新其他受影响的科目(组织下科目)
        Set<Long> subOrgIds = BDUtil.listAllChildOrgs(useOrgId, false);
        QFilter qnumber = new QFilter("number", "=", obj.getString("number"));
        QFilter qorg = new QFilter("createorg", "in", subOrgIds);
        Set<Long> excOrgIds = new HashSet<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "createorg",
            new QFilter[] {qtable, qorg, qnumber, qdate}, null);) {
            while (dataset.hasNext()) {
                excOrgIds.add(dataset.next().getLong("createorg"));

            }
        }
        subOrgIds.removeAll(excOrgIds);
        // Loaded ordered by level, so a parent's rebuilt name is in numFullnameMap before its
        // children are reached.
        DynamicObject[] subAccts =
            BusinessDataServiceHelper.load("bd_accountview", "number,parent,name,fullname", new QFilter[] {qtable, new QFilter("createorg", "in", subOrgIds), qlongnumber, qdate}, "level");

        for (DynamicObject subAcct : subAccts) {
            ILocaleString parentFullName = numFullnameMap.get(subAcct.getDynamicObject("parent").getString("number"));
            // setting 名称
            Map<String, Object> fieldValueMap = new HashMap<>(1);
            if (changeTypeMap.get("isNameChanged") && parentFullName != null) {// 处理名称变化

                ILocaleString newFullName = new LocaleString();
                ILocaleString currentName = subAcct.getLocaleString("name");
                parentFullName.forEach((k, v) -> {
                    String curfull = currentName.get(k);
                    StringBuilder resetFulName = new StringBuilder();
                    if (StringUtils.isEmpty(curfull)) {
                        return;

                    }
                    resetFulName.append(parentFullName.get(k)).append('_').append(curfull);
                    newFullName.put(k, resetFulName.toString());
                });
                fieldValueMap.put("fullname", newFullName);
                numFullnameMap.put(subAcct.getString("number"), newFullName);

            }
            for (Map.Entry<String, Object> fieldValEntry : fieldValueMap.entrySet()) {
                subAcct.set(fieldValEntry.getKey(), fieldValEntry.getValue());
            }
            // Queued in the context and saved in saveCustAndVersAccounts together with the other
            // full-name updates.
            ctx.getUpdFullNameAccounts().add(subAcct);
        }

    }

    /**
     * First pass: for stored accounts whose name changed, all sub-account full names are rebuilt
     * and saved at once inside this transaction. Every entity then gets its hidden flags and long
     * strings reset. A second pass handles new accounts, and the context's collections are saved
     * last.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        AccountOpContext ctx = AccountOpContext.getContext();
        for (DynamicObject account : e.getDataEntities()) {
            if (account.getDataEntityState().getFromDatabase()) { // 只处理更新的科目
                boolean isNameChanged = AccountVersionUtil.isNameChanged(account, (ctx.getDbDyos().get(account.getPkValue())));

                if (isNameChanged) {// 名称改变，重新处理科目fulllongname
                    DynamicObject[] subAccts = BusinessDataServiceHelper.load("bd_accountview", "id,parent.id,name,fullname",
                        new QFilter("id", "in", AccountVersionUtil.getAllSubAccts(account.getPkValue())).toArray(), "level");
                    // The map includes the edited account itself, so first-level children read its
                    // new name instead of the stored one.
                    Map<Long, DynamicObject> idDyoMap = new HashMap<>(subAccts.length);
                    idDyoMap.put(account.getLong("id"), account);
                    for (DynamicObject subAcct : subAccts) {
                        idDyoMap.put(subAcct.getLong("id"), subAcct);
                    }
                    // 名称是由上到下更新
                    for (DynamicObject subAcct : subAccts) {

                        ILocaleString currentName = subAcct.getLocaleString("name");
                        DynamicObject subAcctParent = idDyoMap.get(subAcct.getLong("parent.id"));
                        ILocaleString parentFullName = subAcctParent.getLocaleString("fullname");
                        ILocaleString currentFullName = new LocaleString();
                        for (Map.Entry<String, String> nameEntry : parentFullName.entrySet()) {
                            String key = nameEntry.getKey();
                            String value = nameEntry.getValue();
                            if (StringUtils.isEmpty(value)) {
                                continue;
                            }
                            // An empty child name in a language falls back to the default item.
                            // For example, parent "Assets" plus a default name "Cash" gives
                            // "Assets_Cash". Languages where the parent's full name is empty are
                            // dropped.
                            currentFullName.put(key, StringUtils.join(new Object[] {value,
                                StringUtils.isEmpty(currentName.get(key)) ? currentName.getDefaultItem() : currentName.get(key)}, "_"));
                        }
                        subAcct.set("fullname", currentFullName);

                    }

                    SaveServiceHelper.save(subAccts);
                }

            }

            // Runs for every entity, new or stored, after any sub-account renaming.
            setHiddenProperty(account);
            resetLongStr(account);
        }
        boolean isVersionAddLeaf = AccountVersionOpVars.isVersionAddLeaf(getOption());
        Map<Object, DynamicObject> parents = ctx.getParentAccounts();
        for (DynamicObject account : e.getDataEntities()) {

            // New accounts only. Their start date and the parent's state depend on where the
            // account sits in the tree.
            if (!account.getDataEntityState().getFromDatabase()) { // 只处理新增科目
                DynamicObject parent = account.getDynamicObject("parent");
                // A parent that is currently a leaf is replaced by the context's copy and passed
                // to custVersAccount with the new child. Its number is recorded so later steps
                // know it gained a leaf.
                if (parent != null && parent.getBoolean("isleaf")) {
                    parent = parents.get(parent.get("id"));
                    ctx.custVersAccount(parent, account.getLong("useorg_id"), account, account.getDate("startdate"), isVersionAddLeaf);
                    ctx.getNewLeafParentNum().add(parent.getString("number"));
                } else if (parent != null && !parent.getBoolean("isleaf")) {
                    // A child under a non-leaf parent inherits the parent's start date, and a
                    // top-level account gets the initial begin date.
                    account.set("startdate", parent.get("startdate"));
                } else if (parent == null) {
                    account.set("startdate", AccountVersionUtil.getInitBeginDate());
                }

            }

        }
        // 1.名称改变，生成新科目，并调整引用科目; 2.保存数据
        saveCustAndVersAccounts(ctx);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        AccountOpContext ctx = AccountOpContext.getContext();
        // Base-data caches are cleared before the reference replacement and the per-org refresh
        // below.
        AccountVersionUtil.clearBaseDataCache(true, new HashSet<>());

        // 刷新科目方案引用表
        afterHandleVersionedNoTx(ctx.getRefServiceParam());

        // Copies the collected org set and refreshes use ranges one org at a time, reusing a
        // single-element list.
        List<Long> clearCacheOrgs = new ArrayList<>(ctx.getClearCacheOrgs());
        List<Long> singletonList = new ArrayList<>(1);
        for (Long orgId : clearCacheOrgs) {
            singletonList.clear();
            singletonList.add(orgId);
            BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
        }

    }

    /**
     * 保存创建的科目和版本化的科目
     */
    private void saveCustAndVersAccounts(AccountOpContext ctx) {
        // Saves in this order: plain updates, then full-name updates, then the customized or
        // versioned accounts. For each saved account it then works out which org range the account
        // is registered on. It queues assignment params and the orgs whose caches must be cleared.
        List<DynamicObject> accounts = ctx.getCustVersAccounts();
        List<DynamicObject> upateAccounts = ctx.getUpdateAccounts();
        Set<Long> clearCacheOrgIds = new HashSet<>();

        List<Object[]> useRegs = new ArrayList<>(10);
        List<Object[]> excRegs = new ArrayList<>(10);

        if (!upateAccounts.isEmpty()) {
            SaveServiceHelper.save(upateAccounts.toArray(new DynamicObject[0]));
        }

        // 批量处理其他需要更新的科目
        List<DynamicObject> updFullNameAccounts = ctx.getUpdFullNameAccounts();
        if (!updFullNameAccounts.isEmpty()) {
            SaveServiceHelper.save(updFullNameAccounts.toArray(new DynamicObject[0]));
        }

        boolean isAutoAssignChild = AccountVersionOpVars.isAutoAssignChildAfterVersioned(getOption());
        List<Object[]> shareUparams = new ArrayList<>();
        if (!accounts.isEmpty()) {
            SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));

            for (DynamicObject account : accounts) {
                // The saved account's creating org is treated as its using org for registration.
                long useOrgId = account.getLong("createorg_id");
                // The account it replaced comes from the new-to-old id map. When no mapping
                // exists, masterid is used instead.
                Long checkAssignAcctId = ctx.getNewAcctOldAcctId().get(account.getLong("id"));
                if (checkAssignAcctId == null) {
                    checkAssignAcctId = (Long)account.getLong("masterid");
                }

                // 5、全局共享、6、有外组织管控全局共享。，更新为组织树分配
                String ctrlStrategy = account.getString("ctrlstrategy");
                Set<Long> childrenOrgIds = null;
                // Strategies "5" and "6" go into shareUparams and cover the whole child-org tree
                // of the using org, with no use registrations added.
                if ("5".equals(ctrlStrategy) || "6".equals(ctrlStrategy)) {
                    childrenOrgIds = BDUtil.listAllChildOrgs(useOrgId, true);
                    shareUparams.add(new Object[] {account.getLong("id"), checkAssignAcctId, childrenOrgIds});
                } else if (isAutoAssignChild) {
                    Map<Long, Long> childOrgToAssignOrgMap = AccountVersionUtil.getAssignAcctUseOrgId(checkAssignAcctId, BDUtil.listAllChildOrgs(useOrgId, true));
                    // With auto-assign, the org itself gets a registration only when the
                    // assignment map has no entry for it; its child orgs are then registered from
                    // that map.
                    if (childOrgToAssignOrgMap.get(useOrgId) == null) {
                        Object[] useRegParam = {useOrgId, account.getLong("id"), useOrgId, useOrgId, account.get("ctrlstrategy"), "0", 0};
                        ctx.getUseRegParams().add(useRegParam);
                    }
                    childrenOrgIds = childOrgToAssignOrgMap.keySet();
                    List<Object[]> useRegParams =
                        AccountVersionUtil.getUseregParams(null, childOrgToAssignOrgMap, account.getLong("id"), useOrgId, account.getString("ctrlstrategy"), false);
                    ctx.getUseRegParams().addAll(useRegParams);
                } else {
                    // Without auto-assign, the account is registered only on its own org.
                    childrenOrgIds = Collections.singleton(useOrgId);
                    Map<Long, Long> childOrgToAssignOrgMap = Collections.singletonMap(useOrgId, account.getLong("id"));
                    List<Object[]> useRegParams =
                        AccountVersionUtil.getUseregParams(null, childOrgToAssignOrgMap, account.getLong("id"), useOrgId, account.getString("ctrlstrategy"), true);
                    ctx.getUseRegParams().addAll(useRegParams);

                }
                clearCacheOrgIds.add(useOrgId);
                // Every org in the range has its cache cleared. If the account replaced an older
                // one, each child org with business on the old id gets a reference-service param
                // pointing from the old id to the new one.
                if (Objects.nonNull(childrenOrgIds)) {
                    clearCacheOrgIds.addAll(childrenOrgIds);
                    Long oldId = ctx.getNewAcctOldAcctId().get(account.getLong("id"));
                    if (oldId != null) {
                        for (Long childOrgId : childrenOrgIds) {
                            boolean isExistBiz = BizHappenUtils.exist(oldId, Collections.singleton(childOrgId));
                            if (isExistBiz) {
                                ctx.prepareServiceParam(childOrgId, account.getLong("accounttable_id"), account.getDate("startdate"), account.getLong("id"),
                                    ctx.getNewAcctOldAcctId().get(account.getLong("id")));
                            }
                        }

                    }

                }

            }
        }

        // 客户化科目动态分配
        Map<Long, DynamicObject> custAccountMap = ctx.getCustAccountMap();
        // Each customized account gets an exclusion param: its id, its original creating org and
        // the copy's creating org. With auto-assign, child orgs also get exclusion params, which
        // go to the context's list for strategies "1" and "3" and to excRegs otherwise.
        if (!custAccountMap.isEmpty()) {
            Map<Long, Long> accCreateOrgIds = ctx.getAccCreateOrgIds();
            for (Map.Entry<Long, DynamicObject> entry : custAccountMap.entrySet()) {
                // 2.1 客户化后，先将分配的改成个性化,在重新分配
                Object[] excParam = {entry.getKey(), accCreateOrgIds.get(entry.getKey()), entry.getValue().getLong("createorg_id")};
                ctx.getExcParams().add(excParam);
                if (isAutoAssignChild) {

                    // 2.2 添加客户化动态分配
                    Map<Long, Long> childOrgToAssignOrgMap = AccountVersionUtil.getAssignAcctUseOrgId(entry.getKey(), BDUtil.listAllChildOrgs(entry.getValue().getLong("createorg_id"), false));
                    Set<Long> childrenOrgIds = childOrgToAssignOrgMap.keySet();
                    clearCacheOrgIds.addAll(childrenOrgIds);
                    String ctrlStrategy = entry.getValue().getString("ctrlstrategy");
                    List<Object[]> excParams = AccountVersionUtil.getExcParams(null, childrenOrgIds, entry.getKey(), accCreateOrgIds.get(entry.getKey()));
                    if ("1".equals(ctrlStrategy) || "3".equals(ctrlStrategy)) {
                        ctx.getExcParams().addAll(excParams);
                    } else {
                        excRegs.addAll(excParams);
                    }

                }
            }
        }

        // Applies the collected exclusion and registration params, refreshes use ranges, and
        // clears caches for every org touched.
        AccountVersionUtil.doAssign(ctx.getExcParams(), ctx.getUseRegParams());

        AccountVersionUtil.refreshBaseDataUseRange(excRegs, useRegs);
        AccountVersionUtil.refreshBaseDataUseRange(shareUparams);
        // 清理相关缓存
        AccountVersionUtil.clearBaseDataCache(false, clearCacheOrgIds);
        // Kept in the context for afterExecuteOperationTransaction, which refreshes use ranges for
        // each org read back from it.
        ctx.setClearCacheOrgs(clearCacheOrgIds);

    }

    /**
     * Rebuilds the full name and long number from the parent. With parent longnumber "1001" and
     * number "100101", the longnumber becomes "1001_100101". Without a parent, longnumber equals
     * number, and each non-empty language's full name equals the name. Nothing changes when name
     * is null.
     */
    private void resetLongStr(DynamicObject account) {
        ILocaleString name = (ILocaleString)account.get("name");

        ILocaleString fullname = (ILocaleString)account.get("fullname");
        if (name != null) {
            ILocaleString currentFullName = new LocaleString();
            DynamicObject parent = account.getDynamicObject("parent");

            if (parent != null) {
                ILocaleString pcurrentFullName = parent.getLocaleString("fullname");

                // Iterates over the parent's full-name languages, so a language missing there
                // keeps the account's existing full-name value.
                for (Map.Entry<String, String> nameEntry : pcurrentFullName.entrySet()) {
                    String key = nameEntry.getKey();
                    String value = nameEntry.getValue();
                    if (StringUtils.isEmpty(value)) {
                        continue;
                    }
                    fullname.put(key, StringUtils.join(new Object[] {pcurrentFullName.get(key), name.get(key)}, "_"));
                }

                String parentLongnumber = parent.getString("longnumber");
                String currentLongnumber = parentLongnumber + '_' + account.getString("number");
                account.set("longnumber", currentLongnumber);
            } else {
                for (Map.Entry<String, String> nameEntry : name.entrySet()) {
                    String key = nameEntry.getKey();
                    String value = nameEntry.getValue();
                    if (StringUtils.isEmpty(value)) {
                        continue;
                    }
                    fullname.put(key, name.get(key));
                }
                account.set("longnumber", account.get("number"));
            }
            account.set("fullname", fullname);
        }
    }

    /**
     * Removes check-item rows that have no item, and sets isassist to true only when at least one
     * row remains. accheck becomes true if any remaining row has enaccheck set; otherwise it is
     * set to false.
     */
    private void setHiddenProperty(DynamicObject account) {
        DynamicObjectCollection checkitems = account.getDynamicObjectCollection("checkitementry");
        boolean isAccheck = false;
        if (!checkitems.isEmpty()) {// 处理辅助项
            if (clearEmptyEntity(checkitems)) {// 避免辅助计量被设置初始值null,影响值改变
                account.set("isassist", Boolean.TRUE);
            }

        }
        for (DynamicObject entry : checkitems) {
            DynamicObject item = entry.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            if (entry.getBoolean("enaccheck")) {
                isAccheck = true;

            }
        }
        account.set("accheck", isAccheck);
        if ("5".equals(account.getDynamicObject("accounttype").getString("accounttype"))) { // 双向科目，需要设置默认值true
            account.set("bw", true);
        }

    }

    /**
     * Removes rows without asstactitem in place and returns whether any row was kept. An empty
     * collection returns false.
     */
    private boolean clearEmptyEntity(DynamicObjectCollection account) {
        boolean isHasData = false;
        Iterator<DynamicObject> iterator = account.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get("asstactitem") == null) {
                iterator.remove();
                continue;
            }
            isHasData = true;

        }
        return isHasData;

    }

    /**
     * 异步执行科目引用关系的替换服务
     */
    private void afterHandleVersionedNoTx(Map<String, AccountTableRefServiceParam> refServiceParamMap) {
        // A null or empty map only logs and returns, so nothing is scheduled.
        if (CollectionUtils.isEmpty(refServiceParamMap)) {
            log.info("afterHandleVersionedNoTx_refServiceParamMap:" + refServiceParamMap);
            return;
        }
        log.info("afterHandleVersionedNoTx_refServiceParamMap:" + refServiceParamMap.toString());
        // The trace id is captured on the calling thread and set inside the task, so the task's
        // log lines carry the operation's trace.
        String traceId = RequestContext.getOrCreate().getTraceId();

        // Runs once on a thread pool outside the transaction. Params without old-to-new account
        // pairs are skipped. Failure messages and exceptions are logged, not thrown, so a failed
        // replacement does not undo the finished save.
        ThreadPools.executeOnceIncludeRequestContext(this.getClass().getName(), () -> {
            TraceIdUtil.setCurrentTraceId(traceId);
            final long tick = System.currentTimeMillis();
            try {
                for (Map.Entry<String, AccountTableRefServiceParam> entry : refServiceParamMap.entrySet()) {
                    AccountTableRefServiceParam param = entry.getValue();
                    if (!param.getAccountTableRef().getAccountRef().getOldAndNewAccountRef().isEmpty()) {
                        AccountTableRefServiceExcutor.ServiceExcuteResult result =
                            AccountTableRefServiceExcutor.getInstance().excuteNonTxService(param.getOrgId(), param.getDate(), param.getAccountTableRef(), "enable");
                        ExcuteCommonResult commonResult = result.getCommonResult();
                        if (commonResult != null && !commonResult.isSuccess()) {
                            for (String msg : commonResult.getMsgs()) {
                                log.error(msg);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error(ExceptionUtils.getExceptionStackTraceMessage(e));

            }
            // Logs how many params were processed and the elapsed milliseconds.
            log.info(this.getClass().getName() + ", size=" + refServiceParamMap.size() + " async_replace_account cost " + (System.currentTimeMillis() - tick));
        }, OperationContext.get());

    }

}
