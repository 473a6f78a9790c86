/*
 * Saves an accounting-system view record, then registers a matching organization view schema, its
 * root node and its node tree with the org service. The tree inputs come from operation variables.
 * beginOperationTransaction handles each entity in its own new transaction: it updates or saves
 * the record, then in a nested new transaction calls addViewSchema, addDutyRoot and saveDuty in
 * that order. The schema must therefore exist before roots and nodes are attached to it. saveDuty
 * compares the requested parent links with the structure already stored for the view, sends adds,
 * updates and deletes to the org service, and throws all collected failure messages together. The
 * accounting-system model cache is cleared after each entity and again after the operation.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.accsyscache.AccSysModelCacheService;

public class AccountingSysAddViewSaveOp extends AbstractOperationServicePlugIn {
  private static Log logger = LogFactory.getLog(AbstractOperationServicePlugIn.class);

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    // Registers the validator that rejects an empty viewschemanumber or rootnode and duplicate
    // codes, so the inputs read below are checked first.
    e.addValidator(new AccountingSysAddViewSaveValidator());
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    super.beforeExecuteOperationTransaction(e);
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    getOption().getVariables();
    // deletenode is a JSON list of org ids as strings, savenode is a JSON map from org id to
    // parent id, rootnode is a JSON list of root id and parent id, and accountingsys_id is "0" for
    // a new record.
    final String deletenode = getOption().getVariableValue("deletenode", null);
    final String viewschemanumber = getOption().getVariableValue("viewschemanumber", null);
    final String accountingsysId =
        getOption().getVariableValue("accountingsys_id", null);
    final String rootnode = getOption().getVariableValue("rootnode", null);
    final String savenode = getOption().getVariableValue("savenode", null);
    for (final DynamicObject dataEntity : e.getDataEntities()) {
      // Each entity gets its own new transaction, so a failure rolls back only that entity's save
      // and org changes.
      try (final TXHandle h1 = TX.requiresNew("AccountingSysAddViewSaveOp")) {
        try {
          Long pkId = 0L;
          // A nonzero accountingsys_id means the record already exists and is updated in place;
          // otherwise it is saved and the generated id is read back. If the variable is absent,
          // parseLong(null) throws NumberFormatException and h1 is rolled back.
          final boolean fromDatabase = Long.parseLong(accountingsysId) != 0;
          if (fromDatabase) {
            SaveServiceHelper.update(new DynamicObject[] {dataEntity});
            pkId = (Long) dataEntity.getPkValue();
          } else {
            final DynamicObject[] saveDb =
                (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[] {dataEntity});
            pkId = saveDb[0].getLong("id");
          }
          // The schema, root and node calls run in a nested new transaction. A failure there marks
          // h2 for rollback and is rethrown as KDBizException, which the outer catch turns into a
          // rollback of h1 as well.
          try (final TXHandle h2 = TX.requiresNew("AccountingSysAddViewSaveOp")) {
            try {
              addViewSchema(pkId, accountingsysId, viewschemanumber, dataEntity.getString("name"));
              addDutyRoot(rootnode, viewschemanumber);
              saveDuty(pkId, viewschemanumber, savenode, deletenode);
            } catch (Exception e11) {
              h2.markRollback();
              logger.error(e11.getMessage(), e11);
              throw new KDBizException(e11.getMessage());
            }
          }
        } catch (Exception exc) {
          logger.info(exc.toString());
          h1.markRollback();
          throw exc;
        }
      } finally {
        // Runs after every entity, whether or not it failed, so cached accounting-system models
        // are never left stale.
        clearCahce();
      }
    }

  }

  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    clearCahce();
  }

  /**
   * 清理缓存
   */
  private void clearCahce() {
    final AccSysModelCacheService accSysModelCacheService = new AccSysModelCacheService();
    accSysModelCacheService.clear();
  }

  /**
   * 保存节点设置
   *
   * @param pkId
   * @param viewschemanumber
   * @param savenode
   * @param deletenode
   */
  private void saveDuty(final Long pkId, final String viewschemanumber, final String savenode,
      final String deletenode) {
    // Collects the messages of every failed org call; if any exist, the method throws at the end.
    final StringBuilder sb = new StringBuilder();
    List<OrgParam> orgParams = new ArrayList<>(10);
    if (StringUtils.isNotEmpty(savenode)) {
      final Map<String, String> saveNodeMap =
          (Map<String, String>) SerializationUtils.fromJsonString(savenode, Map.class);
      // constructStruc drops entries with empty or zero ids, so orgParams may be empty even when
      // savenode is not.
      orgParams = constructStruc(saveNodeMap, viewschemanumber);
    }
    // Loads the structure rows already stored under this view, keyed by org id below, to decide
    // between add, update and skip.
    final DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure",
        "org,parent,enable,isfreeze",
        new QFilter("view", "=", pkId).toArray());
    final List<OrgParam> updateParam = new ArrayList<>(10);
    final List<OrgParam> addParam = new ArrayList<>(10);
    final Map<Long, DynamicObject> existMap = new HashMap<>(16);
    for (final DynamicObject org : orgs) {
      existMap.put(org.getLong("org"), org);
    }

    // Remembers every id requested in savenode so that the delete list below cannot remove a node
    // that is being saved.
    final Set<Long> orgIds = new HashSet<>(10);
    if (orgParams.size() > 0) {
      for (final OrgParam orgP : orgParams) {
        orgIds.add(orgP.getId());
        if (existMap.containsKey(orgP.getId())) {
          final DynamicObject existObj = existMap.get(orgP.getId());
          // An existing node is updated only when its parent changed. For example, if org 5 is
          // stored under parent 2, {"5":"3"} updates it, {"5":"2"} is skipped, and {"7":"2"} with
          // 7 not stored is added.
          if (orgP.getParentId() != existObj.getLong("parent")) {
            updateParam.add(orgP);
          }
        } else {
          addParam.add(orgP);
        }
      }

      OrgUnitServiceHelper.addDuty(addParam);
      OrgUnitServiceHelper.addOrUpdate(updateParam);
      getReslutInfo(sb, updateParam);
      getReslutInfo(sb, addParam);
    }

    if (deletenode != null) {
      final List<String> deletes =
          (List<String>) SerializationUtils.fromJsonString(deletenode, List.class);
      final List<OrgParam> delParams = new ArrayList<>(deletes.size());
      for (final String delete : deletes) {
        // An id that appears in both savenode and deletenode is kept.
        if (orgIds.contains(Long.parseLong(delete))) {
          continue;
        }
        if (existMap.containsKey(Long.parseLong(delete))) {
          final DynamicObject existObj = existMap.get(Long.parseLong(delete));
          // Stored nodes that are disabled or frozen are not deleted. Ids not found in the stored
          // structure are still sent to deleteDuty.
          if (!existObj.getBoolean("enable")
              || (existObj.getBoolean("isfreeze"))) {
            continue;
          }
        }
        final OrgParam o = new OrgParam();
        o.setDuty(viewschemanumber);
        o.setId(Long.parseLong(delete));
        delParams.add(o);
      }
      OrgUnitServiceHelper.deleteDuty(delParams);
      getReslutInfo(sb, delParams);
    }
    if (sb.length() > 0) {
      throw new KDBizException(sb.toString());
    }
  }

  /**
   * Appends the message of each failed parameter with no separator; successful parameters add
   * nothing.
   */
  private void getReslutInfo(final StringBuilder sb, final List<OrgParam> orgPar) {
    for (final OrgParam orgParam : orgPar) {
      if (!orgParam.isSuccess()) {
        sb.append(orgParam.getMsg());
      }
    }
  }

  /**
   * 添加视图方案
   *
   * @param pkId
   * @param accountingsysId
   * @param viewschemanumber
   * @param viewschemaname
   */
  private void addViewSchema(final Long pkId, final String accountingsysId,
      final String viewschemanumber, final String viewschemaname) throws Exception {
    final ViewSchemaParam view = new ViewSchemaParam();
    view.setNumber(viewschemanumber);
    view.setName(viewschemaname);
    view.setViewType("10");
    final Long id = Long.parseLong(accountingsysId);
    // When editing, the existing accountingsys_id becomes both the schema id and customId. For a
    // new record no schema id is set and customId is the primary key just saved.
    final boolean isEdit = !id.equals(0L);
    Long newId = null;
    if (isEdit) {
      newId = id;
      view.setId(newId);
    } else {
      newId = pkId;
    }
    view.setCustomId(newId);
    logger.info(view.getViewType());
    final OrgApiResult result = OrgUnitServiceHelper.saveOrgViewSchema(view);
    if (!result.isSuccess()) {
      // This checked exception is caught in beginOperationTransaction and converted to
      // KDBizException.
      throw new Exception(result.getErrorMsg());
    }
  }

  private void addDutyRoot(final String rootnode, final String viewschemanumber) {
    if (StringUtils.isEmpty(rootnode)) {
      throw new KDBizException("rootnode is null");
    }
    final List<String> rootnodes =
        (List<String>) SerializationUtils.fromJsonString(rootnode, List.class);
    final OrgParam param = new OrgParam();
    // Element 0 is the root org id and element 1 its parent id. An empty parent maps to 0, so
    // ["100",""] gives id 100 with parent 0.
    param.setId(Long.parseLong(rootnodes.get(0)));
    param.setDuty(viewschemanumber);
    final String parentId = rootnodes.get(1);
    param.setParentId(parentId.equals("") ? 0L : Long.parseLong(parentId));
    OrgUnitServiceHelper.addDutyRoot(param);
  }

  private List<OrgParam> constructStruc(final Map<String, String> saveNodeMap,
      final String viewschemanumber) {
    final List<OrgParam> orgParams = new ArrayList<>(10);
    for (final Map.Entry<String, String> entry : saveNodeMap.entrySet()) {
      final String idStr = entry.getKey();
      final String parentIdStr = entry.getValue();
      // Keys are org ids and values are parent ids. Entries with an empty or zero side are
      // skipped, so {"5":"0"} adds nothing.
      if (StringUtils.isEmpty(idStr) || StringUtils.isEmpty(parentIdStr)) {
        continue;
      }
      final long id = Long.parseLong(entry.getKey());
      final long parentId = Long.parseLong(entry.getValue());
      if (id == 0 || parentId == 0) {
        continue;
      }
      final OrgParam param = new OrgParam();
      param.setId(id);
      param.setDuty(viewschemanumber);
      param.setParentId(parentId);
      orgParams.add(param);
    }
    return orgParams;
  }
}
