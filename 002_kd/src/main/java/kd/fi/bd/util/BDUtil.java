/*
 * Stateless static helpers shared by financial base-data code. Organization lookups all go through
 * the accounting view "10" and build on getAllSubordinateOrgs, which also feeds the org tree, leaf
 * test and all-org permission expansion. The period, account and repair helpers query or load
 * bd_period, gl_accountbook and bd_accountview records through the platform service helpers. The
 * two repair methods load every account, compute the expected value in memory and save only the
 * records that differ. The message builders turn exceptions and operation results into plain
 * multi-line text for display or logging.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.vo.OrgVO;

/**
 * 财务基础资料的公共工具：组织树（核算视图 "10"）、期间、科目子树、操作结果信息等
 */
public class BDUtil {

    private static final Log LOG = LogFactory.getLog(BDUtil.class);

    /**
     * 组织视图：核算组织
     */
    public static final String ORG_VIEW_ACCOUNTING = "10";

    private static final String ENTITY_ACCOUNT = "bd_accountview";

    private BDUtil() {
    }

    // ---------------------------------------------------------------- values

    /**
     * 数字或数字文本转为 Long；null、空白或非数字为 null
     */
    public static Long transferStr2Long(Object value) {
        if (value == null) {
            return null;
        }
        // Numbers are truncated, not rounded: a Double 3.9 gives 3, while the text "3.9" fails
        // Long.valueOf and gives null.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Surrounding blanks were already trimmed, so " 42 " gives 42; text such as "abc" or a
            // value outside the long range ends in the catch and gives null.
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 把文本id逐个转为 Long 加入 target（不能转换的跳过），返回 target
     */
    public static Collection<Long> groupTransferStr2Long(Collection<String> values, Collection<Long> target) {
        if (values != null) {
            for (String value : values) {
                Long id = transferStr2Long(value);
                if (id != null) {
                    // target must be modifiable; whether duplicates are kept depends on the
                    // collection passed in, and a null values collection returns target unchanged.
                    target.add(id);
                }
            }
        }
        return target;
    }

    /**
     * 所有参数都不为 null
     */
    public static boolean checkArgumentNonNull(Object... args) {
        // args is null only when a caller passes (Object[]) null explicitly; calling with no
        // arguments gives an empty array and returns true.
        if (args == null) {
            return false;
        }
        for (Object arg : args) {
            if (arg == null) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- orgs

    /**
     * 组织在核算视图下的全部下级组织（含各级），includeSelf 时包含自身；返回可修改的集合
     */
    public static Set<Long> getAllChildrenOrgIds(long orgId, boolean includeSelf) {
        // LinkedHashSet keeps the list order, so with includeSelf the organization itself stays
        // first.
        return new LinkedHashSet<>(getAllSubordinateOrgs(orgId, includeSelf));
    }

    /**
     * 组织在核算视图下的全部下级组织（含各级），includeSelf 时包含自身；返回可修改的列表
     */
    public static List<Long> getAllSubordinateOrgs(long orgId, boolean includeSelf) {
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(ORG_VIEW_ACCOUNTING,
                Collections.singletonList(orgId), includeSelf);
        // The extra slot leaves room for the organization itself, which may be inserted below.
        List<Long> result = new ArrayList<>(orgIds == null ? 1 : orgIds.size() + 1);
        if (orgIds != null) {
            for (Long id : orgIds) {
                // Drops nulls and repeats, and drops the organization itself when includeSelf is
                // false even if the service returned it; the Long is unboxed, so the comparison
                // with orgId is numeric.
                if (id != null && !result.contains(id) && (includeSelf || id != orgId)) {
                    result.add(id);
                }
            }
        }
        // The organization is put at index 0 if the service left it out, so the start node always
        // leads the list.
        if (includeSelf && !result.contains(orgId)) {
            result.add(0, orgId);
        }
        return result;
    }

    /**
     * 同 getAllChildrenOrgIds：组织及其全部下级组织，返回可修改的集合
     */
    public static Set<Long> listAllChildOrgs(long orgId, boolean includeSelf) {
        return getAllChildrenOrgIds(orgId, includeSelf);
    }

    /**
     * 组织在核算视图下的全部上级组织（由近及远），includeSelf 时自身在最前；返回可修改的列表
     */
    public static List<Long> getAllSuperiorOrgIds(long orgId, boolean includeSelf) {
        List<Long> result = new ArrayList<>(4);
        if (includeSelf) {
            result.add(orgId);
        }
        List<Long> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs(ORG_VIEW_ACCOUNTING, orgId);
        if (superiors != null) {
            for (Long id : superiors) {
                // Order follows what the service returns; the organization itself and repeats are
                // skipped, so with includeSelf it appears once, at index 0.
                if (id != null && id != orgId && !result.contains(id)) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    /**
     * 核算视图下没有下级组织
     */
    public static boolean isLeafOrg(long orgId) {
        // Fetches the whole subtree only to test emptiness.
        return getAllSubordinateOrgs(orgId, false).isEmpty();
    }

    /**
     * 是否实体组织：有以该组织为核算组织的业务单元账簿
     */
    public static boolean isBizUnit(long orgId) {
        return QueryServiceHelper.exists("gl_accountbook",
                new QFilter[]{new QFilter("isbizunit", "=", Boolean.TRUE), new QFilter("org", "=", orgId)});
    }

    /**
     * 组织（id、名称、编码）；不存在时为 null
     */
    public static DynamicObject getOrgById(long orgId) {
        return QueryServiceHelper.queryOne("bos_org", "id,name,number", new QFilter[]{new QFilter("id", "=", orgId)});
    }

    /**
     * 以组织为根的核算视图组织树；没有给出组织时以根组织为根。节点id为组织id，数据为组织的编码和名称。
     */
    public static BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(Optional<Long> orgId) {
        // An empty Optional falls back to the root organization id; the Optional argument itself
        // must not be null.
        long rootId = orgId.orElseGet(OrgUnitServiceHelper::getRootOrgId);
        List<Long> orgIds = getAllSubordinateOrgs(rootId, true);
        Map<Long, OrgVO> orgVOs = new HashMap<>(orgIds.size());
        // One bulk query fills number and name; any id the query does not return still gets a
        // node, with a placeholder OrgVO whose number and name are null.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            long id = org.getLong("id");
            orgVOs.put(id, new OrgVO(id, org.getString("number"), org.getString("name")));
        }
        Map<Long, BiTreeNode<Long, OrgVO>> nodes = new LinkedHashMap<>(orgIds.size());
        for (Long id : orgIds) {
            nodes.put(id, new BiTreeNode<>(id, orgVOs.getOrDefault(id, new OrgVO(id, null, null))));
        }
        for (Long id : orgIds) {
            // rootId has no parent in this tree; the unboxed id is compared numerically.
            if (id == rootId) {
                continue;
            }
            // One service call per organization. The first superior is taken as the direct parent;
            // if there is none or it is outside this subtree, the node hangs under the root.
            // Example: org 5 with superiors [3, 1] and 3 in the subtree gets parent 3.
            List<Long> superiors = OrgUnitServiceHelper.getSuperiorOrgs(ORG_VIEW_ACCOUNTING, id);
            BiTreeNode<Long, OrgVO> parent = superiors == null || superiors.isEmpty() ? null : nodes.get(superiors.get(0));
            nodes.get(id).setParent(parent == null ? nodes.get(rootId) : parent);
        }
        return nodes.get(rootId);
    }

    /**
     * 当前用户在该实体上有权限的组织
     */
    public static List<Long> getAcctOrgPkList(String entityId, PermissonType permissonType) {
        // The app id is the part before the first underscore: "gl_voucher" gives "gl"; an id with
        // no underscore, or one that starts with it, is used whole.
        int split = entityId.indexOf('_');
        String appId = split > 0 ? entityId.substring(0, split) : entityId;
        return getPermOrgs(appId, entityId, permissonType);
    }

    /**
     * 当前用户可使用该基础资料的组织
     */
    public static List<Long> getAllUseOrg(String entityId) {
        // The app is always "fibd" and the permission is always VIEW.
        return getPermOrgs("fibd", entityId, PermissonType.VIEW);
    }

    /**
     * 默认使用组织：当前组织在可用组织中时为当前组织，否则为第一个可用组织；没有可用组织时为 null
     */
    public static String getDefaultUseOrg(List<Long> useOrgIds) {
        if (useOrgIds == null || useOrgIds.isEmpty()) {
            return null;
        }
        long currentOrgId = RequestContext.get().getOrgId();
        // contains is called with a long that autoboxes to Long, so the test matches by value.
        if (useOrgIds.contains(currentOrgId)) {
            return String.valueOf(currentOrgId);
        }
        return String.valueOf(useOrgIds.get(0));
    }

    private static List<Long> getPermOrgs(String appId, String entityId, PermissonType permissonType) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), ORG_VIEW_ACCOUNTING, appId,
                entityId, permissonType.getPermItem());
        // A null permission result means no organizations; the list is still modifiable.
        if (result == null) {
            return new ArrayList<>(1);
        }
        if (result.hasAllOrgPerm()) {
            // Permission on all organizations is expanded to the whole accounting tree from the
            // root, root included.
            return getAllSubordinateOrgs(OrgUnitServiceHelper.getRootOrgId(), true);
        }
        // Copied so the caller can change the list without touching the permission result.
        return new ArrayList<>(result.getHasPermOrgs());
    }

    // ---------------------------------------------------------------- periods

    /**
     * 截止日期不早于给定日期的会计期间（各期间类型），即该日期所在期间及以后的期间
     */
    public static Set<Long> getLaterCrossPeriods(Date date) {
        Set<Long> result = new HashSet<>(16);
        if (date == null) {
            return result;
        }
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id",
                new QFilter[]{new QFilter("enddate", ">=", dayStart(date))})) {
            result.add(period.getLong("id"));
        }
        return result;
    }

