/*
 * Holds static helpers that account versioning and assignment share: date-range conventions,
 * version lookups by masterid and number, reads of the registration, exclusion and use-range
 * tables, and batch writers that keep those tables in step. Entity queries read bd_accountview,
 * usually narrowed by AccountUtils.getBaseDataFilter for one organization, while DB calls on the
 * gl route touch the relation tables directly. getUseregParams and getExcParams build arrays in
 * the column order that doAssign reads. doAssign deletes matching rows before inserting, then
 * refreshes the use range. After such writes, clearBaseDataCache drops the per-organization filter
 * cache.
 */
package kd.fi.bd.util;

import java.text.SimpleDateFormat;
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
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.fi.bd.vo.AssistEntryVO;

/**
 * 科目版本化工具。
 *
 * <p>同一科目的各版本共用 masterid，以生效日期（startdate）、失效日期（enddate）首尾相接：最早的版本从
 * {@link #getInitBeginDate()} 开始，最新版本到 {@link #getEndDate()} 为止，新版本的生效日期即上一版本的失效日期。
 *
 * <p>科目的使用关系记录在三张表中（路由 gl）：
 * <ul>
 * <li>t_bd_accountusereg：使用登记（fuseorgid, fdataid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign, fassignorgid），
 * fisassign 为 '1' 表示由 fassignorgid 分配而来，'0' 为创建组织自身的登记；</li>
 * <li>t_bd_accountexc：排除（fdataid, fcreateorgid, fuseorgid），使用组织已个性化该科目，不再使用这条分配来的数据；</li>
 * <li>t_bd_account_u：使用范围（fdataid, fuseorgid），组织实际可使用的科目。</li>
 * </ul>
 * 使用登记参数依次为 {fuseorgid, fdataid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign, fassignorgid}，
 * 排除参数依次为 {fdataid, fcreateorgid, fuseorgid}。
 */
public class AccountVersionUtil {

    private static final Log LOG = LogFactory.getLog(AccountVersionUtil.class);

    private static final String ENTITY = "bd_accountview";

    /**
     * Every direct SQL statement in this class runs on this route.
     */
    private static final DBRoute ROUTE = DBRoute.of("gl");

