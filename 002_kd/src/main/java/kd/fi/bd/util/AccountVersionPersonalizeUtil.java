/*
 * Before an account is versioned, finds the organizations registered as users of the account that
 * lie outside the set BDUtil returns for its creating organization. For each such organization it
 * saves the account with that organization as the use organization, through the standard save
 * operation. Failures are gathered into localized message lines. The collection overload stops at
 * the first account that reports any failure. An account id of 0, an account with no stored row,
 * or one with no outer organizations gives an empty result.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 科目版本化前，为创建组织管辖范围之外使用该科目的组织（外组织）自动个性化该科目，使外组织不受版本化影响
 */
public class AccountVersionPersonalizeUtil {

    private static final Log LOG = LogFactory.getLog(AccountVersionPersonalizeUtil.class);

    private static final String ENTITY = "bd_accountview";

    private AccountVersionPersonalizeUtil() {
    }

    /**
     * 逐个科目处理；返回第一个失败的信息，全部成功时为空
     */
    public static Optional<String> autoPersonalizedAccountOnOuterOrg(Collection<Long> accountIds) {
        // A null collection behaves like an empty one and returns empty.
        if (accountIds == null) {
            return Optional.empty();
        }
        for (Long accountId : accountIds) {
            // Accounts after the first failing one are not processed.
            Optional<String> failed = autoPersonalizedAccountOnOuterOrg(accountId.longValue());
            if (failed.isPresent()) {
                return failed;
            }
        }
        return Optional.empty();
    }

    /**
     * 外组织：登记使用该科目、但不是科目创建组织及其下级组织的组织。对每个外组织以该组织为使用组织保存科目，
     * 由科目保存操作生成其个性化数据。返回失败信息，没有外组织或全部成功时为空。
     */
    public static Optional<String> autoPersonalizedAccountOnOuterOrg(long accountId) {
        // An id of 0 returns empty without touching the database.
        if (accountId == 0) {
            return Optional.empty();
        }
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, EntityMetadataCache.getDataEntityType(ENTITY));
        if (account == null) {
            return Optional.empty();
        }
        long createOrgId = account.getLong("createorg_id");
        Set<Long> innerOrgIds = BDUtil.getAllChildrenOrgIds(createOrgId, true);
        // The registered organizations are copied into a LinkedHashSet so removeAll keeps query
        // order. For example, registered {A,B,C} minus inner {A,B} leaves {C}.
        Set<Long> outerOrgIds = new LinkedHashSet<>(AccountVersionUtil.queryAssignedRawOrgIds(accountId));
        outerOrgIds.removeAll(innerOrgIds);
        if (outerOrgIds.isEmpty()) {
            return Optional.empty();
        }
        List<String> failures = new ArrayList<>(2);
        for (Long outerOrgId : outerOrgIds) {
            // The account is reloaded for every outer organization, so each save starts from the
            // stored row rather than from an object the previous save changed.
            DynamicObject personalizing = BusinessDataServiceHelper.loadSingle(accountId, EntityMetadataCache.getDataEntityType(ENTITY));
            // Only id, name and number of the organization are loaded, and they come from cache.
            personalizing.set("useorg", BusinessDataServiceHelper.loadSingleFromCache(outerOrgId, "bos_org", "id,name,number"));
            OperateOption option = OperateOption.create();
            // The same organization id is also passed as the useOrgID operation variable, as a
            // string.
            option.setVariableValue("useOrgID", String.valueOf(outerOrgId));
            OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{personalizing}, option);
            // A null result counts as a failure, just like an unsuccessful one.
            if (result == null || !result.isSuccess()) {
                String msg = BDUtil.buildOperationResultFailedMsg(result, Boolean.FALSE);
                DynamicObject org = BDUtil.getOrgById(outerOrgId);
                // The message shows the organization's name when it can be loaded and its id
                // otherwise, together with the account number and the built failure text.
                failures.add(String.format(ResManager.loadKDString("组织%1$s自动个性化科目%2$s失败：%3$s",
                        "AccountVersionPersonalizeUtil_0", "fi-bd-common"),
                        org == null ? String.valueOf(outerOrgId) : org.getString("name"), account.getString("number"), msg));
                LOG.info(String.format("auto personalize account %s on org %s failed: %s", accountId, outerOrgId, msg));
            }
        }
        // All failures for this account are joined with newlines into one message.
        return failures.isEmpty() ? Optional.empty() : Optional.of(String.join("\n", failures));
    }
}
