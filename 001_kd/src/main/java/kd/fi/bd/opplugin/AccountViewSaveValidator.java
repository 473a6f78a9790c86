/*
 * Validates chart-of-accounts records of entity bd_accountview before they are saved, adding at
 * most one error message per entity in each pass through the AbstractValidator message API.
 * validate() first prepares shared lookups: AccountOpContext, an in-batch id map, per-number
 * counters and a cached database copy of edited records. It then runs structural checks and, only
 * if they pass, business and org-control checks on every entity that has a type, a table and a
 * creating org. Entities that fail are dropped from the in-batch map, so later children cannot
 * resolve them as parents. A second pass checks that new children have a parent, and a third pass
 * re-checks edited records against their stored state, superior and subordinate org copies,
 * version rules and posted business, using caches in AccountOpContext, AccountSaveParam and two
 * instance maps that live for one validator run.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.consts.Account;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BizHappenUtils;

/**
 * 会计科目保存校验器
 */
public class AccountViewSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(AccountViewSaveValidator.class);

    /**
     * Runs the three passes in a fixed order: per-entity checks for new and edited records, then
     * parent existence for new records, then edit-only checks. The order matters. The first pass
     * removes failed records from dataEntitiesMap, which both later passes read when resolving a
     * parent. editValidate also skips entities already marked as failed, so each edited record
     * gets at most one message from the third pass.
     */
    @Override
    public void validate() {

        // AccountSaveParam comes from getInstance(); its period cache and book lookup are read by
        // isReversion and doEditValidate during the edit pass.
        AccountSaveParam param = AccountSaveParam.getInstance();
        // The context must be initialised with the batch and the operation options before any
        // AccountOpContext.getContext() call below. Parent accounts, type ids per table, existing
        // numbers and the org-related maps are all read from it.
        AccountOpContext.init(dataEntities, getOption());

        // Maps every entity in the batch by id. Records that fail a check are removed, so the map
        // ends up holding only records still eligible to act as a parent for later records.
        HashMap<Long, DynamicObject> dataEntitiesMap = BDUtil.getDynamicDatas(dataEntities);
        // Slot 0 holds the per-key counter map used to find duplicate numbers inside the batch.
        // Slot 1 holds a pk-keyed map of cached database copies of the edited records, or stays
        // null when every record is new.
        Object[] prepareData = getPrepareData(dataEntities);
        // Parents resolved by the context are looked up first. The in-batch map is only the
        // fallback for parents that are new in this same save.
        Map<Object, DynamicObject> parentMaps = AccountOpContext.getContext().getParentAccounts();
        Map<String, Integer> numberMapInImportList = (Map)prepareData[0];

        for (ExtendedDataEntity entity : dataEntities) { // 新增/编辑状态
            DynamicObject account = entity.getDataEntity();
            // Records with no type, table or creating org skip both checks in this loop. They
            // still pass through checkParentExsit and, if edited, editValidate.
            if (validateEmpty(account)) {
                continue;
            }
            // Structural checks run first, and bussinessValidate is reached only when they return
            // an empty string, so a record reports at most one error from this loop.
            String errorMesg = validate(param, account, dataEntitiesMap, numberMapInImportList, parentMaps);
            if (StringUtils.isEmpty(errorMesg)) {
                errorMesg = bussinessValidate(account, dataEntitiesMap, parentMaps, prepareData[1]);
            }
            // validate returns "" on success while bussinessValidate returns null, so isNotBlank
            // is used to treat both as a pass.
            if (StringUtils.isNotBlank(errorMesg)) {
                this.addMessage(entity, errorMesg, ErrorLevel.Error);
                // Removing the failed record means a child later in the same batch no longer finds
                // it as a parent, unless the context already holds that parent.
                dataEntitiesMap.remove(account.get("id"));
            }
        }
        // Runs after the loop so that it sees the map with failed records already removed.
        checkParentExsit(dataEntities, parentMaps, dataEntitiesMap);
        // Only the edit pass is timed; the elapsed milliseconds are logged at info level.
        long tick = System.currentTimeMillis();
        // 编辑状态的校验
        editValidate(param);
        LOGGER.info("account_view_save validate cost: " + (System.currentTimeMillis() - tick));
    }

    /**
     * Returns true when any of the type, table or creating-org ids is 0. The caller then skips the
     * structural and business checks for that record.
     */
    private boolean validateEmpty(DynamicObject account) {
        // 科目类型、科目表或创建组织为空时跳过校验
        return account.getLong("accounttype_id") == 0 || account.getLong("accounttable_id") == 0 || account.getLong("createorg_id") == 0;
    }

    /**
     * 保存时新增的科目，不为一级科目的情况下，校验其父科目存在
     *
     * @param dataEntities
     * @param parentMaps
     * @param dataEntitiesMap
     */
    private void checkParentExsit(ExtendedDataEntity[] dataEntities, Map<Object, DynamicObject> parentMaps, HashMap<Long, DynamicObject> dataEntitiesMap) {

        // Only records not loaded from the database are checked. For each one with a non-zero
        // parent id, the parent is resolved from the context first and from the remaining batch
        // map second. A missing parent adds an error and removes the record from the batch map, so
        // its own children fail the same way.
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject account = entity.getDataEntity();
            if (account.getDataEntityState().getFromDatabase()) {
                continue;
            }
            long parentId = account.getLong("parent_id");
            if (parentId != 0) {
                DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);
                if (parent == null) {
                    this.addMessage(entity, ResManager.loadKDString("基础资料(上级)数据不存在。", "AccountViewSaveValidator_0", "fi-bd-opplugin"), ErrorLevel.Error);
                    dataEntitiesMap.remove(account.get("id"));
                }
            }
        }

    }

    /**
     * Returns the first failed rule as a localized message, or "" when all pass. Parent rules run
     * only for records with a parent: latest version, number, direction, sharing, start date,
     * assignment and posted business. The type, duplicate, number-format, currency and
     * profit-and-loss rules follow for every record. A parent that cannot be resolved returns ""
     * at once and skips all remaining rules, leaving that error to checkParentExsit.
     */
    private String validate(AccountSaveParam param, DynamicObject account, HashMap<Long, DynamicObject> dataEntitiesMap, Map<String, Integer> numberMapInImportList, Map<Object, DynamicObject> parentMaps) {

        long parentId = account.getLong("parent_id");
        String number = account.getString("number");// 科目编码
        long createOrgId = account.getLong("createorg_id"); // 创建组织

        if (parentId != 0) {
            DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);

            if (parent == null) {
                return "";
            }
            // The parent must be the latest version, meaning its end date equals
            // AccountVersionUtil.getEndDate(). This is the same value getPrepareData filters on
            // when it loads only latest versions.
            if (0 != AccountVersionUtil.compareDate(parent.getDate("enddate"), AccountVersionUtil.getEndDate())) {
                return ResManager.loadKDString("上级科目不是最新版本科目，无法新增，请刷新科目列表重新点击新增。", "AccountViewSaveValidator_152", "fi-bd-opplugin", new Object[0]);
            }
            String pnumber = parent.getString("number");// 上级科目编码
            if ((number != null) && (number.equals(pnumber))) {
                return ResManager.loadKDString("科目编码不能与上级科目编码相同。", "AccountViewSaveValidator_1", "fi-bd-opplugin", new Object[0]);
            }
            // When the parent's entry direction is anything other than "nocontrol", the child's
            // direction must equal it exactly. A "nocontrol" parent places no limit on the child.
            if (!"nocontrol".equals(parent.get("accrualdirection")) && (!parent.getString("accrualdirection").equals(account.getString("accrualdirection")))) {// 上级科目不是不控制
                return ResManager.loadKDString("上级科目录入方向为借方（贷方），下级科目不能改为贷方（借方）或不控制。", "AccountVersionControlChecker_1", "fi-bd-opplugin",
                        new Object[]{});
            }
            // 若当前科目为新增科目且新增科目与上级科目创建组织不同时，需要考虑科目共享策略对应的上级范围受控的情况：不能在下级组织新增科目
            if (!account.getDataEntityState().getFromDatabase() && parent != null) {// 上级属性判断
                String pctrlstrategy = parent.getString("ctrlstrategy");
                if (createOrgId != parent.getLong("createorg_id")) {
                    // The codes "5" and "6" are the sharing strategies named in the message. Under
                    // them, a child may only be created by the org that created the parent.
                    if ("5".equals(pctrlstrategy) || "6".equals(pctrlstrategy)) {
                        return ResManager.loadKDString("上级科目是共享策略，只能在上级科目的创建组织新增下级。", "AccountViewSaveValidator_2", "fi-bd-opplugin", new Object[0]);
                    }
                }
                // 新增的科目启用日期要大于等于上级的启用日期，否则不允许新增
                Date parentStartdate = parent.getDate("startdate");
                Date curDatestartdate = account.getDate("startdate");
                LOGGER.info("AccountViewSaveValidator_validate_parentstartdate:" + parentStartdate + " ,curDatestartdate:" + curDatestartdate);
                // A compareDate result of -1 is taken to mean the new record starts before its
                // parent. The message treats that as adding into a period the parent has already
                // versioned past.
                if (-1 == AccountVersionUtil.compareDate(curDatestartdate, parentStartdate)) {
                    return ResManager.loadKDString("上级科目在后续期间已经进行过版本化，无法在历史期间新增科目。", "AccountViewSaveValidator_92", "fi-bd-opplugin",
                            new Object[]{});
                }
                // 非分配新增时查重
                if (!getOption().containsVariable("isassign")) {
                    long tableId = account.getLong("accounttable_id");
                    // 上级组织分配的科目：Map<tableId, Map<组织Id，Map<分配的编码，例外组织Set>>>，当前组织存在该编码时不允许直接新增
                    Map<Long, Map<Long, Map<String, Set<Long>>>> atOrgAccounts = AccountOpContext.getContext().getAtOrgAccounts();
                    // The lookup goes by table id, then this record's creating org, then the
                    // number. Reaching the number means a superior org already assigned it to this
                    // org, so the record must be obtained by assignment rather than created.
                    Map<Long, Map<String, Set<Long>>> orgAccounts = atOrgAccounts.get(tableId);
                    if (orgAccounts != null) {
                        Map<String, Set<Long>> accounts = orgAccounts.get(createOrgId);
                        if (accounts != null) {
                            if (accounts.containsKey(number)) {
                                return String.format(ResManager.loadKDString("新增的%s科目编码和上级组织一致，请从上级分配。", "AccountViewSaveValidator_107", "fi-bd-opplugin", new Object[0]),
                                        number);
                            }
                        }
                    }
                }

                // 上级为明细科目且在当前日期所属期间及以后期间存在凭证或余额时，不允许新增下级
                if (parent.getBoolean("isleaf") && BizHappenUtils.existsOnOrgDomain(parent.getLong("masterid"), createOrgId, curDatestartdate)) {
                    return String.format(ResManager.loadKDString("%s科目在当前日期所属的期间及以后期间有凭证或余额，不允许新增下级，请先删除凭证。", "AccountViewSaveValidator_4", "fi-bd-opplugin", new Object[0]),
                            parent.getString("number"));
                }
                // 非版本化新增时，上级明细科目已有业务发生则只能通过版本化新增下级
                boolean isVersion = getOption().containsVariable("isversion");
                if (!isVersion && parent.getBoolean("isleaf")) {
                    boolean isExitBiz = BizHappenUtils.existsOnOrgDomain(parent.getLong("masterid"), createOrgId, null);
                    if (isExitBiz) {
                        return ResManager.loadKDString("%s科目已做账，请通过版本化操作新增下级。", "AccountViewSaveValidator_169", "fi-bd-opplugin",
                                new Object[]{parent.getString("number")});
                    }
                }
            }
        }
        // 科目类型必须属于当前科目的科目表
        long curaccttableid = account.getDynamicObject("accounttable") == null ? account.getLong("accounttable_id")
                : account.getDynamicObject("accounttable").getLong("id");
        Set<Long> typeIds = AccountOpContext.getContext().getTableIdTypeIds().get(curaccttableid);
        // The set of allowed type ids comes from the context for each table. A type id outside it
        // means the chosen type belongs to another table.
        if (!typeIds.contains(account.getLong("accounttype_id"))) {
            return String.format(ResManager.loadKDString("当前科目的科目表没有编码为%s的科目类型", "AccountViewSaveValidator_94", "fi-bd-opplugin", new Object[0]),
                    account.getDynamicObject("accounttype").getString("number"));
        }
        // 查重
        Set<String> numberList = AccountOpContext.getContext().getAccountNumbers(curaccttableid, createOrgId);
        // The key is the table id, "+", the creating org id and the number, concatenated. The
        // value counts how many earlier records in this batch reached this point with the same
        // key. Example: table 100, org 200 and number "1001" give "100+2001001"; the first such
        // record reads 0 and writes 1, and the second reads 1 and is reported as a duplicate in
        // the import list.
        int repiteNumCountInImportList = numberMapInImportList.get(curaccttableid + "+" + createOrgId + number);// 判断当前科目编码在本次保存列表出现
        numberMapInImportList.put(curaccttableid + "+" + createOrgId + number, repiteNumCountInImportList + 1);
        String error = isNumRepetition(account, numberList, repiteNumCountInImportList);
        if (!StringUtils.isBlank(error)) {
            return error;
        }

        // The number format is checked only after the duplicate check passes.
        error = checkNumberByTable(account, parentMaps);
        if (!StringUtils.isBlank(error)) {
            return error;
        }

        // 指定币别必须添加币别分录
        String acctcurrency = account.getString("acctcurrency");
        // The "descurrency" mode needs at least one row in currencyentry. The other currency modes
        // are checked in bussinessValidate.
        if ("descurrency".equals(acctcurrency)) {
            DynamicObjectCollection currencys = account.getDynamicObjectCollection("currencyentry");
            if (currencys.size() == 0) {
                return ResManager.loadKDString("币别为指定币别核算时，币别不能为空。", "AccountViewSaveValidator_134", "fi-bd-opplugin", new Object[]{});
            }
        }
        // 如果科目类型是损益类,那么损益类型不能是非损益类
        String accTypeProperty = account.getString("accounttype.accounttype");
        String pltypeValue = account.getString("pltype");
        if ("4".equals(accTypeProperty) && "0".equals(pltypeValue)) {
            return ResManager.loadKDString("科目类型为损益类，损益类型不能为非损益类科目。", "AccountViewSaveValidator_7", "fi-bd-opplugin", new Object[]{});
        }

        return "";
    }

    /**
     * Returns true when the record's first-level ancestor cannot be found. Otherwise it returns
     * whether any org below the use org has created an account in this table whose long number
     * starts with this record's long number. The first-level number itself is used only to decide
     * whether the tree could be resolved. checkControlField uses the result to block renaming.
     */
    public boolean isSubOrgAcctVersion(DynamicObject account) {
        // 判断下级组织是否创建过该科目及其下级科目
        String firstNumber;
        QFilter fnumber;
        if (account.getInt("level") == 1) {
            firstNumber = account.getString("number");
        } else {
            firstNumber = queryFirstAcct(account.getLong("id"), 0);
        }

        if (firstNumber.isEmpty()) {
            return true;
        }

        fnumber = new QFilter("longnumber", "like", account.getString("longnumber") + "%");
        QFilter[] filters = new QFilter[]{fnumber};
        return isSubOrgCreateAcct(filters, account.getLong("accounttable_id"), account.getLong("useorg_id"));
    }

    /**
     * Walks up the parent chain one query at a time until a level-1 row is found, then returns its
     * number. index counts the depth and stops the walk with "" once it exceeds 20, so at most 21
     * queries run. "" is also returned when an id has no row. Example: a level-3 id yields its
     * parent id, that row yields the level-1 id, and the third query returns the level-1 number.
     */
    private String queryFirstAcct(long id, int index) {
        if (index > 20) {
            return "";
        }
        QFilter fid = new QFilter("id", "=", id);
        long pid = 0;
        try (DataSet pacctSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "number, level, parent",
                new QFilter[]{fid}, null)) {
            for (Row row : pacctSet) {
                int level = row.getInteger("level");
                if (level == 1) {
                    return row.getString("number");
                } else {
                    pid = row.getLong("parent");
                }
            }
        }
        index++;
        if (pid != 0) {
            return queryFirstAcct(pid, index);
        }
        return "";
    }

    /**
     * Builds an existence query over bd_accountview from three parts: the creating orgs returned
     * by BDUtil.getAllChildrenOrgIds for useOrgId, the table, and the caller's filters. It returns
     * whether at least one row matches; try-with-resources closes the DataSet.
     */
    public boolean isSubOrgCreateAcct(QFilter[] filters, long acctableId, long useOrgId) {
        Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(useOrgId, false);
        QFilter createOrgsfilter = new QFilter("createorg_id", "in", childOrgIds);
        QFilter accTableFilter = new QFilter("accounttable", "=", acctableId);
        List<QFilter> list = new ArrayList<>();
        list.add(createOrgsfilter);
        list.add(accTableFilter);
        list.addAll(Arrays.asList(filters));
        try (DataSet accountDt = QueryServiceHelper.queryDataSet("kd.fi.bd.opplugin.AccountOpContext.getAccout", "bd_accountview",
                "number", list.toArray(new QFilter[0]), null)) {

            return accountDt.hasNext();
        }
    }

    /**
     * 判断当前日期所属的会计期间是否做过版本化
     *
     * @param books            账簿，可能有多个
     * @param startDate        当前版本化日期
     * @param subAcctStartDate 数据库中科目的启用日期
     */
    private boolean isReversion(AccountSaveParam param, List<DynamicObject> books, Date startDate, Date subAcctStartDate) {

        // Decides whether the period containing the new start date already holds a version,
        // meaning the stored start date falls inside it. With no books it compares year*100+month
        // of both dates, so two dates in the same calendar month count as a match. With books, it
        // resolves the period for each book's period type. It returns false when no resolved
        // period contains the stored start date.
        Map<String, List<DynamicObject>> periodTypeDatePeriodMap = param.getPeriodTypeDatePeriodMap();

        if (books.isEmpty()) {
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            // Calendar.MONTH is zero-based. That does not matter here because both values are
            // built the same way, and multiplying the year by 100 keeps the month from colliding
            // with it.
            int curTime = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
            c.setTime(subAcctStartDate);
            int lastVersionTime = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
            if (curTime == lastVersionTime) {
                return true;
            }
        }

        for (DynamicObject book : books) {
            // 根据账簿查询数据
            long periodTypeId = book.getLong("periodtype.id");

            // The cache key is the period type id and the start date in milliseconds, joined by
            // "-"; type 7 and millis 1000 give "7-1000". The map lives in AccountSaveParam, so
            // records with the same type and date reuse one query.
            String periodTypeDatePeriodMapkey = StringUtils.join(
                    new Object[]{periodTypeId, startDate.getTime()}, '-');

            List<DynamicObject> periodLists = periodTypeDatePeriodMap.get(periodTypeDatePeriodMapkey);
            if (periodLists == null) {
                // 根据会计期间类型和起始日期算出对应的会计期间
                QFilter qdate = new QFilter("begindate", "<=", startDate).and(new QFilter("enddate", ">", startDate));

                DynamicObjectCollection periodDyos = QueryServiceHelper.query("bd_period", "begindate,enddate",
                        new QFilter[]{new QFilter("periodtype", "=", periodTypeId), qdate},
                        "id desc");
                periodLists = new ArrayList<>(periodDyos);
                periodTypeDatePeriodMap.put(periodTypeDatePeriodMapkey, periodLists);

            }

            // 数据库中的启用日期落在该期间内即视为当前期间做过版本化
            for (DynamicObject period : periodLists) {
                // Here both ends are inclusive: a stored start date equal to the period's begin or
                // end date counts as inside it.
                if (!subAcctStartDate.before(period.getDate("begindate")) && !subAcctStartDate.after(period.getDate("enddate"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据科目表校验编码规则
     *
     * @param account
     * @param parentMaps
     * @return
     */
    private String checkNumberByTable(DynamicObject account, Map<Object, DynamicObject> parentMaps) {
        // Checks the number against the table's separator, level layout and parent-prefix
        // settings, and returns the first violation or "". The layout string lists the digits per
        // level, joined by "-". International tables allow each segment up to its configured
        // width. Other tables require the exact total width for the record's level and, with a
        // separator, the exact width of each segment. Example: with layout "4-2-2", separator "."
        // and level 2, "1001.01" strips to 6 digits, which equals 4+2, so it passes, while
        // "1001.1" fails.
        DynamicObject accountTable = account.getDynamicObject("accounttable");
        boolean isinternational = accountTable.getBoolean("isinternational");
        boolean isextendpnum = accountTable.getBoolean("isextendpnum");
        String seperator = accountTable.getString("seperator");// 分割符
        String number = account.getString("number");
        int level = account.getInt("level");
        String accountlevel = accountTable.getString("accountlevel");
        // 未设置分割符不允许输入
        if (StringUtils.isEmpty(seperator)) {
            // Without a separator, only a literal "." is rejected; other characters are left to
            // the width checks.
            if (number.contains(".")) {
                return ResManager.loadKDString("当前科目表未设置分隔符，科目不允许包含分隔符。", "AccountViewSaveValidator_135", "fi-bd-opplugin",
                        new Object[]{});
            }
        } else {
            // With a separator, every record below level 1 must contain it at least once.
            if (level != 1 && !number.contains(seperator)) {
                return String.format(ResManager.loadKDString("当前科目表分隔符为'%s'，非一级科目请设置分隔符。 ", "AccountViewSaveValidator_136", "fi-bd-opplugin",
                        new Object[]{}), seperator);
            }
        }

        if (isinternational) {
            String[] accountlevels = accountlevel.split("-");
            if (!StringUtils.isEmpty(seperator)) {
                // The backslash makes the separator match literally in the regex, so a "."
                // separator splits on dots rather than on every character.
                String[] splitNumbers = number.split("\\" + seperator);
                // Having more segments than configured levels is reported with the configured
                // level count.
                if (splitNumbers.length > accountlevels.length) {
                    return String.format(ResManager.loadKDString("科目表设置的最大级次是%d级，当前科目编码超过该级次，请检查科目编码的设置。",
                            "AccountViewSaveValidator_137", "fi-bd-opplugin", new Object[]{}), accountlevels.length);
                }
                for (int i = 0; i < splitNumbers.length; i++) {
                    // International widths are upper bounds, so a segment shorter than its level's
                    // width passes.
                    if (splitNumbers[i].length() > Integer.parseInt(accountlevels[i])) {
                        return ResManager.loadKDString("国际准则下,每级科目编码设置不能超过对应级次的科目表级次设置。", "AccountViewSaveValidator_11", "fi-bd-opplugin",
                                new Object[]{});
                    }
                }
            }
        } else {
            String[] accountlevels = accountlevel.split("-");
            String noneSplitNumber = number;// 不含分隔符的科目编码，用于做级次设置判断
            if (!StringUtils.isEmpty(seperator)) {
                // The separator is removed before digits are counted, so "1001.01" counts as 6.
                noneSplitNumber = number.replaceAll("\\" + seperator, "");
            }

            int curLength = noneSplitNumber.length();// 现在长度
            int rightLength = 0;// 正确长度
            // The record's level cannot exceed the number of configured levels; level 4 against
            // "4-2-2" is rejected.
            if (accountlevels.length < level) {
                return String.format(ResManager.loadKDString("科目表设置的最大级次是%d级，当前科目编码超过该级次，请检查科目编码的设置。",
                        "AccountViewSaveValidator_137", "fi-bd-opplugin", new Object[]{}), accountlevels.length);
            }

            // Sums the widths of levels 1 to level; level 3 on "4-2-2" needs 8 digits.
            for (int i = 0; i < level; i++) {
                rightLength += Integer.parseInt(accountlevels[i]);
            }
            if (rightLength != curLength) {
                return String.format(ResManager.loadKDString("当前科目表级次为'%s'，%d级科目编码位数不符合科目表的设置。", "AccountViewSaveValidator_138", "fi-bd-opplugin", new Object[]{}),
                        accountlevel, level);
            }
            // The sum of all configured widths is the longest number the table allows.
            int maxLength = 0;// 如果超过最大级次那么计算长度肯定超过设定长度
            for (String perlevel : accountlevels) {
                maxLength += Integer.parseInt(perlevel);
            }
            if (curLength > maxLength) {
                return String.format(ResManager.loadKDString("科目表设置的最大级次是%d级，当前科目编码超过该级次，请检查科目编码的设置。",
                        "AccountViewSaveValidator_137", "fi-bd-opplugin", new Object[]{}), accountlevels.length);
            }

            if (!StringUtils.isEmpty(seperator)) {
                String[] splitNumbers = number.split("\\" + seperator);
                for (int i = 0; i < splitNumbers.length; i++) {
                    // Each segment must match its level's width exactly. "100.101" fails against
                    // "4-2-2" at level 2 even though it has the required 6 digits.
                    if (splitNumbers[i].length() != Integer.parseInt(accountlevels[i])) {
                        return String.format(ResManager.loadKDString("当前科目表级次为'%s'，%d级科目编码位数不符合科目表的设置。",
                                "AccountViewSaveValidator_138", "fi-bd-opplugin", new Object[]{}), accountlevel, level);
                    }
                }
            }
        }
        // 扩展上级科目,下级科目编码要与上级科目编码一致
        DynamicObject parentAcct = account.getLong("parent_id") == 0 ? null
                : parentMaps.get(account.getLong("parent_id"));
        if (parentAcct != null && isextendpnum) {
            String parentNum = parentAcct.getString("number");
            // This is a plain prefix test: with parent "1001", both "100101" and "1001.01" pass.
            if (!number.startsWith(parentNum)) {
                return ResManager.loadKDString("编码前缀与上级编码不一致。", "AccountViewSaveValidator_14", "fi-bd-opplugin", new Object[0]);
            }
        }
        return "";
    }

    /**
     * Builds the two inputs shared by the first pass. One is every table+org+number key, each
     * starting at count 0. The other is a cache-loaded map of the edited records, keyed by primary
     * key. Slot 1 is left null when no record came from the database.
     */
    private Object[] getPrepareData(ExtendedDataEntity[] dataEntities) {
        Object[] result = new Object[2];
        Map<String, Integer> numberMapInImportList = new HashMap<>();
        List<Long> idsInDB = new ArrayList<>();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject acct = entity.getDataEntity();
            DynamicObject accttable = acct.getDynamicObject("accounttable");
            long accttableid = accttable == null ? acct.getLong("accounttable_id") : accttable.getLong("id");
            long createorgid = acct.getLong("createorg_id");
            String number = acct.getString("number");
            // Only the first occurrence sets 0, so duplicates inside the batch share one counter,
            // which validate increments.
            if (numberMapInImportList.get(accttableid + "+" + createorgid + number) == null) {
                numberMapInImportList.put(accttableid + "+" + createorgid + number, 0);
            }

            if (acct.getDataEntityState().getFromDatabase()) {
                idsInDB.add(acct.getLong("id"));
            }
        }
        result[0] = numberMapInImportList;
        if (!idsInDB.isEmpty()) {
            Map<Object, DynamicObject> acctsInDB = BusinessDataServiceHelper.loadFromCache(idsInDB.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_accountview"));
            result[1] = acctsInDB;
        }
        return result;
    }

    /**
     * @desc 判断新增时是否有重复
     */
    private String isNumRepetition(DynamicObject account, Set<String> numberList, int repiteNumCountInImportList) {
        // Only records with masterid 0 are checked; edited records always pass. The number is
        // compared first with numbers already stored for the table and org, then with earlier
        // records in this batch through the count passed in.
        String number = account.getString("number");
        // 新增时才进行编码查重
        long masterid = account.getLong("masterid");
        if (masterid == 0) {
            if (numberList.contains(number)) {
                return ResManager.loadKDString("编码已存在。", "AccountViewSaveValidator_15", "fi-bd-opplugin", new Object[0]);
            }
            if (repiteNumCountInImportList != 0) {
                return ResManager.loadKDString("编码在导入列表中已存在。", "AccountViewSaveValidator_16", "fi-bd-opplugin", new Object[0]);
            }
        }
        return "";
    }

    /**
     * Caches the superior org ids for each use org. cacheAccts fills it, and checkOrgControllevel
     * reads it again for the same-level check. It lives as long as this validator instance.
     */
    private Map<Long, List<Long>> porgsMap = new HashMap<>();
    /**
     * Holds accounts created by superior orgs, grouped by table id and then by use org. Each entry
     * is a map of number, orgcontrollevel and isallowca, all as strings.
     */
    private Map<Long, Map<Long, List<Map<String, String>>>> acctsMap = new HashMap<>();

    /**
     * Finds the superior-org account with the given number that has the highest control level, or
     * null when none is cached. Because the comparison uses >=, a later entry with an equal level
     * replaces an earlier one. Example: entries for "1001" with levels 1 and 3 return the level-3
     * entry.
     */
    private Map<String, String> getCtrlAcct(Map<Long, Map<Long, List<Map<String, String>>>> acctsMap, Long tableId, Long useorgId, String number) {
        Map<String, String> result = null;
        Map<Long, List<Map<String, String>>> tableAcctMap = acctsMap.get(tableId);
        if (tableAcctMap != null) {
            List<Map<String, String>> orgAcctList = tableAcctMap.get(useorgId);
            if (orgAcctList != null) {
                long maxOrgCtrlLevel = 0L;
                for (Map<String, String> map : orgAcctList) {
                    String cnum = map.get("number");
                    if (cnum.equals(number)) {
                        long cctrllevel = Long.parseLong(map.get("orgcontrollevel"));
                        if (cctrllevel >= maxOrgCtrlLevel) {
                            maxOrgCtrlLevel = cctrllevel;
                            result = map;
                        }
                    }
                }
            }
        }
        return result;
    }

    private void cacheAccts(Map<Long, Map<Long, List<Map<String, String>>>> acctsMap, long useorgId, long accounttableId) {
        // 获取上级财务组织，并缓存
        List<Long> porgIds = porgsMap.get(useorgId);
        // Superior org ids are fetched once per use org. The result is stored even when empty, so
        // the org lookup is not repeated.
        if (porgIds == null) {
            porgIds = BDUtil.getAllSuperiorOrgIds(useorgId, false);
            porgsMap.put(useorgId, porgIds);
        }

        // With no superior orgs nothing is cached for this org, and getCtrlAcct then returns null
        // for it.
        if (!porgIds.isEmpty()) {
            // 缓存上级组织在该科目表下创建的科目的编码、控制级次和是否允许公司增加下级科目
            Map<Long, List<Map<String, String>>> tableAcctMap = acctsMap.computeIfAbsent(accounttableId, f -> new HashMap<>());
            List<Map<String, String>> orgAcctList = tableAcctMap.get(useorgId);
            // The query runs once for each pair of table and use org; later calls reuse the list.
            if (orgAcctList == null) {
                orgAcctList = new ArrayList<>();
                QFilter q1 = new QFilter("accounttable", "=", accounttableId);
                QFilter q2 = new QFilter("createorg", "in", porgIds);
                try (DataSet dt =
                        QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                                "id,masterid,number,createorg,isallowca,orgcontrollevel", new QFilter[]{q1, q2}, null)) {
                    Row row = null;
                    while (dt.hasNext()) {
                        row = dt.next();
                        Map<String, String> map = new HashMap<>();
                        map.put("number", row.getString("number"));
                        map.put("orgcontrollevel", row.getString("orgcontrollevel"));
                        // isallowca is stored as text, and callers read it back with
                        // Boolean.parseBoolean. Any text other than true, ignoring case, including
                        // "null", reads as false.
                        map.put("isallowca", String.valueOf(row.get("isallowca")));
                        orgAcctList.add(map);
                    }
                }
                tableAcctMap.put(useorgId, orgAcctList);
            }
        }
    }

    /**
     * 下级组织是否可以增加科目的校验
     *
     * @param account
     * @param dataEntitiesMap
     * @param parentMaps
     * @param acctsInDB
     * @param isEdit
     * @return
     */
    private String checkOrgControllevel(DynamicObject account, Map<Long, DynamicObject> dataEntitiesMap, Map<Object, DynamicObject> parentMaps, Object acctsInDB,
                                        boolean isEdit) {
        // Works in two modes. For edits and assignments it acts only when isallowca or
        // orgcontrollevel changed. It then compares against the stored copy, the superior-org
        // account with the same number and the parent, and, when the level is raised, the
        // subordinate copies. For new records it checks who may create a first-level account, the
        // superior org's allow flag and control level for the parent's number, same-level siblings
        // in superior or subordinate orgs, and the parent's allow flag and level. It returns ""
        // when nothing fails.
        long parentId = account.getLong("parent_id");
        long masterid = account.getLong("masterid");
        long useorgId = account.getLong("useorg_id");
        long accounttableId = account.getLong("accounttable_id");
        long tableOrgId = account.getDynamicObject("accounttable").getLong("org_id");
        boolean isallowca = account.getBoolean("isallowca");
        // Control levels are stored as text and parsed to int here; every comparison below uses
        // these parsed values.
        int controllevel = Integer.parseInt(account.getString("orgcontrollevel"));
        Map<String, String> ctrlAcct = null;
        boolean isAssign = getOption().containsVariable("isassign");

        // 编辑状态要判断单个科目“允许上级组织增加科目”、“组织控制级次”是否可调整上下级
        if (isEdit || isAssign) {
            // Only properties changed by the business layer are inspected. If neither flag
            // changed, the method returns "" without further checks.
            Iterable<IDataEntityProperty> it = account.getDataEntityState().getBizChangedProperties();
            boolean checkFlag = false;
            for (IDataEntityProperty iDataEntityProperty : it) {
                String changeKey = iDataEntityProperty.getName();
                if (changeKey.equals("isallowca") || changeKey.equals("orgcontrollevel")) {
                    checkFlag = true;
                    break;
                }
            }
            if (checkFlag) {
                long id = account.getLong("id");
                // Reads the stored copy from the pk-keyed map built in getPrepareData.
                DynamicObject acctInDB = ((Map<Long, DynamicObject>)acctsInDB).get(id);
                boolean isallowcaDB = acctInDB.getBoolean("isallowca");
                // Only turning isallowca on, from false in the database to true now, is checked;
                // this branch never blocks turning it off.
                if (isallowca && !isallowcaDB) {
                    cacheAccts(acctsMap, useorgId, accounttableId);
                    // --------- 判断上级组织该科目是否允许当前组织新增下级科目
                    ctrlAcct = getCtrlAcct(acctsMap, accounttableId, useorgId, account.getString("number"));
                    if (ctrlAcct != null) {
                        boolean ctrlIsallowca = Boolean.parseBoolean(ctrlAcct.get("isallowca"));
                        if (!ctrlIsallowca) {
                            return ResManager.loadKDString("上级组织不勾选允许公司增加下级科目时，下级组织也不能勾选。", "AccountViewSaveValidator_22", "fi-bd-opplugin",
                                    new Object[0]);
                        }
                    }
                    if (parentId != 0) {
                        DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);
                        if (parent != null) {
                            boolean pisallowca = parent.getBoolean("isallowca");
                            if (!pisallowca) {
                                return ResManager.loadKDString("上级科目不勾选允许公司增加下级科目时，下级科目也不能勾选。", "AccountViewSaveValidator_23", "fi-bd-opplugin",
                                        new Object[0]);
                            }
                        }
                    }
                }
                // --------- 当前科目组织控制级次不允许小于上级组织该科目的控制级次
                int controllevelDB = Integer.parseInt(acctInDB.getString("orgcontrollevel"));
                // Lowering the control level is limited from above: it may not drop below the
                // level of the superior org's account with the same number, nor below the
                // parent's. Example: a stored level 3 lowered to 1, with the superior org at 2, is
                // rejected.
                if (controllevel < controllevelDB) {
                    cacheAccts(acctsMap, useorgId, accounttableId);
                    ctrlAcct = getCtrlAcct(acctsMap, accounttableId, useorgId, account.getString("number"));
                    if (ctrlAcct != null) {
                        int ctrlcontrollevel = Integer.parseInt(ctrlAcct.get("orgcontrollevel"));
                        if (controllevel < ctrlcontrollevel) {
                            return ResManager.loadKDString("当前组织科目的控制级次必须大于等于上级组织该科目的控制级次。", "AccountViewSaveValidator_141", "fi-bd-opplugin",
                                    new Object[0]);
                        }
                    }
                    // --------- 当前科目的控制级次不允许小于上级科目控制级次
                    if (parentId != 0) {
                        DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);
                        if (parent != null) {
                            int pcontrollevel = Integer.parseInt(parent.getString("orgcontrollevel"));
                            if (controllevel < pcontrollevel) {
                                return ResManager.loadKDString("当前科目的控制级次必须大于等于上级科目的控制级次。", "AccountViewSaveValidator_142", "fi-bd-opplugin",
                                        new Object[0]);
                            }
                        }
                    }
                }
                // 当前科目控制级次调大，要判断下级组织及下级科目的控制级次
                else if (controllevel > controllevelDB) {
                    List<Long> subOrgIds = BDUtil.getAllSubordinateOrgs(useorgId, true);
                    boolean exist = false;
                    try (DataSet ds = BDUtil.getAllSubAccts(account, new HashSet<>(subOrgIds))) {
                        for (Row row : ds) {
                            // The record's own row is skipped, so its stored level does not block
                            // its own change.
                            if (row.getLong("id") == account.getLong("id")) {
                                continue;
                            }
                            int subcontrollevel = Integer.parseInt(row.getString("controllevel"));
                            if (controllevel > subcontrollevel) {
                                exist = true;
                                break;
                            }
                        }
                    }
                    if (exist) {
                        return ResManager.loadKDString("当前科目控制级次必须小于等于下级组织和下级科目的控制级次。", "AccountViewSaveValidator_155", "fi-bd-opplugin",
                                new Object[0]);
                    }
                    return "";
                }
            }
            return "";
        }
        // 一级科目只能由科目表的创建组织创建
        if (useorgId != tableOrgId && masterid == 0 && parentId == 0) {
            return ResManager.loadKDString("一级科目只能由科目表的创建组织创建。", "AccountViewSaveValidator_17", "fi-bd-opplugin", new Object[0]);
        }

        if (parentId != 0) {
            DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);
            if (parent != null) {
                // cacheAccts also fills porgsMap for this use org, which the same-level check
                // below reads. Without this call that lookup would return null.
                cacheAccts(acctsMap, useorgId, accounttableId);
                // --------- 判断上级组织该科目是否允许当前组织新增下级科目
                ctrlAcct = getCtrlAcct(acctsMap, accounttableId, useorgId, parent.getString("number"));
                if (ctrlAcct != null) {
                    boolean ctrlIsallowca = Boolean.parseBoolean(ctrlAcct.get("isallowca"));
                    if (!ctrlIsallowca) {
                        return String.format(ResManager.loadKDString("上级组织%s科目勾选了'不允许下级组织增加科目'选项，下级组织不允许增加该科目的下级科目。",
                                "AccountViewSaveValidator_139", "fi-bd-opplugin", new Object[0]), ctrlAcct.get("number"));
                    }

                    int ctrlOrgcontrollevel = Integer.parseInt(ctrlAcct.get("orgcontrollevel"));
                    int level = account.getInt("level");
                    // The superior org controls levels up to and including its control level. A
                    // control level of 2 rejects a new level-2 child, while level 3 passes.
                    if (level <= ctrlOrgcontrollevel) {
                        return String.format(ResManager.loadKDString("上级组织%1$s科目控制到%2$d级，当前科目级次为%3$d，不允许新增。",
                                "AccountViewSaveValidator_19", "fi-bd-opplugin", new Object[0]), ctrlAcct.get("number"),
                                Integer.parseInt(ctrlAcct.get("orgcontrollevel")), account.getInt("level"));
                    }
                }
                // 同一上级科目下的同级次科目，上级组织或下级组织已创建时，当前组织不能再创建
                if (!isAssign) {
                    int level = account.getInt("level");
                    // 缓存中取上级所有组织id
                    List<Long> porgIds = porgsMap.get(useorgId);
                    // 先查上级组织是否有同级次同上级科目
                    QFilter forgId = new QFilter("org", "in", porgIds);
                    QFilter facctTableId = new QFilter("accounttable", "=", accounttableId);
                    // Matches every account at this record's level whose long number starts with
                    // the parent's, which are the parent's children at that level.
                    QFilter fnumber = QFilter.like("longnumber", parent.getString("longnumber") + "%");
                    QFilter flevel = new QFilter("level", "=", level);
                    DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview", "id",
                            new QFilter[]{forgId, fnumber, flevel, facctTableId});
                    if (Objects.nonNull(dyn)) {
                        return String.format(ResManager.loadKDString("上级组织创建了%s级科目，当前组织不能再创建同级次科目。", "AccountViewSaveValidator_109",
                                "fi-bd-opplugin", new Object[0]), level, level);
                    }

                    // 然后查下级组织创建的同级次同上级科目
                    List<Long> subOrgIds = BDUtil.getAllSubordinateOrgs(useorgId, false);
                    subOrgIds.add(useorgId);
                    forgId = new QFilter("org", "in", subOrgIds);

                    DataSet ds = QueryServiceHelper.queryDataSet(this.getClass() + ".add", "bd_accountview", "number,org.id",
                            new QFilter[]{forgId, fnumber, flevel, facctTableId}, null);
                    Set<String> mid1 = new HashSet<>(10);
                    Set<String> mid2 = new HashSet<>(10);
                    for (Row row : ds) {
                        // 当前组织的科目
                        if (row.getLong("org.id") == useorgId) {
                            mid1.add(row.getString("number"));
                        } // 下级组织的科目
                        else {
                            mid2.add(row.getString("number"));
                        }
                    }
                    // The DataSet is opened outside try-with-resources and closed here after
                    // iteration.
                    ds.close();
                    // 排除当前组织也有的编码
                    mid2.removeAll(mid1);
                    if (!mid2.isEmpty()) {
                        return String.format(ResManager.loadKDString("下级组织创建了%s级科目，当前组织不能再创建同级次科目。", "AccountViewSaveValidator_110",
                                "fi-bd-opplugin", new Object[0]), level, level);
                    }

                    // --------- 上级科目不允许公司增加下级科目，则下级科目也不允许；下级科目的组织控制级次不能小于上级科目的控制级次
                    boolean pisallowca = parent.getBoolean("isallowca");
                    int pcontrollevel = Integer.parseInt(parent.getString("orgcontrollevel"));
                    // A parent that forbids adding children also forbids the flag on the child.
                    // When both allow it, the child's control level must be at least the parent's.
                    if (!pisallowca && isallowca) {
                        return ResManager.loadKDString("上级科目不允许公司增加下级科目时，下级科目也不允许。", "AccountViewSaveValidator_20",
                                "fi-bd-opplugin", new Object[0]);
                    } else if (pisallowca && isallowca && controllevel < pcontrollevel) {
                        return ResManager.loadKDString("上级科目控制级次必须小于等于下级科目的控制级次。", "AccountViewSaveValidator_140",
                                "fi-bd-opplugin", new Object[0]);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Collects the number column of every row in iteration order, keeping duplicates.
     */
    private List<String> getNumber(DataSet ds) {
        List<String> list = new ArrayList<>(10);
        for (Row row : ds) {
            list.add(row.getString("number"));
        }
        return list;
    }

    /**
     * Lists the flag fields compared between a record and its parent or a superior-org copy.
     * fieldNames holds the label at the same index, so both arrays must keep the same order and
     * length.
     */
    private static String[] fieldKeys = new String[]{"acnotice", "ischangecurrency", "bw", "isqty"};
    /**
     * Labels are resolved once, when the class is initialised, in the same order as fieldKeys.
     */
    private static String[] fieldNames = new String[]{ResManager.loadKDString("往来通知", "AccountViewSaveValidator_26", "fi-bd-opplugin", new Object[0]),
            ResManager.loadKDString("期末调汇", "AccountViewSaveValidator_27", "fi-bd-opplugin", new Object[0]),
            ResManager.loadKDString("表外科目", "AccountViewSaveValidator_28", "fi-bd-opplugin", new Object[0]),
            ResManager.loadKDString("数量核算", "AccountViewSaveValidator_29", "fi-bd-opplugin", new Object[0])};
    /**
     * Lists the flags on dimension rows compared between parent and child rows; entryFieldNames
     * holds the label at the same index.
     */
    private static String[] entryFields = new String[]{"isrequire", "isdetail", "enaccheck"};
    private static String[] entryFieldNames = new String[]{ResManager.loadKDString("必录", "AccountViewSaveValidator_30", "fi-bd-opplugin", new Object[0]),
            ResManager.loadKDString("明细", "AccountViewSaveValidator_31", "fi-bd-opplugin", new Object[0]),
            ResManager.loadKDString("往来核算", "AccountViewSaveValidator_32", "fi-bd-opplugin", new Object[0])};
    /**
     * Passed to checkItems to choose message wording. SUB is used when the edited record is the
     * upper side, checked against lower accounts; PAR is used when it is the lower side, checked
     * against a superior-org copy.
     */
    private static final String ITEMCHECK_SUB = "SUB";// 用于检查下级科目
    private static final String ITEMCHECK_PAR = "PAR";// 用于检查上级科目

    /**
     * Runs business-rule checks for both new and edited records, in this order: period existence,
     * org control, cash flags, quantity units, the notice flag and dimension rows, currency
     * settings, agreement with the parent, and finally duplicated dimensions across the current
     * rows and the stored copy. It returns the first failure, or null when everything passes. A
     * parent that cannot be resolved ends the method early with "", so the duplicate-dimension
     * check is not reached in that case.
     */
    private String bussinessValidate(DynamicObject account, Map<Long, DynamicObject> dataEntitiesMap, Map<Object, DynamicObject> parentMaps, Object acctsInDB) {

        boolean isEdit = account.getDataEntityState().getFromDatabase();
        // A start date for which BDUtil.getLaterCrossPeriods returns nothing is rejected. The
        // message asks for the period containing that date to be maintained first.
        if ((null != account.getDate("startdate")) && (BDUtil.getLaterCrossPeriods(account.getDate("startdate")).isEmpty())) {
            return ResManager.loadKDString("尚未维护版本化日期所属的会计期间，请前往【基础资料】-【会计期间】维护版本化日期所属的会计期间。", "AccountViewSaveValidator_165",
                    "fi-bd-opplugin", new Object[]{});
        }
        // 组织控制级次校验
        String controlresult = checkOrgControllevel(account, dataEntitiesMap, parentMaps, acctsInDB, isEdit);
        if (!controlresult.isEmpty()) {
            return controlresult;
        }
        long parentId = account.getLong("parent_id");
        // Counts the three cash flags; setting any two together, such as cash and bank, gives 2
        // and is rejected.
        int count = 0;
        boolean iscash = account.getBoolean("iscash"); // 是否现金科目
        boolean isbank = account.getBoolean("isbank"); // 是否银行科目
        boolean iscashequivalent = account.getBoolean("iscashequivalent"); // 是否属于现金等价物
        if (iscash) {
            count++;
        }
        if (isbank) {
            count++;
        }
        if (iscashequivalent) {
            count++;
        }
        if (count > 1) {
            return ResManager.loadKDString("现金科目、银行科目、现金等价物三者只能勾选一个。", "AccountViewSaveValidator_33", "fi-bd-opplugin",
                    new Object[0]);
        }

        // 现金等价物没有勾选不允许设置登日记账
        if (!iscashequivalent && account.getBoolean("isjournal")) {
            return ResManager.loadKDString("现金等价物没有勾选，不允许设置登日记账。", "AccountViewSaveValidator_162", "fi-bd-opplugin", new Object[0]);
        }

        DynamicObject accounttype = account.getDynamicObject("accounttype");
        if (accounttype != null) {
            String t = accounttype.getString("accounttype"); // 科目类型不为资产时，不能勾选现金科目、银行科目、现金等价物
            // Any type code other than "0" forbids all three cash flags. A record without a type
            // skips this rule.
            if (!"0".equals(t)) { // 资产类
                if (iscash || isbank || iscashequivalent) {
                    return ResManager.loadKDString("当科目类型不为资产时，不能勾选现金科目、银行科目、现金等价物。", "AccountViewSaveValidator_34",
                            "fi-bd-opplugin", new Object[0]);
                }
            }
        }
        // 未勾选数量核算时，计量单位和计量单位分组应为空
        boolean isqty = account.getBoolean("isqty");
        // Without quantity accounting, both the unit group and the unit must be empty.
        if (!isqty) { // 未勾选数量核算
            DynamicObject measureunitgroup = account.getDynamicObject("measureunitgroup");
            DynamicObject measureunit = account.getDynamicObject("measureunit");
            if (measureunitgroup != null || measureunit != null) {
                return ResManager.loadKDString("数量核算不勾选时，不能填写计量单位和计量单位分组。", "AccountViewSaveValidator_35", "fi-bd-opplugin", new Object[0]);
            }
        }

        // 表外科目不能勾选往来通知
        boolean isbw = account.getBoolean("bw"); // 是否表外科目
        boolean acnotice = account.getBoolean("acnotice"); // 往来通知
        if (isbw && acnotice) {
            return ResManager.loadKDString("当科目类型为表外科目时，不能勾选往来通知。", "AccountViewSaveValidator_36", "fi-bd-opplugin", new Object[0]);
        }

        // itemIds only counts the non-empty dimension rows for the notice rule.
        List<Long> itemIds = new ArrayList<>();
        // 当发送往来通知单时，核算维度不能为空
        if (acnotice) {
            DynamicObjectCollection checkitementry = account.getDynamicObjectCollection("checkitementry");
            for (DynamicObject item : checkitementry) {
                if (item.getDynamicObject("asstactitem") != null) {
                    itemIds.add(item.getDynamicObject("asstactitem").getLong("id"));
                }
            }
            if (itemIds.size() == 0) {
                return ResManager.loadKDString("当前科目为发送往来通知单科目，核算维度不能为空。", "AccountViewSaveValidator_37", "fi-bd-opplugin",
                        new Object[0]);
            }
        }

        // 核算维度分录校验：
        // 核算维度为空时，必录、明细也应为空
        // 核算维度的来源类型为组织单位、行政组织、成本中心时，才可以指定为非明细
        // 勾选往来核算必须必录，值类型为手工输入的不能勾选往来核算
        Map<Long, DynamicObject> checkitemMap = new HashMap<>();
        DynamicObjectCollection checkitementry = account.getDynamicObjectCollection("checkitementry");
        // Validates each dimension row. An empty dimension row passes only when get returns null
        // for both isrequire and isdetail.
        for (DynamicObject checkitem : checkitementry) {
            if (checkitem.getDynamicObject("asstactitem") == null) {
                if (checkitem.get("isrequire") != null || checkitem.get("isdetail") != null) {
                    return ResManager.loadKDString("核算维度为空时，必录、明细属性也应该为空。", "AccountViewSaveValidator_143", "fi-bd-opplugin",
                            new Object[0]);
                } else {
                    continue;
                }
            }

            boolean isdetail = checkitem.getBoolean("isdetail"); // 是否明细
            DynamicObject assisItem = checkitem.getDynamicObject("asstactitem"); // 核算维度
            String valuesourceId = assisItem.getString("valuesource_id");
            // Rows may be non-detail only for dimensions whose value source is bos_org,
            // bos_adminorg or bos_costcenter. The message shows the display names of those three.
            if (!isdetail && !("bos_org".equals(valuesourceId) || "bos_adminorg".equals(valuesourceId) || "bos_costcenter".equals(valuesourceId))) {
                return String.format(ResManager.loadKDString("核算维度的来源类型是%1$s，%2$s或者%3$s时，才可以指定为非明细。", "AccountViewSaveValidator_39", "fi-bd-opplugin",
                        new Object[0]), MetadataServiceHelper.getDataEntityType("bos_org").getDisplayName(),
                        MetadataServiceHelper.getDataEntityType("bos_adminorg").getDisplayName(),
                        MetadataServiceHelper.getDataEntityType("bos_costcenter").getDisplayName());
            }
            boolean isrequire = checkitem.getBoolean("isrequire"); // 必录
            boolean enaccheck = checkitem.getBoolean("enaccheck"); // 往来核算
            // Contact accounting on a row requires the row to be required, and it is not allowed
            // for value type "3".
            if (enaccheck && !isrequire) {
                return ResManager.loadKDString("勾选往来核算的核算维度必须必录。", "AccountViewSaveValidator_40", "fi-bd-opplugin", new Object[0]);
            }

            String valuetype = assisItem.getString("valuetype"); // 值类型
            if (enaccheck && "3".equals(valuetype)) { // 勾选了往来核算同时值类型为手动输入
                return ResManager.loadKDString("值类型为手工输入的核算维度不允许勾选往来核算。", "AccountViewSaveValidator_41", "fi-bd-opplugin",
                        new Object[0]);
            }

            // Rows are keyed by dimension id for the parent comparison. If two rows share a
            // dimension, the later one wins here, and the duplicate is reported further down.
            checkitemMap.put(checkitem.getDynamicObject("asstactitem").getLong("id"), checkitem);
        }

        // 计量单位必须属于所选的计量单位分组
        DynamicObject measureunitgroup = account.getDynamicObject("measureunitgroup");
        DynamicObject measureunit = account.getDynamicObject("measureunit");
        // Checked only when both are set: the unit's group id must equal the primary key of the
        // chosen group.
        if ((measureunit != null) && (measureunitgroup != null)) {
            long unitgroupid = measureunit.getLong("group.id");
            long groupid = Long.parseLong(String.valueOf(measureunitgroup.getPkValue()));
            if (unitgroupid != groupid) {
                return ResManager.loadKDString("所选的计量单位分组里没有所选的计量单位。", "AccountViewSaveValidator_42", "fi-bd-opplugin", new Object[0]);
            }
        }

        // 不核算外币的科目，不能期末调汇。
        String acctcurrency = account.getString("acctcurrency");
        // The "nocurrency" mode excludes period-end exchange adjustment. Both "nocurrency" and
        // "allcurrency" forbid currency rows.
        if (account.getBoolean("ischangecurrency") && "nocurrency".equals(acctcurrency)) {
            return ResManager.loadKDString("不核算外币和期末调汇不能同时勾选。", "AccountViewSaveValidator_43", "fi-bd-opplugin", new Object[0]);
        }

        // 不核算外币或核算所有币别的科目不能有币别分录
        DynamicObjectCollection curentry = account.getDynamicObjectCollection("currencyentry");
        if (!curentry.isEmpty() && ("allcurrency".equals(acctcurrency) || "nocurrency".equals(acctcurrency))) {
            return ResManager.loadKDString("当不核算币别或者核算所有币别时,不需要增加币别分录明细。", "AccountViewSaveValidator_44", "fi-bd-opplugin", new Object[0]);
        }

        // 若科目存在上级科目
        if (parentId != 0) {
            // Resolves the parent the same way validate does: context first, then batch.
            DynamicObject parent = parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);
            // checkParentExsit reports the missing parent, so here checking simply ends with "".
            if (parent == null) {
                return "";
            }
            // 当前科目的科目类型应该与上级科目一致
            long accounttypeId = account.getLong("accounttype_id");
            long parentaccounttypeId = parent.getLong("accounttype_id");
            // The type and the three cash flags must equal the parent's exactly, in either
            // direction.
            if (accounttypeId != parentaccounttypeId) {
                return ResManager.loadKDString("科目类型和上级科目不一致。", "AccountViewSaveValidator_45", "fi-bd-opplugin", new Object[0]);
            }

            // 银行、现金科目、现金等价物应该与上级科目一致
            boolean parentiscash = parent.getBoolean("iscash");
            boolean parentisbank = parent.getBoolean("isbank");
            boolean parentiscashequivalent = parent.getBoolean("iscashequivalent");
            if (iscash != parentiscash || isbank != parentisbank || iscashequivalent != parentiscashequivalent) {
                return ResManager.loadKDString("现金科目、银行科目、现金等价物属性的勾选状态应该和上级科目保持一致。", "AccountViewSaveValidator_46",
                        "fi-bd-opplugin", new Object[0]);
            }
            // 上级科目不是手工录入时，下级科目也不能是手工录入
            boolean parentismanual = parent.getBoolean("ismanual");
            // Only a parent with manual entry turned off constrains the child, which must then
            // have it off too.
            if (!parentismanual) {
                boolean ismanual = account.getBoolean("ismanual");
                if (parentismanual != ismanual) {
                    return ResManager.loadKDString("当上级科目的手工录入属性为否时，下级不能为是。", "AccountViewSaveValidator_47", "fi-bd-opplugin",
                            new Object[0]);
                }
            }
            // 上级科目勾选的属性，下级科目也必须勾选
            for (int i = 0; i < fieldKeys.length; i++) {
                boolean field = account.getBoolean(fieldKeys[i]);
                boolean parentField = parent.getBoolean(fieldKeys[i]);
                if (parentField && (field != parentField)) {
                    return String.format(ResManager.loadKDString("%s属性的勾选状态应该和上级科目保持一致。", "AccountViewSaveValidator_111",
                            "fi-bd-opplugin", new Object[0]), fieldNames[i]);
                }
            }

            // 下级科目须包含上级科目的核算维度，上级勾选的分录属性下级也须勾选
            DynamicObjectCollection parentcheckitementry = parent.getDynamicObjectCollection("checkitementry");
            // Every parent dimension row must be non-empty and present on the child. Each entry
            // flag set on the parent row must also be set on the child's row for that dimension.
            if (parentcheckitementry.size() != 0) {
                for (int i = 0; i < parentcheckitementry.size(); i++) {
                    if (parentcheckitementry.get(i).getDynamicObject("asstactitem") == null) {
                        return ResManager.loadKDString("上级科目的核算项目分录中存在核算维度为空的行。", "AccountViewSaveValidator_50", "fi-bd-opplugin",
                                new Object[0]);
                    }

                    DynamicObject assist = parentcheckitementry.get(i).getDynamicObject("asstactitem");
                    long parentasstactTypeId = assist.getLong("id");
                    if (!checkitemMap.containsKey(parentasstactTypeId)) {
                        return String.format(ResManager.loadKDString("下级科目必须包含上级科目的核算维度。上级科目有'%s'维度，当前科目也必须包含该维度。",
                                "AccountViewSaveValidator_144", "fi-bd-opplugin", new Object[0]), assist.getString("name"));
                    }

                    DynamicObject parentItem = parentcheckitementry.get(i);
                    DynamicObject curItem = checkitemMap.get(parentasstactTypeId);
                    for (int t = 0; t < entryFields.length; t++) {
                        if (parentItem.getBoolean(entryFields[t]) && !(curItem.getBoolean(entryFields[t]))) {
                            return String.format(ResManager.loadKDString("当上级科目核算维度'%1$s'的'%2$s'属性勾选时，下级不能取消勾选。",
                                    "AccountViewSaveValidator_52", "fi-bd-opplugin", new Object[0]),
                                    curItem.getDynamicObject("asstactitem").getString("name"), entryFieldNames[t]);
                        }
                    }
                }
            }
            // 上级科目指定币别时，下级科目不能核算所有币别，且指定的币别须在上级科目的指定币别内
            String pacctcurrency = parent.getString("acctcurrency");
            // Under a parent with "descurrency", the child may not use "allcurrency" and may not
            // list more rows than the parent. Every currency it lists must be in the parent's set.
            // Example: a parent with currency ids 1 and 2 and a child with 2 and 3 fails on 3.
            if ("descurrency".equals(pacctcurrency)) {
                if ("allcurrency".equals(acctcurrency)) {
                    return ResManager.loadKDString("上级科目核算指定币别,当前科目不能核算所有币别，下级科目核算的币别必须小于等于上级科目。",
                            "AccountViewSaveValidator_145", "fi-bd-opplugin", new Object[0]);
                }
                DynamicObjectCollection pcurentry = parent.getDynamicObjectCollection("currencyentry");
                if (pcurentry.size() < curentry.size()) {
                    return ResManager.loadKDString("当前科目指定的核算币别数目必须小于等于上级科目的币别核算数目。", "AccountViewSaveValidator_146",
                            "fi-bd-opplugin", new Object[0]);
                }
                Set<Long> pcurIds = new HashSet<>(pcurentry.size());
                for (DynamicObject row : pcurentry) {
                    DynamicObject cur = row.getDynamicObject("currency");
                    if (cur != null) {
                        pcurIds.add(cur.getLong("id"));
                    }
                }
                for (DynamicObject row : curentry) {
                    DynamicObject cur = row.getDynamicObject("currency");
                    if (cur != null) {
                        long curId = cur.getLong("id");
                        if (!pcurIds.contains(curId)) {
                            return ResManager.loadKDString("当前科目的核算币别必须小于等于上级科目的指定币别。", "AccountViewSaveValidator_147",
                                    "fi-bd-opplugin", new Object[0]);
                        }
                    }
                }
            }
            // 上级科目不核算外币时 子科目只能不核算外币 不能是其他
            if ("nocurrency".equals(pacctcurrency) && ("allcurrency".equals(acctcurrency) || "descurrency".equals(acctcurrency))) {
                return ResManager.loadKDString("上级科目不核算外币时,当前科目也只能不核算外币。", "AccountViewSaveValidator_148",
                        "fi-bd-opplugin", new Object[0]);
            }
        }

        // 核算项目分录的核算维度不能重复
        LOGGER.info("account_duplicate_assistitem debug, acc ID {}, number: {}, assist entries: {}", account.getLong("id"),
                account.getString("number"), checkitementry);

        Set<Object> oids = new HashSet<>(10);
        PkSnapshotSet pkSnapshot = account.getDynamicObjectType().getPkSnapshot(account);
        // 快照中存在而当前分录中已没有的行视为已删除
        if (pkSnapshot != null) {
            oids = pkSnapshot.Snapshots.stream().filter(s -> ((PkSnapshot)s).TableName.equalsIgnoreCase("t_bd_accountasstactitem"))
                    .map(snapshot -> ((PkSnapshot)snapshot).Oids)
                    .collect(() -> new HashSet<>(10), (x, y) -> x.addAll(Arrays.asList(y)), (l, f) -> l.addAll(f));
        }
        List<Long> nids = checkitementry.stream().map(assistRow -> (Long)assistRow.getPkValue()).collect(Collectors.toList());
        // Example: snapshot pks 11, 12 and 13 with current rows 11 and 13 leave 12 as deleted.
        // Without a snapshot the set stays empty.
        oids.removeAll(nids);

        // Maps each dimension id to the set of entry pks that use it. Two current rows with the
        // same dimension fail at once with the refresh hint.
        Map<Long, Set<Long>> dbAssistMap = new HashMap<>(10); // 收集重复行
        Map<Long, String> assistNameMap = new HashMap<>(10);
        for (DynamicObject assistRow : checkitementry) {
            DynamicObject assistObj = assistRow.getDynamicObject("asstactitem");
            long currAssistId = (Long)assistObj.getPkValue();
            if (!dbAssistMap.containsKey(currAssistId)) {
                Set<Long> entryIdSet = new HashSet<>(10);
                entryIdSet.add((Long)assistRow.getPkValue());
                dbAssistMap.put(currAssistId, entryIdSet);
            } else {
                return String.format(ResManager.loadKDString("核算维度(%s)重复,可能页面数据过期,请刷新页面。", "AccountViewSaveValidator_164", "fi-bd-opplugin", new Object[0]),
                        assistObj.getString("name"));
            }
        }

        // The stored copy comes from the map built in getPrepareData. It is null for new records,
        // and for all records when no record in the batch was edited.
        DynamicObject acctInDB = null == acctsInDB ? null : ((Map<Object, DynamicObject>)acctsInDB).get(account.getPkValue());
        if (null != acctInDB) {
            DynamicObjectCollection dbCheckItementry = acctInDB.getDynamicObjectCollection("checkitementry");
            LOGGER.info("account_duplicate_assistitem debug, db assist entries: {}", dbCheckItementry);
            // Adds the stored rows not deleted in this edit to the same sets. A stored row with
            // the same pk as a current row collapses into one entry, so only a second, distinct
            // row for a dimension makes a set larger than one. Example: current row 11 on
            // dimension A, plus stored rows 11 and 14 on A, give {11, 14} and fail.
            for (DynamicObject assistDb : dbCheckItementry) {
                DynamicObject assistObj = assistDb.getDynamicObject("asstactitem");
                // Names come from the stored rows, which always take part in any duplicate found
                // in the final loop.
                assistNameMap.put((Long)assistObj.getPkValue(), assistObj.getString("name"));
                long assistId = (Long)assistObj.getPkValue();
                if (oids.contains(assistDb.getPkValue())) {
                    // 已删除的不处理
                    continue;
                }
                if (dbAssistMap.containsKey(assistId)) {
                    dbAssistMap.get(assistId).add((Long)assistDb.getPkValue());
                } else {
                    Set<Long> entryIdSet = new HashSet<>(10);
                    entryIdSet.add((Long)assistDb.getPkValue());
                    dbAssistMap.put(assistId, entryIdSet);
                }
            }
        }

        for (Map.Entry<Long, Set<Long>> assistEntryMap : dbAssistMap.entrySet()) {
            if (assistEntryMap.getValue().size() > 1) {
                return String.format(ResManager.loadKDString("核算维度(%s)重复,请刷新页面。 ", "AccountViewSaveValidator_163", "fi-bd-opplugin", new Object[0]),
                        assistNameMap.get(assistEntryMap.getKey()));
            }
        }

        // null signals success to validate, which tests the result with isNotBlank.
        return null;
    }

    /**
     * 编辑状态的科目校验
     */
    private void editValidate(AccountSaveParam param) {
        // 缓存,随着遍历增加
        Map<Long, List<Long>> parentOrgMap = new HashMap<>();
        // Re-checks every record loaded from the database that has no error yet, using caches
        // shared across the loop. subOrgMap and bizOrgMap start empty. getPrepareData fills
        // parentOrgMap with the use org ids as keys and returns the latest stored versions related
        // to the edited records.
        Map<Long, List<Object>> subOrgMap = new HashMap<>();
        Map<Long, List<Long>> bizOrgMap = new HashMap<>();
        Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap = getPrepareData(parentOrgMap);
        // 校验,编辑状态
        for (int i = 0; i < getDataEntities().length; i++) {
            ExtendedDataEntity entity = getDataEntities()[i];
            DynamicObject account = entity.getDataEntity();
            if (account.getDataEntityState().getFromDatabase()) {// 编辑状态
                // Records already flagged by the first pass are skipped, so they get no second
                // message.
                if (getFalseDataEntities().contains(entity)) {
                    continue;
                }
                String errorMesg = doEditValidate(param, account, acctIdsMap, subOrgMap, bizOrgMap, parentOrgMap);
                if (StringUtils.isNotEmpty(errorMesg)) {
                    addMessage(entity, errorMesg, ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Runs the edit checks in this order and returns the first failure: versioning against later
     * business, shared-strategy edits outside the creating org, rename rules, table and type
     * changes, superior and subordinate org flags, required dimensions, superior-org dimension
     * rows, business checks on controlled fields, the AccountVersionControlChecker result, cash
     * and dimension business checks, currency and flag agreement with superior orgs, version-only
     * rules, and contact-accounting rules.
     */
    private String doEditValidate(AccountSaveParam param, DynamicObject account, Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap,
            Map<Long, List<Object>> subOrgMap, Map<Long, List<Long>> bizOrgMap, Map<Long, List<Long>> parentOrgMap) {

        // The stored copy serves as the "before" state for every comparison below.
        DynamicObject acctInDB = getAcctInDB(account, acctIdsMap);
        long useorgId = account.getLong("useorg_id");
        long createorgId = account.getLong("createorg_id");
        boolean isNameChanged = AccountVersionUtil.isNameChanged(account, acctInDB);
        String errorMesg = null;

        // isversion switches on the version-only block below and skips the business checks in the
        // rename rule.
        boolean isVersion = getOption().containsVariable("isversion");

        // 版本化时，当前期间或以后期间已有业务发生则不允许
        if (isVersion && BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, account.getDate("startdate"))) {
            return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能版本化。", "AccountViewSaveValidator_158", "fi-bd-opplugin", new Object[0]);
        }

        // 控制策略：共享的科目禁止非创建组织编辑
        if (useorgId != createorgId) {
            if ("5".equals(account.getString("ctrlstrategy")) || "6".equals(account.getString("ctrlstrategy"))) {
                return ResManager.loadKDString("共享的科目只能在创建组织进行修改。", "AccountViewSaveValidator_57", "fi-bd-opplugin", new Object[0]);
            }
        }

        // 重命名校验：必须是最新版本，且本科目及下级科目没有业务发生
        if (isNameChanged) {
            // Renames are allowed only on the latest version. Outside versioning, neither the
            // record nor any of its sub-accounts may have posted business.
            if (!AccountVersionUtil.isLatestAccount(account, 0)) {
                errorMesg = ResManager.loadKDString("当前科目不是最新版本科目，无法修改名称。", "AccountViewSaveValidator_58", "fi-bd-opplugin", new Object[0]);
                return errorMesg;
            }
            // 版本化编辑 不需要判断
            if (!isVersion) {
                // 本科目是否有业务发生
                if (BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, acctInDB.getDate("startdate"))) {
                    return ResManager.loadKDString("科目已有业务发生，无法修改名称。", "AccountViewSaveValidator_59", "fi-bd-opplugin", new Object[0]);
                } else {
                    // 下级科目是否有业务发生
                    List<Object> subIds = AccountVersionUtil.getAllSubAccts(account.getPkValue());
                    boolean existBiz = BizHappenUtils.batchExist((subIds.stream().map(x -> (Long)x).collect(Collectors.toSet())), null);
                    if (existBiz) {
                        return ResManager.loadKDString("下级科目已有业务发生，无法修改名称。", "AccountViewSaveValidator_60", "fi-bd-opplugin", new Object[0]);
                    }
                }
            }
        }
        long id = account.getLong("id");
        // 不能修改科目表和科目类型
        errorMesg = checkTableTypeChange(account, acctInDB);
        if (!StringUtils.isEmpty(errorMesg)) {
            return errorMesg;
        }
        AccountOpContext ctx = AccountOpContext.getContext();

        // 获取上级组织
        AccountOpContext.initOrgRelated(ctx, useorgId);
        // The superior org of the use org, read after initOrgRelated has run for it. It keys every
        // superior-org account lookup below.
        Long porgId = ctx.getOrgPorgs().get(account.getLong("useorg_id"));
        // 获取当前组织的上级组织对应科目
        AccountOpContext.initTableOrgPaccts(ctx, account.getLong("accounttable_id"), porgId, account.getString("number"));

        // 与上级组织对应科目的属性勾选及录入方向校验
        errorMesg = checkPorgProperties(useorgId, account, acctInDB, acctIdsMap, parentOrgMap);
        if (!StringUtils.isEmpty(errorMesg)) {
            return errorMesg;
        }

        // 与下级组织对应科目的属性勾选校验
        errorMesg = checkChildorgProperties(account, acctInDB, acctIdsMap, parentOrgMap);
        if (!StringUtils.isEmpty(errorMesg)) {
            return errorMesg;
        }

        // 设为必录的核算维度，上下级组织应保持一致
        long tableId = account.getLong("accounttable_id");
        // 当前科目有核算维度由必录改为非必录
        if (getAssistItemRequireChange(acctInDB, account).item2) {
            // 获取上级组织对应科目
            Set<DynamicObject> paccts = ctx.getTableOrgPAccts().get(tableId).get(porgId).get(account.getString("number"));
            // Without superior-org copies of this number, the change to a required dimension is
            // not restricted here.
            if (paccts != null) {
                // 上级组织科目必录的核算维度，下级组织不能改为非必录
                for (DynamicObject pacct : paccts) {
                    // 除去自身组织
                    if (useorgId == pacct.getLong("createorg_id")) {
                        continue;
                    }
                    // Reuses the same helper with the superior-org copy as the baseline, so a
                    // dimension required there but not in the edited record fails. Example: the
                    // superior copy requires dimension D and the edit clears it, giving (D's
                    // number, true).
                    Tuple<String, Boolean> itemChanges = getAssistItemRequireChange(pacct, account);
                    boolean isRequireChange = itemChanges.item2;
                    if (isRequireChange) {
                        return String.format(
                                ResManager.loadKDString("上级组织%1$s的%2$s科目的%3$s核算维度设置为必录时，下级组织不能改为非必录。",
                                        "AccountViewSaveValidator_61", "fi-bd-opplugin", new Object[0]),
                                ctx.getOrgNum(porgId.longValue()), pacct.getString("number"), itemChanges.item1);
                    }
                }
            }
        }

        // 与上级组织对应科目的核算维度校验
        errorMesg = checkParentAccts(account, useorgId);
        if (!StringUtils.isEmpty(errorMesg)) {
            return errorMesg;
        }

        // 科目名称、数量核算、核算维度变化时的业务发生校验
        errorMesg = checkControlField(useorgId, account, acctInDB, isNameChanged, param);
        if (!StringUtils.isEmpty(errorMesg)) {
            return errorMesg;
        }
        // 控制关系校验
        AccountVersionControlChecker.Result resultCheck = AccountVersionControlChecker.Result.success();
        // 批量新增核算维度时分步校验，其余情况校验所有控制类型和属性
        if (AccountVersionOpVars.isBatchAddingAssist(getOption())) {
            if (AccountVersionOpVars.isOnlyValidatorWork(getOption())) {
                // Check types are bit flags combined with |, so one call covers all four
                // relations.
                int mainCheckTypes = AccountVersionControlChecker.CheckType.ACC_UP.getValue() | AccountVersionControlChecker.CheckType.ACC_DOWN.getValue()
                        | AccountVersionControlChecker.CheckType.PARTENT_ORG.getValue()
                        | AccountVersionControlChecker.CheckType.CHILD_ORG.getValue();
                resultCheck = AccountVersionControlChecker.checkAccountControl(account, account.getLong("useorg_id"), false, account.getLong("id"), mainCheckTypes,
                        AccountVersionControlChecker.AccPropType.OTHERS.getValue());
            }
            // 核算维度只校验上级科目和上级组织
            if (AccountVersionControlChecker.Status.SUCCESS == resultCheck.getStatus()) {
                resultCheck = AccountVersionControlChecker.checkAccountControl(account, account.getLong("useorg_id"), false, account.getLong("id"),
                        AccountVersionControlChecker.CheckType.ACC_UP.getValue() | AccountVersionControlChecker.CheckType.PARTENT_ORG.getValue(),
                        AccountVersionControlChecker.AccPropType.ASSIST.getValue());
            }
        } else {
            // 常规编辑校验
            resultCheck = AccountVersionControlChecker.checkAccountControl(account, useorgId, false, id,
                    AccountVersionControlChecker.CheckType.allTypes(), AccountVersionControlChecker.AccPropType.allTypes());
        }

        // An empty Optional means the control check produced no message.
        Optional<String> ctrlCheckErrorMsg = AccountVersionControlChecker.buildCheckResultTip(resultCheck);

        if (ctrlCheckErrorMsg.isPresent()) {
            return ctrlCheckErrorMsg.get();
        }

        // 现金类属性、核算维度、方向、往来通知变化时的业务发生校验
        errorMesg = checkLeafAcctOfBizUnitBussinessHappen(account, acctInDB, useorgId);
        if (!StringUtils.isEmpty(errorMesg)) {
            return errorMesg;
        }

        // Copies of this number held by the superior org. Null entries and copies created by the
        // use org itself are skipped.
        Set<DynamicObject> paccts = ctx.getTableOrgPAccts().get(tableId).get(porgId).get(account.getString("number"));
        // 与上级组织对应科目的手工录入、现金等价物、登日记账、币别一致性校验
        for (DynamicObject parentOrgDyo : paccts) {
            if (parentOrgDyo == null || useorgId == parentOrgDyo.getLong("createorg_id")) {
                continue;
            }
            // Cash-equivalent must equal the superior copy's value in both directions. Manual
            // entry and daily journal are one-way: manual entry may not be on when the superior's
            // is off, and the journal flag must be on when the superior's is on.
            boolean parentIsManual = parentOrgDyo.getBoolean("ismanual");
            if (!parentIsManual && account.getBoolean("ismanual")) {
                return ResManager.loadKDString("当上级组织科目的手工录入属性为否时，下级不能为是。", "AccountViewSaveValidator_170", "fi-bd-opplugin", new Object[0]);
            }
            boolean piscashequivalent = parentOrgDyo.getBoolean("iscashequivalent");
            boolean iscashequivalent = account.getBoolean("iscashequivalent");
            if (piscashequivalent != iscashequivalent) {
                return ResManager.loadKDString("现金等价物的勾选状态应该与上级组织保持一致。", "AccountViewSaveValidator_62", "fi-bd-opplugin", new Object[0]);
            }
            // 如果上级组织勾选上了登日记账，那么下级组织的科目也应该勾选上
            boolean pisjournal = parentOrgDyo.getBoolean("isjournal");
            boolean isjournal = account.getBoolean("isjournal");
            if (pisjournal && !isjournal) {
                return ResManager.loadKDString("上级组织勾选登日记账时，下级组织也应该勾选。", "AccountViewSaveValidator_63", "fi-bd-opplugin", new Object[0]);
            }
            // 上级组织不核算外币，下级组织的科目也应该不核算外币
            String acctcurrency = account.getString("acctcurrency");
            String pacctcurrency = parentOrgDyo.getString("acctcurrency");
            // A "nocurrency" superior copy forces "nocurrency" here. Under "descurrency" the
            // record may list at most as many currencies as the superior, all drawn from its set,
            // and may not use "allcurrency".
            if ("nocurrency".equals(pacctcurrency)) {
                if (!"nocurrency".equals(acctcurrency)) {
                    return ResManager.loadKDString("上级组织不核算外币时,下级组织也应该不核算外币。", "AccountViewSaveValidator_64", "fi-bd-opplugin",
                            new Object[0]);
                }
            }
            // 上级组织指定币别时，下级组织不能核算全部币别，指定的币别必须都在上级组织的指定币别里
            if ("descurrency".equals(pacctcurrency)) {
                if ("descurrency".equals(acctcurrency)) {
                    DynamicObjectCollection pcurentry = parentOrgDyo.getDynamicObjectCollection("currencyentry");
                    DynamicObjectCollection curentry = account.getDynamicObjectCollection("currencyentry");
                    if (pcurentry.size() < curentry.size()) {
                        return ResManager.loadKDString("当前科目指定的核算币别必须小于等于上级组织该科目的指定币别。", "AccountViewSaveValidator_149",
                                "fi-bd-opplugin", new Object[0]);
                    } else {
                        Set<Long> pcid = new HashSet<>(pcurentry.size());
                        for (DynamicObject row : pcurentry) {
                            DynamicObject cur = row.getDynamicObject("currency");
                            if (cur != null) {
                                pcid.add(cur.getLong("id"));
                            }
                        }
                        for (DynamicObject row : curentry) {
                            DynamicObject cur = row.getDynamicObject("currency");
                            if (cur != null) {
                                if (!pcid.contains(cur.getLong("id"))) {
                                    return ResManager.loadKDString("当前科目指定的核算币别必须小于等于上级组织该科目的指定币别。",
                                            "AccountViewSaveValidator_149", "fi-bd-opplugin", new Object[0]);
                                }
                            }
                        }
                    }
                }
                if ("allcurrency".equals(acctcurrency)) {
                    return ResManager.loadKDString("上级组织科目核算指定币别,当前科目不能核算所有币别，下级组织科目核算的币别必须小于等于上级组织对应科目。",
                            "AccountViewSaveValidator_150", "fi-bd-opplugin", new Object[0]);
                }
            }

        }

        // 版本化特有校验
        if (isVersion) {
            // 控制策略：共享的科目禁止非创建组织版本化
            if (useorgId != createorgId) {
                if ("5".equals(account.getString("ctrlstrategy")) || "6".equals(account.getString("ctrlstrategy"))) {
                    return ResManager.loadKDString("共享的科目只能在创建组织进行修改，不允许在非创建组织进行版本化。", "AccountViewSaveValidator_154",
                            "fi-bd-opplugin", new Object[0]);
                }
            }
            // 版本化的科目必须是最新版本且未被排除在当前组织之外
            Map<Long, Set<Long>> excAcctidOrgIds = ctx.getExcAcctidOrgIds();
            // Maps account ids to the org ids excluded from that account. The edit is refused when
            // the use org is among them, and also when the record is not the latest version.
            Set<Long> excOrgIds = excAcctidOrgIds.get(id);
            // The end date must equal AccountVersionUtil.getEndDate(), just as the parent's must
            // in validate.
            if (0 != AccountVersionUtil.compareDate(account.getDate("enddate"), AccountVersionUtil.getEndDate())
                    || (excOrgIds != null && excOrgIds.contains(useorgId))) {
                LOGGER.info(String.format(
                        "check_account_version: accountEndDate: %s, excOrgIds: %s, useOrgId: %s, full data: %s",
                        DateUtils.formatString(account.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"),
                        excOrgIds == null ? "null" : String.join(",",
                                excOrgIds.stream().map(x -> String.valueOf(x)).collect(Collectors.toList())),
                        useorgId, account.toString()));
                return ResManager.loadKDString("科目不是最新版本科目，无法修改，请刷新科目列表之后，再修改科目。", "AccountViewSaveValidator_153",
                        "fi-bd-opplugin", new Object[0]);
            }

            // 版本化日期早于当前版本的启用日期时，不能在历史期间版本化
            Date dbStartDate = acctInDB.getDate("startdate");
            Date startDate = account.getDate("startdate");
            // 历史期间判断
            if (startDate.before(dbStartDate)) {
                return ResManager.loadKDString("当前科目在后续期间已经进行过版本化，无法在历史期间版本化。", "AccountViewSaveValidator_68",
                        "fi-bd-opplugin", new Object[0]);
            }

            // 版本化日期所属的期间已有版本则不允许再版本化，按该组织的账簿逐个判断
            List<DynamicObject> books = param.getBooks(useorgId);
            // 允许将启用日期恢复为初始启用日期,不用判断版本化期间是否做过版本化
            if (!(0 == AccountVersionUtil.compareDate(startDate, AccountVersionUtil.getInitBeginDate()))) {
                // isReversion compares the new start date with the stored one across the use org's
                // books.
                if (isReversion(param, books, startDate, acctInDB.getDate("startdate"))) {
                    return String.format(ResManager.loadKDString("%s科目在当前期间已经进行过版本化，无法再版本化。",
                            "AccountViewSaveValidator_112", "fi-bd-opplugin", new Object[0]), account.getString("number"));
                }
            }

            // 版本化日期所属的期间及以后期间有凭证或余额时，不允许变更核算维度或修改名称
            if (BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, startDate)) {
                // With business from the new start date, adding a dimension is refused, and so is
                // removing or changing the contact flag of any stored row. Deletions count here
                // because isAssistItemChange is called with false.
                if (((Boolean)AccountSaveParam.isAssistItemAdd(acctInDB, account).item1) || isAssistItemChange(acctInDB, account, false)) {
                    return String.format(
                            ResManager.loadKDString("%s科目在当前日期所属期间及以后期间有凭证或余额,不允许变更维度，请先删除凭证。",
                                    "AccountViewSaveValidator_71", "fi-bd-opplugin", new Object[0]),
                            account.getString("number"));
                }
                if (isNameChanged) {
                    return String.format(
                            ResManager.loadKDString("%s科目在当前日期所属的期间及以后期间有凭证或余额，不允许修改名称，请先删除凭证。",
                                    "AccountViewSaveValidator_72", "fi-bd-opplugin", new Object[0]),
                            account.getString("number"));
                }
            }
        }

        // 往来科目有业务发生时，不允许部分增加或减少往来核算维度
        boolean isNewAcceck = account.getBoolean("accheck");
        boolean isOldAcceck = acctInDB.getBoolean("accheck");
        // Checks whether any leaf account under this number has business in the use org or its
        // child orgs. It is queried for every edited record that reaches this point.
        boolean businessHappen = checkAcCheck(account, useorgId);
        // Only when contact accounting stays on and business exists must the set of contact
        // dimensions stay the same. The sets are compared by flex field: equal sizes with every
        // new field present in the old set means unchanged. Example: old {f1, f2} and new {f1, f3}
        // have equal sizes, but f3 is new, so the change is refused.
        if (isNewAcceck && isOldAcceck && businessHappen) {
            Set<String> newAcceckFields = getAcceckFlexFields(account);
            Set<String> oldAcceckFields = getAcceckFlexFields(acctInDB);
            boolean isAccFieldChanged = false;
            if (newAcceckFields.size() == oldAcceckFields.size()) {
                for (String newAcceckField : newAcceckFields) {
                    if (!oldAcceckFields.contains(newAcceckField)) {
                        isAccFieldChanged = true;
                        break;
                    }
                }
            } else {
                isAccFieldChanged = true;
            }
            if (isAccFieldChanged) {
                return String.format(
                        ResManager.loadKDString("%s科目只允许变更为非往来科目，不允许部分增加或减少往来核算维度。", "AccountViewSaveValidator_90",
                                "fi-bd-opplugin", new Object[0]),
                        account.getString("number"));
            }
        }

        // 科目做账之后，不允许由非往来再改回往来
        if (isNewAcceck && !isOldAcceck
                && BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, acctInDB.getDate("startdate"))) {
            // Looks for that earlier version: same master, created by the use org, contact
            // accounting on, and a start date before the stored one.
            if (QueryServiceHelper.exists("bd_accountview",
                    new QFilter[]{new QFilter("masterid", "=", acctInDB.get("masterid")),
                            new QFilter("createorg", "=", useorgId), new QFilter("accheck", "=", true),
                            new QFilter("startdate", "<", acctInDB.get("startdate"))})) {
                return ResManager.loadKDString("不允许科目做账之后,将往来属性改为非往来再改为往来", "AccountViewSaveValidator_96", "fi-bd-opplugin",
                        new Object[0]);
            }
        }
        // At this point errorMesg holds the empty result of the last passed check, so an edit that
        // gets here passes.
        return errorMesg;
    }

    /**
     * Uses the number from the context's database copy, so a renamed record is still matched by
     * its stored number. It selects the leaf accounts in the table whose number starts with that
     * number and that are used by the orgs from BDUtil.getAllChildrenOrgIds. It then asks
     * BizHappenUtils.batchExist whether any of them has business in those orgs.
     */
    private boolean checkAcCheck(DynamicObject account, long useorgId) {
        // 按数据库中的科目编码查询当前组织及下级组织的明细科目是否有业务发生
        AccountOpContext ctx = AccountOpContext.getContext();
        DynamicObject dbObj = ctx.getDbDyos().get(account.getPkValue());
        String accountNumber = dbObj.getString("number");

        Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(useorgId, true);
        QFilter accFilter = new QFilter("accounttable", "=", account.get("accounttable_id")).and("number", "like", accountNumber + "%").and("isleaf", "=", Boolean.TRUE);
        // 影响到的科目
        Set<Long> acctIds = AccountVersionUtil.queryAllAccIdsByUseOrgs(childOrgIds, true, accFilter);
        return BizHappenUtils.batchExist(acctIds, childOrgIds);
    }

    /**
     * Acts only when one of four triggers holds: the isAddAllAssgrps option, a rename, a
     * quantity-flag change, or a dimension change under isAssistItemChange, with deletion of
     * non-contact rows allowed. Renames of non-leaf records, and of accounts already created
     * below, are refused outright. Otherwise, business from the start date onward refuses the
     * change, with messages checked in trigger order.
     */
    private String checkControlField(long useorgId, DynamicObject account, DynamicObject acctInDB, boolean isNameChanged, AccountSaveParam param) {
        boolean isAddAllAssgrps = getOption().containsVariable("isAddAllAssgrps");
        // A quantity-flag change in either direction counts as a trigger.
        boolean isUpdateQTY = (acctInDB.getBoolean("isqty") != account.getBoolean("isqty"));
        boolean isAssistItem = isAssistItemChange(acctInDB, account, true);
        // 校验科目名称、核算维度、数量核算字段的修改
        if (isAddAllAssgrps || isNameChanged || isUpdateQTY || isAssistItem) {
            // 非明细科目不能修改名称
            if (!account.getBoolean("isleaf") && isNameChanged) {
                return ResManager.loadKDString("当前版本，非明细科目不能修改名称。", "AccountViewSaveValidator_159", "fi-bd-opplugin",
                        new Object[0]);
            }

            // 下级组织已创建该科目时，禁止重命名
            if (isSubOrgAcctVersion(account) && isNameChanged) {
                return ResManager.loadKDString("下级组织该科目已做过版本化，该科目不能修改名称。", "AccountViewSaveValidator_113", "fi-bd-opplugin",
                        new Object[0]);
            }

            // 当前期间及以后期间有业务发生时，不允许修改
            if (BizHappenUtils.existsOnOrgDomain(account.getLong("masterid"), useorgId, account.getDate("startdate"))) {
                if (isAddAllAssgrps) {
                    return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能新增核算维度", "AccountViewSaveValidator_116", "fi-bd-opplugin",
                            new Object[0]);
                }
                if (isNameChanged) {
                    return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能修改名称", "AccountViewSaveValidator_117",
                            "fi-bd-opplugin", new Object[0]);
                }

                if (isUpdateQTY) {
                    return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能修改数量核算", "AccountViewSaveValidator_118",
                            "fi-bd-opplugin", new Object[0]);
                }

                if (isAssistItem) {
                    return ResManager.loadKDString("科目当前期间或以后期间已有业务发生，不能修改往来核算", "AccountViewSaveValidator_119",
                            "fi-bd-opplugin", new Object[0]);
                }
            }
        }

        return "";
    }

    /**
     * Collects the flex field of every dimension row flagged for contact accounting. Empty
     * dimension rows are skipped and repeated fields collapse, which the size comparison in
     * doEditValidate depends on.
     */
    private Set<String> getAcceckFlexFields(DynamicObject account) {
        // 收集勾选了往来核算的核算维度的弹性域字段
        Set<String> acceckFields = new HashSet<>(8);
        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
        for (DynamicObject assist : assistEntry) {
            if (!assist.getBoolean("enaccheck")) {
                continue;
            }
            DynamicObject asstItem = assist.getDynamicObject("asstactitem");
            if (asstItem != null) {
                acceckFields.add(asstItem.getString("flexfield"));
            }
        }
        return acceckFields;
    }

    /**
     * This overload is used by the edit pass. It records each edited record's use org as a key of
     * orgMap, together with the root of its long number. It then loads the latest versions of all
     * accounts in those tables whose long number starts with any root, and indexes them by table,
     * creating org and long number for getAcctInDB.
     */
    private Map<Long, Map<Long, Map<String, DynamicObject>>> getPrepareData(Map<Long, List<Long>> orgMap) {
        Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap = new HashMap<>();
        Set<String> numSet = new HashSet<>();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject account = entity.getDataEntity();
            // 记录编辑科目的使用组织
            if (account.getDataEntityState().getFromDatabase()) {
                long useOrgId = account.getLong("useorg_id");
                orgMap.put(useOrgId, null);

                // 收集一级科目编码，并按科目表初始化缓存
                long accounttableId = account.getLong(Account.getDotId("accounttable"));
                String longnumber = account.getString("longnumber");
                // The part before the first "_" is taken as the root; "1001_01_02" gives root
                // "1001" and the filter longnumber like "1001%".
                String rootNumber = longnumber.split("_")[0];
                numSet.add(rootNumber);
                Map<Long, Map<String, DynamicObject>> acctIdsMapOfTable = acctIdsMap.get(accounttableId);
                if (acctIdsMapOfTable == null) {
                    acctIdsMapOfTable = new HashMap<>();
                    acctIdsMap.put(accounttableId, acctIdsMapOfTable);
                }
            }
        }

        QFilter qtable = new QFilter("accounttable", "in", acctIdsMap.keySet());
        QFilter qlongnumber = null;
        // The roots are joined with OR, so one query covers every tree the batch touches.
        for (String lnum : numSet) {
            if (qlongnumber == null) {
                qlongnumber = new QFilter("longnumber", "like", lnum + "%");
            } else {
                qlongnumber = qlongnumber.or(new QFilter("longnumber", "like", lnum + "%"));
            }
        }
        // 只查最新版本的科目
        QFilter qdate = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        List<Object> acctIds = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qtable, qlongnumber, qdate}, "longnumber asc", -1);
        // 加载数据
        DynamicObject[] accts = BusinessDataServiceHelper.load(acctIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
        for (DynamicObject acct : accts) {
            long accounttableId = acct.getLong("accounttable_id");
            long createorgId = acct.getLong("createorg_id");
            String longnumber = acct.getString("longnumber");
            Map<Long, Map<String, DynamicObject>> acctIdsMapOfTable = acctIdsMap.get(accounttableId);
            if (acctIdsMapOfTable == null) {
                acctIdsMapOfTable = new HashMap<>();
                acctIdsMap.put(accounttableId, acctIdsMapOfTable);
            }
            Map<String, DynamicObject> acctIdsMapOfOrg = acctIdsMapOfTable.get(createorgId);
            if (acctIdsMapOfOrg == null) {
                acctIdsMapOfOrg = new HashMap<>();
                acctIdsMapOfTable.put(createorgId, acctIdsMapOfOrg);
            }
            acctIdsMapOfOrg.put(longnumber, acct);
        }

        return acctIdsMap;
    }

    /**
     * 不能修改科目表和科目类型
     *
     * @param account
     * @param accountDB
     * @return
     */
    private String checkTableTypeChange(DynamicObject account, DynamicObject accountDB) {

        // 不能修改科目表
        long tableId = account.getLong("accounttable_id");
        // An edited record's table and type must match the stored copy exactly.
        long tableIdDB = accountDB.getLong("accounttable_id");
        if (tableId != tableIdDB) {
            return ResManager.loadKDString("不能修改科目表。", "AccountViewSaveValidator_75", "fi-bd-opplugin", new Object[0]);
        }
        long typeId = account.getLong("accounttype_id");
        long typeIdDB = accountDB.getLong("accounttype_id");
        if (typeId != typeIdDB) {
            return ResManager.loadKDString("不能修改科目类型。", "AccountViewSaveValidator_76", "fi-bd-opplugin", new Object[0]);
        }
        return "";
    }

    /**
     * 获取科目的数据库数据，缓存中没有或科目不是最新版本时从数据库加载
     *
     * @param account
     * @param acctIdsMap 科目表 -> 创建组织 -> 长编码 -> 科目
     * @return
     */
    private DynamicObject getAcctInDB(DynamicObject account, Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap) {
        // Looks up the stored copy in the map from getPrepareData by table, creating org and long
        // number. That map holds only latest versions, so a miss, or a record whose end date
        // differs from AccountVersionUtil.getEndDate(), falls back to loading the record by id.
        long createorgId = account.getLong("createorg_id");
        String longnumber = account.getString("longnumber");
        long accounttableId = account.getLong("accounttable_id");
        DynamicObject acctInDB = null;
        Map<Long, Map<String, DynamicObject>> acctIdsMapOfTable = acctIdsMap.get(accounttableId);
        if (acctIdsMapOfTable != null) {
            Map<String, DynamicObject> acctIdsMapOfOrg = acctIdsMapOfTable.get(createorgId);
            if (acctIdsMapOfOrg != null) {
                acctInDB = acctIdsMapOfOrg.get(longnumber);
            }
        }
        if (acctInDB == null || account.getDate("enddate").compareTo(AccountVersionUtil.getEndDate()) != 0) {
            acctInDB = BusinessDataServiceHelper.loadSingle(account.get("id"), "bd_accountview");
        }
        return acctInDB;
    }

    /**
     * 上级组织对应科目勾选的属性，下级科目不允许取消勾选；上级组织对应科目的录入方向为控制时，下级科目不允许改为不控制
     *
     * @param useorgId
     * @param account
     * @param acctInDB
     * @return
     */
    private String checkPorgProperties(long useorgId, DynamicObject account, DynamicObject acctInDB, Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap, Map<Long, List<Long>> orgMap) {
        // Compares the record with every superior-org copy of its number that another org created.
        // For each flag in fieldKeys changed in this edit, clearing a flag the superior copy has
        // set is reported. Separately, and whether or not it changed, a "nocontrol" entry
        // direction is reported when the superior copy's direction is anything else. All messages
        // are collected, flag messages first, and returned together.
        AccountOpContext ctx = AccountOpContext.getContext();
        Long porgId = ctx.getOrgPorgs().get(account.getLong("useorg_id"));
        Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableOrgPAccts = AccountOpContext.getContext().getTableOrgPAccts();
        Map<Long, Map<String, Set<DynamicObject>>> orgPaccts = tableOrgPAccts.get(account.getLong("accounttable_id"));
        Map<String, Set<DynamicObject>> allpaccts = orgPaccts.get(porgId);
        Set<DynamicObject> paccts = allpaccts.get(account.getString("number"));
        StringBuilder result1 = new StringBuilder();
        StringBuilder result2 = new StringBuilder();

        for (DynamicObject pacct : paccts) {
            if (useorgId != pacct.getLong("createorg_id")) {
                for (int i = 0; i < fieldKeys.length; i++) {
                    boolean field = account.getBoolean(fieldKeys[i]);
                    boolean dbField = acctInDB.getBoolean(fieldKeys[i]);
                    boolean pField = pacct.getBoolean(fieldKeys[i]);
                    if (field != dbField) {
                        if (pField) {
                            if (!field) {
                                result1.append(String.format(
                                        ResManager.loadKDString("当上级组织%1$s的%2$s科目的%3$s属性勾选时，下级科目不允许取消勾选。",
                                                "AccountViewSaveValidator_77", "fi-bd-opplugin", new Object[0]),
                                        ctx.getOrgNum(porgId.longValue()), pacct.getString("number"), fieldNames[i]));
                                // Each flag message ends with a newline; direction messages are
                                // appended without separators.
                                result1.append("\n");
                            }
                        }
                    }
                }
                String accrualdirection = account.getString("accrualdirection");
                String subaccrualdirection = pacct.getString("accrualdirection");
                if (!("nocontrol".equals(subaccrualdirection))) {
                    if ("nocontrol".equals(accrualdirection)) {
                        result2.append(String.format(
                                ResManager.loadKDString("当上级组织%1$s的%2$s科目的录入方向为控制时，下级科目不允许改为不控制。",
                                        "AccountViewSaveValidator_114", "fi-bd-opplugin", new Object[0]),
                                ctx.getOrgNum(porgId.longValue()), pacct.getString("number")));
                    }
                }
            }
        }
        result1.append(result2);
        return result1.length() == 0 ? "" : result1.toString();
    }

    /**
     * 新勾选的属性，下级组织对应科目未勾选时不允许勾选
     *
     * @param account
     * @param acctInDB
     * @return
     */
    private String checkChildorgProperties(DynamicObject account, DynamicObject acctInDB, Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap,
            Map<Long, List<Long>> orgMap) {
        // Compares the record with copies of its number in subordinate orgs, taken from the
        // context by table and use org. A flag newly set in this edit, meaning off in the stored
        // copy, is reported for every subordinate copy that has it off. All messages are joined
        // into one result.
        AccountOpContext ctx = AccountOpContext.getContext();

        // 当前科目对应的下级组织科目
        Map<String, Set<DynamicObject>> allSubAccts =
                ctx.getTableOrgSubAccts().get(account.getLong("accounttable_id")).get(account.getLong("useorg_id"));
        StringBuilder result = new StringBuilder();
        for (DynamicObject subAcct : allSubAccts.get(account.getString("number"))) {
            for (int i = 0; i < fieldKeys.length; i++) {
                boolean field = account.getBoolean(fieldKeys[i]);
                boolean dbField = acctInDB.getBoolean(fieldKeys[i]);
                if (field && !dbField && !subAcct.getBoolean(fieldKeys[i])) {
                    result.append(String.format(
                            ResManager.loadKDString("组织%1$s的%2$s科目的%3$s属性未勾选时，该科目不可以勾选。\n",
                                    "AccountViewSaveValidator_115", "fi-bd-opplugin", new Object[0]),
                            ctx.getOrgNumAndName(subAcct.getLong("createorg_id")), subAcct.getString("number"), fieldNames[i]));
                }
            }
        }
        return result.length() == 0 ? "" : result.toString();
    }

    /**
     * Compares the record with the latest versions in its table that share its number, or that lie
     * below its long number at another level. For the root org, every such account is checked
     * directly. Otherwise the orgs the record is assigned to are resolved once per use org into
     * subOrgMap, and each org is queried through its base-data filter. The first failure from
     * checkItems or checkCurrency is returned.
     */
    private String checkSubAccts(DynamicObject account, long useorgId, Map<Long, List<Object>> subOrgMap, Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap) {

        boolean isAddAllAssgrps = getOption().containsVariable("isAddAllAssgrps");

        QFilter qtable = new QFilter("accounttable", "=", account.get("accounttable_id"));

        QFilter qnumber = new QFilter("number", "=", account.get("number"));
        // In an SQL like pattern "_" matches exactly one character, so the long number plus "_%"
        // requires at least one more character after it.
        QFilter qlongnumber = new QFilter("longnumber", "like", account.getString("longnumber") + "_%").and(new QFilter("level", "!=", account.get("level")));
        QFilter qall = qnumber.or(qlongnumber);
        QFilter qdate = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        // The root org id from OrgUnitServiceHelper selects the unfiltered path, which checks
        // every org's accounts at once with subOrgId 0.
        if (useorgId == OrgUnitServiceHelper.getRootOrgId()) {
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qtable, qall, qdate}, null, -1);

            DynamicObject[] curSubAccts = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
            for (DynamicObject subAcct : curSubAccts) {

                String checkResult = checkItems(subAcct, useorgId, account, 0, ITEMCHECK_SUB, 0, isAddAllAssgrps);
                if (!StringUtils.isEmpty(checkResult)) {
                    return checkResult;
                }
                checkResult = checkCurrency(subAcct, useorgId, account, 0);
                if (!StringUtils.isEmpty(checkResult)) {
                    return checkResult;
                }
            }
        } else {
            String ctrlstrategy = account.getString("ctrlstrategy");

            List<Object> subOrgIds = subOrgMap.get(useorgId);
            // Assigned sub-org ids are computed once per use org and reused through subOrgMap.
            if (subOrgIds == null) {
                subOrgIds = AccountVersionUtil.getObjAssignSubOrgIds(account.getPkValue(), useorgId, ctrlstrategy,
                        useorgId == account.getLong("createorg_id"), true);
                subOrgMap.put(useorgId, subOrgIds);
            }
            for (Object subOrgId : subOrgIds) {
                QFilter qids = AccountUtils.getBaseDataFilter(Long.parseLong(String.valueOf(subOrgId)));
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qids, qtable, qall, qdate}, null, -1);
                DynamicObject[] curSubAccts = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
                for (DynamicObject subAcct : curSubAccts) {
                    String checkResult = checkItems(subAcct, useorgId, account, Long.parseLong(String.valueOf(subOrgId)), ITEMCHECK_SUB,
                            Long.parseLong(String.valueOf(subOrgId)), isAddAllAssgrps);
                    if (!StringUtils.isEmpty(checkResult)) {
                        return checkResult;
                    }

                    checkResult = checkCurrency(subAcct, useorgId, account, Long.parseLong(String.valueOf(subOrgId)));
                    if (!StringUtils.isEmpty(checkResult)) {
                        return checkResult;
                    }

                }
            }
        }
        return "";
    }

    /**
     * Returns "" for the record itself in its creating org, and for the same number when the use
     * org equals subOrgId. Otherwise the rank of the upper account's currency mode in
     * Account.getCurtypevals() must be at least the lower account's. When both use "descurrency",
     * every lower currency id must also appear in the upper list.
     */
    private String checkCurrency(DynamicObject subAcct, long useorgId, DynamicObject account, long subOrgId) {

        // 检验当前组织：同一科目不处理
        if (useorgId == account.getLong("createorg_id") && (subAcct.getLong("id") == account.getLong("id"))) {
            return "";
        }

        // 检验对应下级组织：编码一样不处理
        else if ((useorgId == subOrgId) && (subAcct.getString("number").equals(account.get("number")))) {
            return "";
        }

        String acctcurrency = account.getString("acctcurrency");
        String subacctcurrency = subAcct.getString("acctcurrency");
        // 上级的币别核算类型应包含下级
        if (account.getLong("id") != subAcct.getLong("id")) {
            // A lower rank for the upper account's mode fails; equal ranks pass.
            if (Account.getCurtypevals().get(acctcurrency) < Account.getCurtypevals().get(subacctcurrency)) {
                return ResManager.loadKDString("上级组织和上级科目的币别核算类型应该包含下级组织和下级科目。", "AccountViewSaveValidator_99", "fi-bd-opplugin",
                        new Object[0]);
            }
        }

        // 都为指定币别时，上级的指定币别应包含下级的指定币别
        if ("descurrency".equals(acctcurrency) && "descurrency".equals(subacctcurrency)) {
            List<Long> acctcurIds = BDUtil.getKeyFieldIdsInEntry(account.getDynamicObjectCollection("currencyentry"), "currency");
            List<Long> subacctcurIds =
                    BDUtil.getKeyFieldIdsInEntry(subAcct.getDynamicObjectCollection("currencyentry"), "currency");

            for (Long subCurId : subacctcurIds) {
                if (!acctcurIds.contains(subCurId)) {
                    return ResManager.loadKDString("上级组织和上级科目核算的币别种类应该大于等于下级组织和下级科目指定的核算币别种类。",
                            "AccountViewSaveValidator_156", "fi-bd-opplugin", new Object[0]);
                }
            }

        }

        return "";
    }

    /**
     * Compares the dimensions of a lower account (first argument) with those of an upper one
     * (third argument). It returns a message naming the failing number and org, or "". Self
     * matches are skipped as in checkCurrency. A dimension reported by
     * AccountSaveParam.isAssistItemAdd fails unless isAddAllAssgrps is set. Then, for each
     * dimension on both sides, a flag set above but not below fails.
     */
    private String checkItems(DynamicObject subAcct, long useorgId, DynamicObject account, long subOrgId, String checkdirection, long acctorgId,
                              boolean isAddAllAssgrps) {
        String result = "";
        // 检验当前组织：同一科目不处理
        if (useorgId == account.getLong("createorg_id") && (subAcct.getLong("id") == account.getLong("id"))) {
            return result;
        }

        // 检验对应组织：编码一样不处理
        else if ((useorgId == subOrgId) && (subAcct.getString("number").equals(account.get("number")))) {
            return result;
        }
        if (((Boolean)AccountSaveParam.isAssistItemAdd(subAcct, account).item1) && !isAddAllAssgrps) {
            // isAssistItemAdd runs a second time to read the dimension object named in the
            // message.
            DynamicObject assp = (DynamicObject)AccountSaveParam.isAssistItemAdd(subAcct, account).item2;
            String title = assp.getString("name") + "";
            if (checkdirection.equals(ITEMCHECK_SUB)) {
                result = String.format(ResManager.loadKDString(
                        "非明细科目增加核算维度'%s'时，需要下级科目和下级组织同一科目都增加上该核算维度，请检查下级科目或者下级组织的是否有该维度。",
                        "AccountViewSaveValidator_151", "fi-bd-opplugin", new Object[0]), title);
            } else {
                result = String.format(ResManager.loadKDString(
                        "当前科目的核算维度，应该包含上级科目和上级组织的核算维度。上级组织同一科目有'%s'核算维度，当前组织科目也必须包含该维度。",
                        "AccountViewSaveValidator_166", "fi-bd-opplugin", new Object[0]), title);
            }
        }

        Map<Long, Map<String, Object>> itemInfos = getEntryItemInfos(account);
        Map<Long, Map<String, Object>> subAcctitemInfos = getEntryItemInfos(subAcct);

        // 比较同一核算维度的必录、明细、往来核算属性
        for (Map.Entry<Long, Map<String, Object>> entry : subAcctitemInfos.entrySet()) {
            long itemid = entry.getKey();
            Map<String, Object> subItemInfo = entry.getValue();
            Map<String, Object> itemInfo = itemInfos.get(itemid);
            if (itemInfo != null) {
                // break leaves only the field loop, so later dimensions are still compared. A
                // later mismatch overwrites the message, including the added-dimension one, so the
                // result names the last mismatching dimension in map order.
                for (String field : entryFields) {
                    if (!((Boolean)subItemInfo.get(field)) && ((Boolean)itemInfo.get(field))) {
                        String title = subItemInfo.get("itemname") + "(" + subItemInfo.get("itemnum") + ")";
                        if (field.equals("isrequire")) {
                            result = checkdirection.equals(ITEMCHECK_SUB)
                                    ? String.format(ResManager.loadKDString(
                                            "下级组织和下级科目的%s核算维度设置为非必录时，上级组织和上级科目不能改为必录。",
                                            "AccountViewSaveValidator_80", "fi-bd-opplugin", new Object[0]), title)
                                    : String.format(ResManager.loadKDString(
                                            "上级组织和上级科目的%s核算维度设置为必录时，下级组织和下级科目不能改为非必录。",
                                            "AccountViewSaveValidator_101", "fi-bd-opplugin", new Object[0]), title);
                            break;
                        } else if (field.equals("isdetail")) {
                            result = checkdirection.equals(ITEMCHECK_SUB)
                                    ? String.format(ResManager.loadKDString(
                                            "下级组织和下级科目的%s核算维度设置为非明细时，上级组织和上级科目不能改为明细。",
                                            "AccountViewSaveValidator_167", "fi-bd-opplugin", new Object[0]), title)
                                    : String.format(ResManager.loadKDString(
                                            "上级组织和上级科目的%s核算维度设置为明细时，下级组织和下级科目不能改为非明细。",
                                            "AccountViewSaveValidator_102", "fi-bd-opplugin", new Object[0]), title);
                            break;
                        } else if (field.equals("enaccheck")) {
                            result = checkdirection.equals(ITEMCHECK_SUB)
                                    ? String.format(ResManager.loadKDString(
                                            "下级组织和下级科目的%s核算维度设置为非往来时，上级组织和上级科目不能改为往来。",
                                            "AccountViewSaveValidator_168", "fi-bd-opplugin", new Object[0]), title)
                                    : String.format(ResManager.loadKDString(
                                            "上级组织和上级科目的%s核算维度设置为往来时，下级组织和下级科目不能改为非往来。",
                                            "AccountViewSaveValidator_103", "fi-bd-opplugin", new Object[0]), title);
                            break;
                        }
                    }
                }
            }
        }

        // The suffix names the first argument for SUB and the third for PAR. The org comes from
        // that account's org field when acctorgId is 0, and from the context otherwise.
        if (result.length() != 0) {
            result += checkdirection.equals(ITEMCHECK_SUB)
                    ? String.format(ResManager.loadKDString("检验失败的科目编码：%1$s，组织是：%2$s",
                            "AccountViewSaveValidator_105", "fi-bd-opplugin", new Object[0]), subAcct.getString("number"),
                            acctorgId == 0 ? subAcct.getDynamicObject("org").getString("number")
                                    : AccountOpContext.getContext().getOrgNum(acctorgId))
                    : String.format(ResManager.loadKDString("检验失败的科目编码：%1$s，组织是：%2$s",
                            "AccountViewSaveValidator_105", "fi-bd-opplugin", new Object[0]), account.getString("number"),
                            acctorgId == 0 ? account.getDynamicObject("org").getString("number")
                                    : AccountOpContext.getContext().getOrgNum(acctorgId));
        }

        return result;
    }

    /**
     * 校验当前科目与上级组织对应科目的核算维度
     *
     * @param account
     * @param useorgId
     * @return
     */
    private String checkParentAccts(DynamicObject account, long useorgId) {

        // Compares the edited record, as the lower side, with every superior-org copy of its
        // number using PAR wording. It passes the superior org id for the message suffix and
        // returns the first failure.
        boolean isAddAllAssgrps = getOption().containsVariable("isAddAllAssgrps");
        Set<Long> pitems = new HashSet<>();
        DynamicObject parentAcctCurOrg = account.getDynamicObject("parent");
        if (parentAcctCurOrg != null) {
            pitems.addAll(BDUtil.getKeyFieldIdsInEntry(parentAcctCurOrg.getDynamicObjectCollection("checkitementry"), "asstactitem"));
        }
        // 上级组织对应科目
        Set<DynamicObject> pacctsPorgs = AccountOpContext.getContext().getTableOrgPAccts().get(account.getLong("accounttable_id"))
                .get(AccountOpContext.getContext().getOrgPorgs().get(account.getLong("useorg_id"))).get(account.getString("number"));
        for (DynamicObject pacct : pacctsPorgs) {
            String checkResult =
                    checkItems(account, useorgId, pacct, 0, ITEMCHECK_PAR, AccountOpContext.getContext().getOrgPorgs().get(account.getLong("useorg_id")),
                            isAddAllAssgrps);
            if (!StringUtils.isEmpty(checkResult)) {
                return checkResult;
            }
        }
        return "";
    }

    /**
     * 编辑科目时，现金类属性、核算维度、方向、往来通知变化的业务发生校验
     *
     * @param account
     * @param acctInDB
     * @param useorgId
     * @return
     */
    private String checkLeafAcctOfBizUnitBussinessHappen(DynamicObject account, DynamicObject acctInDB, long useorgId) {
        // Acts only when a cash flag changed, a dimension row was removed or had its contact flag
        // changed, a dimension was added, the dc value changed, or the notice flag was turned off;
        // otherwise it returns "". Cash changes are limited to leaf, unassigned records edited in
        // their creating org, and the cash flags must match the parent's. Leaf records with
        // business refuse cash changes and, outside versioning, dimension changes.
        boolean isLeaf = account.getBoolean("isleaf");
        boolean isversion = getOption().containsVariable("isversion");

        long accountId = (long)account.getPkValue();

        boolean iscash = account.getBoolean("iscash"); // 现金科目
        boolean isbank = account.getBoolean("isbank"); // 银行科目
        boolean iscashequivalent = account.getBoolean("iscashequivalent"); // 现金等价物

        boolean DBiscash = acctInDB.getBoolean("iscash");
        boolean DBisbank = acctInDB.getBoolean("isbank");
        boolean DBiscashequivalent = acctInDB.getBoolean("iscashequivalent");

        String dc = account.getString("dc");
        String dcInDb = acctInDB.getString("dc");

        boolean acnotice = account.getBoolean("acnotice");
        boolean DBacnotice = acctInDB.getBoolean("acnotice");

        boolean isCashRelateChange = isCashRelateChange(iscash, DBiscash, isbank, DBisbank, iscashequivalent, DBiscashequivalent);
        boolean isAssisItemChange = isAssistItemChange(acctInDB, account, false);
        boolean isAssistItemAdd = (Boolean)AccountSaveParam.isAssistItemAdd(acctInDB, account).item1;

        // 相关属性都没有变化时不校验
        if (!(isCashRelateChange || isAssisItemChange || isAssistItemAdd || !dc.equals(dcInDb) || (acnotice == false && DBacnotice == true))) {
            return "";
        }

        if (isCashRelateChange) {
            if (!isLeaf) {
                return ResManager.loadKDString("该科目为非明细科目，暂不支持更改指定科目属性：现金科目，银行科目，现金等价物。", "AccountviewEdit_11",
                        "fi-bd-formplugin", new Object[]{});
            } else {
                // Any use-org assignment of this leaf blocks a cash-flag change.
                if (!AccountVersionUtil.getAssignAcctUseOrgId(accountId).isEmpty()) {
                    return ResManager.loadKDString("该科目已存在分配关系，不能更改指定科目属性：现金科目，银行科目，现金等价物，请先执行反分配。",
                            "AccountviewEdit_10", "fi-bd-formplugin", new Object[]{});
                }
            }
        }
        // A record edited outside its creating org may not change its cash flags at all.
        if ((useorgId != acctInDB.getLong("createorg_id"))) { // 当前使用组织不是创建组织
            if (isCashRelateChange) {
                // 受管控的组织不能修改现金类属性
                return ResManager.loadKDString("受管控的组织不能修改现金类属性。", "AccountViewSaveValidator_82", "fi-bd-opplugin", new Object[0]);
            }
        }
        // Compared with the parent's current values rather than the stored copy, so a child's cash
        // flags must equal its parent's whenever this check is reached.
        DynamicObject parent = account.getDynamicObject("parent");
        // 下级科目的现金类属性要与上级科目一致
        if (parent != null) {
            boolean parentiscash = parent.getBoolean("iscash"); // 现金科目
            boolean parentisbank = parent.getBoolean("isbank"); // 银行科目
            boolean parentiscashequivalent = parent.getBoolean("iscashequivalent"); // 现金等价物
            boolean ischange = isCashRelateChange(iscash, parentiscash, isbank, parentisbank, iscashequivalent, parentiscashequivalent);
            if (ischange) {
                return ResManager.loadKDString("下级科目不能修改现金类属性。", "AccountViewSaveValidator_83", "fi-bd-opplugin", new Object[0]);
            }
        }

        if (isLeaf) {
            // 当前组织及下级组织该科目是否有业务发生
            long accMasterId = account.getLong("masterid");
            // A null date means business in any period of the use org's domain counts.
            if (BizHappenUtils.existsOnOrgDomain(accMasterId, useorgId, null)) {
                if (isCashRelateChange) {
                    return ResManager.loadKDString("当前科目有业务发生，暂不支持更改指定科目属性：现金科目，银行科目，现金等价物。",
                            "AccountViewSaveValidator_85", "fi-bd-opplugin", new Object[0]);
                }
                if ((isAssisItemChange || isAssistItemAdd) && !isversion) {
                    return ResManager.loadKDString("当前科目有业务发生，请通过版本化来增加、删除核算维度或者修改往来属性。",
                            "AccountViewSaveValidator_86", "fi-bd-opplugin", new Object[0]);
                }
            }
        } else {
            // 非明细科目：查询当前组织及下级组织的下级明细科目是否有业务发生
            if (isCashRelateChange || (acnotice == true && DBacnotice == false && !isversion)) {
                QFilter accFilter = new QFilter("accounttable", "=", account.get("accounttable_id"))
                        .and("number", "like", account.getString("number") + "%").and("isleaf", "=", Boolean.TRUE);
                long queryAccIdTick = System.currentTimeMillis();
                Collection<Long> childrenOrgIds =
                        BDUtil.buildSubTreeByOrgId(Optional.of(useorgId)).collect(BiTreeNode::getId);
                Set<Long> acctIds = AccountVersionUtil.queryAllAccIdsByUseOrgs(childrenOrgIds, true, accFilter);

                LOGGER.info("account_view_save query acc id cost:" + (System.currentTimeMillis() - queryAccIdTick));

                // If there are no leaf accounts, or none with business in the use org's domain,
                // the change is allowed.
                if (acctIds.isEmpty()) {
                    return "";
                }
                if (!BizHappenUtils.batchExistsOnOrgDomain(acctIds, useorgId)) {
                    return "";
                }
                if (isCashRelateChange) {
                    return ResManager
                            .loadKDString("当前科目的下级科目有业务发生，暂不支持更改指定科目属性：现金科目，银行科目，现金等价物。",
                                    "AccountViewSaveValidator_87", "fi-bd-opplugin", new Object[0]);
                }
            }
        }
        return "";
    }

    /**
     * True when any of the three flags differs between the two sides. It is also used to compare a
     * record with its parent.
     */
    private boolean isCashRelateChange(boolean iscash, boolean DBiscash, boolean isbank, boolean DBisbank, boolean iscashequivalent,
            boolean DBiscashequivalent) {
        return iscash != DBiscash || isbank != DBisbank || iscashequivalent != DBiscashequivalent;
    }

    /**
     * Maps each non-empty dimension id to its three entry flags plus its number and name. Empty
     * rows are skipped, and a repeated dimension keeps its last row.
     */
    private Map<Long, Map<String, Object>> getEntryItemInfos(DynamicObject account) {
        DynamicObjectCollection itemEntry = account.getDynamicObjectCollection("checkitementry");
        Map<Long, Map<String, Object>> infos = new HashMap<>();
        for (DynamicObject entryRow : itemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(3);
            for (String field : entryFields) {
                info.put(field, entryRow.getBoolean(field));
            }
            info.put("itemnum", item.getString("number"));
            info.put("itemname", item.getString("name"));
            infos.put(item.getLong("id"), info);
        }
        return infos;
    }

    /**
     * Takes the baseline first and the current record second. It returns the number of the first
     * dimension, in hash-map order, that is required in the baseline and present but not required
     * in the current record, paired with true. Dimensions missing from the current record are
     * ignored, and (null, false) is returned when none match.
     */
    private Tuple<String, Boolean> getAssistItemRequireChange(DynamicObject acctInDB, DynamicObject account) {
        DynamicObjectCollection itemEntry = account.getDynamicObjectCollection("checkitementry");
        DynamicObjectCollection DBitemEntry = acctInDB.getDynamicObjectCollection("checkitementry");
        Map<Object, DynamicObject> DBitemMap = new HashMap<>();
        for (DynamicObject entryRow : DBitemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            DBitemMap.put(item.getPkValue(), entryRow);
        }
        Map<Object, DynamicObject> itemMap = new HashMap<>();
        for (DynamicObject entryRow : itemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            itemMap.put(item.getPkValue(), entryRow);
        }

        for (Map.Entry<Object, DynamicObject> entry : DBitemMap.entrySet()) {
            Object DBitemId = entry.getKey();
            DynamicObject DBentryRow = entry.getValue();
            DynamicObject entryRow = itemMap.get(DBitemId);
            if (entryRow == null) {
                continue;
            }
            // Only isrequire is acted on inside the entry-field loop.
            for (String field : entryFields) {
                if (field.equals("isrequire")) {
                    boolean DBValue = DBentryRow.getBoolean(field);
                    boolean value = entryRow.getBoolean(field);
                    if (DBValue && !value) {
                        return new Tuple<>(entryRow.getDynamicObject("asstactitem").getString("number"), true);
                    }
                }
            }
        }
        return new Tuple<>(null, false);
    }

    /**
     * True when disableModifyAssitRow judges any non-empty baseline dimension row changed.
     * Dimensions that exist only in the current record are not seen here, so some callers pair it
     * with AccountSaveParam.isAssistItemAdd.
     */
    private boolean isAssistItemChange(DynamicObject acctInDB, DynamicObject account, boolean isAllowableDeleteAssist) {
        DynamicObjectCollection itemEntry = account.getDynamicObjectCollection("checkitementry");
        DynamicObjectCollection DBitemEntry = acctInDB.getDynamicObjectCollection("checkitementry");
        Map<Object, DynamicObject> DBitemMap = new HashMap<>();
        for (DynamicObject entryRow : DBitemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            DBitemMap.put(item.getPkValue(), entryRow);
        }
        Map<Object, DynamicObject> itemMap = new HashMap<>();
        for (DynamicObject entryRow : itemEntry) {
            DynamicObject item = entryRow.getDynamicObject("asstactitem");
            if (item == null) {
                continue;
            }
            itemMap.put(item.getPkValue(), entryRow);
        }

        for (Map.Entry<Object, DynamicObject> entry : DBitemMap.entrySet()) {
            Object DBitemId = entry.getKey();
            DynamicObject DBentryRow = entry.getValue();
            DynamicObject entryRow = itemMap.get(DBitemId);

            if (disableModifyAssitRow(isAllowableDeleteAssist, DBentryRow, entryRow)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: with deletion allowed, a removed row whose stored contact flag is off is not a
     * change. A removed row with the flag on is a change, and so is a kept row whose flag flipped.
     */
    private boolean disableModifyAssitRow(boolean isAllowableDeleteAssist, DynamicObject DBentryRow, DynamicObject entryRow) {
        // 核算维度行被删除：不允许删除时视为变化，允许删除时只有往来核算行的删除视为变化；未删除时比较往来核算属性
        if (entryRow == null && !isAllowableDeleteAssist) {
            return true;
        } else if (entryRow == null) {
            return DBentryRow.getBoolean("enaccheck");
        } else {
            boolean DBValue = DBentryRow.getBoolean("enaccheck");
            boolean value = entryRow.getBoolean("enaccheck");
            if (DBValue != value) {
                return true;
            }
        }

        return false;
    }

}
