/*
 * Loads the account usage records that can be unassigned for one using organization and a list of
 * account ids, fills the "entryentity" grid, and shows the outcome of an unassign run tracked by a
 * progress bar. afterCreateNewData calls reflesh, which runs queryBySup and queryByCreate through
 * getAssignData, merges their rows, and adds organization names from one batch lookup. The
 * btnunassign click hands over to AssignQueryHelper. onProgress polls the page cache ("mark",
 * "msg", "lockKey") and the "gl" app cache. When the lock is gone and mark is "finish" it reports,
 * logs and reloads, then sets "closeview" so a later tick stops the bar.
 */
package kd.fi.bd.formplugin.bdctrl;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.bd.formplugin.bdctrl.assign.OpLogHelper;
import kd.fi.bd.util.BDUtil;

/**
 * The unchecked casts are the custom param "ids" read as List<Long> and the "msg" JSON parsed into
 * a raw Set.
 */
@SuppressWarnings("unchecked")
public class AssignQueryPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(AssignQueryPlugin.class);
    public static final String PROGRESSBARAP = "progressbarap";
    public static final String baseDataUseRegSuffix = "UseReg";
    public static final String baseDataExcSuffix  = "Exc";
    public static final String entityID_org_structure = "bos_org_structure";
    public static final String UNASSIGN_PERM = "80513209000000ac";

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, click is never called for the unassign button.
        this.addClickListeners(new String[]{"btnunassign"});
        ((ProgressBar) (Object) this.getControl("progressbarap")).addProgressListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (control.getKey().equals("btnunassign")) {
            new AssignQueryHelper(getView()).btnUnassign();
        }
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The mark and the lock entry are written by other code; onProgress only reads them to
        // decide which phase the run is in.
        String mark = this.getPageCache().get("mark");
        String lock = AppCache.get("gl").get(this.getPageCache().get("lockKey"), String.class);
        // Results are shown only once both hold: the shared "gl" cache no longer has a lock value
        // for this page's key, and the page mark says "finish".
        if (StringUtils.isEmpty(lock) && "finish".equals(mark)) {
            // Both the lock entry and its "msg" companion are removed so this key holds no
            // leftover state.
            AppCache.get("gl").remove(this.getPageCache().get("lockKey"));
            AppCache.get("gl").remove(this.getPageCache().get("lockKey") + "msg");
            String msg = this.getPageCache().get("msg");
            Set<String> acctCheckErrMsg = new HashSet<>();
            // An empty or missing message stays an empty set, which leads to the success
            // notification.
            if(StringUtils.isNotEmpty(msg)) {
            	acctCheckErrMsg = JSONObject.parseObject(msg, Set.class);
            }
            String description = ResManager.loadKDString("取消分配完成", "CalLogUtils_1",
                    "fi-cal-common");
            // Any collected message turns the whole run into a failed OperationResult listing
            // every message.
            if(acctCheckErrMsg.size() > 0) {
            	OperationResult r;
                r = new OperationResult();
                r.setSuccess(false);
                ArrayList<OperateErrorInfo> errInfos = acctCheckErrMsg.stream().map(m -> {
                	// Each distinct message becomes one error row; the set has already collapsed
                	// duplicates.
                	OperateErrorInfo e = new OperateErrorInfo("common", ErrorLevel.Error,"test");
                    e.setMessage(m);
					return e;
                }).collect(()->new ArrayList<>(10),(x,y)->x.add(y), (l,f)->l.addAll(f));
                r.setAllErrorInfo(errInfos);
                description = ResManager.loadKDString("取消分配存在失败", "AssignQueryPlugin_0",
                        "fi-bd-formplugin");
                r.setMessage(description);
                getView().showOperationResult(r);
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("操作成功", "AssignHandle_0", "fi-bd-formplugin"), 5000);
            }
            String opName = ResManager.loadKDString("取消分配", "ExportPlanPlugin_0",
                    "fi-fea-formlugin");
            // The logged description is the failure text when errors exist, else the completion
            // text; useOrgId must be numeric or parseLong throws.
            new OpLogHelper().addOperateLog(getView(), opName, description, Long.parseLong(getView().getFormShowParameter().getCustomParam("useOrgId").toString()));
            // "closeview" moves the next progress tick to the stop branch; the rows are cleared
            // first because reflesh only appends rows.
            this.getPageCache().put("mark", "closeview");
            this.getView().getModel().deleteEntryData("entryentity");
            reflesh();
        } else {
            // Second phase: after the result was shown, the bar is pinned at 100, stopped and the
            // loading mask removed.
            if (StringUtils.isEmpty(lock) && "closeview".equals(mark)) {
                ProgressBar bar = (ProgressBar) (Object) this.getControl("progressbarap");
                bar.setPercent(100);
                bar.stop();
                this.getView().hideLoading();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The grid is filled once when the form's data is created.
        reflesh();
    }

    private void reflesh() {
        // Both "useOrgId" and "ids" must be passed by the caller; a missing one fails here or at
        // ids.size().
        String assignOrgId = this.getView().getFormShowParameter().getCustomParam("useOrgId").toString();
        Long adminOrg = Long.parseLong(assignOrgId);
        List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
        logger.info(String.format("AssignQueryPlugin,reflesh():ids.size= %d,idStr= %s", ids.size(),
        ids.stream().map(id -> id.toString()).collect(Collectors.joining(","))));
        // Shared by both queries so all creator, admin and using org ids are named in one lookup.
        Set<String> oidSet = new HashSet<>();

        //query by assign[totalqueryds]
        Map<String, Map<String, String>> queryBySup = queryBySup(adminOrg, ids, oidSet);

        //query by create[totalqueryds]
        Map<String, Map<String, String>> queryByCreate = queryByCreate(adminOrg, ids, oidSet);

        //merge data[totalds]
        if (queryByCreate.size() > 0 ) {
            // putIfAbsent keeps the queryBySup row when both queries yield the same
            // "number-useorg" key, for example "1001-100"; create-only rows are appended after, as
            // both maps keep insertion order.
            for (Map.Entry<String, Map<String, String>> queryByCreateEntry : queryByCreate.entrySet()) {
                queryBySup.putIfAbsent(queryByCreateEntry.getKey(), queryByCreateEntry.getValue());
            }
        }

        List<Map<String,String>> result = new ArrayList<>(10);
        result.addAll(queryBySup.values());

        //query org name
        Map<String, String> orgNameMap = new HashMap<>(16);
        // With no rows there are no org ids, so the name query is skipped and all org columns stay
        // null.
        if (oidSet.size() > 0) {
            StringBuilder orgIdsSet = new StringBuilder();
            for (String orgid : oidSet) {
                if (orgIdsSet.length() > 0) {
                    orgIdsSet.append(',');
                }
                orgIdsSet.append(orgid);
            }
            // The ids are joined into the IN list as text, for example "100,200"; they all come
            // from the earlier query results.
            String orgNameSql = "select fid, fname from t_org_org_l where flocaleid = '"+ getLocalLang()+"' and fid in (" + orgIdsSet + ")";
            orgNameMap = DB.query(DBRoute.basedata, orgNameSql, null, new ResultSetHandler<Map<String, String>>() {
				@Override
				public Map<String, String> handle(ResultSet rs) throws Exception {
					Map<String, String> map = new HashMap<>(16);
					String orgId = null;
					String orgName = null;
					// A repeated fid simply overwrites the earlier name.
					while (rs.next()) {
						orgId = rs.getString("fid");
						orgName = rs.getString("fname");
						map.put(orgId, orgName);
                    }
					return map;
				}
            });
        }

        //update ui entity
        IDataModel model = this.getModel();
        // One grid row per merged record; an org id without a name row shows as null.
        for (Map<String, String> map : result) {
            int index = model.createNewEntryRow("entryentity");
            model.setValue("name", map.get("name"), index);
            model.setValue("number", map.get("number"), index);
            model.setValue("createorg", orgNameMap.get(map.get("createorgid")), index);
            model.setValue("adminorg", orgNameMap.get(map.get("adminorgid")), index);
            model.setValue("useorg", orgNameMap.get(map.get("useorgid")), index);
            model.setValue("useorgid", map.get("useorgid"), index);
            model.setValue("dataid", map.get("dataid"), index);
            model.setValue("assignorgid", map.get("assignorgid"), index);
        }
    }

    /**
     * Lists usage records whose using organization is a child of adminOrg, excluding records used
     * by their own creator.
     */
    private Map<String, Map<String, String>> queryBySup(Long adminOrg, List<Long> ids, Set<String> oidSet) {
        //只查询管理组织的下级
        Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(adminOrg,false);
        // With no children there is nothing to match, and the query is skipped; this also avoids
        // an empty IN list.
        if (childOrgIds.isEmpty()) {
            return new LinkedHashMap<>(10);
        }

        //queryBy assignorg,id in useids
        List<Object> queryBySupParam = new ArrayList<>(10);
        StringBuilder queryBySupSql = new StringBuilder();
        queryBySupSql.append(" SELECT m.fnumber mfnumber, ml.fname mlfname, mu.fdataid fdataid, m.fcreateorgid coid, mu.fuseorgid uoid, mu.fadminorgid aoid, mu.fassignorgid mufassignorgid ,m.fenddate ");
        queryBySupSql.append(" from t_bd_accountusereg mu ");
        queryBySupSql.append(" INNER JOIN t_bd_account m on  m.fid = mu.fdataid");
        // The self join on fmasterid matches every account row sharing a master id with a
        // requested id, not just the requested rows.
        queryBySupSql.append(" INNER JOIN t_bd_account ms on  m.fmasterid = ms.fmasterid");
        // The LEFT join keeps accounts that have no name in the current locale, giving a null
        // name; queryByCreate uses an inner join and drops them.
        queryBySupSql.append(" left JOIN t_bd_account_l ml on m.fid = ml.fid and ml.flocaleid = '").append(getLocalLang()).append("' ");
        queryBySupSql.append(" where ms.fid in(");
        // One placeholder per id, then the trailing comma is deleted: two ids give "in(?,?)".
        ids.forEach(id -> queryBySupSql.append("?,"));
        queryBySupParam.addAll(ids);
        queryBySupSql.deleteCharAt(queryBySupSql.length()-1).append(")");
        //取消使用的组织必须是下级
        queryBySupSql.append(" and mu.fuseorgid in ( ");
        childOrgIds.forEach(id -> queryBySupSql.append("?,"));
        queryBySupParam.addAll(childOrgIds);
        queryBySupSql.deleteCharAt(queryBySupSql.length()-1).append(")");
        queryBySupSql.append(" and m.fcreateorgid <> mu.fuseorgid ");
        // Rows for one number and using org arrive ordered by end date, and getAssignData lets
        // each later row overwrite the earlier values.
        queryBySupSql.append(" ORDER BY m.fnumber,m.fenddate");
        logger.info(String.format("AssignQueryPlugin,reflesh():queryBySupSql= %s", queryBySupSql.toString()));
        return getAssignData(oidSet, queryBySupParam, queryBySupSql);

    }


    /**
     * 获取本地语言，格式 zh_CN，en_US
     */
    private String getLocalLang() {
        // Builds the locale key stored in flocaleid, for example "zh_CN" from language "zh" and
        // country "CN".
        Locale locale = RequestContext.get().getLang().getLocale();
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * Lists usage records of accounts created by adminOrg for any other using organization, with
     * no child-org limit.
     */
    private Map<String, Map<String, String>> queryByCreate(Long adminOrg, List<Long> ids,  Set<String> oidSet) {
        //queryBy create,id in useids
        List<Object> queryByCreateParam = new ArrayList<>(10);
        StringBuilder queryByCreateSql = new StringBuilder();
        queryByCreateSql.append(" SELECT m.fnumber mfnumber, ml.fname mlfname, mu.fdataid fdataid, m.fcreateorgid coid, mu.fuseorgid uoid, mu.fadminorgid aoid, mu.fassignorgid mufassignorgid,m.fenddate ");
        queryByCreateSql.append(" from t_bd_accountusereg mu ");
        queryByCreateSql.append(" INNER JOIN t_bd_account m on  m.fid = mu.fdataid");
        queryByCreateSql.append(" INNER JOIN t_bd_account ms on  m.fmasterid = ms.fmasterid");
        queryByCreateSql.append(" INNER JOIN t_bd_account_l ml on m.fid = ml.fid and ml.flocaleid = '").append(getLocalLang()).append("' ");
        queryByCreateSql.append(" where ms.fid in(");
        ids.forEach(id -> queryByCreateSql.append("?,"));
        queryByCreateParam.addAll(ids);
        queryByCreateSql.deleteCharAt(queryByCreateSql.length()-1).append(")");
        //创建组织为管理组织
        queryByCreateSql.append(" and m.fcreateorgid = ? ");
        queryByCreateParam.add(adminOrg);
        queryByCreateSql.append(" and m.fcreateorgid <> mu.fuseorgid ");
        queryByCreateSql.append("  ORDER BY m.fnumber,m.fenddate");
        logger.info(String.format("AssignQueryPlugin,reflesh():queryByCreateSql= %s", queryByCreateSql.toString()));
        return getAssignData(oidSet, queryByCreateParam, queryByCreateSql);
    }


    private Map<String, Map<String, String>> getAssignData(Set<String> oidSet, List<Object> param,
        StringBuilder sql) {
        // The database route is taken from the "bd_accountview" entity, not chosen by the caller.
        DBRoute dbRoute = DBRoute.of(ORM.create().getDataEntityType("bd_accountview").getDBRouteKey());
        return DB.query(dbRoute, sql.toString(), param.toArray(), rs -> {
            Map<String, Map<String, String>> groupbyUOID = new LinkedHashMap<>(16);
            while (rs.next()) {
                String mfnumber = rs.getString("mfnumber");
                String uoid = rs.getString("uoid");
                // Rows are grouped by account number plus using org, for example "1001-100", so
                // several account versions collapse into one grid row.
                String key = mfnumber + "-" + uoid;
                Map<String, String> map = groupbyUOID.computeIfAbsent(key, (k)->new LinkedHashMap<>(16));
                map.put("name", rs.getString("mlfname"));
                map.put("number", rs.getString("mfnumber"));
                // The creator, admin and using org ids all go into oidSet for the later name
                // lookup, including nulls if a column is empty.
                oidSet.add(rs.getString("coid"));
                oidSet.add(rs.getString("aoid"));
                oidSet.add(rs.getString("uoid"));
                map.put("createorgid", rs.getString("coid"));
                map.put("adminorgid", rs.getString("aoid"));
                map.put("useorgid",rs.getString("uoid"));
                map.put("dataid", rs.getString("fdataid"));
                map.put("assignorgid", rs.getString("mufassignorgid"));
            }
            return groupbyUOID;
        });
    }


}