    static Date dayStart(Date date) {
        // Uses the default time zone and locale to find the start of the day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    // ---------------------------------------------------------------- accounts

    /**
     * 操作数据按id索引
     */
    public static HashMap<Long, DynamicObject> getDynamicDatas(ExtendedDataEntity[] dataEntities) {
        HashMap<Long, DynamicObject> result = new HashMap<>(dataEntities == null ? 1 : dataEntities.length);
        if (dataEntities != null) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                // Entries are keyed by their id field; if two entities share an id, the later one
                // wins.
                result.put(data.getLong("id"), data);
            }
        }
        return result;
    }

    /**
     * 分录中某个基础资料字段的id，空值不计
     */
    public static List<Long> getKeyFieldIdsInEntry(DynamicObjectCollection entry, String keyFieldName) {
        List<Long> ids = new ArrayList<>(entry == null ? 1 : entry.size());
        if (entry != null) {
            for (DynamicObject row : entry) {
                // Rows whose reference field is empty are skipped; repeated ids are kept, so the
                // list can hold duplicates.
                DynamicObject item = row.getDynamicObject(keyFieldName);
                if (item != null) {
                    ids.add(item.getLong("id"));
                }
            }
        }
        return ids;
    }

    /**
     * 这些组织创建的、同一科目表中该科目及其全部下级科目的当前版本（列：id、controllevel、createorg、number）
     */
    public static DataSet getAllSubAccts(DynamicObject account, Set<Long> orgIds) {
        long tableId = account.getLong("accounttable_id");
        // Falls back to the loaded reference when the plain id field is 0.
        if (tableId == 0 && account.getDynamicObject("accounttable") != null) {
            tableId = account.getDynamicObject("accounttable").getLong("id");
        }
        String longNumber = account.getString("longnumber");
        if (longNumber == null || longNumber.isEmpty()) {
            // An empty long number falls back to the plain number, which then serves as the
            // subtree prefix.
            longNumber = account.getString("number");
        }
        List<Long> ids = new ArrayList<>(16);
        // With no organizations or no number, ids stays empty and the query below is run with an
        // empty id list.
        if (orgIds != null && !orgIds.isEmpty() && longNumber != null) {
            QFilter[] filters = {new QFilter("accounttable", "=", tableId), new QFilter("createorg", "in", orgIds),
                    new QFilter("enddate", "=", AccountVersionUtil.getEndDate())};
            for (DynamicObject row : QueryServiceHelper.query(ENTITY_ACCOUNT, "id,longnumber", filters)) {
                String ln = row.getString("longnumber");
                // The "_" separator keeps the prefix test on level boundaries: for "1001", both
                // "1001" and "1001_01" match but "10011" does not.
                if (longNumber.equals(ln) || (ln != null && ln.startsWith(longNumber + "_"))) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        // Sorting by longnumber puts each parent before its children, because "1001" sorts ahead
        // of "1001_01"; orgcontrollevel is returned under the alias controllevel.
        return QueryServiceHelper.queryDataSet(BDUtil.class.getName() + ".getAllSubAccts", ENTITY_ACCOUNT,
                "id,orgcontrollevel controllevel,createorg,number", new QFilter[]{new QFilter("id", "in", ids)}, "longnumber");
    }

    /**
     * 该组织可用的、同一科目表中该编码最早的版本的 masterid；没有时取该科目自身的 masterid
     */
    public static long getCurrOrgFirstMasterId(long accountId, long orgId, long accountTableId, String number) {
        // Versions come back ordered by startdate ascending and limited to data usable by the
        // organization, so the first non-zero masterid belongs to the earliest usable version.
        DynamicObjectCollection versions = QueryServiceHelper.query(ENTITY_ACCOUNT, "id,masterid,startdate",
                new QFilter[]{AccountUtils.getBaseDataFilter(orgId), new QFilter("accounttable", "=", accountTableId),
                        new QFilter("number", "=", number)}, "startdate");
        for (DynamicObject version : versions) {
            long masterId = version.getLong("masterid");
            if (masterId != 0) {
                return masterId;
            }
        }
        DynamicObject self = QueryServiceHelper.queryOne(ENTITY_ACCOUNT, "masterid", new QFilter[]{new QFilter("id", "=", accountId)});
        // If the account itself is missing or has masterid 0, the account id is returned.
        return self == null || self.getLong("masterid") == 0 ? accountId : self.getLong("masterid");
    }

    /**
     * 核算维度选择时排除专属辅助资料组的维度
     */
    public static void assgrpFilter(List<QFilter> filters) {
        // Mutates the caller's list; "!= TRUE" is the condition added for the exclusive flag.
        filters.add(new QFilter("assistanttype.isexclusive", "!=", Boolean.TRUE));
    }

    /**
     * 修复科目的"含核算项目"标识，使其与核算维度分录一致
     */
    public static void fixAccountAssgrp() {
        List<DynamicObject> changed = new ArrayList<>(8);
        for (DynamicObject account : loadAllAccounts()) {
            DynamicObjectCollection entry = account.getDynamicObjectCollection("checkitementry");
            // The flag becomes true as soon as one dimension row has a non-null asstactitem.
            boolean hasAssist = false;
            if (entry != null) {
                for (DynamicObject row : entry) {
                    if (row.getDynamicObject("asstactitem") != null) {
                        hasAssist = true;
                        break;
                    }
                }
            }
            // Only accounts whose stored flag differs are saved.
            if (account.getBoolean("isassist") != hasAssist) {
                account.set("isassist", hasAssist);
                changed.add(account);
            }
        }
        saveChanged(changed, "fixAccountAssgrp");
    }

    /**
     * 按上级科目重算科目长编码：上级长编码 + "_" + 编码，顶级科目为其编码
     */
    public static void fixAcctLongNumber() {
        List<DynamicObject> accounts = loadAllAccounts();
        Map<Long, DynamicObject> byId = new HashMap<>(accounts.size());
        for (DynamicObject account : accounts) {
            byId.put(account.getLong("id"), account);
        }
        // Shared cache of computed long numbers, so each parent chain is resolved once across the
        // whole pass.
        Map<Long, String> expected = new HashMap<>(accounts.size());
        List<DynamicObject> changed = new ArrayList<>(8);
        for (DynamicObject account : accounts) {
            // Each account starts with a fresh visiting set, so a loop met in one chain does not
            // affect the next.
            String longNumber = expectedLongNumber(account, byId, expected, new HashSet<>());
            if (!Objects.equals(longNumber, account.getString("longnumber"))) {
                account.set("longnumber", longNumber);
                changed.add(account);
            }
        }
        saveChanged(changed, "fixAcctLongNumber");
    }

    private static String expectedLongNumber(DynamicObject account, Map<Long, DynamicObject> byId, Map<Long, String> expected,
                                             Set<Long> visiting) {
        long id = account.getLong("id");
        String cached = expected.get(id);
        if (cached != null) {
            return cached;
        }
        String result = account.getString("number");
        DynamicObject parentRef = account.getDynamicObject("parent");
        // An account without a parent looks up id 0, which finds no account, so it is treated as
        // top-level.
        long parentId = parentRef == null ? 0 : parentRef.getLong("id");
        DynamicObject parent = byId.get(parentId);
        // 上级缺失或上级链成环时按顶级科目处理
        if (parent != null && visiting.add(id)) {
            // Example: parent 1001 and child 100101 give "1001_100101"; deeper levels add one more
            // "_" segment each.
            result = expectedLongNumber(parent, byId, expected, visiting) + "_" + result;
        }
        expected.put(id, result);
        return result;
    }

    private static List<DynamicObject> loadAllAccounts() {
        // Every account id is read with no filter; an empty table returns early, before the bulk
        // load.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ENTITY_ACCOUNT, new QFilter[0], null, -1);
        if (ids.isEmpty()) {
            return new ArrayList<>(1);
        }
        // All accounts are loaded in one call and wrapped in a modifiable list.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(ENTITY_ACCOUNT))));
    }

    private static void saveChanged(List<DynamicObject> changed, String action) {
        if (!changed.isEmpty()) {
            // All changed accounts are saved in one call; the count is logged even when it is
            // zero.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        LOG.info(String.format("%s: %s accounts repaired", action, changed.size()));
    }

    // ---------------------------------------------------------------- messages

    /**
     * 异常信息及其调用栈（每个异常最多 maxLines 行）；withCause 时附上各级原因
     */
    public static String buildExceptionMsg(Exception e, int maxLines, boolean withCause) {
        StringBuilder builder = new StringBuilder();
        Throwable current = e;
        Set<Throwable> seen = new HashSet<>(4);
        // The seen set stops the loop when a cause chain points back to an earlier exception;
        // without withCause only the outermost exception is written.
        while (current != null && seen.add(current)) {
            if (builder.length() > 0) {
                builder.append("\nCaused by: ");
            }
            // A null message is appended as the text "null".
            builder.append(current.getClass().getName()).append(": ").append(current.getMessage());
            StackTraceElement[] frames = current.getStackTrace();
            // At most maxLines frames per exception; zero or a negative value writes only the
            // header lines.
            for (int i = 0; i < frames.length && i < maxLines; i++) {
                builder.append("\n\tat ").append(frames[i]);
            }
            if (!withCause) {
                break;
            }
            current = current.getCause();
        }
        return builder.toString();
    }

    /**
     * 操作结果中的失败信息，每条一行，重复的只保留一条；没有失败时为空串。
     * onlyValidateErrors 时只取校验器的错误（例如只执行校验、由插件取消保存的操作）。
     */
    public static String buildOperationResultFailedMsg(OperationResult result, Boolean onlyValidateErrors) {
        if (result == null) {
            return "";
        }
        // Insertion-ordered set: duplicates collapse and the first-seen order is kept.
        Set<String> messages = new LinkedHashSet<>(4);
        if (result.getValidateResult() != null) {
            // Validator errors are always collected first, whatever the flag says.
            for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
                for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                    addMessage(messages, info.getMessage());
                }
            }
        }
        // A null flag counts as false, so all error sources are read.
        if (!Boolean.TRUE.equals(onlyValidateErrors)) {
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                addMessage(messages, info.getMessage());
            }
            // The result's own message is used only when nothing was collected and the result is
            // unsuccessful.
            if (messages.isEmpty() && !result.isSuccess()) {
                addMessage(messages, result.getMessage());
            }
        }
        return String.join("\n", messages);
    }

    private static void addMessage(Set<String> messages, String message) {
        // Null and blank messages are dropped; others are stored untrimmed, so "a" and " a" count
        // as different.
        if (message != null && !message.trim().isEmpty()) {
            messages.add(message);
        }
    }
}
