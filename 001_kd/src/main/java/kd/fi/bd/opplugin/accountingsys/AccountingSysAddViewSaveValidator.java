/*
 * Validates the save of accounting-system views. It first requires the viewschemanumber and
 * rootnode variables, throwing and stopping the whole operation if either is empty. Each entity
 * then passes through three checks, each reached only if the previous one passed. The code must
 * not repeat within the same accounting system in bd_accountingsysviewsch. The combined code
 * "accSysId:number" must not exist in bos_org_viewschema. For a main view, no other main view may
 * exist in that system. Failures are added as per-entity error messages rather than thrown.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountingSysAddViewSaveValidator extends AbstractValidator {
  private static final String BD_ACCOUNTINGSYSVIEWSCH = "bd_accountingsysviewsch";
  private static final String BOS_ORG_VIEWSCHEMA = "bos_org_viewschema";
  private static final String ACCOUNTINGSYS = "accountingsys";
  private static final String ISMAINVIEW = "ismainview";

  @Override
  public void validate() {
    final String viewschemanumber =
        getOption().getVariableValue("viewschemanumber", null);
    if (StringUtils.isEmpty(viewschemanumber)) {
      throw new KDBizException(
          ResManager.loadKDString("组织视图方案编码不能为空", "AccountingSysAddViewSaveValidator_4",
              "fi-bd-opplugin", new Object[0]));
    }
    final String rootnode = getOption().getVariableValue("rootnode", null);
    if (StringUtils.isEmpty(rootnode)) {
      throw new KDBizException(
          ResManager.loadKDString("组织视图根节点不能为空", "AccountingSysAddViewSaveValidator_3",
              "fi-bd-opplugin", new Object[0]));
    }
    // Both filter lists are reused for every entity and cleared at the start of each pass.
    List<QFilter> qFilters = new ArrayList<>(3);
    List<QFilter> viewSchemaFilters = new ArrayList<>(2);

    for (ExtendedDataEntity dataEntity : dataEntities) {
      final String number = dataEntity.getBillNo();
      final Long primaryKey = (Long) dataEntity.getValue("id");
      final boolean ismainview = (Boolean) dataEntity.getValue(ISMAINVIEW);
      final Long accSysId = (Long) dataEntity.getValue("accountingsys_id");
      qFilters.clear();
      viewSchemaFilters.clear();

      qFilters.add(new QFilter("number", "=", number));
      //判断组织视图编码,核算ID+核算体系编码组合起来判断重复
      viewSchemaFilters.add(new QFilter("number", "=", accSysId + ":" + number));
      // A primary key of 0 means a new record; otherwise the record itself is excluded so
      // re-saving an unchanged code passes.
      if (!primaryKey.equals(0L)) {
        qFilters.add(new QFilter("id", "!=", primaryKey));
        viewSchemaFilters.add(new QFilter("id", "!=", primaryKey));
      }
      qFilters.add(new QFilter(ACCOUNTINGSYS, "=", accSysId));
      //先在当前核算体系表中校验
      final boolean isExistCurrent =
          QueryServiceHelper.exists(BD_ACCOUNTINGSYSVIEWSCH,
              qFilters.toArray(new QFilter[qFilters.size()]));
      if (isExistCurrent) {
        addMessage(dataEntity, ResManager.loadKDString("编码不允许重复",
            "AccountingSysAddViewSaveValidator_0", "fi-bd-opplugin", new Object[0]),
            ErrorLevel.Error);
      } else {
        //校验组织视图表
        final boolean isExistOrgView =
            QueryServiceHelper.exists(BOS_ORG_VIEWSCHEMA,
                viewSchemaFilters.toArray(new QFilter[viewSchemaFilters.size()]));
        if (isExistOrgView) {
          addMessage(dataEntity, ResManager.loadKDString("编码和业务单元视图重复",
              "AccountingSysAddViewSaveValidator_1", "fi-bd-opplugin", new Object[0]),
              ErrorLevel.Error);
        } else {
          // 如果是主视图,判断该核算体系下是否已存在主视图
          if (ismainview) {
            // Rebuilt without the code filter, so any other main view in the same accounting
            // system counts as a conflict.
            qFilters.clear();
            qFilters.add(new QFilter(ACCOUNTINGSYS, "=", accSysId));
            qFilters.add(new QFilter(ISMAINVIEW, "=", "1"));
            if (!primaryKey.equals(0L)) {
              qFilters.add(new QFilter("id", "!=", primaryKey));
            }
            final boolean isExistAccOrg =
                QueryServiceHelper.exists(BD_ACCOUNTINGSYSVIEWSCH,
                    qFilters.toArray(new QFilter[qFilters.size()]));
            if (isExistAccOrg) {
              addMessage(dataEntity,
                  ResManager.loadKDString("该核算体系下已存在一个主视图",
                      "AccountingSysAddViewSaveValidator_2", "fi-bd-opplugin", new Object[0]),
                  ErrorLevel.Error);
            }
          }
        }
      }
    }

  }

}
