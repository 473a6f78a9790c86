/*
 * Carries out the adding-assist step for each account/organization task node by saving the account
 * itself, rather than only validating it. For each task context, getOperationData finds the
 * account for the node's organization and reloads it in full. It then merges the requested assist
 * entries into the account's checkitementry collection and sets the use organization and start
 * date. execute saves that object through the bd_accountview "save" operation with versioning
 * flags set, and records the result in the account operation log. It returns a succeeded or failed
 * TaskExecutionResult keyed by an AccountOrgPairVO. batchExecute runs execute over a list of
 * contexts through BatchProcessHelper.
 */
package kd.fi.bd.formplugin.ext;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.accversion.AccountAddingAssistValidateTaskImpl;
import kd.fi.bd.accversion.AssistAddingContext;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.enhance.treetask.AddingAssistAdapter;
import kd.fi.bd.formplugin.consts.FormpluginResource;
import kd.fi.bd.formplugin.utils.BatchProcessHelper;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgVO;

/**
 * description: 任务执行具体实现，需要用具体表单保存方法把事情干完
 */
public class AccountAddingAssistTaskImpl extends AccountAddingAssistValidateTaskImpl {

    private static final Log LOG = LogFactory.getLog(AccountAddingAssistTaskImpl.class);

    /**
     * A null or empty input returns an empty list without calling BatchProcessHelper. Otherwise
     * each chunk handed to the lambda is mapped one-to-one through execute, and the elapsed time
     * for the whole list is logged.
     */
    public List<TaskExecutionResult<AccountOrgPairVO>> batchExecute(List<AddingAssistAdapter.TaskContext> taskContexts) {
        if (CollectionUtils.isEmpty(taskContexts)) {
            return Collections.emptyList();
        }

        long tick = System.currentTimeMillis();
        List<TaskExecutionResult<AccountOrgPairVO>> results = BatchProcessHelper.batchHandle(taskContexts, x ->
                x.stream().map(this::execute).collect(Collectors.toList()));
        LOG.info("adding_assist_batch size: " + taskContexts.size() + " cost: " + (System.currentTimeMillis() - tick));
        return results;
    }

    @Override
    public TaskExecutionResult<AccountOrgPairVO> execute(AddingAssistAdapter.TaskContext taskContext) {
        long oneTick = System.currentTimeMillis();
        DynamicObject operationData = getOperationData(taskContext);
        AccountOperationLogUtil.setOperationLog(operationLog -> operationLog.getAccountIds().add(operationData.getLong("id")));

        AccountOrgPairVO accountOrgPairVo = new AccountOrgPairVO(operationData.getString("number"), operationData.getLong("useorg_id"))
                .setAccountId(operationData.getLong("id"));

        OperateOption option = OperateOption.create();
        // A fresh OperateOption is created for each call, so the versioning flags set in
        // executeOperation apply only to this one save.
        OperationResult executeResult = executeOperation(option, operationData);
        LOG.info("adding_assist_one cost: " + (System.currentTimeMillis() - oneTick));
        OperationLogEntry entry = new OperationLogEntry(operationData.getLong("useorg_id"), operationData.getLong("id"), AccountOperationType.VERSION_ADD_ASSIST, Boolean.TRUE);
        AccountOperationLogUtil.addLogEntryRow(entry);
        if (!executeResult.isSuccess()) {
            String failedMsg = BDUtil.buildOperationResultFailedMsg(executeResult, false);
            LOG.info(String.format("adding_assist_one node is : %s, execute failed msg is : %s", accountOrgPairVo.toString(), failedMsg));
            entry.setSuccess(Boolean.FALSE);
            entry.setLog(failedMsg);
            return TaskExecutionResult.failed(accountOrgPairVo, failedMsg);
        }
        LOG.info(String.format("adding_assist_one node is : %s, execute success", accountOrgPairVo.toString()));
        return TaskExecutionResult.succeed(accountOrgPairVo, FormpluginResource.getExecuteSuccessText());
    }

    /**
     * The three flags mark the save as a versioning, adding-assist, batch adding-assist operation
     * before the "save" operation runs on bd_accountview. The varargs parameter allows several
     * objects, but execute passes exactly one.
     */
    private OperationResult executeOperation(OperateOption option, DynamicObject... accDynArray) {
        AccountVersionOpVars.setVersioning(option, Boolean.TRUE);
        AccountVersionOpVars.setAddingAssist(option, Boolean.TRUE);
        AccountVersionOpVars.setIsBatchAddingAssist(option, Boolean.TRUE);
        return OperationServiceHelper.executeOperate("save", "bd_accountview", accDynArray, option);
    }

