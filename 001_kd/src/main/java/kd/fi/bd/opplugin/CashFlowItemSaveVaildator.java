/*
 * Validates cash flow items before they are saved and attaches an error to each item that breaks a
 * rule. validate walks the items in order: it rebuilds each item's full name and long number, then
 * runs in-memory checks on duplicate assist dimensions, level limits for sub-organizations, notice
 * and entry rules, number uniqueness, and single net-profit, exchange-rate-parent and level-1
 * supplementary items. Items that pass are grouped by creating organization and handed in batches
 * to checkBiz. checkBiz queries the database for existing special items, recorded business,
 * changed properties and assist-dimension consistency with parents and descendants, and drops
 * every failing item from successDataEntitiesMap. checkParentExsit then flags passing items whose
 * parent cannot be found, and the instance fields hold the current group's state, which is reset
 * when the creating organization changes.
 */
package kd.fi.bd.opplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.CashflowItemCheckUtil;

/**
 * <h3>现金流量项目保存校验</h3>
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class CashFlowItemSaveVaildator extends AbstractValidator {

	// Adds nothing beyond the base configuration.
	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();

	}

	// Keyed by use-org id and filled by levelControl. It is not cleared when the creating
	// organization changes, because whether an org has a parent in view 10 does not depend on the
	// group.
	private Map<Long, Boolean> isSubOrgMap = new HashMap<Long, Boolean>(16);// 使用组织是否为下级组织的缓存
	// Items that passed every check so far in the current creating-org group. Batch checks remove
	// failures from it, and bussinessValidate and checkParentExsit use it to find a parent that is
	// saved in the same batch.
	HashMap<Long, DynamicObject> successDataEntitiesMap = new HashMap<Long, DynamicObject>(16);// 校验成功的单据
	// Not cleared on an org switch, so batch checks can always map an id back to its entity when
	// they attach an error message.
	private HashMap<Long, ExtendedDataEntity> id2DataEntitys = new HashMap<Long, ExtendedDataEntity>(16);// ID-单据对象
	// -1 means no net-profit item has been accepted yet in the current group; otherwise it holds
	// the id of the first accepted one.
	private long suprefitCf = -1;
	// -1 until the first exchange-rate item in the group; after that it holds that item's
	// parent_id, which every later exchange-rate item must share.
	private long parentExchangeRateCf = -1;
	// -1 until a level-1 item of type "3" is accepted in the group; otherwise it holds that item's
	// id.
	private long oneLevelSuppCf = -1;
	// 0 marks that no group has started; the first entity sets it from its createorg_id.
	long orgid = 0;
	// Read once when the validator is created; propertyChangeCheck compares creating orgs against
	// it.
	long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
	// Orgs under the current creating org in view "10", including that org itself because of the
	// true flag. It scopes every CashflowItemCheckUtil business lookup.
	private List<Long> allSubordinateOrgs = new ArrayList<Long>(16);// 存储当前组织的所有下级组织
	// Loaded at the start of each validate call and passed to the opening-data lookup in checkBiz.
	private List<Long> booktypes;
	// Ids of this group's exchange-rate items. singleCheck compares them with exchange-rate items
	// already in the database.
	private List<Long> exchangeRateCfs = new ArrayList<>(8);// 汇率变动现金流量
	// Also receives parent ids of new children, so a parent found to have business can be mapped
	// to its master id and removed from later lookups.
	private Map<Long, Long> id2Masterid = new HashMap<>(16);// 主键ID和masterid对应关系
	// One master id can map to several ids, and every one of them is marked as having business
	// when the master id is found.
	private Map<Long, List<Long>> masterid2Id = new HashMap<>(16);;// masterid和主键ID对应关系
	// A new group starts each time createorg_id differs from the previous entity's, so entities of
	// one org that are not adjacent form separate groups. The checks run in a fixed order and only
	// while no error has been recorded, so each item reports only its first failure. Passing items
	// are batched and flushed through checkBiz, and checkParentExsit runs at every org switch and
	// once at the end.
	@Override
	public void validate() {
		List<Long> idsFromDB = new ArrayList(16);// 需要单独校验的现金流量(从数据库读取)ID
		Map<Long, List<Long>> parent2Children = new HashMap(16);// 需要单独校验的现金流量（新增），key为父节点ID，value为子节点列表
		List<Long> idsCheckAssistConsistency = new ArrayList(16);// 需要校验核算维度信息的Id(浅校验) 
		List<String> assists = new ArrayList(1);
		List<Long> masterids = new ArrayList(16);// 需要校验业务记录的masterid
		// Reloaded on every call, so book types added since the last save are included.
		booktypes = CashflowItemCheckUtil.getBookTypes();
		for (ExtendedDataEntity dataEntity : dataEntities) {// 批量校验
			DynamicObject cashflow = dataEntity.getDataEntity();// 校验对象
			// 重新计算全名和长编码
			resetLongStr(cashflow);
			// Read before the checks. It decides whether a passing item goes to the
			// property-change path or the new-child path.
			boolean fromDB = cashflow.getDataEntityState().getFromDatabase();
			if (orgid == 0) {
				orgid = cashflow.getLong("createorg_id");
				allSubordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs("10", Collections.singletonList(orgid),
						true);
			} else if (orgid != cashflow.getLong("createorg_id")) {
				// 组织切换前先校验已收集的数据
				checkBiz(idsFromDB, parent2Children, idsCheckAssistConsistency, masterids);
				// Must run before successDataEntitiesMap is cleared below, or the finished group's
				// parents could not be looked up.
				checkParentExsit();
				orgid = cashflow.getLong("createorg_id");
				allSubordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs("10", Collections.singletonList(orgid),
						true);// 获取下级组织
				// 需重置校验的数据集
				suprefitCf = -1;
				parentExchangeRateCf = -1;
				oneLevelSuppCf = -1;
				successDataEntitiesMap.clear();// 校验成功的单据
				exchangeRateCfs.clear();
				// 需要单独校验的现金流量
				idsFromDB.clear();// 需要单独校验的现金流量(从数据库读取)ID
				parent2Children.clear();// 需要单独校验的现金流量（新增），key为父节点ID，value为子节点列表
				// 需要校验核算维度信息的Id
				idsCheckAssistConsistency.clear();// 需要校验核算维度信息的Id(浅校验)
				id2Masterid.clear();// 主键ID和masterid对应关系
				masterid2Id.clear();// masterid和主键ID对应关系
				masterids.clear();
			}
			// 记录主键ID和masterid对应关系
			long id = cashflow.getLong("id");
			long masterid = cashflow.getLong("masterid");
			// Every item's master id is queued for the business-record lookups. checkBiz removes
			// master ids already known to have business.
			masterids.add(masterid);
			id2Masterid.put(id, masterid);
			masterid2Id.compute(masterid, (k,v)->{
				if(v == null) {
					v = new ArrayList<>(16);
				}
				v.add(id);
				return v;
			});
			
			// An empty string means the item still passes; each later check runs only while this
			// stays empty.
			String errors = "";
			id2DataEntitys.put(id, dataEntity);
			DynamicObjectCollection dynamicObjectCollection = cashflow.getDynamicObjectCollection("assistentry");
			// Reused for each entity. A second row with the same flexfield stops the scan with an
			// error; rows without an assist type are ignored.
			assists.clear();
			for (DynamicObject dyn : dynamicObjectCollection) {
				DynamicObject asstype = dyn.getDynamicObject("asstypeid");
				if (asstype == null) {
					continue;
				}
				String assist = asstype.getString("flexfield");
				if (assists.contains(assist)) {
					errors = ResManager.loadKDString("核算维度重复，请检查数据。", "CashFlowItemSaveVaildator_0",
							"fi-bd-opplugin", new Object[0]);
					break;
				}
				assists.add(assist);
			}
			long useorgIdLongVal = cashflow.getLong("useorg_id");
			// 层级限制
			if (StringUtils.isEmpty(errors) && !cashflow.getDataEntityState().getFromDatabase()) {
				errors = levelControl(cashflow, useorgIdLongVal);
			}
			// 通知单与核算维度逻辑控制
			if (StringUtils.isEmpty(errors)) {
				errors = checkNotice(cashflow);
			}
			// 单据信息完整性检查
			if (StringUtils.isEmpty(errors)) {
				errors = bussinessValidate(cashflow, successDataEntitiesMap);
			}
			// 编码唯一性判断
			if (StringUtils.isEmpty(errors)) {
				// Only the number field is sent to the duplicate check, which excludes the item's
				// own id.
				Map<String, String> map = new HashMap<>(1);
				map.put("number", cashflow.getString("number"));
				errors = isRepetition(cashflow, map);
			}
			// 净利润唯一性检查
			if (StringUtils.isEmpty(errors) && cashflow.getBoolean("isprefit")) {
				// The first passing net-profit item in the group is recorded and any later one
				// fails. For example, ids 11 and 12 both flagged: 11 is kept and 12 gets "已存在净利润".
				if (suprefitCf == -1) {
					suprefitCf = id;
				} else {
					errors = ResManager.loadKDString("已存在净利润。", "CashFlowItemSaveVaildator_1", "fi-bd-opplugin",
							new Object[0]);
				}
			}
			// 汇率变动业务校验
			if (StringUtils.isEmpty(errors) && cashflow.getBoolean("isexchangerate")) {
				// The id is added before the parent check, so the list can also hold an item that
				// fails below.
				exchangeRateCfs.add(id);
				// The first exchange-rate item fixes the allowed parent. With parent_ids 5, 5, 7,
				// the first two pass and the third fails.
				if (parentExchangeRateCf == -1 || parentExchangeRateCf == cashflow.getLong("parent_id")) {
					parentExchangeRateCf = cashflow.getLong("parent_id");
				} else {
					errors = ResManager.loadKDString("汇率变动产生的现金流量只有被一个现金流量项目和他的下级勾选，其他现金流量项目不能勾选。",
							"CashFlowItemSaveVaildator_7", "fi-bd-opplugin", new Object[0]);
				}
			}
			// Level is compared as an int here, while bussinessValidate reads it as a string.
			if (StringUtils.isEmpty(errors) && cashflow.getInt("level") == 1 && "3".equals(cashflow.getString("type"))) {
				if (oneLevelSuppCf == -1) {
					oneLevelSuppCf = id;
				} else {
					errors = ResManager.loadKDString("补充资料项目不可重复创建。", "CashFlowItemSaveVaildator_3", "fi-bd-opplugin",
							new Object[0]);
				}
			}

			// Failures are reported at once. Only passing items go into the database-backed
			// batches below.
			if (StringUtils.isNotBlank(errors)) {
				addMessage(dataEntity, errors, ErrorLevel.Error);
			} else {
				successDataEntitiesMap.put(id, dataEntity.getDataEntity());
				idsCheckAssistConsistency.add(id);
				// Saved items may only change limited properties once they have business, so they
				// are queued for propertyChangeCheck.
				if (fromDB) {// 需要单独处理的保存
					idsFromDB.add(id);
				} else {// 新增
					DynamicObject parent = cashflow.getDynamicObject("parent");
					// A new child under a leaf parent that is already saved is grouped by parent
					// id. If that parent turns out to have business, every child in the group
					// fails.
					if (parent != null && parent.getBoolean("isleaf") && parent.getDataEntityState().getFromDatabase()) {// 新增节点/移动后新增节点
						long parentId = cashflow.getLong("parent_id");
						long parentMasterId = parent.getLong("masterid");
						// The parent's master id joins the lookup list so its business records are
						// searched along with the batch items.
						masterids.add(parentMasterId);
						parent2Children.compute(parentId, (k, v) -> {
							if (v == null) {
								v = new ArrayList<>(8);
							}
							v.add(id);
							return v;
						});
						id2Masterid.put(parentId, parentMasterId);
						masterid2Id.compute(parentMasterId, (k,v)->{
							if(v == null) {
								v = new ArrayList<>(16);
							}
							v.add(parentId);
							return v;
						});
					}
				}
				// 每满999个进行一次校验
				if (idsFromDB.size() == 999 || idsCheckAssistConsistency.size() == 999) {
					checkBiz(idsFromDB, parent2Children, idsCheckAssistConsistency, masterids);
					idsFromDB.clear();
					parent2Children.clear();
					idsCheckAssistConsistency.clear();
					masterids.clear();
				}
			}
		}

		// 统一处理数据库校验数据集
		checkBiz(idsFromDB, parent2Children, idsCheckAssistConsistency, masterids);
		checkParentExsit();
	}

	/**
	 * 根据给的现金流量集合进行校验
	 * 
	 * @param idsFromDB                 从数据库读取的现金流量对象
	 * @param parent2Children           上级现金流量项目的下级
	 * @param idsCheckAssistConsistency 需要校验核算维度信息的现金流量
	 * @param checkMmasterids           需要校验业务记录的masterid
	 */
	private void checkBiz(List<Long> idsFromDB, Map<Long, List<Long>> parent2Children,
			List<Long> idsCheckAssistConsistency, List<Long> checkMmasterids) {
		// Runs on every call, including each 999-item flush, using the special-item ids recorded
		// so far in the group.
		singleCheck();

		// 存在制单或初始化需要处理的现金流量项目
		if (idsFromDB.size() > 0 || parent2Children.size() > 0) {
			// Both saved item ids and parent ids are checked the same way; a parent id counts as
			// saved data.
			List<Long> checkList = new ArrayList(idsFromDB.size() + parent2Children.size());// 合并后的校验数据集
			checkList.addAll(idsFromDB);
			checkList.addAll(parent2Children.keySet());
			// 开账检验
			List<Long> existList = CashflowItemCheckUtil.getExistInitCashflowByOrg(checkList, booktypes,
					allSubordinateOrgs);
			checkList.removeAll(existList);
			for(Long existId : existList) {
				checkMmasterids.remove(id2Masterid.get(existId));
			}
			// 制单检验
			existList.addAll(CashflowItemCheckUtil.getExistSaveVoucherByOrg(checkList, allSubordinateOrgs));
			checkList.removeAll(existList);
			for(Long existId : existList) {
				checkMmasterids.remove(id2Masterid.get(existId));
			}

			// 现金流量记录校验
			List<Long> existMasterIdList =  CashflowItemCheckUtil.getExistCashflowByOrg(checkMmasterids, allSubordinateOrgs);
			for (Long cashf : existMasterIdList) {// 取出主键ID
				List<Long> id = masterid2Id.get(cashf);
				if(!CollectionUtils.isEmpty(id)) {
					existList.addAll(id);
				}
			}
			// Master ids found in records are removed, so the log lookup only searches the rest.
			checkMmasterids.removeAll(existMasterIdList);
			// 现金流量交易记录校验
			existMasterIdList.addAll(CashflowItemCheckUtil.getExistCashflowLogByOrg(checkMmasterids, allSubordinateOrgs));// 现金流量交易记录
			for (Long cashf : existMasterIdList) {// 取出主键ID
				List<Long> id = masterid2Id.get(cashf);
				if(!CollectionUtils.isEmpty(id)) {
					existList.addAll(id);
				}
			}
			// 已有业务的项目不做核算维度一致性检查，只做属性变动检查
			idsCheckAssistConsistency.removeAll(existList);
			// Saved items without business need no property check, so only those with business
			// stay in the list.
			idsFromDB.retainAll(existList);
			// 上级有单，下级是新增，新增的校验失败
			for (Long existId : existList) {
				// remove returns each child list once, so every new child is reported at most once
				// even if its parent id appears several times in existList.
				List<Long> childrenCfs = parent2Children.remove(existId);
				if (childrenCfs == null) {
					continue;
				}

				for (Long addNewId : childrenCfs) {
					successDataEntitiesMap.remove(addNewId);
					addErrorMessage(id2DataEntitys.get(addNewId),
							ResManager.loadKDString("上级现金流量项目已做账，不允许新增下级。", "CashFlowItemSaveVaildator_4",
									"fi-bd-opplugin", new Object[0]));// 错误提示：失败原因
				}
			}

			// 数据库中已存在的需要逐个属性检查
			if (idsFromDB.size() > 0) {
				propertyChangeCheck(idsFromDB);
			}

		}
		// Runs whether or not the database branch ran, for every passing item that has no
		// business.
		if (idsCheckAssistConsistency.size() > 0) {
			checkAssistConsistency(idsCheckAssistConsistency);
		}
	}

	/**
	 * 核算维度一致性检查
	 * 
	 * @param ids 需要进行检查的ID
	 */
	private void checkAssistConsistency(List<Long> ids) {
		 
		// Checks each item against its descendants first and then against its parents. Only the
		// first message per item is reported, and the item leaves successDataEntitiesMap.
		for (Long id : ids) {
			DynamicObject item = id2DataEntitys.get(id).getDataEntity();

			// 一致性检查
			long masterId = item.getLong("masterid");
			long useorgId = item.getLong("useorg_id");
			String msg = "";
			// 检查增加核算维度后是否满足下级现金流量项目
			msg = checkSubItemsAsstactitem(item, useorgId);
			if (!msg.isEmpty()) {
				successDataEntitiesMap.remove(id);
				addErrorMessage(id2DataEntitys.get(id), msg);
				continue;
			}
			// The group's creating org is passed as createorgId, so an item whose use org differs
			// from it always gets the parent check.
			msg = checkParentAcctsAsstactitem(item, id, masterId, useorgId, orgid);
			if (!msg.isEmpty()) {
				successDataEntitiesMap.remove(id);
				addErrorMessage(id2DataEntitys.get(id), msg);// 错误提示：失败原因
				continue;
			}
		}
	}

	/**
	 * 净利润、补充资料、汇率变动项目与数据库中已有数据的唯一性检查
	 */
	private void singleCheck() {
		// Skipped when the group has no net-profit, exchange-rate or level-1 supplementary item.
		if (suprefitCf != -1 || parentExchangeRateCf != -1 || oneLevelSuppCf != -1) {
			// 数据库中已存在的特殊项目
			List<Long> exchangeRateCfDB = new ArrayList<>(8);// 汇率变动现金流量集合
			long suprefitCfDB = -1;// 净利润现金流量
			long oneLevelSuppCfDB = -1;// 一级补充资料项目
			// 控制组织范围
			QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgid);
			// 读取特殊的现金流量项目
			QFilter exchangeRateFilter = new QFilter("isexchangerate", "=", true);
			exchangeRateFilter.or(new QFilter("isprefit", "=", true));
			exchangeRateFilter.or(new QFilter("type", "=", "3"));
			// The three filters are joined with OR, so each row is a special item of at least one
			// kind, and the flags are read again per row.
			DataSet ds = QueryServiceHelper.queryDataSet("", "gl_cashflowitem", "id,isexchangerate,isprefit,type,level",
					new QFilter[] { baseFilter, exchangeRateFilter }, "");
			try {
				for (Row row : ds) {
					long id = row.getLong("id");
					if (row.getBoolean("isexchangerate")) {
						exchangeRateCfDB.add(id);
					}
					if (row.getBoolean("isprefit")) {
						// If several rows qualify, the last one read wins.
						suprefitCfDB = id;
					}
					if ("3".equals(row.getString("type")) && row.getInteger("level") == 1) {
						oneLevelSuppCfDB = id;
					}
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}

			// 净利润
			if (suprefitCf != -1 && suprefitCfDB != -1 && suprefitCf != suprefitCfDB) {
				successDataEntitiesMap.remove(suprefitCf);
				addErrorMessage(id2DataEntitys.get(suprefitCf), ResManager.loadKDString("已存在净利润。", "CashFlowItemSaveVaildator_1",
						"fi-bd-opplugin", new Object[0]));
			}

			// 补充资料项目
			if (oneLevelSuppCf != -1 && oneLevelSuppCfDB != -1 && oneLevelSuppCf != oneLevelSuppCfDB) {
				successDataEntitiesMap.remove(oneLevelSuppCf);
				addErrorMessage(id2DataEntitys.get(oneLevelSuppCf), ResManager.loadKDString("补充资料项目不可重复创建。",
						"CashFlowItemSaveVaildator_3", "fi-bd-opplugin", new Object[0]));
			}

			//  汇率变动产生的现金流量
			for (long cf : exchangeRateCfs) {
				// Nothing is compared when the group recorded no exchange-rate parent or the
				// database has no exchange-rate items.
				if (parentExchangeRateCf == -1 || exchangeRateCfDB.size() <= 0) {// 自身校验

				} else if (exchangeRateCfDB.contains(cf) || exchangeRateCfDB.contains(parentExchangeRateCf)) {// 与DB数据集一样

				} else {
					successDataEntitiesMap.remove(cf);
					addErrorMessage(id2DataEntitys.get(cf),
							ResManager.loadKDString(
									"汇率变动产生的现金流量只有被一个现金流量项目和他的下级勾选，其他现金流量项目不能勾选。",
									"CashFlowItemSaveVaildator_7", "fi-bd-opplugin", new Object[0]));
				}
			}

		}
	}

	/**
	 * 属性变动性检查
	 * 
	 * @param checkList 校验的现金流量List
	 */
	private void propertyChangeCheck(List<Long> checkList) {
		// Tracks the id of the previous row. The query returns one row per assist entry ordered by
		// id, so rows of one item arrive together.
		long id = 0;
		Map<Long, CashflowInfo> cashflowInfos = new HashMap<>(8);
		DataSet ds = QueryServiceHelper.queryDataSet("aa", "gl_cashflowitem",
				"id,isexchangerate,name,isprefit,type,direction,assistentry.asstypeid,assistentry.isrequire",
				new QFilter[] { new QFilter("id", "in", checkList) }, "id");
		try {
			for (Row row : ds) {
				// A repeated id only adds its entry row to the item already built. Rows (7,a),
				// (7,b), (8,0) give item 7 two entries and item 8 an empty list.
				if (id != 0 && id == row.getLong("id")) {
					CashflowInfo info = cashflowInfos.get(id);
					info.addEntry(new CashflowAssistEntryInfo(row.getLong("assistentry.asstypeid"),
							row.getBoolean("assistentry.isrequire")));
					continue;
				} else {
					id = row.getLong("id");
				}
				CashflowInfo info = new CashflowInfo();
				info.setId(id);
				info.setIsprefit(row.getBoolean("isprefit"));
				info.setIsexchangerate(row.getBoolean("isexchangerate"));
				info.setName(row.getString("name"));
				info.setType(row.getString("type"));
				info.setDirection(row.getString("direction"));
				List<CashflowAssistEntryInfo> cashflowAssistEntryInfos = new ArrayList<CashflowAssistEntryInfo>(8);
				// An item with no entries still returns one row with asstypeid 0, which is not
				// kept as an entry.
				if (row.getLong("assistentry.asstypeid") != 0) {
					cashflowAssistEntryInfos.add(new CashflowAssistEntryInfo(row.getLong("assistentry.asstypeid"),
							row.getBoolean("assistentry.isrequire")));
				}
				info.setEntry(cashflowAssistEntryInfos);// 没有核算维度时也设置空列表
				cashflowInfos.put(id, info);
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		// Compares each database snapshot with the entity being saved; every id here came from the
		// current batch, so id2DataEntitys has an entry.
		for (Map.Entry<Long, CashflowInfo> entry : cashflowInfos.entrySet()) {
			CashflowInfo itemDB = (CashflowInfo) entry.getValue();
			long itemId = entry.getKey();
			ExtendedDataEntity entity = id2DataEntitys.get(itemId);
			DynamicObject item = entity.getDataEntity();
			long level = item.getLong("level");
			boolean isexchangerate = item.getBoolean("isexchangerate");

			// 3级及以上项目汇率变动由是改为否时，只允许集团创建的项目修改
			if (level <= 3 && !isexchangerate && itemDB.isIsexchangerate()) {
				DynamicObjectCollection items = QueryServiceHelper
						.query("gl_cashflowitem", "createorg", new QFilter("id", "=", item.get("masterid"))
								.toArray());
				if (!items.isEmpty() && items.get(0).getLong("createorg") != rootOrgId) {
					successDataEntitiesMap.remove(itemId);
					addErrorMessage(entity, ResManager.loadKDString("非集团公司创建的3级以下现金流量项目，不允许将汇率变动由是改为否。",
							"CashFlowItemSaveVaildator_8", "fi-bd-opplugin", new Object[0]));// 错误提示：失败原因
					continue;
				}
			}

			// 检查是否修改过名称
			if (isChangeName(item, itemDB)) {
				successDataEntitiesMap.remove(itemId);
				addErrorMessage(entity, ResManager.loadKDString("该现金流量项目有业务发生，不能修改名称。",
						"CashFlowItemSaveVaildator_9", "fi-bd-opplugin", new Object[0]));// 错误提示：失败原因
				continue;
			}
			// 检查是否修改过项目类别
			if (isChangeType(item, itemDB)) {
				successDataEntitiesMap.remove(itemId);
				addErrorMessage(entity, ResManager.loadKDString("该现金流量项目有业务发生，不能修项目类别。",
						"CashFlowItemSaveVaildator_5", "fi-bd-opplugin", new Object[0]));// 错误提示：失败原因
				continue;
			}
			// 检查是否修改过流向
			if (isChangeDirection(item, itemDB)) {
				successDataEntitiesMap.remove(itemId);
				addErrorMessage(entity, ResManager.loadKDString("该现金流量项目有业务发生，不能修现金流向。",
						"CashFlowItemSaveVaildator_6", "fi-bd-opplugin", new Object[0]));// 错误提示：失败原因
				continue;
			}
			// 检查维度是否修改
			String msg = checkassistChange(item, itemDB);
			if (StringUtils.isNotEmpty(msg)) {
				successDataEntitiesMap.remove(itemId);
				addErrorMessage(entity, msg);
				continue;
			}
			// 检查是否修改过净利润属性
			if (isChangePrefit(item, itemDB)) {
				successDataEntitiesMap.remove(itemId);
				addErrorMessage(entity, ResManager.loadKDString("被引用的现金流量项目不能修改净利润属性。",
						"CashFlowItemSaveVaildator_10", "fi-bd-opplugin", new Object[0]));
			}
		}
	}

	/**
	 * 检查上级是否存在
	 */
	private void checkParentExsit() {
		// Runs once per create-org group after its last checkBiz, for the items that passed in that
		// group. A parent comes from the entity's own reference or, failing that, from items that
		// passed in the current org group. successDataEntitiesMap is cleared on org switch, so a
		// parent validated under another create org is not found here.
		for (ExtendedDataEntity entity : this.dataEntities) {
			// Iterates over all entities of the save. Items from finished groups are skipped
			// because they are no longer in successDataEntitiesMap.
			DynamicObject dyo = entity.getDataEntity();
			long id = dyo.getLong("id");
			long parentId = dyo.getLong("parent_id");
			if (parentId != 0L && this.successDataEntitiesMap.containsKey(Long.valueOf(id))) {
				DynamicObject parent = dyo.getDynamicObject("parent");
				if (parent == null) {
					parent = (DynamicObject) this.successDataEntitiesMap.get(Long.valueOf(parentId));
				}
				if (parent == null) {
					this.addMessage(entity,
							ResManager.loadKDString("基础资料(上级)数据不存在。", "CashFlowItemSaveVaildator_11", "fi-bd-opplugin"),
							ErrorLevel.Error);
					this.successDataEntitiesMap.remove(Long.valueOf(id));
				}
			}
		}
	}

	// Returns the first rule broken, or an empty string. The numbered comments mark the rules in
	// the order they are checked.
	private String bussinessValidate(DynamicObject object, Map<Long, DynamicObject> dataEntitiesMap) {
		String result = "";

		object.getLong("id");
		String type = object.getString("type");
		boolean isdealactivity = object.getBoolean("isdealactivity");
		boolean isprefit = object.getBoolean("isprefit");
		String level = object.getString("level");
		// 核算维度排查
		DynamicObjectCollection checkitementry = object.getDynamicObjectCollection("assistentry");
		Map<Long, DynamicObject> checkitemMap = new HashMap<>(checkitementry.size());
		// Builds a map from assist-type id to entry row. A row marked non-detail is accepted only
		// when its assist type's value source is bos_org.
		for (DynamicObject checkitem : checkitementry) {
			if (checkitem.getDynamicObject("asstypeid") != null) {
				boolean isdetail = checkitem.getBoolean("isdetail");
				DynamicObject assisItem = checkitem.getDynamicObject("asstypeid");
				String valuesourceId = assisItem.getString("valuesource_id");// 核算维度的来源类型
				// 3.6 只有核算维度的来源类型是业务单元时，才允许指定为非明细
				if (isdetail || "bos_org".equals(valuesourceId)) {
					checkitemMap.put(checkitem.getDynamicObject("asstypeid").getLong("id"), checkitem);
				} else {
					return String.format(ResManager.loadKDString("只有核算维度的来源类型是业务单元时，才可以指定为非明细。",
							"CashFlowItemSaveVaildator_13", "fi-bd-opplugin"));
				}
			} else if (checkitem.get("isrequire") != null || checkitem.get("isdetail") != null) {
				return ResManager.loadKDString("当核算维度分录中核算维度明细为空时，是否必录和是否非明细也应该为空。",
						"CashFlowItemSaveVaildator_12", "fi-bd-opplugin", new Object[0]);
			}
		}

		// 3.1 补充资料项目不可以选择经营活动
		if ("3".equals(type)) {
			if (isdealactivity) {
				result = ResManager.loadKDString("补充资料项目不能勾选经营活动。",
						"CashFlowItemSaveVaildator_14", "fi-bd-opplugin", new Object[0]);
				return result;
			}
			// 3.2 当项目类别是补充资料项目时，核算维度分录不可以录数据
			if (!checkitemMap.isEmpty()) {
				return ResManager.loadKDString("只有项目类别为主表项目时，才允许添加核算维度。",
						"CashFlowItemSaveVaildator_15", "fi-bd-opplugin", new Object[0]);
			}
		} else {
			// 3.3 当项目类别不是补充资料项目时，是否附表项目不可以选中
			boolean isscheduleitem = object.getBoolean("isscheduleitem");
			if (isscheduleitem) {
				return ResManager.loadKDString("只有项目类别为补充资料项目时,才可以勾选附表项目。",
						"CashFlowItemSaveVaildator_16", "fi-bd-opplugin", new Object[0]);

			}
		}
		// 3.7 净利润只有三级补充资料项目才可以勾选
		if (!"1".equals(type) && "3".equals(level) || !isprefit) {
			// 3.8 核算维度控制在8个
			if (checkitementry.size() > 8) {
				return String.format(ResManager.loadKDString("核算维度不能超过%s个。", "CashFlowItemSaveVaildator_18", "fi-bd-opplugin"),
						8);
			}
			boolean notice = object.getBoolean("notice");
			// 3.4 检验通知单是否选择以及是否设置核算维度
			if (notice) {
				if (checkitemMap.isEmpty()) {
					return ResManager.loadKDString("当前现金流量项目没有设置核算维度，不能勾选通知单。",
							"CashFlowItemSaveVaildator_19", "fi-bd-opplugin", new Object[0]);
				}
			}
			// 非一级项目检查
			long parentId = object.getLong("parent_id");
			// A top-level item has no parent rules, so it returns here with an empty result.
			if (parentId == 0L) {
				return result;
			} else {
				DynamicObject parent = object.getDynamicObject("parent");
				if (parent == null) {
					// The parent may be another item in this save that has already passed. If it
					// is not found, the parent rules are skipped and checkParentExsit reports the
					// missing parent later.
					parent = (DynamicObject) dataEntitiesMap.get(Long.valueOf(parentId));
					if (parent == null) {
						return "";
					}
				}
				String parentType = parent.getString("type");
				boolean parentisdealactivity = parent.getBoolean("isdealactivity");

				// 3.9 项目类别按钮勾选状态应该与上级现金流量项目保持一致
				if (!type.equals(parentType)) {
					result = ResManager.loadKDString("项目类别按钮勾选状态应该与上级现金流量项目保持一致。",
							"CashFlowItemSaveVaildator_20", "fi-bd-opplugin", new Object[0]);
					return result;
				}
				// 3.10 经营活动勾选状态应该与上级现金流量项目保持一致
				if (isdealactivity != parentisdealactivity) {
					result = ResManager.loadKDString("经营活动按钮勾选状态应该与上级现金流量项目保持一致。",
							"CashFlowItemSaveVaildator_21", "fi-bd-opplugin", new Object[0]);
					return result;
				}

				// 3.11 当上级现金流量项目的现金流向是现金流入或者现金流出时，下级的现金流向应该保持一致
				String parentDirection = parent.getString("direction");
				// Only a parent whose direction is anything other than "b" forces the child's
				// direction to match.
				if (!"b".equals(parentDirection)) {
					String direction = object.getString("direction");
					if (!direction.equals(parentDirection)) {
						result = ResManager.loadKDString(
								"当上级现金流量项目的现金流向是现金流入或者现金流出时，下级的现金流向应该保持一致。",
								"CashFlowItemSaveVaildator_22", "fi-bd-opplugin", new Object[0]);
						return result;
					}
				}
				// 3.12 上级现金流量勾选汇率变动，下级不能取消勾选
				boolean isexchangerate = object.getBoolean("isexchangerate");
				boolean parentIsexchangerate = parent.getBoolean("isexchangerate");
				if (parentIsexchangerate && !isexchangerate) {
					return ResManager.loadKDString("上级勾选汇率变动时，下级不能取消勾选。",
							"CashFlowItemSaveVaildator_23", "fi-bd-opplugin", new Object[0]);
				}

				// 3.13 上级现金流量勾选通知单，下级不能去除
				boolean pnotice = parent.getBoolean("notice");
				if (pnotice && !notice) {
					return ResManager.loadKDString("上级勾选通知单属性时，下级不能取消勾选。",
							"CashFlowItemSaveVaildator_24", "fi-gl-opplugin", new Object[0]);
				}

				// 3.14 下级项目核算维度必须包括上级级项目的核算维度（校验明细和必录）
				String[] entryFields = { "isrequire", "isdetail" };
				String[] entryFieldNames = { ResManager.loadKDString("必录", "CashFlowItemSaveVaildator_25",
						"fi-bd-opplugin", new Object[0]), ResManager.loadKDString("明细", "CashFlowItemSaveVaildator_26",
								"fi-bd-opplugin", new Object[0]) };
				DynamicObjectCollection parentcheckitementry = parent.getDynamicObjectCollection("assistentry");
				if (parentcheckitementry.size() != 0) {
					// Compares raw row counts before it compares any ids.
					if (checkitementry.size() < parentcheckitementry.size()) {
						return ResManager.loadKDString("下级现金流量项目的核算维度数目必须不小于上级现金流量项目的核算维度数。",
								"CashFlowItemSaveVaildator_27", "fi-bd-opplugin", new Object[0]);
					} else {
						for (int i = 0; i < parentcheckitementry.size(); i++) {
							if (parentcheckitementry.get(i).getDynamicObject("asstypeid") == null) {
								return ResManager.loadKDString(
										"上级现金流量项目的核算维度分录中存在核算维度明细为空的行。",
										"CashFlowItemSaveVaildator_28", "fi-bd-opplugin", new Object[0]);
							}
							long parentasstactTypeId = parentcheckitementry.get(i)
									.getDynamicObject("asstypeid").getLong("id");
							if (!checkitemMap.containsKey(parentasstactTypeId)) {
								return ResManager.loadKDString("下级现金流量项目不允许修改从上级现金流量项目继承的核算维度。",
										"CashFlowItemSaveVaildator_29", "fi-bd-opplugin", new Object[0]);
							}
							DynamicObject parentItem = parentcheckitementry.get(i);
							DynamicObject curItem = (DynamicObject) checkitemMap.get(parentasstactTypeId);
							for (int t = 0; t < entryFields.length; ++t) {
								if (parentItem.getBoolean(entryFields[t]) && !curItem.getBoolean(entryFields[t])) {
									return String.format(
											ResManager.loadKDString(
													"当上级现金流量项目核算维度%1$s的%2$s属性勾选时，下级不能取消勾选。",
													"CashFlowItemSaveVaildator_30", "fi-bd-opplugin", new Object[0]),
											curItem.getDynamicObject("asstypeid").getString("name"), entryFieldNames[t]);
								}
							}

						}
					}
				}
			}

		} else {
			result = ResManager.loadKDString("净利润只有三级补充资料项目才可以勾选。", "CashFlowItemSaveVaildator_17",
					"fi-bd-opplugin", new Object[0]);
		}
		return result;
	}

	/**
	 * 层级校验：下级组织只允许新增汇率变动或4级及以下的现金流量项目
	 */
	private String levelControl(DynamicObject cashflowItem, long useorgId) {
		// Only new items at level 3 or above without the exchange-rate flag are limited.
		// Exchange-rate items and deeper levels pass for any org.
		long level = cashflowItem.getLong("level");
		boolean isexchangerate = cashflowItem.getBoolean("isexchangerate");
		if (level <= 3 && !isexchangerate) {
			Boolean isSubOrg = isSubOrgMap.get(useorgId);
			if (isSubOrg == null) {
				DynamicObject parentOrg = getParentOrg(useorgId);// 获取父级组织
				// An org counts as a sub-org when its view-10 structure row has a non-zero parent;
				// the answer is cached per use org.
				if (parentOrg.get("parent") == null || parentOrg.getLong("parent") == 0L) {
					isSubOrg = false;
				} else {
					isSubOrg = true;
				}
				isSubOrgMap.put(useorgId, isSubOrg);
			}
			if (isSubOrg) {
				return ResManager.loadKDString("所有下级公司只允许增加属性为汇率变动或者级次为4级及以下现金流量项目。",
						"CashFlowItemSaveVaildator_31", "fi-bd-opplugin", new Object[0]);
			}
		}
		return "";
	}

	/**
	 * 查询组织在视图10中的上级
	 * 
	 * @param useorgId 组织ID
	 */
	private DynamicObject getParentOrg(Object useorgId) {
		// Returns the structure record of the org in view 10, whose parent field levelControl
		// reads.
		QFilter q1 = new QFilter("org", "=", useorgId);
		QFilter q2 = new QFilter("view", "=", 10);
		return QueryServiceHelper.queryOne("bos_org_structure", "id,parent", new QFilter[] { q1, q2 });
	}

	/**
	 * 检查当前项目的核算维度是否在所有下级项目（含分配到下级组织的）核算维度的交集内
	 */
	private String checkSubItemsAsstactitem(DynamicObject cashflow, long useorgId) {
		// Builds the intersection of assist types over all descendants, and separately the
		// intersection of their required assist types.
		List<DynamicObject> subAccts = getAllSubCfIncludeAssign(cashflow, null, useorgId, true);
		List<Long> publicCheckItems = new ArrayList<>(16);// 下级核算维度交集
		List<Long> publicCheckMustInput = new ArrayList<>(16);// 下级必录核算维度交集
		for (int i = 0; i < subAccts.size(); i++) {
			DynamicObject subAcct = subAccts.get(i);
			DynamicObjectCollection checkitementry = subAcct.getDynamicObjectCollection("assistentry");
			List<Long> curCheckItems = new ArrayList<>(checkitementry.size());
			List<Long> curCheckMustInput = new ArrayList<>(checkitementry.size());
			for (DynamicObject entry : checkitementry) {
				curCheckItems.add(entry.getDynamicObject("asstypeid").getLong("id"));
				if (entry.getBoolean("isrequire")) {
					curCheckMustInput.add(entry.getDynamicObject("asstypeid").getLong("id"));
				}
			}
			// The first descendant seeds both intersections and each later one narrows them.
			// Descendants with {A, B} and {A} leave {A}.
			if (i == 0) {
				publicCheckItems.addAll(curCheckItems);
				publicCheckMustInput.addAll(curCheckMustInput);
			} else {
				publicCheckItems.retainAll(curCheckItems);
				publicCheckMustInput.retainAll(curCheckMustInput);
			}
			// Once the intersection is empty it can only stay empty, so the scan stops early.
			if (publicCheckItems.size() == 0) {
				break;
			}
		}
		// With no descendants nothing is checked. Otherwise each current row must be in the
		// intersection, and a required row must also be required in every descendant.
		if (!subAccts.isEmpty()) {
			DynamicObjectCollection curCheckitementry = cashflow.getDynamicObjectCollection("assistentry");
			for (DynamicObject curitem : curCheckitementry) {
				long asstactitemId = curitem.getDynamicObject("asstypeid").getLong("id");
				if (publicCheckItems.contains(asstactitemId)
						&& (!curitem.getBoolean("isrequire") || publicCheckMustInput.contains(asstactitemId))) {
					continue;
				}
				return ResManager.loadKDString("当前现金流量项目的核算维度应该在所有下级现金流量项目和下级组织的核算维度的交集内，请重新设置。",
						"CashFlowItemSaveVaildator_32", "fi-bd-opplugin", new Object[0]);
			}
		}
		return "";
	}

	/**
	 * 获取所有下级项目，包括分配到下级组织的项目
	 */
	private List<DynamicObject> getAllSubCfIncludeAssign(DynamicObject curItem, String selectProperties, long curOrgId,
			boolean bIncludeCurOrg) {
		// Collects descendants by long-number prefix: those created in the org or its sub-orgs,
		// plus those assigned to those orgs through use registration.
		List<Long> paramOrg = Collections.singletonList(curOrgId);
		List<Long> orgIds = OrgServiceHelper.getAllSubordinateOrgs("10", paramOrg, bIncludeCurOrg);
		// The trailing "@%" matches only items whose long number continues past the current one,
		// that is its descendants.
		QFilter qnumber = new QFilter("longnumber", "like", curItem.get("longnumber") + "@%");
		QFilter qorg = new QFilter("createorg", "in", orgIds);
		DynamicObject[] items = new DynamicObject[0];
		if (selectProperties == null) {
			QFilter qown = new QFilter("id", "!=", curItem.getLong("id"));
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem",
					new QFilter[] { qorg, qnumber, qown }, null, -1);
			// Descendants created by any org; an empty result ends the search with an empty list.
			List<Object> allacctIds = QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem", new QFilter[] { qnumber },
					null, -1);
			allacctIds.remove(Long.valueOf(curItem.getLong("id")));
			if (allacctIds.isEmpty() || orgIds.isEmpty()) {
				return Arrays.asList(items);
			}
			// 查询分配到下级组织且未被排除的项目
			SqlBuilder sql = new SqlBuilder();
			// The left join with IS NULL keeps only assignment rows that have no matching
			// exclusion row for the same item, creating org and use org.
			sql.append(
					"SELECT a.fdataid id FROM t_gl_cashflowitemusereg a LEFT JOIN t_gl_cashflowitemexc b ON (a.fdataid = b.fdataid AND a.fcreateorgid=b.fcreateorgid AND a.fuseorgid=b.fuseorgid) WHERE b.fdataid IS NULL",
					new Object[0]);
			sql.appendIn(" AND a.fdataid ", allacctIds);
			sql.appendIn(" AND a.fuseorgid ", orgIds.toArray(new Object[0]));
			List<Object> assignidList = DB.query(DBRoute.of("gl"), sql, new ResultSetHandler<List<Object>>() {
				@Override
				public List<Object> handle(ResultSet rs) throws Exception {
					List<Object> list = new ArrayList<>(16);
					try {
						while (rs.next()) {
							list.add(rs.getLong("id"));
						}
						return list;
					} catch (SQLException e) {
						// SQL errors are wrapped in a KDException with the SQL error code and the
						// driver message.
						throw new KDException(e, BosErrorCode.sQL,
								new Object[] { String.format("Error:%s", e.getMessage()) });
					}
				}
			});
			ids.addAll(assignidList);
			if (ids.size() > 0) {
				// Loads full objects so callers can read their assist entries.
				items = BusinessDataServiceHelper.load(ids.toArray(),
						EntityMetadataCache.getDataEntityType("gl_cashflowitem"));
			}
		} else {
			// With a property list, only items created in the org range are loaded and assigned
			// items are not added.
			items = BusinessDataServiceHelper.load("gl_cashflowitem", selectProperties, new QFilter[] { qorg, qnumber });
		}
		return Arrays.asList(items);
	}

	/**
	 * 检查当前项目的核算维度是否包含上级项目和上级组织同编码项目的核算维度
	 */
	private String checkParentAcctsAsstactitem(DynamicObject account, long id, long masterid, long useorgId,
			long createorgId) {
		DynamicObject parentAcctCurOrg = account.getDynamicObject("parent");
		// Runs when the item has a parent, is not its own master record, or is used by an org
		// other than the group's creating org.
		if (parentAcctCurOrg != null || id != masterid || useorgId != createorgId) {
			List<Long> itemInParentAcctCurOrgIds = new ArrayList<>(16);
			List<Long> itemInParentAcctParentOrgIds = new ArrayList<>(16);
			DynamicObjectCollection itemInParentAcctCurOrg = null;
			DynamicObjectCollection itemInParentAcctParentOrg = null;
			if (parentAcctCurOrg != null) {
				itemInParentAcctCurOrg = parentAcctCurOrg.getDynamicObjectCollection("assistentry");
			}
			String longnumber = account.getString("longnumber");
			// Takes only the first same-number item found in a superior org, in the order
			// getAllSuperiorOrgIds returns.
			List<Object[]> paccts = getSameNumAcctInParentOrgs(useorgId, longnumber, false);
			if (paccts.size() > 0) {
				DynamicObject pacctFromPorg = (DynamicObject) paccts.get(0)[1];
				itemInParentAcctParentOrg = pacctFromPorg.getDynamicObjectCollection("assistentry");
			}
			if (itemInParentAcctCurOrg != null) {
				itemInParentAcctCurOrgIds = getKeyFieldIdsInEntry(itemInParentAcctCurOrg, "asstypeid");
			}
			if (itemInParentAcctParentOrg != null) {
				itemInParentAcctParentOrgIds = getKeyFieldIdsInEntry(itemInParentAcctParentOrg, "asstypeid");
			}
			// 合并上级项目和上级组织项目的核算维度
			itemInParentAcctCurOrgIds.removeAll(itemInParentAcctParentOrgIds);
			itemInParentAcctParentOrgIds.addAll(itemInParentAcctCurOrgIds);
			DynamicObjectCollection curitems = account.getDynamicObjectCollection("assistentry");
			List<Long> curItemIds = getKeyFieldIdsInEntry(curitems, "asstypeid");
			for (Long pitemid : itemInParentAcctParentOrgIds) {
				if (!curItemIds.contains(pitemid)) {
					return ResManager.loadKDString("当前现金流量项目的核算维度，应该包含上级现金流量项目和上级组织的核算维度。",
							"CashFlowItemSaveVaildator_33", "fi-bd-opplugin", new Object[0]);
				}
			}
		}
		return "";
	}

	/**
	 * 获取上级组织中同长编码的项目，元素为 [组织ID, 项目]
	 */
	private List<Object[]> getSameNumAcctInParentOrgs(Object useorgId, Object longnumber, boolean isIncludeCurOrg) {
		// Pairs each superior org with the first item it created that has this long number; orgs
		// that created none are left out.
		List<Object[]> result = new ArrayList<>(16);
		DynamicObject[] paccts = getAcctByNumber(longnumber, null);
		if (paccts == null) {
			return result;
		}
		List<Long> porgIds = getAllSuperiorOrgIds(useorgId, isIncludeCurOrg);
		if (porgIds.size() == 0) {
			return result;
		}
		for (long porgid : porgIds) {
			for (DynamicObject pacct : paccts) {
				DynamicObject createorg = pacct.getDynamicObject("createorg");
				if (createorg != null && porgid == createorg.getLong("id")) {
					Object[] m = new Object[2];
					m[0] = createorg.getLong("id");
					m[1] = pacct;
					result.add(m);
					break;
				}
			}
		}
		return result;
	}

	// The creating-org filter is added only for a non-null, non-zero org. Returns null, not an
	// empty array, when nothing matches.
	private DynamicObject[] getAcctByNumber(Object longnumber, Object orgid) {
		QFilter qnumber = new QFilter("longnumber", "=", longnumber);
		if (orgid != null && Long.parseLong(String.valueOf(orgid)) != 0L) {
			qnumber = qnumber.and(new QFilter("createorg", "=", orgid));
		}
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem", new QFilter[] { qnumber }, null, -1);
		if (ids.size() > 0) {
			return BusinessDataServiceHelper.load(ids.toArray(),
					EntityMetadataCache.getDataEntityType("gl_cashflowitem"));
		}
		return null;
	}

	// Adds or removes the org itself from its superior-org list, depending on the flag.
	private List<Long> getAllSuperiorOrgIds(Object useorgId, boolean isIncludeCurOrg) {
		long orgid = Long.parseLong(String.valueOf(useorgId));
		List<Long> ids = OrgUnitServiceHelper.getAllSuperiorOrgs("10", orgid);
		if (isIncludeCurOrg) {
			if (!ids.contains(orgid)) {
				ids.add(orgid);
			}
		} else if (ids.contains(orgid)) {
			Iterator<Long> it = ids.iterator();
			while (it.hasNext()) {
				long id = it.next();
				if (id == orgid) {
					it.remove();
				}
			}
		}
		return ids;
	}

	// Rows whose key field is unset are skipped, so the result can be shorter than the entry.
	private List<Long> getKeyFieldIdsInEntry(DynamicObjectCollection entry, String keyFieldName) {
		List<Long> ids = new ArrayList<>(entry.size());
		for (DynamicObject d : entry) {
			DynamicObject item = d.getDynamicObject(keyFieldName);
			if (item != null) {
				ids.add(item.getLong("id"));
			}
		}
		return ids;
	}

	private boolean isChangeName(DynamicObject item, CashflowInfo itemDB) {
		String newName = item.getString("name");
		String oldName = itemDB.getName();
		// Compares the plain string value of the name with the name read from the database.
		return !newName.equals(oldName);
	}

	private boolean isChangePrefit(DynamicObject item, CashflowInfo itemDB) {
		boolean isprefit = item.getBoolean("isprefit");
		boolean isprefitDB = itemDB.isIsprefit();
		// Same as isprefit != isprefitDB: true when the flag differs in either direction.
		return !isprefit == isprefitDB;
	}

	private boolean isChangeType(DynamicObject item, CashflowInfo itemDB) {
		String newType = item.getString("type");
		String oldType = itemDB.getType();
		return !newType.equals(oldType);
	}

	private boolean isChangeDirection(DynamicObject item, CashflowInfo itemDB) {
		String newDirection = item.getString("direction");
		String oldDirection = itemDB.getDirection();
		return !newDirection.equals(oldDirection);
	}

	/**
	 * 核算维度增加或者改变异常
	 * 
	 * @param item   修改的项目信息
	 * @param itemDB 数据库项目信息
	 * @return 异常信息，不为空则校验不通过
	 */
	private String checkassistChange(DynamicObject item, CashflowInfo itemDB) {
		boolean isAssistItemChange = isAssistItemChange(itemDB, item);
		boolean isAssistItemAdd = isAssistItemAdd(itemDB, item);

		// Adding, removing or tightening assist dimensions is blocked here only for leaf items.
		boolean isleaf = item.getBoolean("isleaf");
		// 已被制单引用，不能增加或者删除核算维度
		if (isleaf && (isAssistItemChange || isAssistItemAdd)) {
			return ResManager.loadKDString("该现金流量项目有业务发生，不能增删核算维度。", "CashFlowItemSaveVaildator_34",
					"fi-bd-opplugin", new Object[0]);
		}
		return "";
	}

	/**
	 * 判断核算维度是否变化
	 * 
	 * @param acctInDB 数据库中的值
	 * @param account  需要更改的值
	 * @return true核算维度被修改
	 */
	private boolean isAssistItemChange(CashflowInfo acctInDB, DynamicObject account) {
		DynamicObjectCollection itemEntry = account.getDynamicObjectCollection("assistentry");
		List<CashflowAssistEntryInfo> DBitemEntry = acctInDB.getEntry();
		Map<Object, CashflowAssistEntryInfo> dBitemMap = new HashMap<>(DBitemEntry.size());
		for (CashflowAssistEntryInfo entryRow : DBitemEntry) {
			dBitemMap.put(entryRow.getAssistId(), entryRow);
		}
		Map<Object, DynamicObject> itemMap = new HashMap<>(itemEntry.size());
		for (DynamicObject entryRow : itemEntry) {
			DynamicObject item = entryRow.getDynamicObject("asstypeid");
			if (item != null) {
				itemMap.put(item.getPkValue(), entryRow);
			}
		}

		// Reports a change when an assist type stored in the database is gone, or is now required
		// but was optional. Required to optional is not a change. For example, database {A
		// optional} and current {A required} returns true.
		for (Map.Entry<Object, CashflowAssistEntryInfo> entry : dBitemMap.entrySet()) {
			Object DBitemId = entry.getKey();
			CashflowAssistEntryInfo dBentryRow = entry.getValue();
			DynamicObject entryRow = itemMap.get(DBitemId);
			if (entryRow == null) {
				return true;
			}
			if (entryRow.getBoolean("isrequire") && !dBentryRow.isIsrequire()) {
				return true;
			}
		}
		return false;
	}

	private boolean isAssistItemAdd(CashflowInfo cfInDB, DynamicObject cashflow) {
		DynamicObjectCollection itemEntry = cashflow.getDynamicObjectCollection("assistentry");
		List<CashflowAssistEntryInfo> DBitemEntry = cfInDB.getEntry();
		Map<Object, CashflowAssistEntryInfo> dBitemMap = new HashMap<>(DBitemEntry.size());
		for (CashflowAssistEntryInfo entryRow : DBitemEntry) {
			dBitemMap.put(entryRow.getAssistId(), entryRow);
		}
		Map<Object, DynamicObject> itemMap = new HashMap<>(itemEntry.size());
		for (DynamicObject entryRow : itemEntry) {
			DynamicObject item = entryRow.getDynamicObject("asstypeid");
			itemMap.put(item.getPkValue(), entryRow);
		}

		// Reports an addition when any current assist type has no row in the database.
		for (Map.Entry<Object, DynamicObject> entry : itemMap.entrySet()) {
			Object itemId = entry.getKey();
			CashflowAssistEntryInfo DBentryRow = dBitemMap.get(itemId);
			if (DBentryRow == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 校验是否可以存在通知单属性
	 */
	private String checkNotice(DynamicObject object) {
		DynamicObjectCollection checkitementry = object.getDynamicObjectCollection("assistentry");
		Map<Long, DynamicObject> checkitemMap = new HashMap<>(checkitementry.size());
		for (DynamicObject checkitem : checkitementry) {
			if (checkitem.getDynamicObject("asstypeid") != null) {
				checkitemMap.put(checkitem.getDynamicObject("asstypeid").getLong("id"), checkitem);
			}
		}
		boolean notice = object.getBoolean("notice");
		// Needs at least one row with an assist type when notice is set. It runs in validate
		// before bussinessValidate, which checks the same rule under another message key.
		if (notice && checkitemMap.isEmpty()) {
			return ResManager.loadKDString("当前现金流量项目没有设置核算维度，不能勾选通知单。", "CashFlowItemSaveVaildator_35",
					"fi-bd-opplugin", new Object[0]);
		}
		return "";
	}

	private static String isRepetition(DynamicObject dynamic, Map<String, String> map) {

		StringBuilder error = new StringBuilder(1);
		// The duplicate lookup is scoped by the item's creating org and excludes its own id.
		Boolean checknumber = BaseDataServiceHelper.chectDuplicate(dynamic.getDataEntityType().getName(), map,
				dynamic.getLong("createorg.id"), dynamic.getLong("id"));
		error.append(checknumber
				? ResManager.loadKDString("编码已存在。", "CashFlowItemSaveVaildator_36", "fi-bd-opplugin", new Object[0])
				: "");
		return error.toString();
	}

	// The parent's full name and long number are joined with "@". Parent long number "01" and
	// number "02" give "01@02".
	private void resetLongStr(DynamicObject cashflow) {
		ILocaleString name = (ILocaleString) cashflow.get("name");
		ILocaleString fullname = (ILocaleString) cashflow.get("fullname");
		if (name != null) {// 名称存在时才更新全名
			ILocaleString currentFullName = new LocaleString();
			// 更新全路径
			DynamicObject parent = cashflow.getDynamicObject("parent");
			if (parent != null) {
				ILocaleString pcurrentFullName = parent.getLocaleString("fullname");// 上级的全名（用于拼接全路径）
				// Locales where the parent's full name is empty are skipped and keep their
				// existing full-name value.
				for (Map.Entry<String, String> nameEntry : pcurrentFullName.entrySet()) {
					String key = nameEntry.getKey();
					String value = nameEntry.getValue();
					if (StringUtils.isEmpty(value)) {
						continue;
					}
					fullname.put(key, StringUtils.join(new Object[] { pcurrentFullName.get(key), name.get(key) }, "@"));
				}
				// 更新长编码
				String parentLongnumber = parent.getString("longnumber");
				String currentLongnumber = parentLongnumber + "@" + cashflow.getString("number");
				cashflow.set("longnumber", currentLongnumber);
			} else {
				// A top-level item's full name is its own name in each locale that has a value,
				// and its long number is its number.
				for (Map.Entry<String, String> nameEntry : name.entrySet()) {
					String key = nameEntry.getKey();
					String value = nameEntry.getValue();
					if (StringUtils.isEmpty(value)) {
						continue;
					}
					fullname.put(key, name.get(key));
				}
				cashflow.set("longnumber", cashflow.get("number"));
			}
			cashflow.set("fullname", fullname);
		}
	}

}
