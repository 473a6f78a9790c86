/*
 * Cancels one use organisation's assignment of accounts, starting from leaf accounts that are not
 * referenced and then working up to their parents. process reads the context for the single
 * organisation and builds the field numbers of unreferenced account numbers. unAssign handles each
 * account and then recurses on parents that are still in numbers. For each account, its versions
 * are deleted, latest end date first. If that fails, the message is recorded and the account and
 * its ancestors are dropped from the shared data and from numbers. Otherwise the account's
 * accounting dimension rows for the organisation are deleted in the gl database.
 */
package kd.fi.bd.formplugin.bdctrl.assign.unassign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.formplugin.bdctrl.assign.AssignAccountNumTreeNode;
import kd.fi.bd.vo.AssignOrgTreeNode;

//取消分配
public class UnAssignExcuter extends AbstractUnAssign {

	/**
	 * Set on each process call and read by the helper methods, which rely on its shared maps and
	 * error list.
	 */
	private UnAssignCtx assignCtx;
	private OrgSingleAssignCtx ctx;
	private Map<String, OrgAccountInfo> accountMap;
	// 当前组织下未被引用的科目编码
	private Set<String> numbers;
	
	@Override
	protected boolean process(UnAssignEvent unAssignEvent) {
		ctx = unAssignEvent.getUnAssigner().getCtx();
		assignCtx = ctx.getAssignCtx();
		//科目编码对应的科目信息
		Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
		Long orgId = ctx.getUseOrgid();
		accountMap = assignCtx.getOrgAndDatas().get(orgId);
		if (null == oapopMap) {
			return true;
		}
		// An account counts here only when its getRef flag is false.
		numbers = accountMap.entrySet().stream().filter(e -> !e.getValue().getRef())
				.map(x -> x.getKey()).collect(Collectors.toSet());
		if (null == numbers) {
			return true;
		}
		//未被引用的末级科目
		Map<String, AssignAccountNumTreeNode>  accountNumTreeNodeMap = assignCtx.getAssignAcctountNumTreeNodeMap();
		// Starts only from leaves, meaning nodes with no child numbers. Example: if 1001 and its
		// child 100101 are both unreferenced, only 100101 is in this first list.
		List<String> acctNumbers = accountNumTreeNodeMap.entrySet().stream()
				.filter(e -> e.getValue().getChildNumbers().size() == 0)
				.filter(e -> numbers.contains(e.getValue().getNumber()))
				.map(x -> ((AssignAccountNumTreeNode) x.getValue()).getNumber()).collect(Collectors.toList());
		unAssign(oapopMap, orgId, acctNumbers);
		return true;
	}
	
	private void unAssign(Map<String, OrgAcctParent> oapopMap,
			 Long orgId, List<String> acctNumbers) {
		// 取消分配
		for (String acctNumber : acctNumbers) {
			excuteUnAssign(oapopMap, orgId, acctNumber);
		}
		// 递归取消上级科目
		Set<String> pnumberSet = new HashSet<String>(10);
		Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap = assignCtx.getAssignAcctountNumTreeNodeMap();
		for (String acctNumber : acctNumbers) {
			 AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
			if (null == assignAccountNumTreeNode) {
				continue;
			}
			String pnumber = assignAccountNumTreeNode.getPnumber();
			if(StringUtils.isNotEmpty( pnumber)){
				// A parent is handled only while it is still in numbers. A failure below it
				// removes it, so that parent is left assigned.
				if(numbers.contains(pnumber)){
					pnumberSet.add(pnumber);
				}
			}
			
		}
		if (pnumberSet.size() > 0) {
			unAssign(oapopMap, orgId,
					new ArrayList<String>(pnumberSet));
		}
	}

	private void excuteUnAssign(Map<String, OrgAcctParent> oapopMap,
			 Long orgId, String acctNumber) {

		OrgAcctParent orgAcctParent = oapopMap.get(acctNumber);

		// Accounts that have no entry in oapopMap are skipped without error.
		if (null == orgAcctParent) {

			return;
		}
		Set<Long> versionIds = orgAcctParent.getVersionIds();
		// 存在科目版本时需要删除科目版本
		if(versionIds.size()>0){
			// A null result counts as success. This happens when the end-date map has no entries
			// to delete.
			OperationResult result = deleteVersion(orgId,orgAcctParent);
			if(result != null && !result.isSuccess()){
				StringBuilder msgSb = new StringBuilder();
				List<ValidateResult> valResults = result.getValidateResult().getValidateErrors();
				// 取出错误信息列表
				for (ValidateResult validateResult : valResults) {
					for (OperateErrorInfo operateErrorInfo : validateResult.getAllErrorInfo()) {
						msgSb.append(operateErrorInfo.getMessage()).append("\r\n");
					}
				}
				
				if (StringUtils.isBlank(msgSb)) {
					msgSb.append(result.getMessage());
				}
				
				String msg = String.format(ResManager.loadKDString("取消分配报错，科目编码：%1$s,组织名称：%2$s,报错信息：%3$s",
						"AssignHandle_0", "fi-bd-fromplugin", new Object[0]), acctNumber,assignCtx.getUseOrgs().get(orgId), msgSb.toString());
				// The message goes both on the account's data entry for this organisation and into
				// the shared error list.
				assignCtx.getDataInfoMap().get(orgId).get(acctNumber).setMsg(msg);
				assignCtx.getAcctCheckErrMsg().add(msg);
				// This local set hides the field. It holds the failed account and all its
				// ancestors, which are removed for this organisation and every ancestor
				// organisation.
				Set<String> numbers = new HashSet<String>(10);
				findAllpNumbers(acctNumber, numbers);
				Set<Long> orgIds = new HashSet<Long>(10);
				findAllPOrgs(orgId, orgIds);
				removeFailNumbers(numbers, orgIds);
				// Removing them from the field stops the upward pass in unAssign from trying to
				// unassign these parents.
				this.numbers.removeAll(numbers);
				// Returning here skips the dimension cleanup for the failed account.
				return;
			}
		}
		//删除核算维度
		Set<Long> useregIds = orgAcctParent.getUseregIds();
		Set<Long> excIds = orgAcctParent.getExcIds();
		// Each row binds a data id and the organisation id. Usereg and exc ids go into one list,
		// and clearCache runs that list against every statement.
		List<Object[]> params = new ArrayList<Object[]>(useregIds.size()+excIds.size());
		for (Long  useregId : useregIds) {
			params.add(new Object[]{useregId,orgId});
		}
		for (Long  excId : excIds) {
			params.add(new Object[]{excId,orgId});
		}
		clearCache(params);
		
	}
	
