/*
 * Builds an extra F7 filter for one accounting dimension of an account. It loads the account's
 * table and dimension entries from cache. It returns null when the account is missing, belongs to
 * another table or does not use the dimension. Otherwise it loads the dimension type and picks the
 * filter by that type's value type.
 */
package kd.bos.ext.fi.flex;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 核算维度F7的维度过滤
 */
public class FlexFilterUtil {

    private FlexFilterUtil() {
    }

    /**
     * 按科目上的核算维度限定F7可选数据：辅助资料（值类型2）限定为该维度的辅助资料类别，
     * 基础资料（值类型1）限定为组织可使用的数据。科目不属于该科目表或未设置该核算维度时不过滤。
     *
     * @param orgId 组织
     * @param accountTableId 科目表，为0时不校验
     * @param accountId 科目
     * @param assistTypeId 核算维度
     * @param mainType F7的基础资料类型
     * @return 过滤条件，无需过滤时为null
     */
    public static QFilter getAssgrpFilter(Long orgId, Long accountTableId, Long accountId, Long assistTypeId, MainEntityType mainType) {
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview", "accounttable,checkitementry.asstactitem");
        // Both conditions short-circuit: a missing account never reaches the table comparison, and
        // a table id of 0 or less skips that comparison.
        if (Objects.isNull(account) || accountTableId > 0 && account.getLong("accounttable_id") != accountTableId) {
            return null;
        }
        boolean hasAssist = account.getDynamicObjectCollection("checkitementry").stream()
                .anyMatch(x -> x.getLong("asstactitem_id") == assistTypeId);
        if (!hasAssist) {
            return null;
        }
        DynamicObject assistType = BusinessDataServiceHelper.loadSingleFromCache(assistTypeId, "bd_asstacttype", "valuetype,assistanttype");
        if (Objects.isNull(assistType)) {
            return null;
        }
        String valueType = assistType.getString("valuetype");
        if ("2".equals(valueType)) {
            // Limits the choices to rows whose group equals the dimension's assistant type.
            return new QFilter("group", "=", assistType.getLong("assistanttype_id"));
        }
        if ("1".equals(valueType)) {
            // Gets the filter from the base data helper, using the F7 entity's name and the org.
            return BaseDataServiceHelper.getBaseDataFilter(mainType.getName(), orgId);
        }
        // Any value type other than "1" or "2" gives no filter.
        return null;
    }
}