    /**
     * 共享型控制策略：5 全局共享、6 管控范围内共享
     */
    public static final Collection<String> CTRL_SHARE_STRATEGY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("5", "6")));

    /**
     * Each insert has a matching delete keyed by (fdataid, fuseorgid). The writers run delete
     * before insert for the same keys, so assigning again replaces rows instead of duplicating
     * them.
     */
    private static final String SQL_DEL_USEREG = "delete from t_bd_accountusereg where fdataid = ? and fuseorgid = ?";
    private static final String SQL_INS_USEREG = "insert into t_bd_accountusereg(fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid) values(?,?,?,?,?,?,?)";
    private static final String SQL_DEL_EXC = "delete from t_bd_accountexc where fdataid = ? and fuseorgid = ?";
    private static final String SQL_INS_EXC = "insert into t_bd_accountexc(fdataid,fcreateorgid,fuseorgid) values(?,?,?)";
    private static final String SQL_DEL_USERANGE = "delete from t_bd_account_u where fdataid = ? and fuseorgid = ?";
    private static final String SQL_INS_USERANGE = "insert into t_bd_account_u(fdataid,fuseorgid) values(?,?)";

    private AccountVersionUtil() {
    }

    // ---------------------------------------------------------------- dates

    /**
     * 首个版本的生效日期 1900-01-01
     */
    public static Date getInitBeginDate() {
        return dateOf(1900, 1, 1);
    }

    /**
     * 最新版本的失效日期 2999-12-31
     */
    public static Date getEndDate() {
        return dateOf(2999, 12, 31);
    }

    /**
     * 新增科目的生效日期：首个版本的生效日期
     */
    public static Date getStartDate() {
        return getInitBeginDate();
    }

    /**
     * 按日比较两个日期：前者早为 -1，同一天为 0，晚为 1；null 早于任何日期
     */
    public static int compareDate(Date d1, Date d2) {
        if (d1 == null || d2 == null) {
            // When one side is null, two nulls are equal and a lone null sorts first. For example,
            // (null, d) gives -1 and (d, null) gives 1.
            return d1 == d2 ? 0 : (d1 == null ? -1 : 1);
        }
        // Only the values returned by Dates.dayOf are compared, so times within the same day give
        // 0.
        return Integer.signum(Integer.compare(Dates.dayOf(d1), Dates.dayOf(d2)));
    }

    private static Date dateOf(int year, int month, int day) {
        // clear() zeroes every field, including time and milliseconds, so the result is local
        // midnight. The month becomes Calendar's zero-based value, so 12 is set as 11. Each call
        // returns a new Date object.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    /**
     * 科目表引用服务参数的分组键：组织_科目表_日期(yyyyMMdd)
     */
    public static String getRefServiceKey(long orgId, long accountTableId, Date date) {
        // A SimpleDateFormat is built per call instead of being shared. For example, org 10, table
        // 20 and a null date give "10_20_".
        return orgId + "_" + accountTableId + "_" + (date == null ? "" : new SimpleDateFormat("yyyyMMdd").format(date));
    }

    /**
     * 以逗号连接的id，如 "1,2,3"
     */
    public static String getIds(List<Long> ids) {
        // An empty list gives an empty string.
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    // ---------------------------------------------------------------- account state

    public static boolean isShareCtrlStrategy(DynamicObject account) {
        // A null account or a strategy outside the two codes, including null, returns false.
        return account != null && CTRL_SHARE_STRATEGY.contains(account.getString("ctrlstrategy"));
    }

    /**
     * 名称（各语言）是否与数据库中的不同；没有数据库数据时视为未改
     */
    public static boolean isNameChanged(DynamicObject account, DynamicObject dbAccount) {
        if (account == null || dbAccount == null) {
            return false;
        }
        Object name = account.get("name");
        Object dbName = dbAccount.get("name");
        // For multilingual names, each side is reduced to its non-empty language entries. A
        // language that is empty on one side and missing on the other therefore does not count as
        // a change.
        if (name instanceof ILocaleString && dbName instanceof ILocaleString) {
            return !nonEmptyEntries((ILocaleString) name).equals(nonEmptyEntries((ILocaleString) dbName));
        }
        // Otherwise the plain string values are compared with Objects.equals, which handles nulls.
        return !Objects.equals(account.getString("name"), dbAccount.getString("name"));
    }

    private static Map<String, String> nonEmptyEntries(ILocaleString text) {
        Map<String, String> result = new HashMap<>(4);
        for (Map.Entry<String, String> entry : text.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * 版本化时在上级科目下新增的末级科目：新数据且有上级
     */
    public static boolean isVersionAddLeaf(boolean isVersioning, DynamicObject account) {
        // getFromDatabase false means the object was not loaded from storage. The account must not
        // be null here.
        return isVersioning && !account.getDataEntityState().getFromDatabase() && account.getDynamicObject("parent") != null;
    }

    /**
     * 是否为该科目（同一 masterid、编码、创建组织）由新到旧的第 index 个版本；index 为 0 即最新版本。新科目视为最新。
     */
    public static boolean isLatestAccount(DynamicObject account, int index) {
        long id = account.getLong("id");
        long masterId = account.getLong("masterid");
        // An unsaved account (id or masterid 0) counts as latest without any query.
        if (id == 0 || masterId == 0) {
            return true;
        }
        // Versions are sorted newest start date first, so index 0 is the latest and index 1 the
        // one before it.
        DynamicObjectCollection versions = QueryServiceHelper.query(ENTITY, "id,startdate", new QFilter[]{
                new QFilter("masterid", "=", masterId), new QFilter("number", "=", account.getString("number")),
                new QFilter("createorg", "=", account.getLong("createorg_id"))}, "startdate desc");
        // With fewer than index + 1 versions the result is false. For example, 2 versions and
        // index 2 give false.
        return versions.size() > index && versions.get(index).getLong("id") == id;
    }

    /**
     * 首个版本：生效日期为首个版本生效日期
     */
    public static boolean isAccountInitVersion(DynamicObject account, Long useOrgId) {
        // Only the day of startdate is compared, so a time part does not matter.
        return compareDate(account.getDate("startdate"), getInitBeginDate()) == 0;
    }

    /**
     * 科目的全部下级科目（各级，不含自身）的id
     */
    public static List<Object> getAllSubAccts(Object accountId) {
        List<Object> result = new ArrayList<>(16);
        Set<Object> seen = new HashSet<>(16);
        List<Object> frontier = Collections.singletonList(accountId);
        // Ids are tracked by their string form, so the same id arriving as different numeric types
        // matches. The start id is marked first, so a cycle back to it is not reported.
        seen.add(String.valueOf(accountId));
        while (!frontier.isEmpty()) {
            List<Object> next = new ArrayList<>(8);
            // One query per tree level fetches the children of the whole frontier at once. For
            // example, A with children B and C, where B has child D, yields [B, C, D].
            for (DynamicObject child : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("parent", "in", frontier)})) {
                Object childId = child.get("id");
                // seen.add returns false for ids already reached. This keeps duplicates out and
                // stops the loop from revisiting a cycle.
                if (seen.add(String.valueOf(childId))) {
                    result.add(childId);
                    next.add(childId);
                }
            }
            frontier = next;
        }
        return result;
    }

    /**
     * 是否已被版本化过的下级科目：创建组织还有同一 masterid、编码的其他版本
     */
    public static boolean isVersionedChildAccount(long createOrgId, long masterId, long accountId, String number) {
        // The id condition excludes the account itself, so the result is true only when another
        // row shares its masterid, number and creating organization.
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("masterid", "=", masterId),
                new QFilter("number", "=", number), new QFilter("createorg", "=", createOrgId), new QFilter("id", "!=", accountId)});
    }

    // ---------------------------------------------------------------- versions

    /**
     * 上一版本：同一 masterid、编码，失效日期为本版本生效日期，且当前组织可使用；优先取当前组织创建的
     */
    public static Optional<DynamicObject> findPreviousAccountVersion(DynamicObject account, Long useOrgId) {
        Date startDate = account.getDate("startdate");
        // Without a start date there is no end date to match a predecessor against.
        if (startDate == null) {
            return Optional.empty();
        }
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("masterid", "=", account.getLong("masterid")));
        filters.add(new QFilter("number", "=", account.getString("number")));
        filters.add(new QFilter("id", "!=", account.getLong("id")));
        if (useOrgId != null) {
            QFilter useFilter = AccountUtils.getBaseDataFilter(useOrgId);
            if (useFilter != null) {
                filters.add(useFilter);
            }
        }
        DynamicObject found = null;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,createorg,enddate", filters.toArray(new QFilter[0]))) {
            // The query has no date condition, so matching happens here by day: a start date D
            // matches a row whose end date falls on D.
            if (compareDate(row.getDate("enddate"), startDate) != 0) {
                continue;
            }
            // The first match is kept unless a later match was created by useOrgId, which replaces
            // it. Without useOrgId the first match stays.
            if (found == null || (useOrgId != null && row.getLong("createorg") == useOrgId)) {
                found = row;
            }
        }
        if (found == null) {
            return Optional.empty();
        }
        // Only the id of the chosen row is used, to load the full object.
        return Optional.ofNullable(BusinessDataServiceHelper.loadSingle(found.get("id"), EntityMetadataCache.getDataEntityType(ENTITY)));
    }

    /**
     * 当前组织可使用的该科目（同一 masterid、编码）的全部版本，按生效日期排序；可修改的集合
     */
    public static DynamicObjectCollection listAccountFullVersion(long accountId, long masterId, String number, Long useOrgId,
                                                                 String selectFields) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("masterid", "=", masterId));
        filters.add(new QFilter("number", "=", number));
        if (useOrgId != null) {
            QFilter useFilter = AccountUtils.getBaseDataFilter(useOrgId);
            if (useFilter != null) {
                filters.add(useFilter);
            }
        }
        // Sorted ascending by startdate, so the oldest version comes first.
        return QueryServiceHelper.query(ENTITY, selectFields, filters.toArray(new QFilter[0]), "startdate");
    }

    /**
     * 组织可使用的上级科目：上级科目编码在该组织的对应版本。latest 时取最新版本，否则取本科目生效日期所在的版本。
     * 没有上级时为 null。
     */
    public static DynamicObject getParentAcct(DynamicObject account, long orgId, Optional<String> props, boolean latest) {
        DynamicObject parentRef = account.getDynamicObject("parent");
        if (parentRef == null) {
            return null;
        }
        String parentNumber = parentRef.getString("number");
        // The parent reference may carry only an id, so the number is looked up. A parent row that
        // cannot be found gives null.
        if (parentNumber == null) {
            DynamicObject parentRow = QueryServiceHelper.queryOne(ENTITY, "number", new QFilter[]{new QFilter("id", "=", parentRef.getLong("id"))});
            if (parentRow == null) {
                return null;
            }
            parentNumber = parentRow.getString("number");
        }
        DynamicObject[] found = loadVersions(account, orgId, props, latest, new QFilter("number", "=", parentNumber));
        // Results are sorted by number, and the first one is returned.
        return found.length == 0 ? null : found[0];
    }

    /**
     * 组织可使用的直接下级科目（上级编码为本科目编码）的对应版本
     */
    public static DynamicObject[] getChildAccts(DynamicObject account, long orgId, Optional<String> props, boolean latest) {
        // Matches by the parent's number rather than its id, so children pointing to any row with
        // this number qualify.
        return loadVersions(account, orgId, props, latest, new QFilter("parent.number", "=", account.getString("number")));
    }

    private static DynamicObject[] loadVersions(DynamicObject account, long orgId, Optional<String> props, boolean latest, QFilter filter) {
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("accounttable", "=", accountTableId(account)));
        filters.add(filter);
        QFilter useFilter = AccountUtils.getBaseDataFilter(orgId);
        if (useFilter != null) {
            filters.add(useFilter);
        }
        Date startDate = account.getDate("startdate");
        // A missing start date falls back to the latest version, the same as latest = true.
        if (latest || startDate == null) {
            filters.add(new QFilter("enddate", "=", getEndDate()));
        } else {
            Date day = BDUtil.dayStart(startDate);
            filters.add(new QFilter("startdate", "<=", day));
            filters.add(new QFilter("enddate", ">", day));
        }
        // An empty props uses the default field list shown here.
        return BusinessDataServiceHelper.load(ENTITY, props.orElse("id,number,name,createorg,startdate,enddate"),
                filters.toArray(new QFilter[0]), "number");
    }

    private static long accountTableId(DynamicObject account) {
        // The id field is read first, and the referenced object's id is used when that field reads
        // 0.
        long tableId = account.getLong("accounttable_id");
        if (tableId == 0 && account.getDynamicObject("accounttable") != null) {
            tableId = account.getDynamicObject("accounttable").getLong("id");
        }
        return tableId;
    }

    /**
     * 各下级组织使用的同编码科目中，与本科目有效期重叠的版本（按组织）
     */
    public static Map<Long, List<DynamicObject>> checkChildOrgAccVersion(DynamicObject account, Set<Long> childOrgIds) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(8);
        Date start = account.getDate("startdate");
        Date end = account.getDate("enddate");
        for (Long childOrgId : childOrgIds) {
            List<QFilter> filters = new ArrayList<>(5);
            filters.add(new QFilter("accounttable", "=", accountTableId(account)));
            filters.add(new QFilter("number", "=", account.getString("number")));
            QFilter useFilter = AccountUtils.getBaseDataFilter(childOrgId);
            if (useFilter != null) {
                filters.add(useFilter);
            }
            // Two ranges overlap when the other start is before this end and the other end is
            // after this start. For example, this [D1,D3) overlaps [D2,D4) when D2 < D3, but not
            // [D3,D4). A missing date drops its bound.
            if (end != null) {
                filters.add(new QFilter("startdate", "<", BDUtil.dayStart(end)));
            }
            if (start != null) {
                filters.add(new QFilter("enddate", ">", BDUtil.dayStart(start)));
            }
            DynamicObject[] versions = BusinessDataServiceHelper.load(ENTITY, "id,number,name,createorg,startdate,enddate",
                    filters.toArray(new QFilter[0]), "startdate");
            // Organizations with no overlapping version get no entry.
            if (versions.length > 0) {
                result.put(childOrgId, new ArrayList<>(Arrays.asList(versions)));
            }
        }
        return result;
    }

    /**
     * 组织可使用的同编码、同 masterid 的最新科目：(科目id, 组织id)
     */
    public static Set<Tuple<Long, Long>> listOrgUsedAccRelation(Set<Long> orgIds, String number, long masterId) {
        Set<Tuple<Long, Long>> result = new LinkedHashSet<>(8);
        if (orgIds == null) {
            return result;
        }
        for (Long orgId : orgIds) {
            List<QFilter> filters = new ArrayList<>(4);
            filters.add(new QFilter("number", "=", number));
            filters.add(new QFilter("masterid", "=", masterId));
            // Only latest versions are considered.
            filters.add(new QFilter("enddate", "=", getEndDate()));
            QFilter useFilter = AccountUtils.getBaseDataFilter(orgId);
            if (useFilter != null) {
                filters.add(useFilter);
            }
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", filters.toArray(new QFilter[0]))) {
                // The tuple is (account id, organization id), and the set drops repeated pairs.
                result.add(Tuple.create(row.getLong("id"), orgId));
            }
        }
        return result;
    }

    /**
     * 该科目（各版本）在组织及其下级组织范围内：科目id -> 使用它的组织
     */
    public static Map<Long, Set<Long>> listAccOrgDomainAccRelation(long masterId, long specificOrgId) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>(4);
        Set<Long> domain = BDUtil.getAllChildrenOrgIds(specificOrgId, true);
        Map<Long, Long> versionCreateOrgs = new LinkedHashMap<>(4);
        // Maps each version's id to its creating organization, oldest version first.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,createorg", new QFilter[]{new QFilter("masterid", "=", masterId)}, "startdate")) {
            versionCreateOrgs.put(row.getLong("id"), row.getLong("createorg"));
        }
        if (versionCreateOrgs.isEmpty()) {
            return result;
        }
        Map<Long, Set<Long>> useRange = queryUseRange(versionCreateOrgs.keySet());
        for (Map.Entry<Long, Long> version : versionCreateOrgs.entrySet()) {
            Set<Long> orgs = new LinkedHashSet<>(useRange.getOrDefault(version.getKey(), Collections.emptySet()));
            // The creating organization counts as a user even when it is absent from the use
            // range. Only organizations inside the domain are kept.
            orgs.add(version.getValue());
            orgs.retainAll(domain);
            // Versions with no organization in the domain are left out.
            if (!orgs.isEmpty()) {
                result.put(version.getKey(), orgs);
            }
        }
        return result;
    }

    /**
     * 各上级科目在组织中创建的当前（最新版本）直接下级科目
     */
    public static Map<Long, Set<Long>> filterAccountsNoChildVersioning(Set<Long> parentIds, Long useOrgId) {
        // parentIds must not be null. Every parent gets an entry, which may be an empty set.
        Map<Long, Set<Long>> result = new HashMap<>(parentIds.size());
        for (Long parentId : parentIds) {
            Set<Long> children = new LinkedHashSet<>(4);
            // useOrgId is passed to currentChildren as the creating-organization condition, and
            // null drops that condition.
            for (DynamicObject child : currentChildren(parentId, useOrgId)) {
                children.add(child.getLong("id"));
            }
            result.put(parentId, children);
        }
        return result;
    }

    /**
     * 上级科目由末级变为非末级时余额下移到的下级科目：各上级科目当前下级中生效日期最早、且晚于首个版本生效日期的那些
     */
    public static Map<Long, Set<Long>> filterAccountsWithBalanceDown(Set<Long> parentIds, Long useOrgId) {
        Map<Long, Set<Long>> result = new HashMap<>(parentIds.size());
        for (Long parentId : parentIds) {
            DynamicObjectCollection children = currentChildren(parentId, useOrgId);
            Date first = null;
            for (DynamicObject child : children) {
                Date start = child.getDate("startdate");
                if (first == null || compareDate(start, first) < 0) {
                    first = start;
                }
            }
            Set<Long> balanceDown = new LinkedHashSet<>(2);
            // Nothing moves down when the earliest child start equals the initial begin date.
            // Otherwise every child starting on that earliest day is returned; for example,
            // children starting D2, D2 and D5 give the two D2 children.
            if (first != null && compareDate(first, getInitBeginDate()) > 0) {
                for (DynamicObject child : children) {
                    if (compareDate(child.getDate("startdate"), first) == 0) {
                        balanceDown.add(child.getLong("id"));
                    }
                }
            }
            result.put(parentId, balanceDown);
        }
        return result;
    }

    private static DynamicObjectCollection currentChildren(Long parentId, Long createOrgId) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("parent", "=", parentId));
        // Only latest versions count as current children.
        filters.add(new QFilter("enddate", "=", getEndDate()));
        if (createOrgId != null) {
            filters.add(new QFilter("createorg", "=", createOrgId));
        }
        return QueryServiceHelper.query(ENTITY, "id,startdate", filters.toArray(new QFilter[0]));
    }

    /**
     * 组织可使用的、本科目编码的直接下级科目（最新版本）
     */
    public static DynamicObject[] getAllDirectSubordinateAccounts(long useOrgId, long accountTableId, String number) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("parent.number", "=", number));
        filters.add(new QFilter("enddate", "=", getEndDate()));
        QFilter useFilter = AccountUtils.getBaseDataFilter(useOrgId);
        if (useFilter != null) {
            filters.add(useFilter);
        }
        return BusinessDataServiceHelper.load(ENTITY, SUBORDINATE_FIELDS, filters.toArray(new QFilter[0]));
    }

    /**
     * 下级组织创建的同编码科目（最新版本）
     */
    public static DynamicObject[] getAllSubordinateOrgAccounts(long useOrgId, long accountTableId, String number) {
        Set<Long> subOrgIds = BDUtil.getAllChildrenOrgIds(useOrgId, false);
        // Without subordinate organizations, an empty array is returned without a query.
        if (subOrgIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ENTITY, SUBORDINATE_FIELDS, new QFilter[]{
                new QFilter("accounttable", "=", accountTableId), new QFilter("number", "=", number),
                new QFilter("enddate", "=", getEndDate()), new QFilter("createorg", "in", subOrgIds)});
    }

    /**
     * The same field list serves both subordinate loaders.
     */
    private static final String SUBORDINATE_FIELDS = "id,number,createorg,ismanual,isallowca,acnotice,ischangecurrency,isjournal,"
            + "accrualdirection,isqty,acctcurrency";

    /**
     * 界面科目相对数据库科目新增的核算维度
     */
    public static List<AssistEntryVO> getAddingAssistList(DynamicObject account, DynamicObject dbAccount) {
        // Items already on the stored account are compared by id. Items on the given account whose
        // ids are missing there are returned in entry order.
        Set<Long> dbItems = new HashSet<>(BDUtil.getKeyFieldIdsInEntry(
                dbAccount == null ? null : dbAccount.getDynamicObjectCollection("checkitementry"), "asstactitem"));
        List<AssistEntryVO> result = new ArrayList<>(2);
        for (AssistEntryVO vo : getAllAssistList(account)) {
            if (!dbItems.contains(vo.getId())) {
                result.add(vo);
            }
        }
        return result;
    }

    /**
     * 科目的全部核算维度：维度id、必录、明细、往来核算
     */
    public static List<AssistEntryVO> getAllAssistList(DynamicObject account) {
        List<AssistEntryVO> result = new ArrayList<>(4);
        DynamicObjectCollection entry = account.getDynamicObjectCollection("checkitementry");
        if (entry == null) {
            return result;
        }
        for (DynamicObject row : entry) {
            DynamicObject item = row.getDynamicObject("asstactitem");
            // Rows without an assist item are skipped.
            if (item != null) {
                result.add(new AssistEntryVO(item.getLong("id"), row.getBoolean("isrequire"), row.getBoolean("isdetail"),
                        row.getBoolean("enaccheck")));
            }
        }
        return result;
    }

    /**
     * 组织id -> 组织名称
     */
    public static Map<Long, String> getOrgNameByIds(List<Long> orgIds) {
        Map<Long, String> result = new HashMap<>(orgIds == null ? 1 : orgIds.size());
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // Duplicate ids are removed before the query, and ids with no organization row are simply
        // absent from the map.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", new HashSet<>(orgIds))})) {
            result.put(org.getLong("id"), org.getString("name"));
        }
        return result;
    }

    // ---------------------------------------------------------------- use registration

    /**
     * 科目的分配关系：分配来的使用组织 -> 分配组织
     */
    public static Map<Long, Long> getAssignAcctUseOrgId(long accountId) {
        Map<Long, Long> result = new LinkedHashMap<>(4);
        // Only assigned rows (fisassign '1') are read. If an organization appears twice, the later
        // row overwrites the earlier one.
        DB.query(ROUTE, "select fuseorgid, fassignorgid from t_bd_accountusereg where fdataid = ? and fisassign = '1'",
                new Object[]{accountId}, rs -> {
                    while (rs.next()) {
                        result.put(rs.getLong("fuseorgid"), rs.getLong("fassignorgid"));
                    }
                    return null;
                });
        return result;
    }

    /**
     * 这些组织中登记使用该科目、且未将其排除（个性化）的：使用组织 -> 分配组织（自身登记为 0）
     */
    public static Map<Long, Long> getAssignAcctUseOrgId(Long accountId, Set<Long> orgIds) {
        Map<Long, Long> result = new LinkedHashMap<>(8);
        if (accountId == null || orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fuseorgid, fassignorgid from t_bd_accountusereg where fdataid = ?", new Object[]{accountId});
        sql.appendIn(" and fuseorgid", new ArrayList<>(orgIds));
        DB.query(ROUTE, sql, rs -> {
            while (rs.next()) {
                result.put(rs.getLong("fuseorgid"), rs.getLong("fassignorgid"));
            }
            return null;
        });
        // The exclusion query runs only when registrations were found. It removes every
        // organization that excluded this data id, including self-registered ones, whose assign
        // organization getUseregParams writes as 0.
        if (!result.isEmpty()) {
            DB.query(ROUTE, "select fuseorgid from t_bd_accountexc where fdataid = ?", new Object[]{accountId}, rs -> {
                while (rs.next()) {
                    result.remove(rs.getLong("fuseorgid"));
                }
                return null;
            });
        }
        return result;
    }

    /**
     * 登记使用该科目的组织（使用登记）；可修改的集合
     */
    public static Set<Long> queryAssignedRawOrgIds(long accountId) {
        Set<Long> result = new LinkedHashSet<>(8);
        DB.query(ROUTE, "select fuseorgid from t_bd_accountusereg where fdataid = ?", new Object[]{accountId}, rs -> {
            while (rs.next()) {
                result.add(rs.getLong("fuseorgid"));
            }
            return null;
        });
        return result;
    }

    /**
     * 新科目的使用登记参数：每个使用组织一行；创建组织自身为 '0' 登记，其余为由分配组织（缺省为创建组织）分配的 '1' 登记。
     * onlySelf 时只登记创建组织自身。结果追加到 target（为 null 时新建）并返回。
     */
    public static List<Object[]> getUseregParams(List<Object[]> target, Map<Long, Long> useOrgAssignOrgs, long dataId,
                                                 long createOrgId, String ctrlStrategy, boolean onlySelf) {
        // When target is given, the same list object is filled and returned.
        List<Object[]> result = target == null ? new ArrayList<>(8) : target;
        if (useOrgAssignOrgs == null) {
            return result;
        }
        for (Map.Entry<Long, Long> entry : useOrgAssignOrgs.entrySet()) {
            long useOrgId = entry.getKey();
            // The creating organization is always written as a self row ('0', assign org 0),
            // whatever the map holds for it.
            if (useOrgId == createOrgId) {
                result.add(new Object[]{useOrgId, dataId, createOrgId, createOrgId, ctrlStrategy, "0", 0L});
            } else if (!onlySelf) {
                Long assignOrgId = entry.getValue();
                // For example, creating org 1 with map {1->0, 7->null, 8->3} yields rows 1 ('0',
                // 0), 7 ('1', 1) and 8 ('1', 3). With onlySelf set, only the row for 1 is written.
                result.add(new Object[]{useOrgId, dataId, createOrgId, createOrgId, ctrlStrategy, "1",
                        assignOrgId == null || assignOrgId == 0 ? createOrgId : assignOrgId});
            }
        }
        return result;
    }

    /**
     * 排除参数：这些组织不再使用该数据。结果追加到 target（为 null 时新建）并返回。
     */
    public static List<Object[]> getExcParams(List<Object[]> target, Set<Long> useOrgIds, Long dataId, Long createOrgId) {
        List<Object[]> result = target == null ? new ArrayList<>(8) : target;
        if (useOrgIds == null || dataId == null) {
            return result;
        }
        for (Long useOrgId : useOrgIds) {
            // A null creating organization is written as 0.
            result.add(new Object[]{dataId, createOrgId == null ? 0L : createOrgId, useOrgId});
        }
        return result;
    }

    /**
     * 写入使用登记和排除，并同步使用范围：登记的组织可使用该数据，排除的组织不再使用。已有的同一数据、组织的记录先删除。
     */
    public static void doAssign(List<Object[]> excParams, List<Object[]> useRegParams) {
        if (useRegParams != null && !useRegParams.isEmpty()) {
            List<Object[]> keys = new ArrayList<>(useRegParams.size());
            List<Object[]> rows = new ArrayList<>(useRegParams.size());
            for (Object[] p : useRegParams) {
                // p[1] is the data id and p[0] the use organization, reordered to match the delete
                // statement's (fdataid, fuseorgid).
                keys.add(new Object[]{p[1], p[0]});
                // A null assign organization is written as 0, and the other columns keep the
                // insert order.
                rows.add(new Object[]{p[0], p[1], p[2], p[3], p[4], p[5], p[6] == null ? 0L : p[6]});
            }
            // Deleting first means running again with the same rows replaces them.
            DB.executeBatch(ROUTE, SQL_DEL_USEREG, keys);
            DB.executeBatch(ROUTE, SQL_INS_USEREG, rows);
        }
        if (excParams != null && !excParams.isEmpty()) {
            List<Object[]> keys = new ArrayList<>(excParams.size());
            for (Object[] p : excParams) {
                // Exclusion keys take p[0] as the data id and p[2] as the use organization. The
                // rows are inserted unchanged because their order already matches SQL_INS_EXC.
                keys.add(new Object[]{p[0], p[2]});
            }
            DB.executeBatch(ROUTE, SQL_DEL_EXC, keys);
            DB.executeBatch(ROUTE, SQL_INS_EXC, excParams);
        }
        // Always called; with both lists empty it writes nothing.
        refreshBaseDataUseRange(excParams, useRegParams);
        LOG.info(String.format("account doAssign: usereg %s, exc %s", useRegParams == null ? 0 : useRegParams.size(),
                excParams == null ? 0 : excParams.size()));
    }

    /**
     * 只刷新使用范围：排除参数的组织不再使用其数据，使用登记参数的组织可使用其数据
     */
    public static void refreshBaseDataUseRange(List<Object[]> excParams, List<Object[]> useRegParams) {
        if (useRegParams != null && !useRegParams.isEmpty()) {
            List<Object[]> keys = new ArrayList<>(useRegParams.size());
            for (Object[] p : useRegParams) {
                // Each registered pair is deleted and then reinserted, leaving one use-range row
                // per pair.
                keys.add(new Object[]{p[1], p[0]});
            }
            DB.executeBatch(ROUTE, SQL_DEL_USERANGE, keys);
            DB.executeBatch(ROUTE, SQL_INS_USERANGE, keys);
        }
        if (excParams != null && !excParams.isEmpty()) {
            List<Object[]> keys = new ArrayList<>(excParams.size());
            for (Object[] p : excParams) {
                keys.add(new Object[]{p[0], p[2]});
            }
            // Excluded pairs are only deleted, so those organizations lose the data from the use
            // range.
            DB.executeBatch(ROUTE, SQL_DEL_USERANGE, keys);
        }
    }

    /**
     * 共享型科目版本化后，按组织树更新使用范围：参数为 {新科目id, 原科目id, 组织集合}，这些组织改为使用新科目
     */
    @SuppressWarnings("unchecked")
    public static void refreshBaseDataUseRange(List<Object[]> shareParams) {
        if (shareParams == null || shareParams.isEmpty()) {
            return;
        }
        List<Object[]> deletes = new ArrayList<>(16);
        List<Object[]> inserts = new ArrayList<>(16);
        for (Object[] p : shareParams) {
            // p[2] is cast unchecked to a collection of Long, and a null value skips the entry.
            Collection<Long> orgIds = (Collection<Long>) p[2];
            if (orgIds == null) {
                continue;
            }
            for (Long orgId : orgIds) {
                // Both the old and the new pair are deleted before the new pair is inserted. The
                // organization ends with exactly one row for the new account, even if it already
                // had one.
                deletes.add(new Object[]{p[1], orgId});
                deletes.add(new Object[]{p[0], orgId});
                inserts.add(new Object[]{p[0], orgId});
            }
        }
        if (!deletes.isEmpty()) {
            DB.executeBatch(ROUTE, SQL_DEL_USERANGE, deletes);
            DB.executeBatch(ROUTE, SQL_INS_USERANGE, inserts);
        }
    }

    /**
     * 清理科目的基础资料过滤缓存：给出的组织；clearAll 时另加所有有使用范围的组织
     */
    public static void clearBaseDataCache(boolean clearAll, Collection<Long> orgIds) {
        // Copied so the caller's collection is not modified; null counts as no organizations.
        Set<Long> orgs = new LinkedHashSet<>(orgIds == null ? Collections.emptySet() : orgIds);
        if (clearAll) {
            // With clearAll, every organization that appears in the use-range table is added.
            DB.query(ROUTE, "select distinct fuseorgid from t_bd_account_u", new Object[0], rs -> {
                while (rs.next()) {
                    orgs.add(rs.getLong("fuseorgid"));
                }
                return null;
            });
        }
        BaseDataService baseDataService = new BaseDataService();
        for (Long orgId : orgs) {
            baseDataService.clearBaseDataFilterCache(ENTITY, orgId);
        }
    }

    /**
     * 组织下级组织中使用该科目的组织：共享策略时为全部下级组织，否则为有使用登记或使用范围的下级组织
     */
    public static List<Object> getObjAssignSubOrgIds(Object accountId, long useOrgId, String ctrlStrategy, boolean isCreateOrg,
                                                     boolean includeAll) {
        Set<Long> subOrgIds = BDUtil.getAllChildrenOrgIds(useOrgId, false);
        if (subOrgIds.isEmpty()) {
            return new ArrayList<>(1);
        }
        // For share strategies, every subordinate organization is returned without reading any
        // relation table.
        if (CTRL_SHARE_STRATEGY.contains(ctrlStrategy)) {
            return new ArrayList<>(subOrgIds);
        }
        // The id is parsed from its string form, so a non-numeric value throws
        // NumberFormatException.
        long dataId = Long.parseLong(String.valueOf(accountId));
        Set<Long> users = new LinkedHashSet<>(queryAssignedRawOrgIds(dataId));
        users.addAll(queryUseRange(Collections.singleton(dataId)).getOrDefault(dataId, Collections.emptySet()));
        List<Object> result = new ArrayList<>(users.size());
        // The union of registered and use-range organizations, kept in the union's order and
        // limited to subordinates.
        for (Long orgId : users) {
            if (subOrgIds.contains(orgId)) {
                result.add(orgId);
            }
        }
        return result;
    }

    /**
     * 这些组织可使用的科目id（使用范围中的科目），includeCreated 时加上这些组织创建的科目；再以 filter 筛选
     */
    public static Set<Long> queryAllAccIdsByUseOrgs(Collection<Long> orgIds, boolean includeCreated, QFilter filter) {
        Set<Long> result = new LinkedHashSet<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Set<Long> candidates = new LinkedHashSet<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fdataid from t_bd_account_u where ", new Object[0]);
        sql.appendIn("fuseorgid", new ArrayList<>(orgIds));
        DB.query(ROUTE, sql, rs -> {
            while (rs.next()) {
                candidates.add(rs.getLong("fdataid"));
            }
            return null;
        });
        List<QFilter> filters = new ArrayList<>(2);
        if (filter != null) {
            filters.add(filter);
        }
        // With includeCreated, accounts created by these organizations qualify even when they are
        // absent from the use range. The caller's filter is applied on top of this scope.
        QFilter scope = new QFilter("id", "in", candidates);
        if (includeCreated) {
            scope = scope.or(new QFilter("createorg", "in", orgIds));
        }
        filters.add(scope);
        for (Object id : QueryServiceHelper.queryPrimaryKeys(ENTITY, filters.toArray(new QFilter[0]), null, -1)) {
            result.add(Long.valueOf(id.toString()));
        }
        return result;
    }

    /**
     * 数据id -> 可使用它的组织（使用范围）
     */
    private static Map<Long, Set<Long>> queryUseRange(Collection<Long> dataIds) {
        Map<Long, Set<Long>> result = new HashMap<>(dataIds.size());
        // Empty input returns an empty map without running SQL.
        if (dataIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fdataid, fuseorgid from t_bd_account_u where ", new Object[0]);
        sql.appendIn("fdataid", new ArrayList<>(dataIds));
        DB.query(ROUTE, sql, rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getLong("fdataid"), k -> new LinkedHashSet<>()).add(rs.getLong("fuseorgid"));
            }
            return null;
        });
        return result;
    }

    // ---------------------------------------------------------------- personalization

    /**
     * 个性化过该科目的组织（名称(编码)）：排除了该科目的组织，可限定在给出的组织内
     */
    public static Set<String> getCustomizedOrgInfos(long accountId, Collection<Long> orgIds) {
        Set<Long> excOrgIds = new LinkedHashSet<>(4);
        DB.query(ROUTE, "select fuseorgid from t_bd_accountexc where fdataid = ?", new Object[]{accountId}, rs -> {
            while (rs.next()) {
                excOrgIds.add(rs.getLong("fuseorgid"));
            }
            return null;
        });
        // A null orgIds means no restriction.
        if (orgIds != null) {
            excOrgIds.retainAll(orgIds);
        }
        Set<String> result = new LinkedHashSet<>(excOrgIds.size());
        if (excOrgIds.isEmpty()) {
            return result;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name,number", new QFilter[]{new QFilter("id", "in", excOrgIds)})) {
            // Formatted as name(number); repeated strings collapse in the set.
            result.add(org.getString("name") + "(" + org.getString("number") + ")");
        }
        return result;
    }

    /**
     * 这些组织是否个性化过该科目（同一 masterid、编码的任一版本被这些组织排除）
     */
    public static boolean isAccountCustomizedByOrgs(long accountId, Set<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return false;
        }
        DynamicObject account = QueryServiceHelper.queryOne(ENTITY, "masterid,number", new QFilter[]{new QFilter("id", "=", accountId)});
        Set<Long> versionIds = new LinkedHashSet<>(4);
        // The given id is always included, so an id with no stored row still checks its own
        // exclusions.
        versionIds.add(accountId);
        if (account != null) {
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("masterid", "=", account.getLong("masterid")),
                    new QFilter("number", "=", account.getString("number"))})) {
                versionIds.add(row.getLong("id"));
            }
        }
        return existsExc(versionIds, orgIds);
    }

    /**
     * 该科目是否为组织的个性化数据：组织排除了同一 masterid、编码的其他版本
     */
    public static boolean personalize(long useOrgId, long masterId, long accountId, String number) {
        Set<Long> others = new LinkedHashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("masterid", "=", masterId),
                new QFilter("number", "=", number), new QFilter("id", "!=", accountId)})) {
            others.add(row.getLong("id"));
        }
        // At least one other version is required; otherwise the result is false without any SQL.
        return !others.isEmpty() && existsExc(others, Collections.singleton(useOrgId));
    }

    /**
     * Returns true when any exclusion row pairs one of dataIds with one of orgIds. Every caller
     * here passes non-empty collections.
     */
    private static boolean existsExc(Collection<Long> dataIds, Collection<Long> orgIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fdataid from t_bd_accountexc where ", new Object[0]);
        sql.appendIn("fdataid", new ArrayList<>(dataIds));
        sql.appendIn(" and fuseorgid", new ArrayList<>(orgIds));
        return DB.query(ROUTE, sql, rs -> rs.next());
    }
}
