/*
 * Static helpers over the bd_period entity: stepping to the neighbouring period, finding the
 * period that contains a date, listing period ids in a range, and checking whether base data ids
 * are referenced elsewhere. Period ids pack type, year and number as getPkId builds them, so
 * several methods compare or divide ids directly instead of reading fields. isReferenced reads
 * reference metadata through loadObjectTypeRefs, builds one OR-joined IN query per referencing
 * table with rebuildSql and getSqlBySet, and runs it through getRefName. The available-end-period
 * methods narrow lists from getPeriodIds to ids that occur in the balance or cashflow tables for
 * the given orgs.
 */
package kd.fi.bd.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {
    public static final String ENTITY_OUTLINE = "bd_periodoutline_tree";
    public static final String GENERATETYPE_CUS = "4";
    public static final String PERIOD_ENTRY = "period_entry";
    public static final String PERIODTYPE = "group";
    public static final String GENERATETYPE = "generatetype";
    public static final String ADJUST_TYPE = "adjusttype";
    public static final String PERIOD_YEAR = "periodyear";
    public static final String PERIOD_YEAR1 = "periodyear1";
    public static final String OUTLINE_BEGIN = "outlinebegindate";
    public static final String OUTLINE_BEGIN1 = "outlinebegindate1";
    public static final String OUTLINE_END = "outlineenddate";
    public static final String PERIOD_NUMBER = "periodnumber";
    public static final String PERIOD_NUMBER2 = "periodnumber2";
    public static final String PERIOD_BEGINDATE = "begindate";
    public static final String PERIOD_ENDDATE = "enddate";
    public static final String PERIOD_NAME = "periodname";
    public static final String PERIOD_QUARTER = "periodquarter";
    public static final String PERIOD_ISADJUSTPERIOD = "isadjustperiod";
    public static final String PERIOD = "period";
    public static final String PERIOD_OUTLINE_QUARTER = "periodoutlinequarter";
    public static final String TIMES = "times";
    public static final String INSERTADJUST = "insertadjust";
    public static final String DELETEADJUST = "deleteadjust";
    public static final String GENPERIOD = "generateperiod_btn";

    /**
     * Delegates with true, so adjusting periods can be returned as the next period.
     */
    public static DynamicObject getNextPeriod(Object curPeriodId) {
        return getNextPeriod(curPeriodId, true);
    }

    /**
     * The next period is the one with the smallest id above the current id within the same period
     * type. The flag only switches a filter: true adds no isadjustperiod condition, and false
     * keeps only non-adjusting periods. Returns null for an empty id, when no later period exists,
     * or when the load or query throws.
     */
    public static DynamicObject getNextPeriod(Object curPeriodId, boolean isAdjustPeriod) {
        DynamicObject nextPeriod = null;
        if (!ObjectUtils.isEmpty(curPeriodId)) {
            String entityName = "bd_period";
            String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
            try {
                DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, entityName);
                Object periodtypeid = currPeriod.get("periodtype_id");
                QFilter filterDate = new QFilter("id", ">", curPeriodId);
                QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
                DynamicObjectCollection coll = null;
                if (isAdjustPeriod) {
                    // Ascending id order with a limit of 1 yields the smallest id greater than the
                    // current one.
                    coll = QueryServiceHelper.query(entityName, selector, new QFilter[]{filterDate, filterType}, "id", 1);
                } else {
                    QFilter filterAdjustPeriod = new QFilter("isadjustperiod", "=", Boolean.valueOf(isAdjustPeriod));
                    coll = QueryServiceHelper.query(entityName, selector, new QFilter[]{filterDate, filterType, filterAdjustPeriod}, "id", 1);
                }
                if (coll != null && !coll.isEmpty())
                    nextPeriod = coll.get(0);
            } catch (Exception e) {
                return null;
            }
        }
        return nextPeriod;
    }

    /**
     * Mirror of getNextPeriod: descending id order with a limit of 1 gives the largest id below
     * the current one in the same type. Adjusting periods are always eligible. Any exception, like
     * an empty result, yields null.
     */
    public static DynamicObject getPreviousPeriod(Object curPeriodId) {
        if (curPeriodId == null)
            return null;
        try {
            String entityName = "bd_period";
            String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
            DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, entityName);
            Object periodtypeid = currPeriod.get("periodtype_id");
            QFilter filterDate = new QFilter("id", "<", curPeriodId);
            QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
            DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector, new QFilter[] { filterDate, filterType }, "id desc", 1);
            if (coll == null || coll.isEmpty())
                return null;
            return coll.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the display name of an entity whose table holds one of the ids in a referencing
     * column, or "" when the list is empty, nothing matches or every table query fails. Only
     * references recorded for entitykey itself are checked, and flex-property references are
     * skipped. Tables are visited in HashMap order, so with several matches which name comes back
     * is not fixed.
     */
    public static String isReferenced(List<Object> ids, String entitykey) {
        if (ids.isEmpty())
            return "";
        BasedataEntityType baseEntityType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(entitykey);
        List<BaseDataRefenceKey> reflist = new ArrayList<>();
        List<String> bdEntityNumbers = new ArrayList<>();
        bdEntityNumbers.add(entitykey);
        reflist.addAll(loadObjectTypeRefs((BasedataEntityType)baseEntityType, bdEntityNumbers));
        Map<String, Set<String>> tableFieldMap = new HashMap<>(reflist.size());
        Map<String, String> tableKeyMap = new HashMap<>(reflist.size());
        for (BaseDataRefenceKey refencekey : reflist) {
            if (refencekey.isRefFlexProperty())
                continue;
            String reftable = refencekey.getRefTable();
            String refCol = refencekey.getRefCol();
            String refEntityKey = refencekey.getRefEntityKey();
            // Columns are grouped per table so one query per table tests every referencing column
            // at once.
            Set<String> set = tableFieldMap.get(reftable);
            if (set == null)
                set = new HashSet<>();
            set.add(refCol);
            tableFieldMap.put(reftable, set);
            // When several references share a table with different entity keys, the last one wins,
            // and its DB route and primary key drive that table's query.
            tableKeyMap.put(reftable, refEntityKey);
        }
        Set<Object> idSets = new HashSet<>();
        // Copying into a set drops duplicate ids before they are quoted into the SQL.
        idSets.addAll(ids);
        String idString = getSqlBySet(idSets);
        for (Map.Entry<String, String> entry : tableKeyMap.entrySet()) {
            try {
                String tableNum = entry.getKey();
                String entityNum = entry.getValue();
                MainEntityType dt = null;
                dt = MetadataServiceHelper.getDataEntityType(entityNum);
                String DBRoutekty = dt.getDBRouteKey();
                String pkfield = dt.getPrimaryKey().getAlias();
                Set<String> fieldSet = tableFieldMap.get(tableNum);
                // Example: table t_x with columns fa and fb and ids 1 and 2 gives "select pk from
                // t_x where fa in ('1','2') or fb in ('1','2')", where pk stands for the entity's
                // primary key alias.
                String sql = rebuildSql(String.format("select %s from %s where ", new Object[] { pkfield, tableNum }), idString, fieldSet);
                String name = getRefName(DBRoutekty, sql, dt);
                if (name == null)
                    continue;
                return name;
            } catch (Exception e) {}
        }
        return "";
    }

    /**
     * Returns null when the query yields no rows, otherwise the localized display name of the
     * entity; the dataset is closed by try-with-resources either way.
     */
    private static String getRefName(String DBRoutekty, String sql, MainEntityType dt) {
        try (DataSet dataset = DB.queryDataSet("fi.bd.PeriodUtil", DBRoute.of(DBRoutekty), sql)) {
            if (!dataset.hasNext())
                return null;
            return dt.getDisplayName().getLocaleValue();
        }
    }

    /**
     * Each field adds "field in (ids)", joined by " or " after the first, then appended to the
     * prefix ending in "where ".
     */
    private static String rebuildSql(String sqlPrefix, String ids, Set<String> fieldSet) {
        StringBuilder sb = new StringBuilder(sqlPrefix);
        StringBuilder sb1 = new StringBuilder();
        for (String field : fieldSet) {
            if (sb1.length() != 0)
                sb1.append(" or ");
            sb1.append(String.format("%s in (%s)", new Object[] { field, ids }));
        }
        return sb.append(sb1).toString();
    }

    /**
     * Quotes each value and doubles any embedded single quote, so ids 5 and O'Neil become
     * '5','O''Neil'. Order follows set iteration; an empty set gives "".
     */
    public static String getSqlBySet(Set<Object> set) {
        StringBuilder s = new StringBuilder();
        for (Object id : set) {
            if (s.length() != 0)
                s.append(',');
            s.append('\'');
            s.append(String.valueOf(id).replace("'", "''"));
            s.append('\'');
        }
        return s.toString();
    }

    private static final String SQL_ReadObjectTypeRef = "select FObjectTypeId, FTableName, FFieldName from t_meta_objecttyperef where FRefObjectTypeId in (%s) ";

    private static final String SQL_EXISTED_BILL = "select %s from %s where ";

    private static final String SQL_FILTER = "%s in (%s)";

    /**
     * Builds one "?" per requested type name and binds each as a parameter of SQL type 12
     * (VARCHAR), so one name gives "in (?)" and two give "in (?,?)". Each result row becomes a
     * reference key holding the referencing entity, table and column. Any failure returns an empty
     * list, which makes isReferenced report "".
     */
    private static List<BaseDataRefenceKey> loadObjectTypeRefs(BasedataEntityType baseEntityType, List<String> refBDTypeNames) {
        List<String> strParams = new ArrayList<>(refBDTypeNames.size());
        SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
        for (int i = 0; i < refBDTypeNames.size(); i++) {
            selectParams[i] = new SqlParameter("FRefObjectTypeId" + String.valueOf(i), 12, refBDTypeNames.get(i));
            strParams.add("?");
        }
        String sql = String.format("select FObjectTypeId, FTableName, FFieldName from t_meta_objecttyperef where FRefObjectTypeId in (%s) ", new Object[] { StringUtils.join(strParams.toArray(), ",") });
        try {
            return (List<BaseDataRefenceKey>)DB.query(DBRoute.meta, sql, selectParams, new ResultSetHandler<List<BaseDataRefenceKey>>() {
                public List<BaseDataRefenceKey> handle(ResultSet rs) throws Exception {
                    List<BaseDataRefenceKey> refs = new ArrayList<>(50);
                    while (rs.next()) {
                        BaseDataRefenceKey ref = BaseDataRefenceKey.create(baseEntityType, null);
                        ref.setRefEntityKey(rs.getString("FObjectTypeId"));
                        ref.setRefTable(rs.getString("FTableName"));
                        ref.setRefCol(rs.getString("FFieldName"));
                        refs.add(ref);
                    }
                    return refs;
                }
            });
        } catch (Exception exp) {
            return new ArrayList<>(0);
        }
    }

    /**
     * Appended by getPeriodIds for ">" or ">=" comparisons and used by the available-end-period
     * methods when their result is empty.
     */
    public static final Long MAX_PERIOD = Long.valueOf(99999999999L);

    public static final Long TYPE_PERIOD_L = Long.valueOf(100000000L);

    public static final Long YEAR_PERIOD_L = Long.valueOf(10000L);

    public static final Long NUM_PERIOD_L = Long.valueOf(10L);

    // Period id layout: type * 10^8 + year * 10^4 + number * 10, plus 1 for an adjusting period
    public static long getPkId(long typeId, int year, int periodNum, boolean isAdjust) {
        // Example: type 2, year 2020, number 3 gives 200000000 + 20200000 + 30 = 220200030, and
        // 220200031 if adjusting. The parts stay separable only while year is below 10000 and
        // periodNum below 1000.
        long pk = typeId * TYPE_PERIOD_L.longValue() + year * YEAR_PERIOD_L.longValue() + periodNum * NUM_PERIOD_L.longValue();
        if (isAdjust)
            pk++;
        return pk;
    }

    public static long retainPeriodType(long period) {
        // Keeps only the type part: 220200031 becomes 200000000.
        return period / TYPE_PERIOD_L.longValue() * TYPE_PERIOD_L.longValue();
    }

    public static long retainPeriodYear(long period) {
        // Drops number and adjust digit: 220200031 becomes 220200000.
        return period / YEAR_PERIOD_L.longValue() * YEAR_PERIOD_L.longValue();
    }

    public static long getTypeid(long periodid) {
        // 220200031 gives 2.
        return periodid / TYPE_PERIOD_L.longValue();
    }

    public static long getYear(long periodid) {
        // Subtracts the type's share from the type-and-year prefix: 220200031 gives 22020 - 20000
        // = 2020.
        return periodid / YEAR_PERIOD_L.longValue() - (periodid / TYPE_PERIOD_L.longValue() * TYPE_PERIOD_L.longValue()) / YEAR_PERIOD_L.longValue();
    }

    /**
     * Collects the distinct period types of the org's gl_accountbook rows; returns an empty set
     * when the org has none.
     */
    public static Set<Long> getPeriodType(Long orgId) {
        Set<Long> periodTypes = new HashSet<>(10);
        try (DataSet ds = QueryServiceHelper.queryDataSet(PeriodUtil.class.getName(), "gl_accountbook", "org,periodtype", new QFilter[] { new QFilter("org", "=", orgId) }, null)) {
            for (Row row : ds)
                periodTypes.add(Long.valueOf(row.getLong("periodtype")));
        }
        return periodTypes;
    }

    public static DynamicObject getPeriodByDate(Date date, long periodType) {
        return getPeriodByDate(date, periodType, Boolean.valueOf(true));
    }

    /**
     * Takes the first row of an id-descending result, so when several periods of the type contain
     * the date the one with the highest id is returned; null when none does.
     */
    public static DynamicObject getPeriodByDate(Date date, long periodType, Boolean includeAdjust) {
        String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
        DynamicObjectCollection period = getPeriodByDate(date, selectField, periodType, includeAdjust);
        if (!period.isEmpty())
            return period.get(0);
        return null;
    }

    public static DynamicObjectCollection getPeriodByDate(Date date, String selectField, long periodType, Boolean includeAdjust) {
        // Move the date to the end of its day before matching period bounds
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(11, 23);
        c.set(12, 59);
        c.set(13, 59);
        c.set(14, 0);
        QFilter f = new QFilter("beginDate", "<=", c.getTime());
        QFilter g = new QFilter("enddate", ">=", c.getTime());
        QFilter t = new QFilter("periodtype", "=", Long.valueOf(periodType));
        // Only when includeAdjust is false is isadjustperiod = false added; true leaves both kinds
        // eligible.
        if (!includeAdjust.booleanValue())
            t = t.and(new QFilter("isadjustperiod", "=", includeAdjust));
        return QueryServiceHelper.query("bd_period", selectField, new QFilter[]{f, g, t}, "id desc");
    }

    /**
     * Returns ids of periods of every type that overlap the range, meaning they begin no later
     * than endDate and end no earlier than beginDate.
     */
    public static Set<Long> getPeriodIdSet(Date beginDate, Date endDate) {
        QFilter beginDateFilter = new QFilter("begindate", "<=", endDate);
        QFilter endDateFilter = new QFilter("enddate", ">=", beginDate);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id", new QFilter[] { beginDateFilter, endDateFilter });
        Set<Long> pdIdSet = new HashSet<>();
        for (DynamicObject pd : coll)
            pdIdSet.add(Long.valueOf(pd.getLong("id")));
        return pdIdSet;
    }

    /**
     * An end of 0 short-circuits to [0]. Otherwise the type comes from end / 10^8 and every period
     * id of that type between begin and end inclusive is returned with no sort requested; for
     * example begin 220200010 and end 220200030 also picks up adjusting ids such as 220200011.
     */
    public static List<Long> getPeriodIds(Long begin, Long end) {
        if (end.longValue() == 0L) {
            List<Long> ids = new ArrayList<>();
            ids.add(Long.valueOf(0L));
            return ids;
        }
        List<Long> result = new ArrayList<>();
        QFilter periodTypeF = new QFilter("periodtype", "=", Long.valueOf(end.longValue() / TYPE_PERIOD_L.longValue()));
        QFilter beginFilter = new QFilter("id", ">=", begin);
        QFilter endFilter = new QFilter("id", "<=", end);
        try (DataSet rs = QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds", "bd_period", "id", new QFilter[]{periodTypeF, beginFilter, endFilter}, null)) {
            for (Row r : rs)
                result.add(Long.valueOf(r.getLong(0)));
        }
        return result;
    }

    /**
     * The operator goes straight into the id filter within the type taken from period / 10^8.
     * Afterwards 0 is appended for "<" or "<=" and MAX_PERIOD for ">" or ">=", and any other
     * operator appends nothing. A period of 0 returns [0] without querying.
     */
    public static List<Long> getPeriodIds(String compare, Long period) {
        if (period.longValue() == 0L) {
            List<Long> ids = new ArrayList<>();
            ids.add(Long.valueOf(0L));
            return ids;
        }
        QFilter periodTypeF = new QFilter("periodtype", "=", Long.valueOf(period.longValue() / TYPE_PERIOD_L.longValue()));
        QFilter periodFilter = new QFilter("id", compare, period);
        List<Long> result = new ArrayList<>();
        try (DataSet rs = QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds", "bd_period", "id", new QFilter[]{periodTypeF, periodFilter}, null)) {
            for (Row r : rs)
                result.add(Long.valueOf(r.getLong(0)));
        }
        if (compare.equalsIgnoreCase("<") || compare.equalsIgnoreCase("<=")) {
            result.add(Long.valueOf(0L));
        } else if (compare.equalsIgnoreCase(">") || compare.equalsIgnoreCase(">=")) {
            result.add(MAX_PERIOD);
        }
        return result;
    }

    /**
     * Finds, in the current period's type and year, the period with the lowest number not above
     * the current number, then loads it in full. Returns null for a null id or when nothing
     * matches.
     */
    public static DynamicObject getCurYearMinPeriod(Object curPeriodId) {
        if (curPeriodId == null)
            return null;
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.get("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", "<=", currPeriod.get("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);
        // Sorting by periodnumber ascending puts the lowest number first; the order between
        // periods sharing a number is not specified.
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType, pfilter}, "periodnumber");
        if (cols.size() > 0)
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(cols.get(0).getLong("id")), type);
        return null;
    }

    /**
     * Narrows the ids from getPeriodIds to those with balances for the orgs, and replaces an empty
     * result with [MAX_PERIOD] so callers never receive an empty list.
     */
    public static List<Long> getAvailableEndPeriodIds(String compare, Long period, Long[] orgIds) {
        List<Long> availablePeriodids = getAvailableEndPeriodIds(orgIds, getPeriodIds(compare, period));
        if (availablePeriodids.size() == 0)
            availablePeriodids.add(MAX_PERIOD);
        return availablePeriodids;
    }

    /**
     * With no orgs the input list itself is returned unchanged. Otherwise keeps the distinct end
     * period ids that appear in t_gl_balance for any of the orgs and in the list, in whatever
     * order the query yields.
     */
    public static List<Long> getAvailableEndPeriodIds(Long[] orgIds, List<Long> periodid) {
        if (orgIds == null || orgIds.length == 0)
            return periodid;
        List<Long> availablePeriodids = new ArrayList<>(periodid.size());
        SqlBuilder sql = new SqlBuilder();
        sql.appendIn("select distinct fendperiodid from t_gl_balance where forgid ", orgIds);
        sql.appendIn("and fendperiodid", periodid.toArray());
        try (DataSet ds = DB.queryDataSet("PeriodUtil.getAvailablePeriod", DBRoute.of("fi"), sql)) {
            for (Row row : ds)
                availablePeriodids.add(Long.valueOf(row.getLong("fendperiodid")));
        }
        return availablePeriodids;
    }

    /**
     * Same as getAvailableEndPeriodIds, but checks t_gl_cashflow; an empty result becomes
     * [MAX_PERIOD].
     */
    public static List<Long> getCashflowAvailableEndPeriodIds(String compare, Long period, Long[] orgIds) {
        List<Long> availablePeriodids = getCashflowAvailableEndPeriodIds(orgIds, getPeriodIds(compare, period));
        if (availablePeriodids.size() == 0)
            availablePeriodids.add(MAX_PERIOD);
        return availablePeriodids;
    }

    /**
     * With no orgs the input list is returned as is; otherwise keeps the distinct listed end
     * period ids found in t_gl_cashflow rows of the orgs.
     */
    public static List<Long> getCashflowAvailableEndPeriodIds(Long[] orgIds, List<Long> periodid) {
        if (orgIds == null || orgIds.length == 0)
            return periodid;
        List<Long> availablePeriodids = new ArrayList<>(periodid.size());
        SqlBuilder sql = new SqlBuilder();
        sql.appendIn("select distinct fendperiodid from t_gl_cashflow where forgid ", orgIds);
        sql.appendIn("and fendperiodid", periodid.toArray());
        try (DataSet ds = DB.queryDataSet("PeriodUtil.getAvailablePeriod", DBRoute.of("fi"), sql)) {
            for (Row row : ds)
                availablePeriodids.add(Long.valueOf(row.getLong("fendperiodid")));
        }
        return availablePeriodids;
    }
}
