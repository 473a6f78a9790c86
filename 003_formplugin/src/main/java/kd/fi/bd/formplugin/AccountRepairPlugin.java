/*
 * Repairs the use-range records of accounts (entity bd_accountview) in the "gl" database, working
 * directly on t_bd_account, t_bd_account_u, t_bd_accountusereg and t_bd_accountexc. itemClick
 * sends each toolbar key to its own repair routine, and most routines read the working org from
 * the page cache key "createOrg" and return early for the root org. Several routines load the org
 * tree of structure view 10 into a map of TreeNode objects, which they use to rank create orgs by
 * level or to walk up ancestors. After writing, some routines clear the base-data filter cache and
 * refresh the use range per org so the list reflects the new rows. Three items start hidden and
 * appear only after the shift+m shortcut raises a custom event.
 */
package kd.fi.bd.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * List plugin whose handlers run the repairs synchronously on the UI request, except cleanCache
 * and repairlessAll, which hand their work to a thread pool.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AccountRepairPlugin extends AbstractListPlugin {

    // Every routine writes its errors and progress lines to this one named log.
    private final static Log logger = LogFactory.getLog("AccountRepair");
    // Every raw SQL statement in this class runs on the gl route, whether it is given through this
    // constant or through DBRoute.of("gl").
    private static final DBRoute DB_ROUTE = DBRoute.of("gl");

    // Runs after each data bind, so the items in REPAIREITEM go back to hidden even if the
    // shortcut had shown them earlier.
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //隐藏修复项
        getView().setVisible(false, REPAIREITEM);
    }

    // The shortcut has to be registered here, when listeners are set up, so that the client can
    // raise the "shortCuts" custom event that customEvent handles.
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //设置快捷键
        setShortCuts();
    }

    // Builds a nested array of the form [[{type, shortCuts}]] and sends it to the client as the
    // "setShortCuts" action; the outer array wraps the list of shortcut definitions.
    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        //注意。type只能定义为keyUp
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        // 向客户端发送快捷键设置
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    // Keys of the toolbar items hidden by afterBindData and shown by customEvent; it is static, so
    // declaring it below its first use is fine.
    private static final String[] REPAIREITEM = new String[]{"repairrepeat", "cleancahce", "backuptable"};

    // The event name is matched without regard to case, but the argument string has to equal
    // "[16,77]" exactly; any other key string leaves the items as they are.
    @Override
    public void customEvent(CustomEventArgs e) {
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            switch (key) {
                case "[16,77]":
                    getView().setVisible(true, REPAIREITEM);
                    break;
                default:
                    break;
            }
        }
    }

    // Looks up the root org id on every click, even for keys that don't use it; keys not listed
    // below do nothing.
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        switch (itemkey) {
            case "repairless1":
                repairless();//应用范围缺失的修复
                break;
            case "repairrepeat":
                repairrepeat();//修复多版本问题委托组织冲突
                break;
            case "repairlessall":
                repairlessAll(rootOrgId);//应用范围缺失的总修复缺失
                break;
            case "repairlessone":
                repairlessOne(rootOrgId);//应用范围缺失的单个修复缺失
                break;
            case "backuptable":
                backUpTable();//修复前备份表
                break;
            case "repairlacklast":
                repairLackLastVersion(rootOrgId);//修复当前组织下最新版本缺失问题
                break;
            case "repairlackbegin":
                repairLackBeginVer(rootOrgId);//修复整个主版本下的初版本问题
                break;
            case "fixusereg":
                fixUsereg();//修复委托关系中使用组织和创建组织一致，但是还标记为委托数据的问题
                break;
            case "cleancahce":
                cleanCache();//清缓存
                break;
            case "fixdata2":
                fixdata2(rootOrgId);//修复使用全局版本维护，但是出现有同版本同编码数据存在的情况
                break;
            case "fixdata3":
                repairUsereg();//修复记录中有，委托关系丢失的情况
                break;
            case "fixdata5":
                fixdata5(rootOrgId);//修复当前组织下委托出其他组织，但在其他组织中该委托数据已不存在
                break;
            case "assignall":
                assignAll(rootOrgId);//全面所有科目缺失的情况，调整为下级添加所有上级科目
                break;
            default:
                break;
        }
    }

    // Finds, for each account table, master, number and use org, the account rows on the current
    // end date that occur more than once in t_bd_account_u, meaning one use org sees more than one
    // current row for the same account.
    private final static String sql = "select a.faccounttableid,a.fnumber fnumber,a.fmasterid,u.fuseorgid,count(fnumber)  "
            + "from t_bd_account_u u inner join t_bd_account a  on a.fid=u.fdataid  "
            + "where  a.fenddate=? group by a.faccounttableid,a.fmasterid,a.fnumber,u.fuseorgid  "
            + "having count(a.fnumber) >1 order by a.faccounttableid,u.fuseorgid, a.fnumber";

    // Turns each duplicate group into an AccountUsereg, then chooses which rows to hide from the
    // use org by adding them to t_bd_accountexc, and which self-created rows to delete. It then
    // removes the registration rows of the deleted data and refreshes the cache of each affected
    // org. Only orgs of excluded rows are collected in orgIds for the refresh.
    private void repairrepeat() {
        List<AccountUsereg> regList = new ArrayList<>(100);
        // The end date from AccountVersionUtil is the only SQL parameter, so only current versions
        // are checked.
        try (DataSet ds = DB.queryDataSet("", DB_ROUTE, sql, new Object[]{AccountVersionUtil.getEndDate()})) {
            Map<Long, TreeNode> orgMap = getOrgTreeMapFunc();
            for (Row row : ds) {
                AccountUsereg usereg = build(row.getLong("fuseorgid"), row.getLong("faccounttableid"),
                        row.getString("fnumber"), row.getLong("fmasterid"), orgMap);
                regList.add(usereg);
            }
        }
        List<Data> exclude = new ArrayList<>(100);
        List<Object[]> rem = new ArrayList<>(100);
        for (AccountUsereg reg : regList) {
            List<Data> create = reg.getCreatted();
            if (create.isEmpty()) {
                long orgid = 0;
                boolean begin = false;
                List<Data> assign = reg.getAssign();
                //创建组织相同就保留层级更高的（正常情况只应该有一条数据，特殊处理也是这样）
                for (int i = assign.size() - 1; i >= 0; i--) {
                    // With no self-created row, the loop walks assign from the largest level value
                    // down, keeping the run that shares the first create org met and excluding
                    // everything from the first different org onward. For example, levels [2 (A),
                    // 3 (B), 3 (B)] keep both B rows and exclude A.
                    if (!begin && (orgid == 0 || assign.get(i).createorgid == orgid)) {
                        orgid = assign.get(i).createorgid;
                    } else {
                        exclude.add(assign.get(i));
                        begin = true;
                    }
                }
            } else {
                // If the use org created the account itself, each assigned copy is hidden in
                // favour of its own rows.
                exclude.addAll(reg.getAssign());
                //是否已经状态被改过了，委托关系和标准版不一致问题，无效、版本关系被改动过。或者有部分创建数据都已经被改动过了
                if (create.size() > 1 && reg.isDel) {
                    // Before deleting, the children of the extra own rows are re-parented so that
                    // no child keeps pointing at a row about to be deleted.
                    if (!reg.isLeaf) {
                        //有一些特殊数据，比如上级变成下级的上级了等。这种问题就直接调整下级的上级为新的上级。
                        updateLeaf(create);
                    }
                    // Counts successful deletes and stops at size minus one, so at least one own
                    // row stays. With three rows, two successes end the loop; if the first delete
                    // fails, the second and third are deleted and the first is kept.
                    int succSize = 0;
                    for (int i = 0; i < create.size(); i++) {
                        OperationResult result = null;
                        try {
                            // The option carries the row's create org as "createOrg", so the
                            // delete is checked against that org.
                            OperateOption option = OperateOption.create();
                            //操作的时候设置权限的组织为对应的自创建组织
                            option.setVariableValue("createOrg", String.valueOf(create.get(i).createorgid));
                            result = OperationServiceHelper.executeOperate("noverdelete", "bd_accountview",
                                    new Object[]{create.get(i).dataid}, option);
                            if (result.isSuccess()) {
                                rem.add(new Object[]{create.get(i).dataid});
                                succSize++;
                            }
                            // The check sits inside the try, so an exception skips it and the loop
                            // goes on to the next row.
                            if (succSize >= create.size() - 1) {
                                break;
                            }
                        } catch (Exception r) {
                            logger.error(r);
                        }
                    }
                }
            }
        }
        // The delete comes before the insert so that a (dataid, useorg) pair already in
        // t_bd_accountexc does not end up with two rows.
        String insert = "insert into t_bd_accountexc(fuseorgid,fdataid,fcreateorgid) values (?,?,?)";
        String delSql = "delete from t_bd_accountexc where fdataid=? and fuseorgid=? ";
        Set<Long> orgIds = new HashSet<>(10);
        List<Object[]> insParams = new ArrayList<>(10);
        List<Object[]> delParams = new ArrayList<>(10);
        for (Data data : exclude) {
            Object[] p = {data.useorgid, data.dataid, data.createorgid};
            insParams.add(p);
            Object[] d = {data.dataid, data.useorgid};
            delParams.add(d);
            orgIds.add(data.useorgid);
        }
        if (!delParams.isEmpty()) {
            // The delete and insert run in their own new transaction "repair"; any failure marks
            // it for rollback and the exception is rethrown, so neither batch is kept alone.
            try (TXHandle tx = TX.requiresNew("repair")) {
                try {
                    DB.executeBatch(DB_ROUTE, delSql, delParams);
                    DB.executeBatch(DB_ROUTE, insert, insParams);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
        // Runs outside that transaction and removes every registration and exclusion row of the
        // data ids that were deleted.
        if (!rem.isEmpty()) {
            String delRegSql = "delete from t_bd_accountusereg where fdataid=? ";
            String delExcSql = "delete from t_bd_accountexc where fdataid=? ";
            DB.executeBatch(DB_ROUTE, delRegSql, rem);
            DB.executeBatch(DB_ROUTE, delExcSql, rem);
        }
        // A single one-element list is reused for each org, because the refresh call takes a list.
        List<Long> singletonList = new ArrayList<>(1);
        BaseDataService baseDataService = new BaseDataService();
        orgIds.stream().forEach(x -> {
            singletonList.clear();
            singletonList.add(x);
            baseDataService.clearBaseDataFilterCache("bd_accountview", x);
            BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
        });
        this.getView().showTipNotification("fix success");
    }

    // Requires at least two elements (the caller checks that create has more than one). It builds
    // an update that points every child of the second and later rows at the first row. For
    // example, ids [10, 20, 30] with use org 5 give "set fparentid=10 where forgid=5 and fparentid
    // in (20,30)".
    private void updateLeaf(List<Data> create) {
        int i = 0;
        StringBuilder updateSql = new StringBuilder("update t_bd_account set fparentid=");
        for (Data cre : create) {
            if (i == 0) {
                updateSql.append(cre.dataid).append(" where forgid=").append(cre.useorgid).append(" and fparentid in (");
            } else {
                updateSql.append(cre.dataid).append(",");
            }
            i++;
        }
        // Removes the trailing comma that the last append left behind.
        updateSql.setLength(updateSql.length() - 1);
        updateSql.append(")");
        DB.execute(DB_ROUTE, updateSql.toString());
    }

    // Loads every current row of one duplicate group. Rows whose create org is the use org go to
    // the created list, and each of them can switch isDel off or isLeaf on. All other rows go to
    // the assigned list with the tree level of their create org, which is why orgMap is needed.
    private AccountUsereg build(long useorgId, long accttableId, String number, Long fmasterid, Map<Long, TreeNode> orgMap) {
        Object[] param = new Object[]{useorgId, accttableId, number, fmasterid, AccountVersionUtil.getEndDate()};
        String checkdata = "select fuseorgid,a.fcreateorgid,fdataid,a.fstartdate,a.fenddate,a.fisleaf from t_bd_account_u reg inner join t_bd_account a "
                + "on a.fid=reg.fdataid where reg.fuseorgid=? and a.faccounttableid = ? and a.fnumber= ? and a.fmasterid=? and a.fenddate=?";
        AccountUsereg usereg = new AccountUsereg();
        try (DataSet ds = DB.queryDataSet("", DB_ROUTE, checkdata, param)) {
            for (Row row : ds) {
                if (row.getLong("fuseorgid").equals(row.getLong("fcreateorgid"))) {
                    usereg.getCreatted().add(new Data(0, row.getLong("fuseorgid"), row.getLong("fcreateorgid"), row.getLong("fdataid")));
                    // A created row counts as a full-span row only when its start date equals the
                    // initial begin date and its end date equals the current end date; any other
                    // row blocks the delete in repairrepeat.
                    if (row.getDate("fstartdate").compareTo(AccountVersionUtil.getInitBeginDate()) != 0 || row.getDate("fenddate").compareTo(AccountVersionUtil.getEndDate()) != 0) {
                        usereg.setDel(false);
                    }
                    if (row.getBoolean("fisleaf")) {
                        usereg.setLeaf(true);
                    }
                } else {
                    long createorgid = row.getLong("fcreateorgid");
                    TreeNode node = orgMap.get(createorgid);
                    usereg.getAssign().add(new Data(node.getLevel(), row.getLong("fuseorgid"), createorgid, row.getLong("fdataid")));
                }
            }
        }
        usereg.sort();
        return usereg;
    }

    // Holds one duplicate group split into assigned rows and the use org's own rows. isDel starts
    // true and is only ever switched off, and isLeaf starts false and is only ever switched on.
    static class AccountUsereg {
        List<Data> assign = new ArrayList<>(100);
        List<Data> creatted = new ArrayList<>(10);
        boolean isDel = true;
        boolean isLeaf = false;

        public List<Data> getAssign() {
            return assign;
        }

        public List<Data> getCreatted() {
            return creatted;
        }

        public void setDel(boolean del) {
            isDel = del;
        }

        public void setLeaf(boolean leaf) {
            isLeaf = leaf;
        }

        /**
         * Sorts ascending by create-org level; List.sort is stable, so rows of the same level keep
         * the order the query returned them in.
         */
        public void sort() {
            assign.sort((a, b) -> Integer.compare(a.level, b.level));
        }
    }

    // One t_bd_account_u row of a duplicate group; level is 0 for the use org's own rows and the
    // tree level of the create org for assigned rows.
    static class Data {
        int level;
        long useorgid;
        long createorgid;
        long dataid;

        Data(int level, long useorgid, long createorgid, long dataid) {
            this.level = level;
            this.useorgid = useorgid;
            this.createorgid = createorgid;
            this.dataid = dataid;
        }

        public int getLevel() {
            return level;
        }

        public long getUseorgid() {
            return useorgid;
        }

        public long getCreateorgid() {
            return createorgid;
        }

        public long getDataid() {
            return dataid;
        }
    }

    // Clears the filter cache and refreshes the use range for every org that has rows in
    // t_bd_accountusereg. The work runs once on a pool task, so the click returns before it
    // finishes and no tip is shown.
    private void cleanCache() {
        ThreadPools.executeOnce("fi/bd/AccountTreeList", () -> {
            String sql = "select fuseorgid from t_bd_accountusereg group by fuseorgid";
            BaseDataService baseDataService = new BaseDataService();
            List<Long> singletonList = new ArrayList<>(1);
            try (DataSet ds = DB.queryDataSet("", DB_ROUTE, sql)) {
                for (Row row : ds) {
                    singletonList.clear();
                    singletonList.add(row.getLong("fuseorgid"));
                    baseDataService.clearBaseDataFilterCache("bd_accountview", row.getLong("fuseorgid"));
                    BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
                }
            }
        });
    }

    /**
     * 修复当前组织下最新版本缺失问题，需要选择当前组织空间。
     *
     * @param rootOrgId 根组织id
     */
    private void repairLackLastVersion(long rootOrgId) {
        // The page cache has to hold a numeric org id under "createOrg", or parseLong throws.
        long useorgId = Long.parseLong(getPageCache().get("createOrg"));
        if (useorgId == rootOrgId) {
            this.getView().showTipNotification("success");
            return;
        }
        // 主版本最新dataDate
        Date maxDate = AccountVersionUtil.getEndDate();
        // 科目创建组织过滤器
        QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", useorgId);
        // 缺失最新版本科目key:科目编码，value:科目最大版本的创建组织id
        Map<String, Long> map = new HashMap<>();
        // Rows come sorted by number and start date. For each number the map records the create
        // org of the first non-current row, and drops the entry as soon as a row with the current
        // end date appears. For example, end dates [old, current] leave nothing, while [old] alone
        // keeps the number.
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bd_accountview", "id, number, startdate, createorg, enddate",
                new QFilter[]{qfilter}, "number,startdate")) {
            for (Row row : ds) {
                String number = row.getString("number");
                Date endDate = row.getDate("enddate");
                if (endDate == null) {
                    continue;
                }
                if (!map.containsKey(number) && endDate.compareTo(maxDate) != 0) {
                    map.put(number, row.getLong("createorg"));
                }
                if (map.containsKey(number) && endDate.compareTo(maxDate) == 0) {
                    map.remove(number);
                }
            }
        }
        // For each number left, every version visible to the recorded create org is registered to
        // the current org as assigned, with the create org also used as admin org and assigning
        // org.
        List<Object[]> params = new ArrayList<>(10);
        String sql = "insert into t_bd_accountusereg (fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign, fassignorgid) values (?,?,?,?,?,?,?)";
        String delSql = "delete from t_bd_accountusereg where fdataid=? and fuseorgid=? ";
        List<Object[]> delParams = new ArrayList<>(10);
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            String number = entry.getKey();
            Long createOrgId = entry.getValue();
            QFilter forg = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", createOrgId);
            QFilter fnumber = new QFilter("number", QCP.equals, number);
            DynamicObjectCollection col = QueryServiceHelper.query("bd_accountview", "id,ctrlstrategy", new QFilter[]{fnumber, forg});
            for (DynamicObject obj : col) {
                Object[] p = {useorgId, obj.getLong("id"), createOrgId, createOrgId, obj.getString("ctrlstrategy"), "1", createOrgId};
                params.add(p);
                Object[] d = {obj.getLong("id"), useorgId};
                delParams.add(d);
            }
        }
        // Each (data id, org) pair is deleted before it is inserted in both tables, so running
        // again does not add duplicate rows. The pairs are ordered {id, org} to match the column
        // order of the t_bd_account_u insert.
        if (!delParams.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), delSql, delParams);
            DB.executeBatch(DBRoute.of("gl"), sql, params);
            DB.executeBatch(DBRoute.of("gl"), "delete from t_bd_account_u where fdataid = ? and fuseorgid = ?", delParams);
            DB.executeBatch(DBRoute.of("gl"), "insert into t_bd_account_u(fdataid,fuseorgid) values(?,?)", delParams);
        }
        this.getView().showTipNotification("success");
    }

    /**
     * 修复整个主版本下的初版本问题，根据上级组织查找上级组织的数据
     *
     * @param rootOrgId 根组织id
     */
    private void repairLackBeginVer(long rootOrgId) {
        // Same page-cache precondition as repairLackLastVersion; the root org is left untouched.
        long useorgId = Long.parseLong(getPageCache().get("createOrg"));
        if (useorgId == rootOrgId) {
            this.getView().showTipNotification("success");
            return;
        }
        // 主版本初始dataDate
        Date initDate = AccountVersionUtil.getInitBeginDate();
        QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", useorgId);
        Map<String, Long> map1 = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bd_accountview", "id, number, startdate, createorg, enddate",
                new QFilter[]{qfilter}, "number,startdate")) {
            // 缺失初始版本科目key:科目编码，value:科目最小版本的创建组织id
            String num = "";
            // num holds the previous number, so only the first, earliest-start row of each number
            // is tested against the initial begin date. A row with no start date is skipped
            // without updating num, so the next row of that number counts as its first.
            for (Row row : ds) {
                String number = row.getString("number");
                if (row.getDate("startdate") == null) {
                    continue;
                }
                if (!num.equals(number) && !map1.containsKey(number)) {
                    if (initDate.compareTo(row.getDate("startdate")) != 0) {
                        map1.put(number, row.getLong("createorg"));
                    }
                }
                num = number;
            }
        }
        List<Object[]> params = new ArrayList<>(10);
        String sql = "insert into t_bd_accountusereg (fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign, fassignorgid) values (?,?,?,?,?,?,?)";
        String delSql = "delete from t_bd_accountusereg where fdataid=? and fuseorgid=? ";
        // Looks up the parent of the current org in structure view 10, the same view
        // getOrgTreeMapFunc reads; if there is none, the loop below adds nothing.
        DynamicObject porg = QueryServiceHelper.queryOne("bos_org_structure", "parent", new QFilter[]{new QFilter("org", "=", useorgId), new QFilter("view", "=", 10)});
        List<Object[]> delParams = new ArrayList<>(10);
        for (Map.Entry<String, Long> entry : map1.entrySet()) {
            String number = entry.getKey();
            Long createOrgId = entry.getValue();
            if (porg == null) {
                continue;
            }
            long porgId = porg.getLong("parent");
            QFilter pids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", porgId);
            QFilter fnumber = new QFilter("number", QCP.equals, number);
            // The missing versions come from what the parent org can see, but they are registered
            // with the create org taken from the current org's own first version.
            DynamicObjectCollection col = QueryServiceHelper.query("bd_accountview", "id,ctrlstrategy", new QFilter[]{pids, fnumber});
            for (DynamicObject obj : col) {
                Object[] p = {useorgId, obj.getLong("id"), createOrgId, createOrgId, obj.getString("ctrlstrategy"), "1", createOrgId};
                params.add(p);
                Object[] d = {obj.getLong("id"), useorgId};
                delParams.add(d);
            }
        }
        if (!delParams.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), delSql, delParams);
            DB.executeBatch(DBRoute.of("gl"), sql, params);
            DB.executeBatch(DBRoute.of("gl"), "delete from t_bd_account_u where fdataid = ? and fuseorgid = ?", delParams);
            DB.executeBatch(DBRoute.of("gl"), "insert into t_bd_account_u(fdataid,fuseorgid) values(?,?)", delParams);
        }
        this.getView().showTipNotification("success");
    }

    /**
     * 删除当前组织下同编码同版本的重复科目，每个编码保留一条，已被凭证引用的不删除。
     *
     * @param rootOrgId 根组织id
     */
    private void fixdata2(long rootOrgId) {
        // 当前组织
        long useorgId = Long.parseLong(getPageCache().get("createOrg"));
        // The SQL is built by string concatenation, but useorgId is a long, so only digits go into
        // it.
        String sql = "";
        if (useorgId == rootOrgId) {
            this.getView().showTipNotification("success");
            return;
        } else {
            // Returns each account of the current org whose number and start date are shared by
            // another of its rows, sorted by number and then by id.
            sql = "select av1.fid id,av1.fnumber num from t_bd_account av1 " +
                    "inner join (select fnumber,fstartdate from t_bd_account where forgid=" + useorgId + " group by fnumber,fstartdate having count(1)>1) av2 " +
                    "on av1.fnumber=av2.fnumber and av1.fstartdate=av2.fstartdate and av1.forgid=" + useorgId + " order by av1.fnumber,av1.fid";
        }
        List<Long> deleteIds = new ArrayList<>(1000);
        // Keyed by number alone, so across all duplicated start dates of a number only the row
        // with the smallest id is kept, and every other row in the result is marked for deletion.
        Map<String, Long> numAndSaveIds = new HashMap<>(1000);
        try (DataSet dt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sql)) {
            for (Row row : dt) {
                String number = row.getString("num");
                Long saveid = numAndSaveIds.get(number);
                if (saveid == null) {
                    saveid = row.getLong("id");
                    numAndSaveIds.put(number, saveid);
                } else {
                    deleteIds.add(row.getLong("id"));
                }
            }
        }
        // Ids are handled in batches of 501, because a batch is processed only when size is
        // already over 500. With 1200 ids the batches hold 501, 501 and 198 ids, and the last one
        // is handled after the loop.
        List<Long> tempIds = new ArrayList<>(500);
        for (int i = 0; i < deleteIds.size(); i++) {
            if (tempIds.size() <= 500) {
                tempIds.add(deleteIds.get(i));
            } else {
                // Leaves out ids that a voucher entry still points to, so those accounts are
                // neither deleted nor have their registrations removed.
                List<Long> voucheracctIds = new ArrayList<>(500);
                try (DataSet dt1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", "entries.account", new QFilter[]{new QFilter("entries.account", QCP.in, tempIds)}, null)) {
                    for (Row row : dt1) {
                        voucheracctIds.add(row.getLong("entries.account"));
                    }
                }
                tempIds.removeAll(voucheracctIds);
                List<Object[]> upparams = new ArrayList<>(1000);
                // Children outside the batch whose parent is being deleted are re-pointed to the
                // kept id that has the same parent number.
                try (DataSet dt2 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id,number,parent,parent.number",
                        new QFilter[]{new QFilter("parent", QCP.in, tempIds), new QFilter("id", QCP.not_in, tempIds)}, null)) {
                    for (Row row : dt2) {
                        String pnum = row.getString("parent.number");
                        Long pid = numAndSaveIds.get(pnum);
                        if (pid != null) {
                            upparams.add(new Object[]{pid, row.getLong("id")});
                        }
                    }
                }
                List<Object[]> useregparams = new ArrayList<>(500);
                for (Long tempId : tempIds) {
                    useregparams.add(new Object[]{tempId});
                }
                // The re-parenting runs before the delete, so no child is left pointing at a
                // removed row.
                if (!upparams.isEmpty()) {
                    executeSql("update t_bd_account set fparentid = ? where fid = ?", upparams);
                }
                if (!tempIds.isEmpty()) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_accountview"), tempIds.toArray());
                }
                if (!useregparams.isEmpty()) {
                    executeSql("delete from t_bd_accountusereg where fdataid = ?", useregparams);
                    executeSql("delete from t_bd_account_u where fdataid = ?", useregparams);
                    executeSql("delete from t_bd_accountexc where fdataid = ?", useregparams);
                }
                // Starts the next batch with the id that overflowed this one, so that id is not
                // lost.
                tempIds.clear();
                tempIds.add(deleteIds.get(i));
            }
        }
        // Handles the last partial batch the same way the loop body does.
        if (!tempIds.isEmpty()) {
            List<Long> voucheracctIds = new ArrayList<>(500);
            try (DataSet dt1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", "entries.account", new QFilter[]{new QFilter("entries.account", QCP.in, tempIds)}, null)) {
                for (Row row : dt1) {
                    voucheracctIds.add(row.getLong("entries.account"));
                }
            }
            tempIds.removeAll(voucheracctIds);
            List<Object[]> upparams = new ArrayList<>(1000);
            try (DataSet dt2 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id,number,parent,parent.number",
                    new QFilter[]{new QFilter("parent", QCP.in, tempIds), new QFilter("id", QCP.not_in, tempIds)}, null)) {
                for (Row row : dt2) {
                    String pnum = row.getString("parent.number");
                    Long pid = numAndSaveIds.get(pnum);
                    if (pid != null) {
                        upparams.add(new Object[]{pid, row.getLong("id")});
                    }
                }
            }
            List<Object[]> useregparams = new ArrayList<>(500);
            for (Long tempId : tempIds) {
                useregparams.add(new Object[]{tempId});
            }
            if (!upparams.isEmpty()) {
                DB.executeBatch(DBRoute.of("gl"), "update t_bd_account set fparentid = ? where fid = ?", upparams);
            }
            if (!tempIds.isEmpty()) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_accountview"), tempIds.toArray());
            }
            if (!useregparams.isEmpty()) {
                DB.executeBatch(DBRoute.of("gl"), "delete from t_bd_accountusereg where fdataid = ?", useregparams);
                DB.executeBatch(DBRoute.of("gl"), "delete from t_bd_account_u where fdataid = ?", useregparams);
                DB.executeBatch(DBRoute.of("gl"), "delete from t_bd_accountexc where fdataid = ?", useregparams);
            }
        }
        this.getView().showTipNotification("success");
    }

    /**
     * 使用组织和创建组织一致的记录取消委托标记
     */
    private void fixUsereg() {
        // Updates every org at once: any registration whose use org is its own create org loses
        // the assigned flag and assigning org. No tip is shown.
        String sql = "update t_bd_accountusereg set fisassign='0',fassignorgid=0 where fuseorgid=fcreateorgid";
        DB.execute(DBRoute.of("gl"), sql);
    }

    private void repairUsereg() {
        // Finds accounts whose control strategy is not '5' and that have no registration row where
        // the create org is also the use org.
        String sql = "select t1.fcreateorgid orgid,t1.fid id,t1.fctrlstrategy ctr from t_bd_account t1 where  t1.fctrlstrategy<>'5' " +
                " and not exists (select 1 from t_bd_accountusereg t2 where t1.fid=t2.fdataid and t1.fcreateorgid=t2.fcreateorgid and t1.fcreateorgid=t2.fuseorgid)";
        String insertSql = "insert into t_bd_accountusereg(fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid) values(?,?,?,?,?,?,?)";
        try (DataSet dt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sql)) {
            List<Object[]> regparams = new ArrayList<>(1000);
            for (Row row : dt) {
                // The account's create org fills the use, create and admin org columns, with the
                // assigned flag and assigning org both set to 0.
                regparams.add(new Object[]{row.getLong("orgid"), row.getLong("id"), row.getLong("orgid"), row.getLong("orgid"), row.getString("ctr"), 0, 0});
                // Inserts in chunks of 500 while reading, so the parameter list stays small.
                if (regparams.size() == 500) {
                    executeSql(insertSql, regparams);
                    regparams.clear();
                }
            }
            if (!regparams.isEmpty()) {
                DB.executeBatch(DBRoute.of("gl"), insertSql, regparams);
            }
        }
        this.getView().showTipNotification("success");
    }

    private void fixdata5(long rootOrgId) {
        // 当前组织
        long useorgId = Long.parseLong(getPageCache().get("createOrg"));
        if (useorgId == rootOrgId) {
            this.getView().showTipNotification("success");
            return;
        }
        // Dates are compared as yyyy-MM-dd strings, and "0" stands in for a missing start date on
        // both sides of the comparison.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", useorgId);
        // Maps each number visible to the current org to the set of its version start dates.
        Map<String, Set<String>> numDates = new HashMap<>(1000);
        try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "startdate,number", new QFilter[]{ids}, "number")) {
            for (Row row : dt) {
                numDates.computeIfAbsent(row.getString("number"), k -> new HashSet<>()).add(row.getDate("startdate") == null ? "0" : sf.format(row.getDate("startdate")));
            }
        }
        // An exclusion row of the current org is deleted when its number is not visible at all, or
        // when no visible version has the same start date. A missing account row gives a null
        // number, which finds no set. For example, an exclusion of a version starting on a day the
        // visible versions lack is removed.
        List<Object[]> deleparams = new ArrayList<>(1000);
        try (DataSet dt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), "select acct.fnumber num,acct.fstartdate startdate,exc.fdataid dataid,exc.fuseorgid useorgid " +
                "from t_bd_accountexc exc left join t_bd_account acct on exc.fdataid=acct.fid where exc.fuseorgid=" + useorgId)) {
            for (Row row : dt) {
                String num = row.getString("num");
                Set<String> dates = numDates.get(num);
                if (dates == null || (dates != null && !dates.contains(row.getDate("startdate") == null ? "0" : sf.format(row.getDate("startdate"))))) {
                    deleparams.add(new Object[]{row.getLong("useorgid"), row.getLong("dataid")});
                }
            }
        }
        if (!deleparams.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), "delete from t_bd_accountexc where fuseorgid = ? and fdataid = ?", deleparams);
        }
        this.getView().showTipNotification("success");
    }

    private void assignAll(long rootOrgId) {
        // 当前组织
        long useorgId = Long.parseLong(getPageCache().get("createOrg"));
        if (useorgId == rootOrgId) {
            this.getView().showTipNotification("success");
            return;
        }
        // Assigns whole account numbers from the parent org (structure view 10); if the org has no
        // parent there, it only shows the tip.
        DynamicObject porg = QueryServiceHelper.queryOne("bos_org_structure", "parent", new QFilter[]{new QFilter("org", "=", useorgId), new QFilter("view", "=", 10)});
        if (porg == null) {
            this.getView().showTipNotification("success");
            return;
        }
        long porgId = porg.getLong("parent");
        QFilter pids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", porgId);
        // AcctInfo does not override equals, so each HashSet keeps every queried row, even if two
        // rows hold the same values.
        Map<String, Set<AcctInfo>> pnumAccts = new HashMap<>(1000);
        try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "ctrlstrategy,number,id,createorg", new QFilter[]{pids}, "number")) {
            for (Row row : dt) {
                pnumAccts.computeIfAbsent(row.getString("number"), k -> new HashSet<>()).add(new AcctInfo(new Object[]{row.getLong("id"), row.getLong("createorg"), row.getString("ctrlstrategy")}));
            }
        }
        Map<String, Set<AcctInfo>> numAccts = new HashMap<>(1000);
        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", useorgId);
        try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "ctrlstrategy,number,id,createorg", new QFilter[]{ids}, "number")) {
            for (Row row : dt) {
                numAccts.computeIfAbsent(row.getString("number"), k -> new HashSet<>()).add(new AcctInfo(new Object[]{row.getLong("id"), row.getLong("createorg"), row.getString("ctrlstrategy")}));
            }
        }
        List<Object[]> params = new ArrayList<>(1000);
        List<Object[]> delparams = new ArrayList<>(1000);
        // Only numbers that the current org cannot see in any version are assigned.
        for (Map.Entry<String, Set<AcctInfo>> pnumAcctsEntry : pnumAccts.entrySet()) {
            String pnum = pnumAcctsEntry.getKey();
            if (numAccts.get(pnum) != null) {
                continue;
            }
            Set<AcctInfo> accts = pnumAcctsEntry.getValue();
            for (AcctInfo acct : accts) {
                Object[] acctarrs = acct.getParam();
                // Accounts with control strategy 5, 6 or 7 are skipped.
                if ("7".equals(String.valueOf(acctarrs[2])) || "5".equals(String.valueOf(acctarrs[2])) || "6".equals(String.valueOf(acctarrs[2]))) {
                    continue;
                }
                // The account's create org is used for both the create and admin org columns, and
                // the parent org is recorded as the assigning org.
                params.add(new Object[]{useorgId, acctarrs[0], acctarrs[1], acctarrs[1], acctarrs[2], 1, porgId});
                delparams.add(new Object[]{useorgId, acctarrs[0]});
            }
        }
        // Delete-then-insert for each (org, data id) pair in both tables, so running again does
        // not duplicate rows; this t_bd_account_u insert lists the org column first to match the
        // param order.
        if (!delparams.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), "delete from t_bd_accountusereg where fuseorgid = ? and fdataid = ?", delparams);
            DB.executeBatch(DBRoute.of("gl"), "insert into t_bd_accountusereg(fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid) values(?,?,?,?,?,?,?)", params);
            DB.executeBatch(DBRoute.of("gl"), "delete from t_bd_account_u where fuseorgid = ? and fdataid = ?", delparams);
            DB.executeBatch(DBRoute.of("gl"), "insert into t_bd_account_u(fuseorgid,fdataid) values(?,?)", delparams);
        }
        this.getView().showTipNotification("success");
    }

    // Runs a batch on the gl route; it behaves the same as the direct DB.executeBatch calls
    // elsewhere in this class.
    private void executeSql(String sql, List<Object[]> params) {
        DB.executeBatch(DBRoute.of("gl"), sql, params);
    }

    // Carries the {id, createorg, ctrlstrategy} array of one queried account for assignAll.
    static class AcctInfo {
        private Object[] param;

        AcctInfo(Object[] param) {
            this.param = param;
        }

        protected Object[] getParam() {
            return param;
        }
    }

    private void backUpTable() {
        Calendar now = Calendar.getInstance();
        // The suffix joins year, Calendar.MONTH and day without zero padding, and the month is
        // zero-based, so month index 0 and day 7 add "07" after the year.
        String suffix = "_" + now.get(Calendar.YEAR) + now.get(Calendar.MONTH) + now.get(Calendar.DAY_OF_MONTH);
        backUpTableFunc("t_bd_account", suffix);
        backUpTableFunc("t_bd_accountusereg", suffix);
        backUpTableFunc("t_bd_accountexc", suffix);
        this.getView().showTipNotification("success");
    }

    // Copies the table structure and then all of its rows into the new table; the two statements
    // are not run in one transaction.
    private void backUpTableFunc(String tableName, String backup) {
        String backupTableName = tableName + backup;
        logger.info(String.format("备份[%s]表数据到[%s]", tableName, backupTableName));
        DB.execute(DB_ROUTE, String.format("/*dialect*/CREATE TABLE %s LIKE %s", backupTableName, tableName));
        DB.execute(DB_ROUTE, String.format("/*dialect*/insert into %s select * from %s", backupTableName, tableName));
    }

    private void repairlessOne(long rootOrgId) {
        // 当前组织
        this.getView().showTipNotification("start");
        // The "start" tip is shown before this check, so the root org gets that tip and nothing
        // else.
        long orgNodeChildrenId = Long.parseLong(getPageCache().get("createOrg"));
        if (orgNodeChildrenId == rootOrgId) {
            return;
        }
        logger.info("repairless0100  start");
        Map<Long, TreeNode> orgMap = getOrgTreeMapFunc();
        repairless0100Rcursive(orgNodeChildrenId, orgMap);
    }

    // Runs the full repair once on a pool task; an exception only logs its message, and the user
    // sees nothing but "start".
    private void repairlessAll(long rootOrgId) {
        this.getView().showTipNotification("start");
        ThreadPools.executeOnce("fi/bd/AccountRepairPlugin", () -> {
            try {
                repairless0100Thread(rootOrgId);
            } catch (Exception e) {
                logger.error("repairless0100 " + e.getMessage());
            }
        });
    }

    private void repairless0100Thread(long rootOrgId) {
        logger.info("repairless0100  start");
        Map<Long, TreeNode> orgMap = getOrgTreeMapFunc();
        //所有组织
        Set<Long> orgIds = DB.query(DB_ROUTE, "select distinct fuseorgid from t_bd_account_u ", new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> orgIds = new HashSet<>(100);
                while (rs.next()) {
                    orgIds.add(rs.getLong("fuseorgid"));
                }
                return orgIds;
            }
        });
        // i is only a progress counter for the log; it is counted before the skip checks, so
        // skipped orgs are counted too.
        int i = 0;
        for (Long orgId : orgIds) {
            i += 1;
            logger.info("总共有" + orgIds.size() + "家组织，修复repairless0100 第" + i + "家, orgid " + orgId);
            // Skips null, zero and root ids, and orgs missing from the view-10 tree, because
            // repairless0100Rcursive needs the org's tree node.
            if (orgId == null || orgId.compareTo(0L) == 0 || orgId.compareTo(rootOrgId) == 0) {
                continue;
            }
            if (!orgMap.containsKey(orgId)) {
                continue;
            }
            repairless0100Rcursive(orgId, orgMap);
        }
    }

    // Despite its name this does not recurse. It refreshes the parent and the child, then repairs
    // each enabled business-type '01' account of the root org that the child cannot see by number
    // and table, and refreshes both again so the new rows show.
    private void repairless0100Rcursive(Long orgNodeChildrenId, Map<Long, TreeNode> orgMap) {
        logger.info("repairless0100  start");
        TreeNode orgNodeParent = orgMap.get(orgNodeChildrenId);
        // orgMap has to contain orgNodeChildrenId; callers coming from repairlessAll have already
        // checked this.
        long orgId = orgNodeParent.getParentid();
        BaseDataService baseDataService = new BaseDataService();
        baseDataService.clearBaseDataFilterCache("bd_accountview", orgId);
        List<Long> orgParentids = new ArrayList<>(2);
        orgParentids.add(orgId);
        orgParentids.add(orgNodeChildrenId);
        BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", orgParentids);
        //修复数据
        List<Object> acctountSqlParams = new ArrayList<>(10);
        StringBuilder acctountSql = new StringBuilder();
        acctountSql.append(" select oav.fnumber,oav.faccounttableid ");
        acctountSql.append(" from t_bd_account_u u ");
        acctountSql.append(" inner join t_bd_account oav on oav.fid=u.fdataid ");
        acctountSql.append(" where u.fuseorgid=? ");
        // The outer query reads the root org's accounts, not the parent's; the parent id is used
        // only for the cache refresh.
        acctountSqlParams.add(OrgUnitServiceHelper.getRootOrgId());
        acctountSql.append(" and oav.fenddate=to_date('2999-12-31') ");
        acctountSql.append(" and not exists (  ");
        acctountSql.append(" \tselect av.fnumber ");
        acctountSql.append(" \tfrom t_bd_account_u u ");
        acctountSql.append(" \tinner join t_bd_account av on av.fid=u.fdataid  ");
        acctountSql.append(" \twhere u.fuseorgid=? ");
        acctountSqlParams.add(orgNodeChildrenId);
        acctountSql.append(" \tand fenddate=to_date('2999-12-31') ");
        acctountSql.append(" \tand oav.fnumber=av.fnumber ");
        acctountSql.append(" \tand oav.faccounttableid = av.faccounttableid ");
        acctountSql.append(" ) and oav.fenable='1' and oav.fk_oct_businesstype='01'  ");
        // Each missing number is handled while the result set is still open, and every call writes
        // to the database.
        DB.query(DB_ROUTE, acctountSql.toString(), acctountSqlParams.toArray(), rs -> {
            while (rs.next()) {
                repairless(orgNodeChildrenId, rs.getString("fnumber"), rs.getLong("faccounttableid"), orgMap);
            }
            return null;
        });
        baseDataService.clearBaseDataFilterCache("bd_accountview", orgNodeChildrenId);
        BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", orgParentids);
    }

    // Reads org structure view 10 from the base route into a map keyed by org id. A second pass
    // links each node to its parent node, which stays null when the parent is not in the view; a
    // repeated org id keeps its last row.
    private Map<Long, TreeNode> getOrgTreeMapFunc() {
        return DB.query(DBRoute.base, "select forgid,fparentid,flevel from t_org_structure where fviewid=10", new ResultSetHandler<Map<Long, TreeNode>>() {
            @Override
            public Map<Long, TreeNode> handle(ResultSet rs) throws Exception {
                Map<Long, TreeNode> orgMap = new HashMap<>(100);
                while (rs.next()) {
                    orgMap.put(rs.getLong("forgid"), new TreeNode(rs.getLong("forgid"), rs.getLong("fparentid"), rs.getInt("flevel")));
                }
                for (Map.Entry<Long, TreeNode> entry : orgMap.entrySet()) {
                    long parentId = entry.getValue().getParentid();
                    entry.getValue().setParent(orgMap.get(parentId));
                }
                return orgMap;
            }
        });
    }

    /**
     * 范围不全
     */
    private void repairless() {
        // Runs the missing-parent check for every use org in t_bd_account_u; unlike
        // repairless0100Thread, the root org and orgs outside the tree are not skipped.
        Map<Long, TreeNode> orgMap = getOrgTreeMapFunc();
        //所有组织
        Set<Long> orgIds = DB.query(DB_ROUTE, "select distinct fuseorgid from t_bd_account_u ", new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> orgIds = new HashSet<>(10);
                while (rs.next()) {
                    orgIds.add(rs.getLong("fuseorgid"));
                }
                return orgIds;
            }
        });
        for (Long orgId : orgIds) {
            repairless(orgId, orgMap);
        }
    }

    // Finds, for one org, the distinct parent numbers and tables of its current accounts where no
    // current account with that number and table is visible to the same org, meaning the org sees
    // a child but not its parent.
    private void repairless(long orgId, Map<Long, TreeNode> orgMap) {
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct t.fnumber,t.faccounttableid from (");
        sql.append("SELECT p.fnumber,u.fuseorgid,a.faccounttableid FROM t_bd_account a ");
        sql.append("inner JOIN t_bd_account_u u ON u.fdataid=a.fid ");
        sql.append("inner JOIN t_bd_account p on p.fid =a.fparentid ");
        sql.append("where a.fenddate=to_date('2999-12-31') and u.fuseorgid=? ");
        sql.append(") t where not exists (");
        sql.append("SELECT 1 FROM t_bd_account a inner JOIN t_bd_account_u u ON u.fdataid=a.fid where ");
        sql.append("t.fnumber = a.fnumber and t.faccounttableid = a.faccounttableid and t.fuseorgid=u.fuseorgid and a.fenddate=to_date('2999-12-31') and u.fuseorgid=?)");
        DB.query(DB_ROUTE, sql.toString(), new Object[]{orgId, orgId}, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    AccountRepairPlugin.this.repairless(orgId, rs.getString("fnumber"), rs.getLong("faccounttableid"), orgMap);
                }
                return null;
            }
        });
    }

    // For one missing account, either removes the exclusion that hides it or, if there is none,
    // registers it from the nearest ancestor that created it.
    private void repairless(long orgId, String account, long accountTableId, Map<Long, TreeNode> orgMap) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select ex.fdataid,ex.fcreateorgid from t_bd_accountexc ex ");
        sql.append("inner join t_bd_account av on av.fid=ex.fdataid ");
        sql.append("where ex.fuseorgid=? and av.fnumber=? and av.faccounttableid=?");
        DB.query(DB_ROUTE, sql.toString(), new Object[]{orgId, account, accountTableId}, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet rs) throws Exception {
                // Picks the exclusion row whose create org has the highest level. Until a ranked
                // row is found (level still 0), each unranked row overwrites dataid, so the last
                // one wins. For example, rows [X not in map, Y level 2, Z level 1] pick Y.
                int level = 0;
                long dataid = 0;
                while (rs.next()) {
                    TreeNode org = orgMap.get(rs.getLong("fcreateorgid"));
                    if (org != null && org.getLevel() > level) {
                        level = org.getLevel();
                        dataid = rs.getLong("fdataid");
                    } else if (level == 0) {
                        dataid = rs.getLong("fdataid");
                    }
                }
                // Errors from either branch are logged and swallowed, so one bad account does not
                // stop the caller's loop.
                try {
                    if (dataid != 0) {
                        AccountRepairPlugin.this.delExc(orgId, dataid);
                    } else {
                        AccountRepairPlugin.this.insertUseReg(orgId, account, accountTableId, orgMap);
                    }
                } catch (Exception ex) {
                    logger.error(ex);
                }
                return null;
            }
        });
    }

    // Deleting the exclusion row makes the account visible to the org again.
    private void delExc(long orgId, long dataid) {
        DB.update(DB_ROUTE, "delete from t_bd_accountexc where fdataid=? and fuseorgid=?", new Object[]{dataid, orgId});
        logger.info("repairless:delete t_bd_accountexc{dataid:" + dataid + ";useorgid:" + orgId);
    }

    private void insertUseReg(long orgId, String account, long accountTableId, Map<Long, TreeNode> orgs) {
        // 先查询，该组织的所有上级组织的id。
        List<Long> pOrgIds = new ArrayList<>(10);
        // Collects ancestors nearest first; the nearest parent becomes the assigning org of every
        // inserted row.
        recursiveParentOrgById(orgId, orgs, pOrgIds);
        if (pOrgIds.isEmpty()) {
            return;
        }
        Long assignOrgId = pOrgIds.get(0);
        //组织数据查询
        List<Object> acctountSqlParams = new ArrayList<>(10);
        // Selects versions of the number created by any ancestor and registered in t_bd_account_u
        // to their own create org, so only each owner's own rows are found.
        StringBuilder acctountSql = new StringBuilder();
        acctountSql.append(" select a.fid,a.fcreateOrgId,a.fctrlstrategy,a.faccounttableid ");
        acctountSql.append(" from  t_bd_account a ");
        acctountSql.append(" inner join t_bd_account_u u on a.fid=u.fdataid and a.fcreateOrgId=u.fuseorgid ");
        acctountSql.append(" where a.faccounttableid= ?  ");
        acctountSqlParams.add(accountTableId);
        acctountSql.append(" and a.fnumber =? ");
        acctountSqlParams.add(account);
        acctountSql.append(" and a.fcreateorgid in ( ");
        // One "?," per ancestor, and the last comma is then removed. For example, ancestors [P, G]
        // give "in ( ?,? )" with params [table, number, P, G].
        pOrgIds.forEach(k -> {
            acctountSql.append("?,");
        });
        acctountSql.deleteCharAt(acctountSql.length() - 1).append(" ) ");
        acctountSqlParams.addAll(pOrgIds);
        //按创建组织分组的待插入委托记录
        Map<Long, List<Object[]>> orgidAcccountnoDataids = DB.query(DBRoute.of("gl"), acctountSql.toString(), acctountSqlParams.toArray(), rs -> {
            // Rows are grouped by create org, each already shaped as a registration insert for the
            // current org.
            Map<Long, List<Object[]>> returnObjs = new HashMap<>(16);
            while (rs.next()) {
                long fcreateorgid = rs.getLong("fcreateorgid");
                Object[] dataObj = new Object[]{orgId, rs.getLong("fid"), fcreateorgid, fcreateorgid, rs.getString("fctrlstrategy"), "1", assignOrgId};
                List<Object[]> set = returnObjs.get(fcreateorgid);
                if (set == null) {
                    set = new ArrayList<>(10);
                    returnObjs.put(fcreateorgid, set);
                }
                set.add(dataObj);
            }
            return returnObjs;
        });
        List<Object[]> useRegParams;
        // Only the group of the nearest ancestor that has rows is written; farther ancestors are
        // ignored once one matches.
        if (orgidAcccountnoDataids.size() > 0) {
            for (Long pOrgId : pOrgIds) {
                if (orgidAcccountnoDataids.containsKey(pOrgId)) {
                    useRegParams = orgidAcccountnoDataids.get(pOrgId);
                    updateReg(useRegParams);
                    break;
                }
            }
        }
    }

    // Takes insert rows laid out as {useorg, dataid, createorg, adminorg, ctrlstrategy, flag,
    // assignorg} and deletes any existing row with the same data id, create org and use org before
    // inserting. t_bd_account_u is not touched here.
    private void updateReg(List<Object[]> useRegParams) {
        String deleteUseRegSql = "delete from t_bd_accountusereg where fdataid = ? and fcreateorgid = ? and fuseorgid = ?";
        String insertUseRegSql = "insert into t_bd_accountusereg(fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid) values(?,?,?,?,?,?,?)";
        List<Object[]> delParams = new ArrayList<>(useRegParams.size());
        for (Object[] param : useRegParams) {
            // Reorders the fields to {dataid, createorg, useorg} to match the placeholders of the
            // delete statement.
            delParams.add(new Object[]{param[1], param[2], param[0]});
            logger.info("repairless:insert accountusereg{dataid:" + param[1] + ";useorgid:" + param[0]);
        }
        DB.executeBatch(DBRoute.of("gl"), deleteUseRegSql, delParams);
        DB.executeBatch(DBRoute.of("gl"), insertUseRegSql, new ArrayList<>(useRegParams));
    }

    // Appends ancestors nearest first and stops at an org missing from the map or at a parent id
    // of 0 or less. For example, C under B under A (whose parent is 0) gives [B, A].
    private void recursiveParentOrgById(long orgId, Map<Long, TreeNode> orgs, List<Long> pOrgIds) {
        TreeNode node = orgs.get(orgId);
        if (null != node) {
            long parentid = node.getParentid();
            if (parentid > 0) {
                pOrgIds.add(parentid);
                recursiveParentOrgById(parentid, orgs, pOrgIds);
            }
        }
    }

    // One org of structure view 10; level comes from flevel and orders create orgs in repairrepeat
    // and repairless, while parentid drives the ancestor walk.
    static class TreeNode {
        private long id;
        private long parentid;
        /**
         * Set by getOrgTreeMapFunc after all nodes are loaded; null when the parent is outside the
         * view.
         */
        private TreeNode parent;
        private int level;
        private List<TreeNode> children = new ArrayList<>(10);

        TreeNode(long id, long parentid, int level) {
            this.id = id;
            this.parentid = parentid;
            this.level = level;
        }

        long getId() {
            return id;
        }

        void setId(long id) {
            this.id = id;
        }

        long getParentid() {
            return parentid;
        }

        public int getLevel() {
            return level;
        }

        void setParent(TreeNode parent) {
            this.parent = parent;
        }

        TreeNode getParent() {
            return parent;
        }

        List<TreeNode> getChildren() {
            return children;
        }

        void addChild(TreeNode child) {
            this.children.add(child);
        }
    }
}
