/*
 * Checks whether a changed account still meets the control rules between related accounts. It
 * compares the account with its parent and its children in one organization, with the same-number
 * account in the first superior organization, and with accounts in descendant organizations. The
 * public checkAccountControl overloads find a parent account if one is needed and then call the
 * eight-argument overload. That overload resets a per-thread set of already compared account/org
 * pairs, runs checkSpecificAccountControl for the operating org, and can repeat it for other orgs
 * the account is assigned to. Each comparison turns both accounts into property maps with
 * getAccountProp and passes them to validateAccountControlRelation, whose joined messages become a
 * Result that buildCheckResultTip can wrap for display.
 */
package kd.fi.bd.util;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p> 本工具类用于检查科目变更后，相关的上下级科目管控是否满足
 */
public class AccountVersionControlChecker {

    /**
     * Key under which the per-thread set of compared pairs is stored in ThreadCache. The
     * eight-argument checkAccountControl puts a fresh set here before any check runs, and
     * isChecked and addToCheckedList cast and use that set, so they depend on that put having
     * happened on the same thread.
     */
    private static final String CACHE_KEY_CHECKED_ACC_PAIR = AccountVersionControlChecker.class.getName() + "/checkedAccPairs";

    private static Log logger = LogFactory.getLog(AccountVersionControlChecker.class);

    /**
     * Comma-separated field list used for every account load here, including the dotted entry
     * subfields needed to compare currencies and assist dimensions. getAccountProp reads fields
     * from this list.
     */
    private static final String USED_PROPS = String.join(",", Arrays.asList(
            "id", "number", "name", "accounttable", "accrualdirection", "orgcontrollevel", "isallowca", "ismanual", "createorg", "iscash",
            "isbank", "iscashequivalent", "acnotice", "ischangecurrency", "isqty", "acctcurrency", "currencyentry", "currencyentry.currency", "dc",
            //核算项目维度必须字段
            "asstactitem", "checkitementry.isrequire", "checkitementry.isdetail", "checkitementry.enaccheck", "asstactitem.flexfield"
    ));

    /**
     * Bit flags that select which checks run; callers OR the values into one int. ACC_UP=1,
     * ACC_DOWN=2, PARTENT_ORG=4, CHILD_ORG=8 and ASSGIN_ACC=16, so passing 5 runs only the
     * parent-account and superior-org checks.
     */
    public static enum CheckType {
        ACC_UP(1),
        ACC_DOWN(1 << 1),
        PARTENT_ORG(1 << 2),
        CHILD_ORG(1 << 3),
        ASSGIN_ACC(1 << 4);

        private int value;

        CheckType(int value) {
            this.value = value;
        }

        /**
         * ORs the bits of all constants together; with the five constants this gives 31.
         */
        public static int allTypes() {
            int result = 0;
            for (CheckType type : values()) {
                result |= type.value;
            }
            return result;
        }