	private OperationResult deleteVersion(Long orgId,OrgAcctParent orgAcctParent) {
		// 按日期降序排列
		ArrayList<Map.Entry<Long, Date>> versionAcctIDEndDateSet = new ArrayList<Map.Entry<Long, Date>>(
				orgAcctParent.getVersionAcctIDEndDateMap().entrySet());
		Comparator<Map.Entry<Long, Date>> versionAcctIDEndDateSetComparator = new Comparator<Map.Entry<Long, Date>>() {
			@Override
			public int compare(Map.Entry<Long, Date> arg0, Map.Entry<Long, Date> arg1) {
				// The negated comparison sorts by end date in descending order, so the version
				// that ends latest is deleted first.
				return -(arg0.getValue().compareTo(arg1.getValue()));
			}
		};
		Collections.sort(versionAcctIDEndDateSet, versionAcctIDEndDateSetComparator);
		OperateOption operation = OperateOption.create();
		operation.setVariableValue("createOrg", orgId.toString());
		operation.setVariableValue("isassign", "1");
		OperationResult result = null;
		// 从后向前删科目版本
		for (Map.Entry<Long, Date> versionAcctIDEndDateEnty : versionAcctIDEndDateSet) {
			result = OperationServiceHelper.executeOperate("versiondelete", "bd_accountview",
					new Object[] { versionAcctIDEndDateEnty.getKey() }, operation);
			// Stops at the first failure and leaves the version sets untouched, so the versions
			// still appear as present.
			if (!result.isSuccess()) {
				return result;
			}
		}
		// Cleared only after every delete succeeded.
		orgAcctParent.getVersionIds().clear();
		orgAcctParent.getVersionAcctIDEndDateMap().clear();
		return result;
	}
	
	// 取消分配时需要移除分配失败的科目
	private void removeFailNumbers(Set<String> numbers, Set<Long> orgIds) {
		Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = assignCtx.getOrgAndDatas();
		for (Long orgId : orgIds) {
			// An organisation with no data gets a throwaway empty map, so the removals below do
			// nothing for it.
			Map<String, OrgAccountInfo> datasMap = orgAndDatas.getOrDefault(orgId, new HashMap<String, OrgAccountInfo>(0));
			for (String number : numbers) {
				datasMap.remove(number);
			}
		}
	}

	private void findAllPOrgs(Long orgId, Set<Long> orgIds) {
		orgIds.add(orgId);
		Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap = assignCtx.getAssignOrgTreeNodeMap();
		// Every organisation on the path must be in the tree map; otherwise getParent is called on
		// null.
		AssignOrgTreeNode pNode = assignOrgTreeNodeMap.get(orgId).getParent();
		if (null == pNode) {
			return;
		}
		Long pOrigId = pNode.getId();
		orgIds.add(pOrigId);
		findAllPOrgs(pOrigId, orgIds);
	}
	
	private void findAllpNumbers(String number, Set<String> numbers) {
		numbers.add(number);
		Map<String, AssignAccountNumTreeNode> assignAcctountNumTreeNodeMap = assignCtx.getAssignAcctountNumTreeNodeMap();
		// As with organisations, every number on the path needs a node in the map.
		AssignAccountNumTreeNode parent = assignAcctountNumTreeNodeMap.get(number)
				.getParent();
		if (null == parent) {
			return;
		}
		String pNumber = parent.getNumber();
		numbers.add(pNumber);
		findAllpNumbers(pNumber, numbers);
	}
	
	private void clearCache(List<Object[]> params) {

		// 删除取消分配组织下的核算维度
		if ((params != null) && (!params.isEmpty())) {
			String deleteUseRegSql = "delete from t_bd_accountusereg where fdataid = ? and fuseorgid = ?";
			DB.executeBatch(DBRoute.of("gl"), deleteUseRegSql, params);

			String deleteExcSql = "delete from t_bd_accountExc where fdataid = ? and fuseorgid = ?";
			DB.executeBatch(DBRoute.of("gl"), deleteExcSql, params);
				
			// 同时删除同一主科目下其它版本科目的核算维度
			deleteUseRegSql = "DELETE from t_bd_accountusereg  where FDataID in(SELECT fid from t_bd_account where fid <> fmasterid  and fmasterid = ?  and fcreateorgid = ? ) ";
			DB.executeBatch(DBRoute.of("gl"), deleteUseRegSql, params);
		}
	}

}