    /**
     * The Tuple holds the account tree node as item1 and the organization tree node as item2. The
     * account is looked up by its number within the node's organization through the inherited
     * getCurrentAccountDynObj.
     */
    private DynamicObject getOperationData(AddingAssistAdapter.TaskContext taskContext) {
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> data = taskContext.getData();
        BiTreeNode<String, AccountVO> accountNode = data.item1;
        BiTreeNode<Long, OrgVO> orgNode = data.item2;
        AssistAddingContext context = taskContext.getAssistAddingContext();

        Long orgId = orgNode.getId();

        Optional<DynamicObject> accDyn = getCurrentAccountDynObj(accountNode.getData().getNumber(), orgId, context);
        // If no account exists for this number and organization, checkState throws
        // IllegalStateException and the task does not produce a result.
        Preconditions.checkState(accDyn.isPresent());

        // The account is reloaded in full by its primary key, so the object that gets saved
        // carries every field, not only those of the looked-up copy.
        DynamicObject operationAccDyn = BusinessDataServiceHelper.loadSingle(accDyn.get().getPkValue(), "bd_accountview");

        // 在选中数据上逐个添加核算项目
        List<AssistEntryVO> addingAssitList = context.getAddingAssitList();
        DynamicObjectCollection assistEntryCollection = operationAccDyn.getDynamicObjectCollection("checkitementry");
        // Existing entries are indexed by assist item id. Collectors.toMap throws
        // IllegalStateException if two entries share the same asstactitem id.
        Map<Long, DynamicObject> assistIdEntryMap = assistEntryCollection.stream().collect(Collectors.toMap(x -> x.getLong("asstactitem.id"), x -> x));
        boolean isAssist = false;
        boolean isAc = false;
        // New entries are numbered after the existing ones. With 3 existing entries, the first
        // added entry gets seq 4 and the next gets seq 5.
        int seq = assistEntryCollection.size();
        for (AssistEntryVO assistEntry : addingAssitList) {
            DynamicObject entryDynObj = null;
            long assistId = assistEntry.getId();
            DynamicObject assistDynObj = context.getAssistIdDynObjMap().get(assistId);

            // Requested assist items missing from the context's id map are skipped. They add no
            // entry and do not count toward isAssist or isAc.
            if (assistDynObj == null) {
                continue;
            }

            entryDynObj = assistIdEntryMap.get(assistId);

            if (entryDynObj == null) {
                entryDynObj = assistEntryCollection.addNew();
                seq++;
                entryDynObj.set("seq", seq);
                entryDynObj.set("asstactitem", assistDynObj);
                entryDynObj.set("enaccheck", assistEntry.isAc());
                entryDynObj.set("isrequire", assistEntry.isMustInput());
                entryDynObj.set("isdetail", assistEntry.isLeaf());
            } else {
                // Merging only switches flags on. A flag already true stays true, and a false flag
                // takes the requested value. An existing true is never cleared.
                entryDynObj.set("enaccheck", selectFirst(entryDynObj.getBoolean("enaccheck"), assistEntry.isAc()));
                entryDynObj.set("isrequire", selectFirst(entryDynObj.getBoolean("isrequire"), assistEntry.isMustInput()));
                entryDynObj.set("isdetail", selectFirst(entryDynObj.getBoolean("isdetail"), assistEntry.isLeaf()));
            }

            if (assistEntry.isAc()) {
                isAc = true;
            }

            isAssist = true;
        }

        // The account-level accheck and isassist flags are only ever set to true here, never reset
        // to false.
        if (isAc) {
            operationAccDyn.set("accheck", Boolean.TRUE);
        }

        if (isAssist) {
            operationAccDyn.set("isassist", Boolean.TRUE);
        }

        // The use organization is set to this node's organization, and the start date is set to
        // the context's version date.
        DynamicObject orgDynObj = context.getOrgIdDynObjMap().get(orgId);
        operationAccDyn.set("useorg", orgDynObj);
        operationAccDyn.set("startdate", context.getVersionDate());

        LOG.info(String.format("call_adding_assist on org: %s, account(%s, %s) with: %s", orgDynObj.getLong("id"), operationAccDyn.getLong("id"), operationAccDyn.getString("number"), StringUtils.join(operationAccDyn.getDynamicObjectCollection("checkitementry"))));
        return operationAccDyn;
    }

    /**
     * Returns the logical OR of the two flags. (true, false) gives true, and (false, true) gives
     * true.
     */
    private boolean selectFirst(boolean originValue, boolean waitingUpdateValue) {
        return originValue ? originValue : waitingUpdateValue;
    }

}
