/*
 * Caches data for one account save so repeated lookups don't query again, and offers two static
 * helpers. getBooks, getBizBooksOfTableId and getOrgIdSubOrgIds each check their map first, query
 * on a miss, store the result and return it, so the same key is loaded at most once per instance.
 * The other maps, the id set and the list are only handed out through getters and setters, and
 * callers fill and read them. getInstance builds a fresh instance each time, so nothing carries
 * over between saves. isAssistItemAdd compares the check-item rows of a stored and an edited
 * account, and getBalanceCarriedIntoLeafMap builds one entry for the balance list.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BDUtil;

public class AccountSaveParam {
    /**
     * Base capacity hint that initParams multiplies for each container; the maps and list still
     * grow past it.
     */
    private static int INITSIZE=10;


    /**
     * Account id set that only callers fill and read; nothing in this class uses it.
     */
    private Set<Object> acctIds;
    //orgid,所有满足条件的账簿
    private Map<Object, List<DynamicObject>> orgIdBookMap;
    //assigntable,所包含的业务账簿
    private Map<Object, List<DynamicObject>> tableIdBizBookMap;
    //periodtype，日期范围
    private Map<String, List<DynamicObject>> periodTypeDatePeriodMap;

    /**
     * Map filled and read only by callers through its getter and setter, like the other maps that
     * have no loader here.
     */
    private Map<String, Integer> orgBooktypeExistVoucherMap;

    private Map<String, Integer> rootorgBookExistVoucherMap;

    private Map<String, List<Long>> orgIdSubOrgIdsMap;

    private Map<Long, List<Long>> acctIdUseOrgIdsMap;

    private Map<String, List<DynamicObject>> orgTableAllSubAcctsMap;

    private Map<String, List<DynamicObject>> acctOrgTableAllSubAcctsMap;

    private Map<Long, Set<Long>> orgIdleafUpdateParentIds;

    /**
     * Holds plain maps; getBalanceCarriedIntoLeafMap builds maps keyed orgid, acctid and
     * parentacctid.
     */
    private List<Map<String,Object>> balanceCarriedIntoLeafList;

    /**
     * Each call returns a new object with empty containers, and the private constructor makes this
     * the only way to get one.
     */
    protected static AccountSaveParam getInstance(){
        return new AccountSaveParam();
    }

    private AccountSaveParam(){
        initParams();
    }

    /**
     * Every container is created here, so a getter returns null only after a setter was given
     * null; for example INITSIZE*10 gives an initial capacity of 100.
     */
    private void initParams(){
        orgIdBookMap=new HashMap<>(INITSIZE);
        tableIdBizBookMap=new HashMap<>(INITSIZE*10);
        periodTypeDatePeriodMap=new HashMap<>(INITSIZE);
        orgBooktypeExistVoucherMap=new HashMap<>(INITSIZE);
        rootorgBookExistVoucherMap=new HashMap<>(INITSIZE);
        orgIdSubOrgIdsMap=new HashMap<>(INITSIZE*10);
        acctIdUseOrgIdsMap=new HashMap<>(INITSIZE*10);
        orgTableAllSubAcctsMap=new HashMap<>(INITSIZE);
        acctOrgTableAllSubAcctsMap=new HashMap<>(INITSIZE);
        acctIds=new HashSet<>(INITSIZE*5);
        orgIdleafUpdateParentIds=new HashMap<>(INITSIZE*5);
        balanceCarriedIntoLeafList=new ArrayList<>(INITSIZE*10);
    }

    protected Set<Object> getAcctIds() {
        return acctIds;
    }

    /**
     * Setters swap the whole container, and the lazy loaders read through the getters, so they use
     * the new map from then on.
     */
    protected void setAcctIds(Set<Object> acctIds) {
        this.acctIds = acctIds;
    }

    public Map<Object, List<DynamicObject>> getOrgIdBookMap() {
        return orgIdBookMap;
    }

    public void setOrgIdBookMap(Map<Object, List<DynamicObject>> orgIdBookMap) {
        this.orgIdBookMap = orgIdBookMap;
    }

    protected Map<Object, List<DynamicObject>> getTableIdBizBookMap() {
        return tableIdBizBookMap;
    }

    protected void setTableIdBizBookMap(Map<Object, List<DynamicObject>> tableIdBizBookMap) {
        this.tableIdBizBookMap = tableIdBizBookMap;
    }

    protected Map<String, List<DynamicObject>> getPeriodTypeDatePeriodMap() {
        return periodTypeDatePeriodMap;
    }

    protected void setPeriodTypeDatePeriodMap(Map<String, List<DynamicObject>> periodTypeDatePeriodMap) {
        this.periodTypeDatePeriodMap = periodTypeDatePeriodMap;
    }

    protected Map<String, Integer> getOrgBooktypeExistVoucherMap() {
        return orgBooktypeExistVoucherMap;
    }

    protected void setOrgBooktypeExistVoucherMap(Map<String, Integer> orgBooktypeExistVoucherMap) {
        this.orgBooktypeExistVoucherMap = orgBooktypeExistVoucherMap;
    }

    protected Map<String, Integer> getRootorgBookExistVoucherMap() {
        return rootorgBookExistVoucherMap;
    }

    protected void setRootorgBookExistVoucherMap(Map<String, Integer> rootorgBookExistVoucherMap) {
        this.rootorgBookExistVoucherMap = rootorgBookExistVoucherMap;
    }

    protected Map<String, List<Long>> getOrgIdSubOrgIdsMap() {
        return orgIdSubOrgIdsMap;
    }

    protected void setOrgIdSubOrgIdsMap(Map<String, List<Long>> orgIdSubOrgIdsMap) {
        this.orgIdSubOrgIdsMap = orgIdSubOrgIdsMap;
    }

    protected Map<Long, List<Long>> getAcctIdUseOrgIdsMap() {
        return acctIdUseOrgIdsMap;
    }

    protected void setAcctIdUseOrgIdsMap(Map<Long, List<Long>> acctIdUseOrgIdsMap) {
        this.acctIdUseOrgIdsMap = acctIdUseOrgIdsMap;
    }


    protected Map<String, List<DynamicObject>> getOrgTableAllSubAcctsMap() {
        return orgTableAllSubAcctsMap;
    }

    protected void setOrgTableAllSubAcctsMap(Map<String, List<DynamicObject>> orgTableAllSubAcctsMap) {
        this.orgTableAllSubAcctsMap = orgTableAllSubAcctsMap;
    }

    protected Map<String, List<DynamicObject>> getAcctOrgTableAllSubAcctsMap() {
        return acctOrgTableAllSubAcctsMap;
    }

    protected void setAcctOrgTableAllSubAcctsMap(Map<String, List<DynamicObject>> acctOrgTableAllSubAcctsMap) {
        this.acctOrgTableAllSubAcctsMap = acctOrgTableAllSubAcctsMap;
    }

    protected Map<Long, Set<Long>> getOrgIdleafUpdateParentIds() {
        return orgIdleafUpdateParentIds;
    }

    protected void setOrgIdleafUpdateParentIds(Map<Long, Set<Long>> orgIdleafUpdateParentIds) {
        this.orgIdleafUpdateParentIds = orgIdleafUpdateParentIds;
    }

    protected List<Map<String, Object>> getBalanceCarriedIntoLeafList() {
        return balanceCarriedIntoLeafList;
    }

    protected void setBalanceCarriedIntoLeafList(List<Map<String, Object>> balanceCarriedIntoLeafList) {
        this.balanceCarriedIntoLeafList = balanceCarriedIntoLeafList;
    }


    /**
     * Looks up by the boxed Long of useorgId, so entries put in by callers must use Long keys to
     * be found; on a miss it loads that org's gl_accountbook rows ordered by
     * bookstype.accounttype.
     */
    protected List<DynamicObject> getBooks(long useorgId){
        Map<Object, List<DynamicObject>> orgIdBookMap = this.getOrgIdBookMap();
        List<DynamicObject> books = orgIdBookMap.get(useorgId);
        // Only a missing key causes a query; an empty result is cached too, so an org with no
        // books is queried once.
        if(books==null){
            QFilter qf=new QFilter("org","=",useorgId);
            DynamicObjectCollection bookColl= QueryServiceHelper.query("gl_accountbook",
                    "id,isbizunit,periodtype.id,bookstype,startperiod.id",qf.toArray(),"bookstype.accounttype",-1);
            // Copies the query result into an ArrayList, and that list is what gets cached and
            // returned.
            books = new ArrayList<>(bookColl);
            orgIdBookMap.put(useorgId,books);
        }
        return books;
    }

    /**
     * Same load-once pattern as getBooks, keyed by table id and limited to rows of that account
     * table with isbizunit true.
     */
    protected List<DynamicObject> getBizBooksOfTableId(long tableId){
        Map<Object, List<DynamicObject>> tableIdBizBookMap = this.getTableIdBizBookMap();
        List<DynamicObject> books = tableIdBizBookMap.get(tableId);
        if(books==null){
            QFilter qf=new QFilter("accounttable","=",tableId);
            QFilter qf1=new QFilter("isbizunit","=",true);
            DynamicObjectCollection bookColl= QueryServiceHelper.query("gl_accountbook",
                    "id,isbizunit,org,periodtype,bookstype,startperiod.id",
                    new QFilter[]{qf,qf1},
                    "bookstype.accounttype",-1);
            books = new ArrayList<>(bookColl);
            tableIdBizBookMap.put(tableId,books);
        }
        return books;
    }

    protected List<Long> getOrgIdSubOrgIds(long useorgId,boolean isIncludeCur){
        // The key joins the org id and the flag, for example 1001 and true give "1001-true", so
        // the lists with and without the org itself are cached apart.
        String key = StringUtils.join(new Object[]{useorgId, isIncludeCur}, '-');
        List<Long> subOrgIds = this.getOrgIdSubOrgIdsMap().get(key);
        if(subOrgIds==null){
            subOrgIds = BDUtil.getAllSubordinateOrgs(useorgId, isIncludeCur);
            this.getOrgIdSubOrgIdsMap().put(key,subOrgIds);
        }
        return  subOrgIds;
    }

    //判断辅助属性是否发生新增保存
    protected static Tuple<Boolean,DynamicObject> isAssistItemAdd(DynamicObject acctInDB,DynamicObject account){
        DynamicObjectCollection itemEntry=account.getDynamicObjectCollection("checkitementry");
        DynamicObjectCollection DBitemEntry=acctInDB.getDynamicObjectCollection("checkitementry");
        DynamicObject item;
        DynamicObject entryRow;
        DynamicObject DBentryRow;
        Map<Object,DynamicObject> DBitemMap=new HashMap<>();
        Iterator DBiter=DBitemEntry.iterator();
        while(DBiter.hasNext()){
            entryRow=(DynamicObject) DBiter.next();
            item=entryRow.getDynamicObject("asstactitem");
            if(item==null){
                continue;
            }
            DBitemMap.put(item.getPkValue(),entryRow);
        }
        Map<Object,DynamicObject> itemMap=new HashMap<>();
        Iterator iter=itemEntry.iterator();
        while(iter.hasNext()){
            entryRow=(DynamicObject) iter.next();
            item=entryRow.getDynamicObject("asstactitem");
            if(item!=null){
                itemMap.put(item.getPkValue(),entryRow);
            }
        }

        // Only keys matter here; the row is looked up again just to return its item.
        for (Map.Entry<Object,DynamicObject> entry : itemMap.entrySet()) {
            Object itemId=entry.getKey();
            entryRow=entry.getValue();
            DBentryRow=DBitemMap.get(itemId);
            if(DBentryRow==null){
                return new Tuple<>(Boolean.TRUE,entryRow.getDynamicObject("asstactitem"));
            }
        }
        return new Tuple<>(Boolean.FALSE,null);
    }


    //添加下级科目时，父科目与下级科目期初余额平衡
    protected static Map<String,Object> getBalanceCarriedIntoLeafMap(Object orgId,Object acctMasterid,Object pacctMasterid){
        // Capacity 3 matches the three keys put below.
        Map<String,Object> param = new HashMap<>(3);
        param.put("orgid",orgId);
        param.put("acctid",acctMasterid);
        param.put("parentacctid",pacctMasterid);
        return param;
    }
}
