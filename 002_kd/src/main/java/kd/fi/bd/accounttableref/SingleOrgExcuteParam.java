package kd.fi.bd.accounttableref;

import java.util.Date;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单个组织启用/反启用执行入参
 */
public class SingleOrgExcuteParam {

    private static final String ENTITY = "bd_accounttableref";

    /**
     * 被指定使用组织（与删除校验读取同一张使用登记表）
     */
    private static final String ASSIGN_SQL = "select fuseorgid from T_BD_ACCOUNTTABLEREFUSEREG where fisassign = '1' and fdataid = ? and fuseorgid = ?";

    private final long orgId;

    private final Date excuteDate;

    private final long accountTableRefMasterId;

    /**
     * null：当前组织没有该科目表版本化基础资料的使用权
     */
    private final DynamicObject accountTableRefDO;

    private DisableParam disableParam;

    /**
     * Built from the relation on first use and dropped whenever the disable param changes, because
     * the rows taken into the mapping depend on it.
     */
    private AccountTableRef accountTableRef;

    private SingleOrgExcuteParam(long orgId, Date excuteDate, long accountTableRefMasterId, DynamicObject accountTableRefDO,
            DisableParam disableParam) {
        this.orgId = orgId;
        this.excuteDate = excuteDate;
        this.accountTableRefMasterId = accountTableRefMasterId;
        this.accountTableRefDO = accountTableRefDO;
        this.disableParam = disableParam;
    }

    /**
     * 按组织读取其可使用的科目表版本化基础资料
     *
     * @param orgId 组织
     * @param excuteDate 启用日期
     * @param accountTableRefMasterId 科目表版本化主数据ID
     * @param disableParam 反启用参数，启用时为null
     */
    public static SingleOrgExcuteParam create(long orgId, Date excuteDate, long accountTableRefMasterId, DisableParam disableParam) {
        return create(orgId, excuteDate, accountTableRefMasterId, loadUsableDO(orgId, accountTableRefMasterId), disableParam);
    }

    /**
     * The usable relation counts only when its enable date equals the execute date; otherwise the
     * org's (personalized) relation is dated apart from the superior's and the param has no relation.
     */
    static SingleOrgExcuteParam create(long orgId, Date excuteDate, long accountTableRefMasterId, DynamicObject usableDO,
            DisableParam disableParam) {
        DynamicObject accountTableRefDO = usableDO;
        if (!Objects.isNull(usableDO) && usableDO.getDate("enabledate").compareTo(excuteDate) != 0) {
            accountTableRefDO = null;
        }
        return new SingleOrgExcuteParam(orgId, excuteDate, accountTableRefMasterId, accountTableRefDO, disableParam);
    }

    /**
     * 使用给定的科目表版本化数据（如保存前的原数据）
     */
    public static SingleOrgExcuteParam create(long orgId, Date excuteDate, DynamicObject accountTableRefDO, DisableParam disableParam) {
        return new SingleOrgExcuteParam(orgId, excuteDate, accountTableRefDO.getLong("masterid"), accountTableRefDO, disableParam);
    }

    /**
     * The org's personalized copy wins. Otherwise the master row is used when the org created it or
     * it is assigned to the org; any other org has no usage right and gets null.
     */
    static DynamicObject loadUsableDO(long orgId, long masterId) {
        DynamicObject own = QueryServiceHelper.queryOne(ENTITY, "id",
                new QFilter[] {new QFilter("masterid", "=", masterId), new QFilter("useorg", "=", orgId)});
        if (!Objects.isNull(own)) {
            return BusinessDataServiceHelper.loadSingle(own.getLong("id"), ENTITY);
        }
        if (!QueryServiceHelper.exists(ENTITY, masterId)) {
            return null;
        }
        DynamicObject master = BusinessDataServiceHelper.loadSingle(masterId, ENTITY);
        if (master.getLong("createorg_id") == orgId || isAssigned(orgId, masterId)) {
            return master;
        }
        return null;
    }

    private static boolean isAssigned(long orgId, long masterId) {
        try (DataSet ds = DB.queryDataSet(SingleOrgExcuteParam.class.getName(), DBRoute.of("fi"), ASSIGN_SQL,
                new Object[] {masterId, orgId})) {
            return ds.hasNext();
        }
    }

    public long getOrgId() {
        return orgId;
    }

    public Date getExcuteDate() {
        return excuteDate;
    }

    public long getAccountTableRefMasterId() {
        return accountTableRefMasterId;
    }

    public DynamicObject getAccountTableRefDO() {
        return accountTableRefDO;
    }

    public DisableParam getDisableParam() {
        return disableParam;
    }

    public void setDisableParam(DisableParam disableParam) {
        this.disableParam = disableParam;
        this.accountTableRef = null;
    }

    /**
     * 科目对照关系（校验不通过时抛出KDBizException）
     */
    public AccountTableRef getAccountTableRef() {
        if (Objects.isNull(accountTableRef)) {
            accountTableRef = AccountTableRefCastUtils.castFromDynamicObject(accountTableRefDO, excuteDate, orgId, disableParam);
        }
        return accountTableRef;
    }

    /**
     * 对照分录存在变更行（保存时比较原数据标记ischange）
     */
    public boolean isRefChanged() {
        return !Objects.isNull(accountTableRefDO)
                && accountTableRefDO.getDynamicObjectCollection("mappingentry").stream().anyMatch(x -> x.getBoolean("ischange"));
    }

    /**
     * 目标科目表已变更（保存时比较原数据标记isentrychange）
     */
    public boolean isAccountTableChanged() {
        return !Objects.isNull(accountTableRefDO) && accountTableRefDO.getBoolean("isentrychange");
    }
}
