/*
 * Disables accounts together with related accounts in one pass. For each account in the operation,
 * beginOperationTransaction collects two sets of ids. The first is every account whose long number
 * starts with the account's own, in its creating org and that org's subordinate orgs. The second
 * is every account in the same table with the same level and number, in the org given by the
 * createOrg option variable. The ids are deduplicated, and disabledSubAccount loads them, marks
 * each one disabled with the current user and time, and writes them back in one update.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.plugin.bdctrl.BaseDataDisableValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.ContextUtil;

/**
 * 会计科目同步禁用功能：下级科目同步禁用，相同科目同步禁用
 *
 */
public class AccountViewDisablePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("isleaf");
        e.getFieldKeys().add("disabler");
        e.getFieldKeys().add("disabledate");
        e.getFieldKeys().add("createorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        BaseDataDisableValidator validator = new BaseDataDisableValidator();
        String entityKey = (this.billEntityType.getName());
        // The validator is bound to the name of this operation's own entity type.
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<Object> accountList = new ArrayList<>();
        for (DynamicObject object : e.getDataEntities()) {
            Long accountId = object.getLong("id");
            //先从缓存获取
            DynamicObject accountObj = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
            Long userOrgId = accountObj.getLong("createorg_id");
            //获取需要同步禁用的下级科目
            accountList.addAll(getAllSubAccts(accountObj, userOrgId));
            //获取需要同步禁用的相同科目
            accountList.addAll(getAccountByMasterId(accountObj));
        }
        //对科目进行去重
        HashSet<Object> accountIds = accountList.stream().collect(Collectors.toCollection(HashSet::new));
        //对科目集合进行下级科目的同步禁用
        disabledSubAccount(accountIds);
    }

    /**
     * 入参：被禁用的科目，以及科目所在组织
     */
    private List<Object> getAllSubAccts(DynamicObject curAcct, long curOrgId) {
        List<Long> paramOrg = new ArrayList<>();
        paramOrg.add(curOrgId);
        //包含下级核算组织
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", paramOrg, true);
        //所有需要同步禁用叶子科目的会计科目筛选条件：科目编码 核算组织 科目表
        QFilter qnumber = new QFilter("longnumber", "like", curAcct.get("longnumber") + "%");
        QFilter qaccttable = new QFilter("accounttable", "=", curAcct.get("accounttable.id"));
        QFilter qorg = new QFilter("createorg", "in", orgIds);

        return QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qorg, qaccttable, qnumber}, null, -1);
    }

    private List<Object> getAccountByMasterId(DynamicObject accountObj) {

        QFilter qaccttable = new QFilter("accounttable", "=", accountObj.getLong("accounttable_id"));
        QFilter qlevel = new QFilter("level", "=", accountObj.getLong("level"));
        QFilter qnumber = new QFilter("number", "=", accountObj.getString("number"));
        // The org comes from the createOrg option variable, not from the account. When the
        // variable is absent, the default "0" filters on org id 0.
        String useorg = this.getOption().getVariableValue("createOrg", "0");
        QFilter qcreateorg = new QFilter("createorg_id", "=", Long.valueOf(useorg));
        return QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qaccttable, qlevel, qnumber, qcreateorg}, null, -1);

    }

    private void disabledSubAccount(HashSet<Object> objectHashSet) {
        DynamicObject[] accList = BusinessDataServiceHelper.load(objectHashSet.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
        List<DynamicObject> recordList = new ArrayList<>(accList.length);
        for (DynamicObject entity : accList) {
            // Each record gets enable "0", the current time and the current user.
            // BusinessDataWriter.update then writes all records in one call, and the operation is
            // marked successful afterwards.
            entity.set("enable", "0");
            entity.set("disabledate", new Date());
            entity.set("disabler", ContextUtil.getUserId());
            recordList.add(entity);
        }
        BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accountview"), recordList.toArray(new DynamicObject[0]));
        operationResult.setSuccess(true);
    }
}
