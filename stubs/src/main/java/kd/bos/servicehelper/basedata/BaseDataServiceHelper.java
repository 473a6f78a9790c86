// Stand-in of the host platform (kd.bos.*): base-data control: which rows an org may use (its own, shared, or assigned to it in the SQL use tables), the control view, assignment and duplicate checks.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {

    /**
     * Entity -> {table of the orgs each row is used by (fdataid, fuseorgid), its exclusion table or null}.
     * These are the project's SQL tables (its own DDL); entities not listed use their org fields only.
     */
    private static final Map<String, String[]> USE_TABLES = new HashMap<>();
    /** Entity -> {use registration table, exclusion table}: what refreshBaseDataUseRange rebuilds the use table from. */
    private static final Map<String, String[]> USE_SOURCES = new HashMap<>();

    static {
        USE_TABLES.put("bd_accountview", new String[] {"t_bd_account_u", null});
        USE_SOURCES.put("bd_accountview", new String[] {"t_bd_accountusereg", "t_bd_accountexc"});
        USE_TABLES.put("gl_cashflowitem", new String[] {"t_gl_cashflowitemusereg", "t_gl_cashflowitemexc"});
        USE_TABLES.put("bd_accounttableref", new String[] {"t_bd_accounttablerefusereg", null});
    }

    /** Control strategy "5": the row is shared by all orgs. */
    private static final String GLOBAL_SHARE = "5";
    /** Control strategy "2": a row may be assigned to any org of the control view. */
    private static final String FREE_ASSIGN = "2";
    /** The view type of the base-data control view. */
    private static final String CTRL_VIEW_TYPE = "16";

    private static final DBRoute ROUTE = DBRoute.of("fi");

    /**
     * The rows of the entity the org may use: created by it or with it as use org, shared by all
     * (control strategy 5), or listed for it in the entity's use table. Null for an entity under no
     * org control (no org fields, no use table).
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String[] useTables = USE_TABLES.get(entity);
        if (useTables != null && !tableExists(useTables[0])) {
            useTables = null;
        }
        boolean orgControlled = useTables != null || hasField(type, "createorg") || hasField(type, "useorg");
        if (!orgControlled) {
            return null;
        }
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.or(new QFilter("useorg", "=", orgId));
        filter.or(new QFilter("ctrlstrategy", "=", GLOBAL_SHARE));
        if (useTables != null) {
            StringBuilder sql = new StringBuilder("WHERE EXISTS (SELECT 1 FROM ").append(useTables[0])
                    .append(" U WHERE U.fdataid = A.FID AND U.fuseorgid = ?)");
            List<Object> params = new ArrayList<>();
            params.add(orgId);
            if (useTables[1] != null && tableExists(useTables[1])) {
                sql.append(" AND NOT EXISTS (SELECT 1 FROM ").append(useTables[1])
                        .append(" E WHERE E.fdataid = A.FID AND E.fuseorgid = ?)");
                params.add(orgId);
            }
            filter.or(QFilter.joinSQL(entity, sql.toString(), params.toArray()));
        }
        return filter;
    }

    /** Whether the project's DDL on the class path created the table. */
    private static boolean tableExists(String table) {
        return DB.query(ROUTE, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?",
                new Object[] {table.toUpperCase()}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    private static boolean hasField(DynamicObjectType type, String name) {
        return type.getProperties().containsKey(name) || type.getProperties().containsKey(name + "_id");
    }

    /** Rebuilds the entity's use table for the orgs from its use registrations, leaving out excluded rows. */
    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
        String[] useTables = USE_TABLES.get(entity);
        String[] sources = USE_SOURCES.get(entity);
        if (useTables == null || sources == null || orgIds == null || !tableExists(useTables[0])
                || !tableExists(sources[0]) || !tableExists(sources[1])) {
            return;
        }
        for (Long orgId : orgIds) {
            DB.execute(ROUTE, "DELETE FROM " + useTables[0] + " WHERE fuseorgid = ?", new Object[] {orgId});
            DB.execute(ROUTE, "INSERT INTO " + useTables[0] + " (fdataid, fuseorgid) SELECT DISTINCT R.fdataid, R.fuseorgid FROM "
                    + sources[0] + " R WHERE R.fuseorgid = ? AND NOT EXISTS (SELECT 1 FROM " + sources[1]
                    + " E WHERE E.fdataid = R.fdataid AND E.fuseorgid = R.fuseorgid)", new Object[] {orgId});
        }
    }

    /** Registers the rows as used by the orgs (in the entity's use registration table) and rebuilds the orgs' use table. */
    public static void batchAssign(String entity, Long createOrgId, List<Long> dataIds, List<Long> orgIds) {
        String[] sources = USE_SOURCES.get(entity);
        String[] useTables = USE_TABLES.get(entity);
        String regTable = sources != null ? sources[0] : useTables != null ? useTables[0] : null;
        if (regTable == null || dataIds == null || orgIds == null || !tableExists(regTable)) {
            return;
        }
        for (Long dataId : dataIds) {
            for (Long orgId : orgIds) {
                boolean registered = DB.query(ROUTE, "SELECT 1 FROM " + regTable + " WHERE fdataid = ? AND fuseorgid = ?",
                        new Object[] {dataId, orgId}, rs -> rs.next());
                if (!registered) {
                    DB.execute(ROUTE, "INSERT INTO " + regTable + " (fdataid, fuseorgid) VALUES (?, ?)",
                            new Object[] {dataId, orgId});
                }
            }
        }
        refreshBaseDataUseRange(entity, orgIds);
    }

    /** Whether another row the org may use (not the one with the given id) has all the given field values. */
    public static Boolean chectDuplicate(String entity, Map<String, String> fieldValues, Long orgId, Long id) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, String> e : fieldValues.entrySet()) {
            filters.add(new QFilter(e.getKey(), "=", e.getValue()));
        }
        if (id != null && id != 0L) {
            filters.add(new QFilter("id", "!=", id));
        }
        QFilter orgFilter = getBaseDataFilter(entity, orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        return QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0]));
    }

    /** Whether a row the org may use has one of the numbers. */
    public static Boolean chectDuplicate(String entity, Long orgId, List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return Boolean.FALSE;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "in", numbers));
        QFilter orgFilter = getBaseDataFilter(entity, orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        return QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0]));
    }

    /** The id (as text) of the base-data control view (the default view of type "16"), or null when none is stored. */
    public static String getCtrlStgyViewSchema(String entity) {
        Long viewId = ctrlViewId();
        return viewId == null ? null : String.valueOf(viewId);
    }

    /** The base-data control view (bos_org_viewschema row), or null when none is stored. */
    public static DynamicObject getCtrlview(String entity) {
        Long viewId = ctrlViewId();
        return viewId == null ? null
                : BusinessDataServiceHelper.loadSingle("bos_org_viewschema", "id,number,name,treetype",
                        new QFilter[] {new QFilter("id", "=", viewId)});
    }

    private static Long ctrlViewId() {
        DynamicObjectCollection views = QueryServiceHelper.query("bos_org_viewschema", "id,isdefault",
                new QFilter[] {new QFilter("treetype", "=", CTRL_VIEW_TYPE)});
        Long first = null;
        for (DynamicObject v : views) {
            if (v.getBoolean("isdefault")) {
                return v.getLong("id");
            }
            if (first == null) {
                first = v.getLong("id");
            }
        }
        return first;
    }

    /** The orgs that may create the entity's rows: the control units of the control view. */
    public static List<Long> getCreateOrgList(String entity, String appId) {
        List<Long> orgs = new ArrayList<>();
        Long viewId = ctrlViewId();
        if (viewId == null) {
            return orgs;
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,isctrlunit",
                new QFilter[] {new QFilter("view", "=", viewId)})) {
            if (row.getBoolean("isctrlunit")) {
                orgs.add(row.getLong("org"));
            }
        }
        return orgs;
    }

    /**
     * The orgs a row of the org may be assigned to in the view: with free assignment (strategy 2)
     * every other org of the view, otherwise the org's subordinates.
     */
    public static List<Long> getAssignDesOrgs(Long useOrgId, String ctrlStrategy, Long viewId) {
        List<Long> orgs = new ArrayList<>();
        if (FREE_ASSIGN.equals(ctrlStrategy)) {
            for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org",
                    new QFilter[] {new QFilter("view", "=", viewId)})) {
                long org = row.getLong("org");
                if (org != useOrgId && !orgs.contains(org)) {
                    orgs.add(org);
                }
            }
            return orgs;
        }
        List<Long> from = new ArrayList<>(1);
        from.add(useOrgId);
        orgs.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, from, false));
        return orgs;
    }

    /** No entity registers its own base-data control plug-in in the stand-in. */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        return null;
    }

    /** The org's base accounting data (bd_accountingsys_base): base currency and exchange rate table ids. */
    public static Map<String, Long> getBaseAccountingInfo(long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject base = QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrrency,exratetable",
                new QFilter[] {new QFilter("baseacctorg", "=", orgId)});
        if (base != null) {
            info.put("baseCurrencyID", base.getLong("basecurrrency"));
            info.put("exchangeRateTableID", base.getLong("exratetable"));
        }
        return info;
    }

    /**
     * Indirect exchange-rate conversion is a system parameter; the stand-in keeps system parameters as rows of
     * bos_sysparameter (name, value). Not set, it is on: the rate configuration alone then decides each pair.
     */
    public static boolean isEnableIndirectRateConversion() {
        DynamicObject param = QueryServiceHelper.queryOne("bos_sysparameter", "value",
                new QFilter("name", "=", "indirectrateconversion").toArray());
        return param == null || param.getBoolean("value");
    }
}
