/*
 * Decides whether a child may be added under an account's parent, judged against every
 * organization below the account's creating org. check() first looks for later-dated versions of
 * the parent made by those sub orgs, then for vouchers or balances in later periods, then for
 * business on parent rows already used by sub orgs, and finally counts distinct parent numbers in
 * use. The first two steps write success=false and a message into the shared result. The last two
 * set the need-assign and version-add-leaf flags instead. The one result object built in the
 * constructor is returned from every exit, so an instance serves a single check.
 */
package kd.fi.bd.formplugin.account.autoversion.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceMonitor;

/**
 * 是否有业务发生过或下级组织版本化过<br></br>
 */
public class HasBizOrAlreadyVersionedBySubOrgCheck {
	private Log logger = LogFactory.getLog(HasBizOrAlreadyVersionedBySubOrgCheck.class);
	/**
	 * Written by both check() and isVersioned(); isVersioned() fills in the failure message before
	 * check() returns this same object.
	 */
	private VersionBizCheckRst versionBizCheckRst;
	private DynamicObject account;
	private DynamicObject pAccount;
	private List allChildrenOrgIds;

	public HasBizOrAlreadyVersionedBySubOrgCheck(DynamicObject account) {
		this.account = account;
		this.versionBizCheckRst = new VersionBizCheckRst();
	}

	public VersionBizCheckRst check() {
		// check() needs the account to have a parent, since pAccount is used without a null test
		// and every query below keys on the parent's master id and account table rather than on
		// the account's own.
		pAccount = account.getDynamicObject("parent");// 亲父
		// The true flag is passed through as given; the list is used to restrict all three SQL
		// queries by fuseorgid and is later merged into orgIds.
		allChildrenOrgIds = BDUtil.getAllSubordinateOrgs(account.getLong("createorg_id"), true);
		if (DebugTrace.enable()) {
			StringBuilder childrenOrgIds = new StringBuilder();
			for (Object childrenOrgId : allChildrenOrgIds) {
				childrenOrgIds.append(childrenOrgId);
			}
			String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
			logger.info("HasBizOrAlreadyVersionedBySubOrgCheck_allChildrenOrgIds: {},callSource: {}", childrenOrgIds.toString(), callSource);
		}

		// 下级组织是否分配当前亲父科目
		SqlBuilder useSql = new SqlBuilder();
		// Finds which sub orgs have an assignment-register row for any account row that shares the
		// parent's master id in the parent's account table.
		useSql.append(" select reg.fuseorgid from t_bd_accountusereg as reg inner join t_bd_account as a on a.fid=reg.fdataid ");
		useSql.append(" where a.fmasterid = ? ", pAccount.getLong("masterid"));
		useSql.append(" and a.faccounttableid =? ", pAccount.getLong("accounttable_id"));
		useSql.appendIn(" and reg.fuseorgid ", allChildrenOrgIds);
		Set<Long> orgIds = new HashSet<>(10);
		try (
				DataSet dataSet = DB.queryDataSet(HasBizOrAlreadyVersionedBySubOrgCheck.class.getName(), DBRoute.of("fi"), useSql);
		) {
			for (Row row : dataSet) {
				orgIds.add(row.getLong("fuseorgid"));
			}
		}
		orgIds.retainAll(allChildrenOrgIds);// 当前组织分配时 仅作用于允许分配的数据

		if (orgIds.size() > 0 && DebugTrace.enable()) {
			StringBuilder assignToOrgids = new StringBuilder();
			for (Long orgisd : orgIds) {
				assignToOrgids.append(orgisd);
			}
			String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
			logger.info("HasBizOrAlreadyVersionedBySubOrgCheck_assignToOrgids: {},callSource: {}", assignToOrgids.toString(), callSource);
		}

		// After retainAll and then addAll, orgIds holds exactly the distinct ids of
		// allChildrenOrgIds, so the assignment query only feeds the debug log.
		orgIds.addAll(allChildrenOrgIds); // 核算组织可能没有分配 下级是可能有的 分配给下级组织
		// 排除创建科目的即本组织，看是否有版本化和业务发生
		Set<Long> createOrgIds = new HashSet<>(orgIds);
		// Example: sub orgs {100, 201, 202} with creating org 100 leave {201, 202} for the version
		// check; if the list held only 100, the version check is skipped.
		createOrgIds.remove(account.getLong("createorg_id"));
		if (createOrgIds.size() > 0 && isVersioned(createOrgIds)) {
			return this.versionBizCheckRst;
		}
		// 业务判断
		if (orgIds.size() > 0
				&& BizHappenUtils.existOnLaterPeriods(pAccount.getLong("id"), orgIds, account.getDate("startdate"))) {
			String resultTip = String.format(ResManager.loadKDString("%s科目在当前日期所属的期间及以后期间在当前组织或下级组织有凭证或余额，不允许新增下级，请先删除凭证。",
					"BizCheckS_1", "fi-bd-formplugin", new Object[0]), pAccount.getString("number"));
			versionBizCheckRst.setSuccess(false);
			versionBizCheckRst.setMsg(resultTip);
			return this.versionBizCheckRst;
		}

		// 一次性生成全部科目使用
		// 下级组织版本化使用的
		SqlBuilder uSql = new SqlBuilder();
		// Collects the ids of parent rows that sub orgs have in the use table; batchExist then
		// tests them for business in any of the orgs.
		uSql.append(" select reg.fdataid from t_bd_account_u as reg inner join t_bd_account as a on a.fid=reg.fdataid ");
		uSql.append(" where a.fmasterid = ? ", pAccount.getLong("masterid"));
		uSql.append(" and a.faccounttableid =? ", pAccount.getLong("accounttable_id"));
		uSql.appendIn(" and reg.fuseorgid ", allChildrenOrgIds);
		Set<Long> dataIds = new HashSet<>(10);
		try (
				DataSet dataSet2 = DB.queryDataSet(HasBizOrAlreadyVersionedBySubOrgCheck.class.getName(), DBRoute.of("fi"), uSql);
		) {
			for (Row row : dataSet2) {
				dataIds.add(row.getLong("fdataid"));
			}
		}
		// 是否有业务发生
		if (BizHappenUtils.batchExist(dataIds, orgIds)) {
			versionBizCheckRst.setNeedAssign(true);
			versionBizCheckRst.setVersionAddLeaf(true);
			return this.versionBizCheckRst;
		}


		// 是否多次下级组织 版本化
		SqlBuilder versionUSql = new SqlBuilder();
		versionUSql.append(" select a.fnumber from t_bd_account_u as reg inner join t_bd_account as a on a.fid=reg.fdataid ");
		versionUSql.append(" where a.fmasterid = ? ", pAccount.getLong("masterid"));
		versionUSql.append(" and a.faccounttableid =? ", pAccount.getLong("accounttable_id"));
		versionUSql.appendIn(" and reg.fuseorgid ", allChildrenOrgIds);
		Set<String> acctNums = new HashSet<>(10);
		try (
				DataSet dataSet3 = DB.queryDataSet(HasBizOrAlreadyVersionedBySubOrgCheck.class.getName(), DBRoute.of("fi"), versionUSql);
		) {
			for (Row row : dataSet3) {
				acctNums.add(row.getString("fnumber"));
			}
		}
		// Two rows with different numbers set both flags, while several rows sharing one number do
		// not.
		if (acctNums.size() > 1) {
			versionBizCheckRst.setNeedAssign(true);
			versionBizCheckRst.setVersionAddLeaf(true);
		}
		return this.versionBizCheckRst;
	}