        /**
         * True only when every bit of this constant is set in value. For 5, ACC_UP gives 5 & 1 = 1
         * and is in, while ACC_DOWN gives 5 & 2 = 0 and is out.
         */
        public boolean isIn(int value) {
            return ((value & this.value) == this.value);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Flags that select which property groups validateAccountControlRelation compares. ASSIST=1
     * covers assist dimensions and OTHERS=2 covers direction, level, flags and currency, so
     * allTypes returns 3.
     */
    public static enum AccPropType {
        //核算项目
        ASSIST(1),
        OTHERS(1 << 1);

        private int value;

        AccPropType(int value) {
            this.value = value;
        }

        public static int allTypes() {
            int result = 0;
            for (AccPropType type : values()) {
                result |= type.value;
            }
            return result;
        }

        public boolean isIn(int value) {
            return ((value & this.value) == this.value);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Outcome of a check: SUCCESS, or the stage that failed, which buildCheckResultTip turns into
     * a message template.
     */
    public static enum Status {
        SUCCESS,
        ACC_UP_FAIL,
        PARTENT_ORG_FAIL,
        CHILD_ORG_FAIL,
        ASSGIN_ACC_FAIL
    }

    /**
     * Outcome pair. On failure errMsg holds the '##'-joined rule messages followed by a tip naming
     * the related account. Result.success() leaves it null.
     */
    public static class Result {
        private Status status;
        /**
         * 如果失败, 则有该值，用于显示给界面
         */
        private String errMsg;

        public Result(Status status, String errMsg) {
            this.status = status;
            this.errMsg = errMsg;
        }

        public static Result success() {
            return new Result(Status.SUCCESS, null);
        }

        public Status getStatus() {
            return status;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }

    /**
     * retrieve specific acc used by a specific master_account
     */
    @FunctionalInterface
    public static interface RetrieveOrgAccountFunction {
        /**
         * Returns the accounts that the given orgs use for this account number and master id,
         * keyed by org id. An empty map means no org uses it.
         */
        Map<Long, DynamicObject> apply(String accNumber, long masterId, Set<Long> specificOrgIds, long processAccId);
    }

    /**
     * Finds use relations through AccountVersionUtil, bulk-loads the referenced accounts with
     * USED_PROPS, then re-keys them by org. processAccId is not read here.
     */
    public static class DefaultOrgAccountFunction implements RetrieveOrgAccountFunction {

        @Override
        public Map<Long, DynamicObject> apply(String accNumber, long masterId, Set<Long> specificOrgIds, long processAccId) {
            // Each tuple is read with item1 as the account id and item2 as the org that uses it.
            Set<Tuple<Long, Long>> accOrgUseRelations = AccountVersionUtil.listOrgUsedAccRelation(specificOrgIds, accNumber, masterId);
            if (accOrgUseRelations.isEmpty()) {
                // Returns an immutable empty map, so callers must not add entries to the result in
                // this case.
                return Collections.EMPTY_MAP;
            }
            // Collecting the ids into a set loads each account once, even when several orgs use
            // it.
            Set<Long> accIds = accOrgUseRelations.stream().map(x -> x.item1).collect(Collectors.toSet());
            Map<Long, DynamicObject> accIdMap = Arrays.stream(BusinessDataServiceHelper.load("bd_accountview", USED_PROPS,
                    new QFilter("id", "in", accIds).toArray())).collect(
                    Collectors.toMap(x -> x.getLong("id"), x -> x));

            // If two relations name the same org, the later one overwrites the earlier. An account
            // id that the load did not return maps its org to null.
            Map<Long, DynamicObject> orgIdAccMap = new HashMap<>(8);
            for (Tuple<Long, Long> relation : accOrgUseRelations) {
                long accId = relation.item1;
                long orgId = relation.item2;
                orgIdAccMap.put(orgId, accIdMap.get(accId));
            }
            return orgIdAccMap;
        }
    }

    /**
     * 过滤修订涉及的科目
     */
    public static class DelRevisionOrgAccountFunction implements RetrieveOrgAccountFunction {

        /**
         * 传递的科目不能是使用的科目
         */
        @Override
        public Map<Long, DynamicObject> apply(String accNumber, long masterId, Set<Long> specificOrgIds, long processAccId) {
            // Runs the default lookup and drops any org whose account id equals processAccId, so
            // the account being processed never counts as another org's account. For example, {org
            // 3 → acc 55, org 4 → acc 60} with processAccId 55 leaves only org 4.
            return new DefaultOrgAccountFunction().apply(accNumber, masterId, specificOrgIds, processAccId).entrySet().stream()
                    .filter(x -> processAccId != x.getValue().getLong("id"))
                    .collect(Collectors.toMap(x -> x.getKey(), y -> y.getValue()));
        }
    }

    /**
     * 检查科目控制关系
     */
    public static Result checkAccountControl(DynamicObject newAcc, long operateOrgId, boolean forceLatestVersion,
                                             long processAccId, int checkTypes, int propTypes) {

        //只需要code/value 部分的信息, 因此需要进行过滤处理
        DynamicObject parentAcc = AccountVersionUtil.getParentAcct(newAcc, operateOrgId, Optional.of(USED_PROPS), forceLatestVersion);
        // Loads the parent of newAcc for operateOrgId with USED_PROPS and wraps it in an Optional,
        // so a missing parent only switches off the ACC_UP comparison. The default lookup is used
        // for the superior org.
        return checkAccountControl(newAcc, Optional.ofNullable(parentAcc), operateOrgId,
                new DefaultOrgAccountFunction(), forceLatestVersion, processAccId, checkTypes, propTypes);
    }

    /**
     * Same as the overload above, but uses a lookup supplied by the caller, such as
     * DelRevisionOrgAccountFunction.
     */
    public static Result checkAccountControl(DynamicObject newAcc, long operateOrgId, RetrieveOrgAccountFunction accountVersionRetrieveFunc,
                                             boolean forceLatestVersion, long processAccId, int checkTypes, int propTypes) {
        DynamicObject parentAcc = AccountVersionUtil.getParentAcct(newAcc, operateOrgId, Optional.of(USED_PROPS), forceLatestVersion);
        return checkAccountControl(newAcc, Optional.ofNullable(parentAcc), operateOrgId, accountVersionRetrieveFunc,
                forceLatestVersion, processAccId, checkTypes, propTypes);
    }

    /**
     * @param newAcc        待检查科目
     * @param newAccParent  待检查科目父级科目
     * @param operateOrgId  操作目标组织ID
     * @param processAccId  当前处理科目的ID
     * @param checkTypes    校验类型
     * @param propTypes     校验属性
     */
    public static Result checkAccountControl(DynamicObject newAcc, Optional<DynamicObject> newAccParent, long operateOrgId,
                                             boolean forceLatestVersion, long processAccId, int checkTypes, int propTypes) {
        // For callers that already hold the parent; uses the default lookup.
        return checkAccountControl(newAcc, newAccParent, operateOrgId, new DefaultOrgAccountFunction(), forceLatestVersion, processAccId, checkTypes, propTypes);
    }

    /**
     * Core entry point. It resets the checked-pair cache, builds the set of orgs, checks the
     * account in the operating org and then, if enabled, in every other assigned org. It stops at
     * the first failure: a failing Result from the first pass is returned unchanged, and one from
     * the assigned-org loop is returned as ASSGIN_ACC_FAIL.
     */
    public static Result checkAccountControl(DynamicObject newAcc, Optional<DynamicObject> newAccParent, long operateOrgId,
                                             RetrieveOrgAccountFunction accountVersionRetrieveFunc, boolean forceLatestVersion, long processAccId, int checkTypes,
                                             int propTypes) {
        long tick = System.currentTimeMillis();

        // A fresh set on every call means pairs compared in an earlier call on the same thread are
        // compared again. Within this call, both passes share the set.
        ThreadCache.put(CACHE_KEY_CHECKED_ACC_PAIR, new HashSet<>(8));
        Set<Long> assignRawChildOrgIds = AccountVersionUtil.queryAssignedRawOrgIds(processAccId);
        Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(operateOrgId, false);

        // Keeps only the assigned orgs that are descendants of operateOrgId. For example, assigned
        // {3,7,9} and descendants {7,9,12} leave {7,9}.
        assignRawChildOrgIds.retainAll(childOrgIds);
        //add目标组织ID
        assignRawChildOrgIds.add(operateOrgId);
        logger.info(String.format("checkAccountControl assignRawChildOrgIds=%s", String.join(",", assignRawChildOrgIds.stream().map(x -> String.valueOf(x)).collect(Collectors.toSet()))));

        Result curAccCheckResult = checkSpecificAccountControl(newAcc, newAccParent, operateOrgId, accountVersionRetrieveFunc, forceLatestVersion, processAccId,
                assignRawChildOrgIds, checkTypes, propTypes);
        // Returns at the first failure. The timing log below is written only when the check
        // succeeds.
        if (Status.SUCCESS != curAccCheckResult.status) {
            return curAccCheckResult;
        }
        logger.info(String.format("checkAccountControl costcurAccCheckResult: %s on operateAcc:[%s][Org:%s], processAccId: %s",
                System.currentTimeMillis() - tick, newAcc.getString("number"), operateOrgId, processAccId));
        tick = System.currentTimeMillis();
        //校验所有相关的分配科目
        Boolean accversionCtrolcheck = Boolean.valueOf(System.getProperty("fi.bd.accversion.ctrolcheck.assignaccount", "false"));
        // The assigned-org pass runs only when all three conditions hold: the system property
        // fi.bd.accversion.ctrolcheck.assignaccount is "true" (it defaults to false), newAcc's own
        // id equals processAccId (a different id is treated as a deletion), and the ASSGIN_ACC bit
        // is set in checkTypes.
        boolean isDelOperation = newAcc.getLong("id") != processAccId;
        if (!isDelOperation && accversionCtrolcheck && CheckType.ASSGIN_ACC.isIn(checkTypes)) {
            for (Long orgId : assignRawChildOrgIds) {
                // The operating org was already checked above.
                if (operateOrgId == orgId) {
                    continue;
                }
                // Each assigned org can have its own parent for newAcc, so the parent is looked up
                // per org. Pairs already compared in the first pass are skipped through the shared
                // cache.
                DynamicObject parentAcc = AccountVersionUtil.getParentAcct(newAcc, orgId, Optional.of(USED_PROPS), forceLatestVersion);
                Result assignAccCheckResult = checkSpecificAccountControl(newAcc, Optional.ofNullable(parentAcc), orgId, accountVersionRetrieveFunc,
                        forceLatestVersion, processAccId, assignRawChildOrgIds, checkTypes, propTypes);
                if (Status.SUCCESS != assignAccCheckResult.status) {
                    // The inner status is replaced with ASSGIN_ACC_FAIL, but its message is kept.
                    return new Result(Status.ASSGIN_ACC_FAIL, assignAccCheckResult.getErrMsg());
                }
            }
        }

        // This timing covers only the assigned-org pass, because tick was reset after the first
        // check.
        logger.info(String.format("checkAccountControl cost: %s on operateAcc:[%s][Org:%s], processAccId: %s",
                System.currentTimeMillis() - tick, newAcc.getString("number"), operateOrgId, processAccId));
        return Result.success();
    }

    /**
     * 判重之后，后面就不用再去校验
     */
    private static boolean isChecked(long relativeChildAccId, long relativeChildOrgId, long relativeParentAccId, long relativeParentOrgId) {
        // The key records child account, child org, parent account and parent org in that order,
        // for example 101_org:7_55_org:3. Swapping the child and parent sides gives a different
        // key.
        String key = String.format("%s_org:%s_%s_org:%s", relativeChildAccId, relativeChildOrgId, relativeParentAccId, relativeParentOrgId);
        // Reads the set that checkAccountControl put for this thread.
        Set<String> checkAccCache = (Set<String>) ThreadCache.get(CACHE_KEY_CHECKED_ACC_PAIR);
        return checkAccCache.contains(key);
    }

    /**
     * Marks the pair as compared, using the same key layout as isChecked.
     */
    private static void addToCheckedList(long relativeChildAccId, long relativeChildOrgId, long relativeParentAccId, long relativeParentOrgId) {
        String key = String.format("%s_org:%s_%s_org:%s", relativeChildAccId, relativeChildOrgId, relativeParentAccId, relativeParentOrgId);
        Set<String> checkAccCache = (Set<String>) ThreadCache.get(CACHE_KEY_CHECKED_ACC_PAIR);
        checkAccCache.add(key);
    }


    /**
     * 执行指定科目的版本管控校验
     *
     * @param processAccId               当前处理科目的ID
     * @param assignRawChildOrgIds       校验中所有分配科目的组织列表
     * @param checkTypes                 校验类型
     * @param propTypes                  校验属性
     */
    private static Result checkSpecificAccountControl(DynamicObject specificAcc, Optional<DynamicObject> specificAccParent, long operateOrgId,
                                                      RetrieveOrgAccountFunction accountVersionRetrieveFunc, boolean forceLatestVersion, long processAccId,
                                                      Set<Long> assignRawChildOrgIds, int checkTypes, int propTypes) {

        // Throws IllegalArgumentException when no lookup function is given.
        Preconditions.checkArgument(Objects.nonNull(accountVersionRetrieveFunc));

        long currentAccId = specificAcc.getLong("id");
        // The master id and number identify the same account across orgs when the superior org's
        // account is looked up.
        long currentAccMasterId = specificAcc.getLong("masterid");
        String accNumber = specificAcc.getString("number");
        // Read here to decide below whether the cross-org checks run.
        String controlStrategy = specificAcc.getString("ctrlstrategy");

        logger.info(String.format("checkAccountControl.checkSpecificAccountControl on AccId: %s, AccMasterId: %s, Org: %s",
                currentAccId, currentAccMasterId, operateOrgId));
        // Built once and reused: this map is the child side in ACC_UP and PARTENT_ORG and the
        // super side in ACC_DOWN and CHILD_ORG.
        Map<String, Object> prop = getAccountProp(specificAcc);
        //上级版本科目与下级版本科目校验
        if (CheckType.ACC_UP.isIn(checkTypes) && specificAccParent.isPresent()) {
            Map<String, Object> parentProp = getAccountProp(specificAccParent.get());
            Optional<String> errMsg = validateAccountControlRelation(prop, parentProp, propTypes);
            if (errMsg.isPresent()) {
                DynamicObject specificParentAcc = specificAccParent.get();
                // The tip appends the parent account's number after the rule messages.
                String resultTip = errMsg.get() + String.format(ResManager
                                .loadKDString("与当前组织的'%s'科目不满足管控关系", "AccountVersionControlChecker_15", "fi-bd-opplugin", new Object[0]),
                        specificParentAcc.getString("number"));
                return new Result(Status.ACC_UP_FAIL, resultTip);
            }
        }
        // Each child account of this account in the same org is compared with this account as the
        // super side.
        if (CheckType.ACC_DOWN.isIn(checkTypes)) {
            //检查下级科目的科目控制

            DynamicObject[] childAccs = AccountVersionUtil.getChildAccts(specificAcc, operateOrgId, Optional.of(USED_PROPS), forceLatestVersion);
            for (DynamicObject childDy : childAccs) {
                //only check once!
                if (!isChecked(childDy.getLong("id"), operateOrgId, currentAccId, operateOrgId)) {
                    Map<String, Object> childProp = getAccountProp(childDy);
                    Optional<String> errMsg = validateAccountControlRelation(childProp, prop, propTypes);

                    // The pair is recorded before the result is tested, so a failing pair is also
                    // marked and is not compared again in this call.
                    addToCheckedList(childDy.getLong("id"), operateOrgId, currentAccId, operateOrgId);
                    if (errMsg.isPresent()) {
                        String resultTip = errMsg.get() + String.format(ResManager
                                        .loadKDString("与当前组织的'%s'科目不满足管控关系",
                                                "AccountVersionControlChecker_15", "fi-bd-opplugin", new Object[0]),
                                childDy.getString("number")
                        );
                        // A child failure also carries the ACC_UP_FAIL status and the same tip
                        // key, with the child's number in the tip.
                        return new Result(Status.ACC_UP_FAIL, resultTip);
                    }
                }

            }

        }
        /* 控制策略为5或6时，不做上下级组织间的科目管控校验 */
        if (!"6".equals(controlStrategy) && !"5".equals(controlStrategy)) {
            // Only the first entry from getSuperiorOrgs is compared. Its accounts for this number
            // and master come from the supplied lookup.
            if (CheckType.PARTENT_ORG.isIn(checkTypes)) {
                //校验上级组织使用的同编码科目
                List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs("10", operateOrgId);
                //取第一个上级组织
                if (!CollectionUtils.isEmpty(superiorOrgs)) {
                    long superiorOrgId = superiorOrgs.get(0);

                    // Passing processAccId lets a filtering lookup drop the account being
                    // processed.
                    Map<Long, DynamicObject> superiorOrgAccs = accountVersionRetrieveFunc.apply(accNumber, currentAccMasterId, Collections.singleton(superiorOrgId), processAccId);
                    if (!superiorOrgAccs.isEmpty()) {
                        // Throws IllegalStateException if the lookup returns more than one account
                        // for the single org.
                        Preconditions.checkState(superiorOrgAccs.size() == 1);
                        DynamicObject superAccDyn = superiorOrgAccs.values().iterator().next();
                        long superAccId = superAccDyn.getLong("id");
                        // The pair key has this account as the child and the superior org's
                        // account as the parent.
                        boolean isChecked = isChecked(currentAccId, operateOrgId, superAccId, superiorOrgId);
                        //分配给相关组织的同一科目不做校验
                        BiPredicate<Long, Long> isSameAcc = (accId, useOrgId) -> accId.longValue() == specificAcc.getLong("id")
                                && assignRawChildOrgIds.contains(useOrgId);
                        // Skipped when the superior org uses this same account id and that org is
                        // in the assigned set. For example, superAccId equal to this account's id,
                        // with superior org 3 in {3,7}, gives true.
                        boolean isSame = isSameAcc.test(superAccId, superiorOrgId);
                        logger.info(String.format("checkAccountControl.checkSpecificAccountControl on super org acc validation: curAccId: %s, opOrgId: %s, " +
                                        "superAccId: %s, superOrgId: %s: isChecked: %s, isSame: %s", currentAccId, operateOrgId, superAccId, superiorOrgId,
                                isChecked, isSame));
                        if (!isChecked && !isSame) {
                            // The superior account is reloaded by id with USED_PROPS; superAccDyn
                            // is used only for its number in the tip.
                            Map<String, Object> superiorAccProp = getAccountProp(superAccId);
                            Optional<String> errMsg = validateAccountControlRelation(prop, superiorAccProp, propTypes);
                            addToCheckedList(currentAccId, operateOrgId, superAccId, superiorOrgId);
                            if (errMsg.isPresent()) {
                                // The org is loaded only to build the failure tip, which shows
                                // name(number) next to the superior account's number.
                                DynamicObject superiorOrg = BDUtil.getOrgById(superiorOrgId);

                                String resultTip = errMsg.get() + String.format(ResManager
                                                .loadKDString("与'%1$s'组织的'%2$s'科目不满足管控关系",
                                                        "AccountVersionControlChecker_14", "fi-bd-opplugin", new Object[0]),
                                        superiorOrg.getString("name") + "("
                                                + superiorOrg
                                                .getString("number") + ")",
                                        superAccDyn.getString("number")
                                );
                                return new Result(Status.PARTENT_ORG_FAIL, resultTip);
                            }
                        }
                    }
                }
            }

            if (CheckType.CHILD_ORG.isIn(checkTypes)) {
                // Covers all descendant orgs, not only direct children.
                Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(operateOrgId, false);

                if (!childOrgIds.isEmpty()) {
                    // 查找下级组织使用的相关科目
                    Map<Long, List<DynamicObject>> childOrgAccountsMap = AccountVersionUtil.checkChildOrgAccVersion(specificAcc, childOrgIds);
                    // Accounts returned by checkChildOrgAccVersion are grouped by child org. Each
                    // one is compared with this account as the super side.
                    if (!childOrgAccountsMap.isEmpty()) {
                        for (Map.Entry<Long, List<DynamicObject>> childOrgAccEntry : childOrgAccountsMap.entrySet()) {
                            long childOrgId = childOrgAccEntry.getKey();
                            List<DynamicObject> childOrgAccList = childOrgAccEntry.getValue();

                            for (DynamicObject childOrgAcc : childOrgAccList) {
                                long childAccId = childOrgAcc.getLong("id");
                                boolean isChecked = isChecked(childAccId, childOrgId, currentAccId, operateOrgId);
                                //分配的同一科目或当前处理科目不做校验
                                BiPredicate<Long, Long> isSameAcc = (accId, useOrgId) -> accId.longValue() == specificAcc.getLong("id")
                                        && assignRawChildOrgIds.contains(useOrgId) || accId.longValue() == processAccId;
                                // Because && binds tighter than ||, the test reads (same id and
                                // assigned org) or (id equals processAccId). So an account whose
                                // id equals processAccId is skipped in any org.
                                boolean isSame = isSameAcc.test(childAccId, childOrgId);

                                logger.info(String.format("checkAccountControl.checkSpecificAccountControl on child org acc validation: " +
                                                "childAccId: %s, childOrgId: %s, currentAccId: %s, opOrgId: %s: isChecked: %s, isSame: %s",
                                        childAccId, childOrgId, currentAccId, operateOrgId, isChecked, isSame));

                                if (!isSame && !isChecked) {
                                    // Each child-org account is reloaded by id before it is
                                    // compared.
                                    Map<String, Object> childOrgAccProp = getAccountProp(childAccId);
                                    Optional<String> errMsg = validateAccountControlRelation(childOrgAccProp, prop, propTypes);
                                    addToCheckedList(childAccId, childOrgId, currentAccId, operateOrgId);
                                    if (errMsg.isPresent()) {
                                        DynamicObject childOrg = BDUtil.getOrgById(childOrgId);
                                        // The tip also puts the child account's startdate in the
                                        // period slot.
                                        String resultTip = errMsg.get() + String.format(ResManager
                                                        .loadKDString("与'%1$s'组织的'%2$s'科目在'%3$s'期间不满足管控关系",
                                                                "AccountVersionControlChecker_16", "fi-bd-opplugin", new Object[0]),
                                                childOrg.getString("name") + "("
                                                        + childOrg.getString("number") + ")",
                                                childOrgAcc.getString("number"),
                                                childOrgAcc.getString("startdate")
                                        );
                                        return new Result(Status.CHILD_ORG_FAIL, resultTip);

                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        // Reached when every selected check passed or was skipped, including when strategy 5 or 6
        // bypasses the cross-org checks.
        return Result.success();
    }

    /**
     * 校验上下级科目管控关系，返回不满足管控关系相关提示语
     */
    public static Optional<String> validateAccountControlRelation(Map<String, Object> relativeChildProp, Map<String, Object> relativeSuperProp,
                                                                  int propTypes) {
        // Every message except the direction message is prefixed with '##'. When the direction
        // rule does not fire, the result starts with '##', which still counts as non-blank.
        StringBuilder msg = new StringBuilder();
        if (AccPropType.OTHERS.isIn(propTypes)) {
            // Skipped when the super side is 'nocontrol'; otherwise the child's direction must be
            // equal to the super side's.
            if (!"nocontrol".equals(relativeSuperProp.get("accrualdirection")) && !relativeSuperProp.get("accrualdirection")
                    .equals(relativeChildProp.get("accrualdirection"))) {
                msg.append(ResManager
                        .loadKDString("上级科目录入方向为借方（贷方），下级科目不能改为贷方（借方）或不控制。", "AccountVersionControlChecker_1", "fi-bd" +
                                "-opplugin", new Object[0]));
            }

            // Both levels are stored as strings and parsed here, so a non-numeric value throws
            // NumberFormatException. A super level of 2 with a child level of 1 fires this rule.
            if (Integer.parseInt(relativeChildProp.get("orgcontrollevel").toString()) <
                    Integer.parseInt(relativeSuperProp.get("orgcontrollevel").toString())) {
                msg.append("##").append(ResManager
                        .loadKDString("上级科目控制级次必须小于等于下级科目控制级次。", "AccountVersionControlChecker_2", "fi-bd-opplugin",
                                new Object[0]));
            }

            // The flags are cast and unboxed. This rule and the next stop the child from switching
            // on a permission that the super side has off.
            if (!(Boolean) relativeSuperProp.get("isallowca") && (Boolean) relativeChildProp.get("isallowca")) {
                msg.append("##").append(ResManager
                        .loadKDString("上级科目不允许公司增加下级科目，下级科目不能改为允许。", "AccountVersionControlChecker_3", "fi-bd-opplugin",
                                new Object[0]));
            }

            if (!(Boolean) relativeSuperProp.get("ismanual") && (Boolean) relativeChildProp.get("ismanual")) {
                msg.append("##").append(ResManager
                        .loadKDString("上级科目不允许手工录入，下级科目不能改为允许。", "AccountVersionControlChecker_4", "fi-bd-opplugin",
                                new Object[0]));
            }

            // The cash, bank and cash-equivalent flags must match in both directions, unlike the
            // one-way rules around them.
            if (((Boolean) relativeSuperProp.get("iscash")).booleanValue() != ((Boolean) relativeChildProp.get("iscash")).booleanValue() ||
                    ((Boolean) relativeSuperProp.get("isbank")).booleanValue() != ((Boolean) relativeChildProp.get("isbank")).booleanValue() ||
                    ((Boolean) relativeSuperProp.get("iscashequivalent")).booleanValue() != ((Boolean) relativeChildProp.get("iscashequivalent")).booleanValue()) {
                msg.append("##").append(ResManager
                        .loadKDString("上级科目是现金科目（银行科目、现金等价物），下级科目也必须是现金科目（银行科目、现金等价物）。",
                                "AccountVersionControlChecker_5", "fi-bd-opplugin", new Object[0]));
            }

            // This rule and the next two only forbid the child from clearing a flag that is set on
            // the super side.
            if ((Boolean) relativeSuperProp.get("acnotice") && !(Boolean) relativeChildProp.get("acnotice")) {
                msg.append("##").append(ResManager
                        .loadKDString("上级科目勾选往来通知属性，下级科目不允许取消勾选。", "AccountVersionControlChecker_6", "fi" +
                                "-bd-opplugin", new Object[0]));
            }

            if ((Boolean) relativeSuperProp.get("ischangecurrency") && !(Boolean) relativeChildProp.get("ischangecurrency")) {
                msg.append("##").append(ResManager
                        .loadKDString("上级科目勾选期末调汇属性，下级科目不允许取消勾选。", "AccountVersionControlChecker_7", "fi" +
                                "-bd-opplugin", new Object[0]));
            }

            if ((Boolean) relativeSuperProp.get("isqty") && !(Boolean) relativeChildProp.get("isqty")) {
                msg.append("##").append(ResManager
                        .loadKDString("上级科目勾选数量核算属性，下级科目不允许取消勾选。", "AccountVersionControlChecker_8", "fi" +
                                "-bd-opplugin", new Object[0]));
            }

            // If the super side is 'nocurrency', the child must also be 'nocurrency'. The next
            // rule stops a child of a 'descurrency' super from becoming 'allcurrency'.
            if ("nocurrency".equals(relativeSuperProp.get("acctcurrency")) && !"nocurrency"
                    .equals(relativeChildProp.get("acctcurrency"))) {
                msg.append("##").append(ResManager
                        .loadKDString("不核算外币，上下级必须相同。", "AccountVersionControlChecker_9", "fi-bd-opplugin",
                                new Object[0]));
            }

            if ("descurrency".equals(relativeSuperProp.get("acctcurrency")) && "allcurrency"
                    .equals(relativeChildProp.get("acctcurrency"))) {
                msg.append("##").append(ResManager
                        .loadKDString("指定核算币别，则下级不能改为核算所有币别。", "AccountVersionControlChecker_10", "fi" +
                                "-bd-opplugin", new Object[0]));
            }

            // When the super side designates currencies, every child currency id must appear in
            // the super list. For example, super {1,2} with child {1,3} fires, while an empty
            // child list always passes.
            if ("descurrency".equals(relativeSuperProp.get("acctcurrency"))) {
                DynamicObjectCollection parDycol = (DynamicObjectCollection) relativeSuperProp.get("currencyentry");
                DynamicObjectCollection subDycol = (DynamicObjectCollection) relativeChildProp.get("currencyentry");

                List<Long> parList = new ArrayList<>(parDycol.size());
                List<Long> subList = new ArrayList<>(subDycol.size());
                if (parDycol != null) {
                    for (DynamicObject parDy : parDycol) {
                        parList.add(parDy.getLong("currency_id"));
                    }
                }

                if (subDycol != null) {
                    for (DynamicObject subDy : subDycol) {
                        subList.add(subDy.getLong("currency_id"));
                    }
                }
                if (!parList.containsAll(subList)) {
                    msg.append("##").append(ResManager
                            .loadKDString("指定核算币别，则上级币别必须包含下级币别。",
                                    "AccountVersionControlChecker_11", "fi-bd-opplugin", new Object[0]));
                }
            }
        }

        if (AccPropType.ASSIST.isIn(propTypes)) {
            //校验核算项目
            //核算维度校验,上级核算维度需要在下级有体现
            DynamicObjectCollection parAssistEntry = (DynamicObjectCollection) relativeSuperProp.get("checkitementry");
            DynamicObjectCollection assistEntry = (DynamicObjectCollection) relativeChildProp.get("checkitementry");

            // Each super dimension is keyed by its flexfield, with its flags stored in the order
            // isrequire, isdetail, enaccheck. A later entry with the same flexfield replaces an
            // earlier one.
            Map<String, ArrayList<Boolean>> parFlexfields = new HashMap<>(parAssistEntry.size());
            Map<String, String> parAssNameMap = new HashMap<>(parAssistEntry.size());
            for (DynamicObject dyn : parAssistEntry) {
                DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
                ArrayList<Boolean> propList = new ArrayList<>(3);
                propList.add(dyn.getBoolean("isrequire"));
                propList.add(dyn.getBoolean("isdetail"));
                propList.add(dyn.getBoolean("enaccheck"));
                String assKey = assgrp.getString("flexfield");
                parFlexfields.put(assKey, propList);
                // Names are kept only for the messages.
                parAssNameMap.put(assKey, assgrp.getString("name"));

            }

            // Same layout as the super map. Dimensions that appear only on the child side are
            // never looked at.
            Map<String, ArrayList<Boolean>> subflexfields = new HashMap<>(assistEntry.size());
            for (DynamicObject dyn : assistEntry) {
                DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
                ArrayList<Boolean> propList = new ArrayList<>(3);
                propList.add(dyn.getBoolean("isrequire"));
                propList.add(dyn.getBoolean("isdetail"));
                propList.add(dyn.getBoolean("enaccheck"));
                String assKey = assgrp.getString("flexfield");
                subflexfields.put(assKey, propList);

            }

            for (Map.Entry<String, ArrayList<Boolean>> parent : parFlexfields.entrySet()) {
                ArrayList<Boolean> subPropList = subflexfields.get(parent.getKey());
                ArrayList<Boolean> parPropList = parFlexfields.get(parent.getKey());
                // A super dimension missing from the child adds a message and skips the flag
                // comparison.
                if (subPropList == null || parPropList == null) {
                    msg.append("##").append(String.format(ResManager
                            .loadKDString("上级科目有'%s'核算维度，下级科目未包含该维度。",
                                    "AccountVersionControlChecker_13", "fi-bd-opplugin", new Object[0]),
                            parAssNameMap.get(parent.getKey())));
                    continue;
                }
                //核算维度的条件为：上级勾选，下级也必须勾选
                boolean parIsRequire = parPropList.get(0);
                boolean parIsDetail = parPropList.get(1);
                boolean parEnAccheck = parPropList.get(2);

                boolean subIsRequire = subPropList.get(0);
                boolean subIsDetail = subPropList.get(1);
                boolean subEnAccheck = subPropList.get(2);

                // Fails only when a flag is set on the super side and cleared on the child; the
                // child may add flags the super side lacks.
                if ((parIsRequire && !subIsRequire) || (parIsDetail && !subIsDetail)
                        || (parEnAccheck && !subEnAccheck)) {
                    msg.append("##").append(String.format(ResManager
                            .loadKDString("上级科目'%s'核算勾选必录（明细、往来核算），下级科目不允许取消勾选。",
                                    "AccountVersionControlChecker_12", "fi-bd-opplugin", new Object[0]),
                            parAssNameMap.get(parent.getKey())));
                }

            }
        }
        // An empty Optional means every selected rule passed.
        return StringUtils.isBlank(msg.toString()) ? Optional.empty() : Optional.ofNullable(msg.toString());
    }

    /**
     * Loads the account by id with USED_PROPS, then builds the same map as the DynamicObject
     * overload.
     */
    private static Map<String, Object> getAccountProp(Long accId) {
        DynamicObject accDy = BusinessDataServiceHelper.loadSingle(accId, "bd_accountview", USED_PROPS);
        return getAccountProp(accDy);
    }

    /**
     * Copies the compared fields into a map keyed by field name. orgcontrollevel is kept as a
     * string, the flags as Booleans, and the two entry collections as returned by
     * getDynamicObjectCollection.
     */
    public static Map<String, Object> getAccountProp(DynamicObject parentAcc) {

        Map<String, Object> propMap = new HashMap<>();
        propMap.put("dc", parentAcc.getString("dc"));
        propMap.put("accrualdirection", parentAcc.getString("accrualdirection"));
        propMap.put("orgcontrollevel", parentAcc.getString("orgcontrollevel"));
        propMap.put("isallowca", parentAcc.getBoolean("isallowca"));
        propMap.put("ismanual", parentAcc.getBoolean("ismanual"));
        propMap.put("iscash", parentAcc.getBoolean("iscash"));
        propMap.put("isbank", parentAcc.getBoolean("isbank"));
        propMap.put("iscashequivalent", parentAcc.getBoolean("iscashequivalent"));
        propMap.put("acnotice", parentAcc.getBoolean("acnotice"));
        propMap.put("ischangecurrency", parentAcc.getBoolean("ischangecurrency"));
        propMap.put("isqty", parentAcc.getBoolean("isqty"));
        propMap.put("acctcurrency", parentAcc.getString("acctcurrency"));
        propMap.put("currencyentry", parentAcc.getDynamicObjectCollection("currencyentry"));
        propMap.put("checkitementry", parentAcc.getDynamicObjectCollection("checkitementry"));
        return propMap;


    }

    /**
     * Maps each failure status to a message template and puts errMsg in its %s. SUCCESS gives an
     * empty Optional.
     */
    public static Optional<String> buildCheckResultTip(Result resultCheck) {
        if (resultCheck.status == Status.SUCCESS) {
            return Optional.empty();
        }
        String msgTempate = null;
        if (Status.ACC_UP_FAIL == resultCheck.getStatus()) {
            msgTempate = ResManager.loadKDString("科目不满足当前组织科目上下级管控：%s。",
                    "AccountViewSaveValidator_130", "fi-bd-opplugin", new Object[0]);
        } else if (Status.PARTENT_ORG_FAIL == resultCheck.getStatus()) {
            msgTempate = ResManager.loadKDString("科目不满足上级组织科目上下级管控：%s。",
                    "AccountViewSaveValidator_131", "fi-bd-opplugin", new Object[0]);
        } else if (Status.CHILD_ORG_FAIL == resultCheck.getStatus()) {
            msgTempate = ResManager.loadKDString("科目不满足下级组织科目上下级管控：%s。",
                    "AccountViewSaveValidator_132", "fi-bd-opplugin", new Object[0]);
        } else if (Status.ASSGIN_ACC_FAIL == resultCheck.getStatus()) {
            msgTempate = ResManager.loadKDString("科目的分配科目不满足上下级管控：%s。",
                    "AccountViewSaveValidator_133", "fi-bd-opplugin", new Object[0]);
        } else {
            return Optional.empty();
        }
        // For example, CHILD_ORG_FAIL with message M becomes the lower-org template with M
        // substituted.
        return Optional.of(String.format(msgTempate, resultCheck.getErrMsg()));
    }
}