	/**
	 * 在orgIds组织下,版本号为验证版本的account是否版本化过<br></br>
	 */
	private boolean isVersioned(Set<Long> createOrgIds) {
		// Looks in bd_accountview for a version of the parent, with the same number, master id and
		// account table, created by one of the given orgs and starting strictly after the
		// account's start date. A version starting on the same day does not match.
		Date startDate = account.getDate("startdate");
		List<QFilter> qFilters = new ArrayList<>(10);
		qFilters.add(new QFilter("createorg_id", "in", createOrgIds));//参照下级组织在本期及以后版本化业务组织 科目版本视图
		qFilters.add(new QFilter("accounttable_id", "=", account.getLong("accounttable_id")));
		qFilters.add(new QFilter("number", "=", account.getDynamicObject("parent").getString("number")));
		qFilters.add(new QFilter("masterid", "=", account.getDynamicObject("parent").getLong("masterid")));
		qFilters.add(new QFilter("startdate", ">", startDate));
		boolean isVersioned = QueryServiceHelper.exists("bd_accountview",
				qFilters.toArray(new QFilter[qFilters.size()]));
		if (isVersioned) {
			String resultTip = String.format(ResManager.loadKDString("%s下级组织在当前的以后期间版本化过该科目，当前期间不允许版本化该科目。",
					"BizCheckS_2", "fi-bd-formplugin", new Object[0]), pAccount.getString("number"));
			versionBizCheckRst.setSuccess(false);
			versionBizCheckRst.setMsg(resultTip);
			return true;
		}
		return false;
	}
}
