/*
 * Builds F7 list filters and flex-field display rules for general-ledger forms that carry
 * assistant-accounting (flex) fields. beforeFlexItemF7 switches on the host form's entity id and
 * chains helpers that append QFilters to the event's ListShowParameter. These include organization
 * and leaf filters driven by whether the account or cash-flow item marks that dimension as detail,
 * bank-account filters produced by a plugin class named in gl_flexplugin, dimension filters from
 * FlexFilterUtil and relation filters from FlexRelationUtil. createFlexControlMetas and
 * afterGridBindData read the same assistant entries to decide which flex sub-fields are hidden or
 * required. Filters accumulate on the shared list parameter in call order, and a bank plugin may
 * clear what was added before it.
 */
package kd.bos.ext.fi.flex;

import com.alibaba.fastjson.JSONArray;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.fi.gl.flexplugin.AbstractCustomFlexFilter;
import kd.bos.ext.fi.gl.flexplugin.FilterArgs;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.flex.AbstractFlexBasedataService;
import kd.bos.form.flex.event.FlexControlMetaEvent;
import kd.bos.form.flex.event.GridFlexBindDataEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.QFBuilder;

/**
 * 过滤账簿启用组织以及业务对象分录
 * 
 */
public class FlexBasedataServiceImpl extends AbstractFlexBasedataService {

	/**
	 * Used only for the bank-plugin failure trace in setBankFilter and the missing-parameter
	 * message in setOrgFilter.
	 */
	private Log log = LogFactory.getLog(this.getClass().getName());

	/**
	 * 辅助核算字段F7过滤
	 */
	@Override
	public void beforeFlexItemF7(BeforeF7SelectEvent e) {
		// The base handling runs first; the form-specific filters below are appended after it.
		super.beforeFlexItemF7(e);

		String entityId = "";
		IDataModel model = null;
		IFormView view = null;
		// The source control's view supplies both the entity id that picks the switch branch and
		// the model that every helper reads; with no model nothing is filtered.
		BasedataEdit edit = (BasedataEdit) e.getSource();
		view = edit.getView();
		entityId = view.getEntityId();
		model = view.getModel();
		if (model == null) {
			return;
		}
		BasedataProp prop = (BasedataProp) e.getProperty();
		String basedataId = prop.getBaseEntityId();
		MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(basedataId);
		String name = prop.getName();
		// The property alias is the flex field key; it is matched against FlexProperty and against
		// the flexfield column of bd_asstacttype further down.
		String flexfield = prop.getAlias();
		String orgFunc = null;
		// Only OrgProp carries an org function; for other properties orgFunc stays null, and
		// setOrgFilter then falls back to its default.
		if (prop instanceof OrgProp) {
			orgFunc = ((OrgProp) prop).getOrgFunc();
		}

		// 如果是bos_org基础资料，需要针对orgfunc，及辅助核算中核算视图进行过滤
		if ("bos_org".equals(basedataId)) {
			FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(flexfield);
			// The flex property's org-function number reaches the list page as custom param
			// orgFuncId, but only when it is non-blank.
			if (null != flexProperty && StringUtils.isNotBlank(flexProperty.getOrgFuncNumber())) {
				e.getFormShowParameter().setCustomParam("orgFuncId", flexProperty.getOrgFuncNumber());
			}
		}

		// Entity ids not listed below get no extra filtering beyond the base call and the bos_org
		// custom param.
		switch (entityId) {
		// 凭证的过滤
		case "gl_voucher":
		case "gl_voucher_ajust":
			//1.账簿启用的组织的过滤，维度的过滤
			assgrpEntryFilter(e, model, basedataId, mainType, name, "entries", "org_id", orgFunc);
			setFilterWithCur(e, model, basedataId, entityId);
			if (name.startsWith("$$assgrp") || name.startsWith("$$mcfassgrp")) {
				int row = model.getEntryCurrentRowIndex("entries");
				filterByAssgrpFilter(e, model, row, true, flexfield, mainType, "org_id", "book", "book_id", "account_id");
			}
			 
			break;
		// Preset cash-flow items use entryentity rows and createorg_id as the org; they get no
		// bank or dimension filter.
		case "gl_presetcashflowitem":
			//1.账簿启用的组织的过滤，维度的过滤
			assgrpEntryFilter(e, model, basedataId, mainType, name, "entryentity", "createorg_id", orgFunc);
			break;
		case "gl_accdesignate_assgrp":
			// The bank filter's currencies come from the vouchers passed to this page, not from
			// the model.
			setDesignateFilterWithCur(e, model, basedataId, entityId);
			
			if (basedataId.equals("bos_org") || basedataId.equals("bos_adminorg")) {// 组织
				DynamicObject maincf = (DynamicObject) model.getValue("maincf");
				boolean isLeaf = isCFSetLeaf(maincf, name);
				// Leaf status comes from the header main cash-flow item, not from an account.
				long orgId = (long) model.getValue("org_id");
				setOrgFilter(e, orgId, basedataId, isLeaf, orgFunc);
			} else if (basedataId.equals("bd_admindivision")) {// 行政区划
			} else {
				// 如果存在上级指标和是否末级指标则是树形基础资料
				if ((mainType.getFields().containsKey("parent"))
						&& (mainType.getFields().containsKey("isleaf"))) {
					//基础资料isleaf的标识
					if (StringUtils.isNotEmpty(((IDataEntityProperty)mainType.getFields().get("isleaf")).getAlias())) {
						DynamicObject maincf = (DynamicObject) model.getValue("maincf");
						boolean isLeaf = isCFSetLeaf(maincf, name);
						setTreeBasedataFilter(e, isLeaf);
					}
				}
			}

			break;
		case "gl_initbalance":
			// Initial balances are header-level, so the account, org and book type fields are read
			// without a row index.
			assgrpFilterLikeVch(e, model, basedataId, "account", name, "org_id", mainType, "booktype_id", orgFunc);

			setFilterWithCur(e, model, basedataId, entityId);

			// Relation filtering is skipped for these two bank entities but still applies to
			// cas_accountcash.
			if (!basedataId.equals("bd_accountbanks") && !basedataId.equals("am_accountbank")) {
				//通用过滤
				filterByRealtion(e, prop, view, model);
			}
			// 维度过滤
			filterByAssgrpFilter(e, model, -1, false, flexfield, mainType, "org_id", "accounttable", "accounttable_id", "account_id");
			break;
		case "gl_transplprogram":
			// The year-profit account is the account here, and book_id holds a book type that is
			// resolved to an account table through gl_accountbook.
			assgrpFilterLikeVch(e, model, basedataId, "yearprofitacct", name, "org_id", mainType, "book_id", orgFunc);
			filterByAssgrpFilter(e, model, -1, false, flexfield, mainType, "org_id", "booktype", "book_id", "yearprofitacct_id");
			break;
		case "gl_adjustexchangerate":
			assgrpFilterLikeVch(e, model, basedataId, "placcountid", name, "org_id", mainType, "bookstype_id", orgFunc);
			filterByAssgrpFilter(e, model, -1, false, flexfield, mainType, "org_id", "booktype", "bookstype_id", "placcountid_id");
			break;
		case "gl_templatevoucher":
			// Only assistant fields are filtered; the current voucherentity row supplies both the
			// account and the currency.
			if (name.startsWith("$$assgrp") || name.startsWith("$$mcfassgrp")) {
				int rowIndex = model.getEntryCurrentRowIndex("voucherentity");
				assgrpEntryFilter(e, model, basedataId, mainType, name, "voucherentity", "org_id", orgFunc);
				addTemplateVoucherBankFilter(e, model, basedataId, entityId, rowIndex);
				filterByAssgrpFilter(e, model, rowIndex, true, flexfield, mainType, "org_id", "book", "book_id", "account_id");
			}
			break;  
		case "gl_reciprocal_initlist":
			// No org or leaf filtering is applied here, only the dimension and bank filters.
			filterByAssgrpFilter(e, model, -1, false, flexfield, mainType, "org_id", "booktype", "booktype_id", "account_id");
			setFilterWithCur(e, model, basedataId, entityId);
			break;
		case "gl_initacccurrent":
			filterByAssgrpFilter(e, model, -1, false, flexfield, mainType, "org_id", "accounttable", "accounttable_id", "account_id");
			
			setFilterWithCur(e, model, basedataId, entityId);
			break;
		case "gl_autotrans_percent":
			assgrpEntryFilter(e, model, basedataId, mainType, name, "entryentity", "org_id", orgFunc);
			// The current entryentity row gives the account, and accountbook_id is resolved to its
			// account table by loading the book.
			int row = model.getEntryCurrentRowIndex("entryentity");
			filterByAssgrpFilter(e, model, row, true, flexfield, mainType, "org_id", "book", "accountbook_id", "account_id");
			break;
		case "gl_initcashflowassgrp":
			// org过滤
			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(basedataId, (long) model.getValue("org_id"));
			if (orgFilter != null) {
				ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
				list.getListFilterParameter().getQFilters().add(orgFilter);
			}
			
			setFilterWithCur(e, model, basedataId, entityId);
			
			if (name.startsWith("$$assgrp")) {
				// For assgrp fields bound to bos_assistantdata_detail, the create org is limited
				// to the ids BDUtil returns for org_id.
				DynamicObject assgrp = BusinessDataServiceHelper.loadSingle("bd_asstacttype", "id", new QFilter("flexfield", "=", flexfield).toArray());
				if (assgrp != null) {
					Long assgrpid = assgrp.getLong("id");
					if (assgrpid.longValue() > 0 && "bos_assistantdata_detail".equals(basedataId)) {
						ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
						List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
						// 获得组织的所有上级组织
						List<Long> superiorIds = BDUtil.getAllSuperiorOrgIds((long) model.getValue("org_id"), true);
						// 创建组织也需要为上级组织
						QFilter qfilter = new QFilter("createorg.id", "in" , superiorIds);
						qFilters.add(qfilter);
					}
				}
			}
			break;

		}
	}
	
	//账簿关联的表
	private Long getAccountTableId(String bywhat, Long orgid, String field, IDataModel model) {
		// Returns 0 when nothing resolves or bywhat is unknown. For example, bywhat "book" with
		// field value 1001 loads gl_accountbook 1001 and returns the id of its accounttable;
		// "booktype" goes through the org and book-type pair instead.
		Long accounttableid = Long.valueOf(0l);
		//查账簿关联的表
		switch (bywhat) {
		//查账簿关联的表
		case "booktype":
			Long bookstype = (Long) model.getValue(field);
			DynamicObject accountBookDyn = getAccountBookDyn(orgid, bookstype);
			if (accountBookDyn != null) {// 若查询到账簿，则根据账簿查到的id为准
				accounttableid = accountBookDyn.getLong("accounttable.id");
			}
			break;
		case "book":
			Long bookid = (Long) model.getValue(field);
			// A zero book id skips the load and leaves the result 0.
			if (bookid > 0) {
			DynamicObject accountbook = BusinessDataServiceHelper.loadSingle(
					bookid, 
					"gl_accountbook", 
					"accounttable");
			if (accountbook != null) {
				DynamicObject accounttable = accountbook.getDynamicObject("accounttable");
				accounttableid = accounttable.getLong("id");
			}
			}
			break;
		case "accounttable":
			accounttableid = (Long) model.getValue(field);
			break;
		}
		
		return accounttableid;
	}
	
	/**
	 * 获得组织和账簿类型对应的账簿实体
	 * @param orgId 组织Id
	 * @param bookTypeId 账簿类型Id
	 * @return 账簿实体
	 */
	private DynamicObject getAccountBookDyn(long orgId, long bookTypeId) {
		// Both conditions together select one book; callers treat a null result as no book found.
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("org", "=", orgId);
		qfBuilder.add("bookstype", "=", bookTypeId);
		return BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook",qfBuilder.toArray());
	}
	
    /**
     * row and isEntry select where the account is read: isEntry false reads the header field, and
     * isEntry true reads the given row. isEntry true with row -1 leaves the account 0, so no
     * filter is added. A filter is added only when org, account and assistant-type ids are all
     * positive and FlexFilterUtil returns a filter.
     */
    private void filterByAssgrpFilter(BeforeF7SelectEvent e,IDataModel model,int row,boolean isEntry,String flexField,MainEntityType mainType,String orgField,String bywhat,String bookField,String accountField){
	  //查会科，会科维度
	  Long orgid = (Long)model.getValue(orgField);
	  if(orgid>0 && mainType != null) { 
		  Long accounttableid = getAccountTableId(bywhat,orgid,bookField,model);
		  
		  Long accountid = Long.valueOf(0l);
		  if (!isEntry) {
			  accountid = (Long)model.getValue(accountField);
		  } else if (row > -1) {
			  accountid = (Long)model.getValue(accountField, row);
		  }
		
		  if (accountid > 0) {
			
			// The assistant type is found by matching its flexfield to the alias of the field
			// being selected.
			DynamicObject assgrp = BusinessDataServiceHelper.loadSingle("bd_asstacttype", "id", new QFilter("flexfield", "=", flexField).toArray());
			if (assgrp != null) {
				Long assgrpid = assgrp.getLong("id");
				if (assgrpid > 0) {
					QFilter assgrpFilter = FlexFilterUtil.getAssgrpFilter(orgid, accounttableid, accountid, assgrpid, mainType);
					if (assgrpFilter != null) {
						ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
						List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
						qFilters.add(assgrpFilter);
					}
				}
			}

		  }
	  }
    }

	/**
	 * Collects the current values of the sibling flex sub-fields and asks FlexRelationUtil for
	 * filters tied to this field. For example, "$$assgrp__f0001" gives prefix "$$assgrp__", skips
	 * "$$assgrp__f0001_id", and maps a sibling "$$assgrp__f0002_id" holding 55 to {f0002: 55}.
	 */
	private void filterByRealtion(BeforeF7SelectEvent e, BasedataProp prop, IFormView view, IDataModel model) {
		Long orgid = (Long) model.getValue("org_id");
		if (orgid <= 0) {
			return;
		}
		
		String propname = prop.getName();
		String assgrpKey;
		// mcfassgrp is tested first because "assgrp" is also a substring of it.
		if (propname.contains("mcfassgrp")) {
			assgrpKey = "mcfassgrp";
		} else {
			assgrpKey = "assgrp";
		}
		
		FlexEdit edit = (FlexEdit) view.getControl(assgrpKey);
		IDataModel flexModel = edit.getFlexModel();
		DataEntityPropertyCollection properties = flexModel.getDataEntityType().getProperties();
		String prefix = "$$"+assgrpKey+"__";
		String suffix = "_id";
		String fromFelxIdKey = propname+suffix;
		Map<String, Object> toFlexToVal = new HashMap<String, Object>();
		for (IDataEntityProperty iDataEntityProperty : properties) {
			String name = iDataEntityProperty.getName();
			if (name.startsWith(prefix) && name.endsWith(suffix) && !name.equals(fromFelxIdKey)) {
				Object value = flexModel.getValue(name);
				// Empty or zero siblings are left out so that unset fields do not constrain the
				// relation lookup.
				if (!isValNull(value)) {
					String key = name.replace(prefix, "").replace(suffix, "");
					toFlexToVal.put(key, value);
				}
			}
		}
		
		String fromFlex = prop.getAlias();
		// Every returned relation filter is appended for this field's alias under the current org.
		List<QFilter> filters = FlexRelationUtil.getFilterByRelationMap(fromFlex, toFlexToVal, orgid);
		ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
		qFilters.addAll(filters);
	}
	
	/**
	 * Blank values and anything whose string form is "0" count as empty, so a Long 0 id returns
	 * true.
	 */
	private static boolean isValNull(Object obj) {
		return StringUtils.isBlank(obj) || "0".equals(String.valueOf(obj));
	}

	/**
	 * Header-level counterpart of assgrpEntryFilter: leaf status comes from the header account.
	 * getIsLeafByAccount only handles $$assgrp names, so mcfassgrp fields are never treated as
	 * leaf here.
	 */
	private void assgrpFilterLikeVch(BeforeF7SelectEvent e, IDataModel model, String basedataId, String accountField,
			String name, String orgField, MainEntityType mainType, String bookField, String orgFunc) {
		DynamicObject account = (DynamicObject) model.getValue(accountField);
		if (basedataId.equals("bos_org") || basedataId.equals("bos_adminorg")) {// 组织
			boolean isLeaf = getIsLeafByAccount(name, account);
			long orgId = (long) model.getValue(orgField);
			setOrgFilter(e, orgId, basedataId, isLeaf,orgFunc);
		} else if (basedataId.equals("bd_admindivision")) {// 行政区划

		} else {
			// 如果存在上级指标和是否末级指标则是树形基础资料
			if ((mainType.getFields().containsKey("parent"))
					&& (mainType.getFields().containsKey("isleaf"))) {
				if (StringUtils.isNotEmpty(((IDataEntityProperty)mainType.getFields().get("isleaf")).getAlias())) {
					boolean isLeaf = getIsLeafByAccount(name, account);
					setTreeBasedataFilter(e, isLeaf);
				}
			}
		}
		
		// Bank filters on these forms pass no currency list.
		if (basedataId.equals("bd_accountbanks") || basedataId.equals("am_accountbank") || basedataId.equals("cas_accountcash")) {// 银行账号
			Long orgId = (long) model.getValue(orgField);
			Long bookTypeId=(long) model.getValue(bookField);
			setBankFilter(e,null,basedataId,orgId,bookTypeId);
		}
	}
	//银行账号的过滤
	private void setBankFilter(BeforeF7SelectEvent e, List<Long> curIds, String basedataId, Long orgId, Long bookTypeId) {
		// The plugin class for the base-data entity is named in gl_flexplugin; without a row, no
		// bank filter is applied.
		DynamicObject obj = QueryServiceHelper.queryOne("gl_flexplugin", "plugin",
				new QFilter("entity", "=", basedataId).toArray());
		if (obj != null) {
			try {
				ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
				// The custom param and the args flag both signal clearing of the core filter to
				// the list page and to the plugin.
				list.setCustomParam("isclearcorefilter", "true");
				List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
				// The plugin is created by reflection on every call and must extend
				// AbstractCustomFlexFilter with a no-arg constructor. Any failure here is caught
				// and logged with its cause chain, so the F7 still opens with the filters already
				// present.
				AbstractCustomFlexFilter plugin = (AbstractCustomFlexFilter) Class.forName(obj.getString("plugin"))
						.newInstance();

				Set<Long> bankOrgIds = getBankOrg(orgId,bookTypeId);
				FilterArgs args = new FilterArgs();
				args.setOrgId(orgId);
				args.setClearcorefilter(true);
				args.setqFilters(qFilters);
				
				// getBankOrg returns only business orgs linked to this org, so the org itself is
				// added explicitly.
				bankOrgIds.add(orgId);
				
				Set<Long> finalBankOrgSet = new HashSet<Long>(16);
				finalBankOrgSet.addAll(bankOrgIds);
				//本身组织，所有可以共享单据的组织
				for (final Long org : bankOrgIds) {
					List<Long> unitOrgs3=OrgUnitServiceHelper.getAllToOrg("10", "08", org);
					finalBankOrgSet.addAll(unitOrgs3);
				}
				
				args.setBankOrgIds(finalBankOrgSet);
				if (curIds != null) {
					//币别
					args.setCurIds(curIds);
				}
				FilterInfo info = plugin.getCustomFilter(args);
				// 是否忽略系统默认的组织过滤
				if (info.isIgnoreSysFilter()) {
					qFilters.clear();
				}
				qFilters.add(info.getFilter());
			} catch (Exception ex) {
				log.error("getCustomFilter error." + printError(ex));
			}
		}
	}
	 /**
	  * Builds the text recursively: each cause's trace comes first, then a newline, then this
	  * throwable's own trace; a null throwable returns null.
	  */
	 private static String printError(Throwable t) {
	        if (null == t) {
	            return null;
	        }
	        StringBuilder upper = new StringBuilder();
	        if (null != t.getCause() && null != t.getCause().getStackTrace())  {
	            upper.append(printError(t.getCause())).append("\n");
	        }
	        StringWriter sW = new StringWriter();
	        try (PrintWriter writer = new PrintWriter(sW)) {
	            t.printStackTrace(writer);
	            writer.flush();
	        } catch (Exception ignored) {
	        }
	        return upper.append(sW.toString()).toString();
	    }
	
	/**
	 * Chain: book by org and book type, then its accounting system (id 0 when no book), then rows
	 * whose bizacctorg equals orgId. For example, orgId 100 with rows (100→201), (100→202) and
	 * (300→203) gives {201, 202}. A new mutable set is always returned because the caller adds to
	 * it.
	 */
	private Set<Long> getBankOrg(Long orgId, long bookTypeId) {
		// 根据会计主体或财务组织 和账簿类型查询账簿,查询 会计系统 ,再查询银行对应的共享组织
		DynamicObject accountBookDyn = getAccountBookDyn(orgId, bookTypeId);
		Long accountingSysId = accountBookDyn == null ? 0L : accountBookDyn.getLong("accountingsys.id"); 
		//获得所有的组织
		DynamicObject accountingsys=BusinessDataServiceHelper.loadSingleFromCache(accountingSysId, "bd_accountingsys", "bizorgentry.bizacctorg,bizorgentry.bizorg");
		if (accountingsys == null) {
			return new HashSet<>();
		}
		DynamicObjectCollection bizOrgEntry = accountingsys.getDynamicObjectCollection("bizorgentry");
		Set<Long> orgIdSet=new HashSet<>();
		for (DynamicObject bizOrgRow : bizOrgEntry) {
		    if(orgId!=null && orgId.equals(bizOrgRow.getLong("bizacctorg.id"))){
		    	orgIdSet.add(bizOrgRow.getLong("bizorg.id"));//存在的组织
		    }
		}
		
		return orgIdSet;
	}
	//获得basedata是否是明细基础资料
	
	private boolean getIsLeafByAccount(String name, DynamicObject account) {
		// Only $$assgrp names consult the account's check items; every other name is not leaf.
		boolean isLeaf = false;
		if (name.startsWith("$$assgrp")) {
			isLeaf = isAcctSetLeaf(account, name);
		} 
		return isLeaf;
	}
	
	//过滤账簿启用组织以及业务对象分录
	private void assgrpEntryFilter(BeforeF7SelectEvent e, IDataModel model, String basedataId, MainEntityType mainType, String name, String entryKey, String orgField, String orgFunc) {

			if (basedataId.equals("bos_org") || basedataId.equals("bos_adminorg")) {// 组织
				boolean isLeaf = getIsLeaf(name,basedataId,model,entryKey);
				long orgId = (long) model.getValue(orgField);
			setOrgFilter(e, orgId, basedataId, isLeaf,orgFunc);
			}  else if (basedataId.equals("bd_admindivision")) {// 行政区划

		} else {
			// 如果存在上级指标和是否末级指标则是树形基础资料
			if ((mainType.getFields().containsKey("parent"))
					&& (mainType.getFields().containsKey("isleaf"))) {
			    //基础资料isleaf的标识
				if (StringUtils.isNotEmpty(((IDataEntityProperty)mainType.getFields().get("isleaf")).getAlias())) {
					boolean isLeaf = getIsLeaf(name,basedataId,model,entryKey);
					setTreeBasedataFilter(e, isLeaf);
				}
			}
		}
		
	}

	/**
	 * The row comes from entryKey, but the field names account and maincfitem are fixed, so every
	 * entry passed in must use these names.
	 */
	private boolean getIsLeaf(String assgrpname,String basedataId,IDataModel m,String entryKey) {
		boolean isLeaf = false;
		if (assgrpname.startsWith("$$assgrp")) {
		int index = m.getEntryCurrentRowIndex(entryKey);
		DynamicObject acct = (DynamicObject) m.getValue("account",index);
		isLeaf = isAcctSetLeaf(acct, assgrpname);
		} else if (assgrpname.startsWith("$$mcfassgrp")) {
			int index = m.getEntryCurrentRowIndex(entryKey);
			DynamicObject maincf = (DynamicObject) m.getValue("maincfitem",index);
			isLeaf = isCFSetLeaf(maincf, assgrpname);
		}
		return isLeaf;
	}
	
	private void setFilterWithCur(BeforeF7SelectEvent e, IDataModel model, String basedataId, String entityId) {

		// Only bank base data is filtered, with the single currency from getCurrencyId, which is 0
		// for entity ids it does not list.
		if (basedataId.equals("bd_accountbanks") || basedataId.equals("am_accountbank") || basedataId.equals("cas_accountcash")) {// 银行账号
			Long curId = getCurrencyId(model, entityId);
			List<Long> curIds = new ArrayList<>(1);
			curIds.add(curId);
			Long orgId = (Long) model.getValue("org_id");
			Long bookTypeId = (Long) model.getValue("booktype_id");
			setBankFilter(e, curIds, basedataId, orgId, bookTypeId);
		}
	}
	
	//模板凭证的过滤
	private void addTemplateVoucherBankFilter(BeforeF7SelectEvent e, IDataModel model, String basedataId, String entityId,int rowIndex) {

		if (basedataId.equals("bd_accountbanks") || basedataId.equals("am_accountbank") || basedataId.equals("cas_accountcash")) {// 银行账号
			// The currency comes from the given template row, while the org and the book type in
			// bookstype_id come from the header.
			Long curId = (Long) model.getValue("currency_id", rowIndex);
			List<Long> curIds = new ArrayList<>(1);
			curIds.add(curId);
			Long orgId = (Long) model.getValue("org_id");
			Long bookTypeId = (Long) model.getValue("bookstype_id");
			setBankFilter(e, curIds, basedataId, orgId, bookTypeId);
		}
	}

	/**
	 * Reads the page's own show parameters through SessionManager, so the model must be a
	 * FormDataModel. The custom params voucherid, org and booktype must be present; acctid is
	 * optional.
	 */
	private void setDesignateFilterWithCur(BeforeF7SelectEvent e, IDataModel model, String basedataId, String entityId) {
		if (basedataId.equals("bd_accountbanks") || basedataId.equals("am_accountbank") || basedataId.equals("cas_accountcash")) {// 银行账号
			List<QFilter> qFilterList = new ArrayList<>(2);
			IFormView view = SessionManager.getCurrent().getView(((FormDataModel) model).getPageId());
			FormShowParameter parameter = view.getFormShowParameter(); 
			JSONArray voucherId = (JSONArray) parameter.getCustomParam("voucherid");

			// Every entry currency of every matching voucher is collected; repeated currencies are
			// not removed.
			qFilterList.add(new QFilter("id", "in", voucherId));
			String acctid = (String) parameter.getCustomParam("acctid");
			if (null != acctid) {
				// Adds the optional account condition when acctid is passed; the id is parsed from
				// its string form.
				qFilterList.add(new QFilter("entries.account", "in", Long.parseLong(acctid)));
			}
			DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "entries.currency", qFilterList.toArray(new QFilter[0]));
			List<Long> curIds = new ArrayList<>(10);
			for (DynamicObject voucher : vouchers) {
				DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
				for (DynamicObject entry : entries) {
					curIds.add((Long) entry.getDynamicObject("currency").getPkValue());
				}
			}
			Long orgId = Long.parseLong((String) parameter.getCustomParam("org"));
			Long bookTypeId = Long.parseLong((String) parameter.getCustomParam("booktype"));

			setBankFilter(e, curIds, basedataId, orgId, bookTypeId);
		}
	}

	/**
	 * Voucher forms take the currency from the current entries row, a fixed set of header-level
	 * forms read it from the header, and any other entity gives 0.
	 */
	private Long getCurrencyId(IDataModel model, String entityId) {
		Long curId = 0l;
		switch (entityId) {
		case "gl_voucher":
		case "gl_voucher_ajust":
			int index = model.getEntryCurrentRowIndex("entries");
			curId = (Long) model.getValue("currency_id", index);
			break;
		case "gl_initbalance":
		case "gl_initacccurrent":
		case "gl_reciprocal_initlist":
		case "gl_initcashflowassgrp":
			curId = (Long) model.getValue("currency_id");
			break;
		}
		return curId;
	}

	/**
	 * The isleaf = 1 restriction is added only when the dimension is marked detail; otherwise all
	 * nodes stay selectable.
	 */
	private void setTreeBasedataFilter(BeforeF7SelectEvent e, boolean isLeaf) {
		if (isLeaf) {
			ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
			list.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
		}

	}

	/**
	 * For a leaf dimension, bos_org ids are limited to leaf orgs of orgFunc, or of "15" when
	 * orgFunc is null or empty; other org types use "01". Separately, bos_adminorg orgs in the
	 * default "01" view may be limited to this org and its subordinates.
	 */
	private void setOrgFilter(BeforeF7SelectEvent e, long orgId, String basedataId, boolean isLeaf, String orgFunc) {

			if (isLeaf) {

				if (basedataId.equals("bos_org")) {
				String func = orgFunc != null && !"".equals(orgFunc) ? orgFunc : "15";
				List<Long> ids = getLeafOrgId(func);
				ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
				list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
				} else {
				List<Long> ids = getLeafOrgId("01");
				ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
				list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
			}
			}
			// 4.基础资料为组织，且此组织开启了参数“仅带出当前组织和子组织数据”
			// 则过滤其维度为本组织或子组织的组织
			if ((basedataId.equals("bos_adminorg")) && (isAdminOrg(orgId))) {
				// The parameter is keyed by fixed identifiers plus the current org id.
				AppParam param = new AppParam("83bfebc8000017ac", "10", orgId, 0l);
				Object result = SystemParamServiceHelper.loadAppParameterFromCache(param, "currorg");
				if (null == result) {
					// The message is logged only when no value was found, so it always prints
					// null.
					this.log.info("###获取控制组织参数：" + result);
				}
				// A missing currorg parameter is treated as true, so the subordinate filter is
				// applied.
				boolean isCurrAndSub = null == result ? true : ((Boolean) result).booleanValue();
				if (isCurrAndSub) {
					List<Long> orgs = OrgServiceHelper.getOrgAllSubIds(orgId, "01", true);
					((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
							.add(new QFilter("id", "in", orgs));
				}
			}
		}

	/**
	 * Takes the text after the first "__", so "$$mcfassgrp__f0003" gives "f0003". It returns
	 * isdetail of the first assistentry row whose assistant type has that flexfield, or false when
	 * none matches; each row loads its assistant type from the cache.
	 */
	private boolean isCFSetLeaf(DynamicObject basedata, String assgrpname) {
		DynamicObjectCollection checkitementry = basedata.getDynamicObjectCollection("assistentry");
		String flexField = assgrpname.split("__")[1];
		for (DynamicObject obj : checkitementry) {
			long asstId = obj.getLong("asstypeid_id");
			DynamicObject asst = BusinessDataServiceHelper.loadSingleFromCache(asstId,
					EntityMetadataCache.getDataEntityType("bd_asstacttype"));
			if (flexField.equals(asst.getString("flexfield"))) {
				return obj.getBoolean("isdetail");
			}
		}
		return false;
	}
	
	/**
	 * Same lookup as isCFSetLeaf, but over the account's checkitementry rows and their
	 * asstactitem_id.
	 */
	private boolean isAcctSetLeaf(DynamicObject basedata, String assgrpname) {

		DynamicObjectCollection checkitementry = basedata.getDynamicObjectCollection("checkitementry");
		String flexField = assgrpname.split("__")[1];
		for (DynamicObject obj : checkitementry) {
			long asstId = obj.getLong("asstactitem_id");
			DynamicObject asst = BusinessDataServiceHelper.loadSingleFromCache(asstId,
					EntityMetadataCache.getDataEntityType("bd_asstacttype"));
			if (flexField.equals(asst.getString("flexfield"))) {
				return obj.getBoolean("isdetail");
			}
		}
		return false;
	}

	/**
	 * True only if the org sits in the default org view with tree type "01".
	 */
	private boolean isAdminOrg(long orgId) {
		QFilter filterOrgId = new QFilter("org.id", "=", Long.valueOf(orgId));
		QFilter filterTreeType = new QFilter("view.treetype", "=", "01");
		QFilter filterDefault = new QFilter("view.isdefault", "=", "1");
		QFilter[] filters = { filterOrgId, filterTreeType, filterDefault };
		return QueryServiceHelper.exists("bos_org_structure", filters);
	}
	
	/**
	 * Collects the org ids of leaf nodes in the default view of the given tree type; the DataSet
	 * is closed by try-with-resources.
	 */
	private List<Long> getLeafOrgId(String orgViewType) {
		List<Long> ids = new ArrayList<>();   
		QFilter fviewType = new QFilter("view.treetype", "=", orgViewType);// 组织视图类型
		QFilter fisleaf = new QFilter("isleaf", "=", "1");// 组织为明细。
		QFilter filterDefault = new QFilter("view.isdefault", "=", "1");	// 组织视图为默认组织视图。
		// 查询组织结构实体的组织
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryLeftOrg", "bos_org_structure", "org", 
				new QFilter[] { fviewType, fisleaf, filterDefault }, null)) {
			for (Row r : ds) {
				ids.add(r.getLong("org"));
			}
		}
		return ids;
	}
	
	@Override
	public void createFlexControlMetas(FlexControlMetaEvent e) { 
		/*
		 * 明细科目对辅助核算的要求：
		 * 1. 显示/隐藏
		 */ 
		super.createFlexControlMetas(e);
     // The entity id of the flex control's view picks the branch; other entities keep the base
     // metadata.
     FlexEdit source = (FlexEdit) e.getSource();
		IFormView formView = source.getView();
		String entityId = formView.getEntityId();
		
		switch(entityId){
		case "gl_reciprocal_initlist":
		case "gl_initacccurrent":
			// Both forms use the header account: check items with enaccheck false are hidden, then
			// required flags are applied.
			Long accountId = (Long)formView.getModel().getValue("account_id");
			DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(
					accountId, 
					"bd_accountview");
			if (account == null) {
				break;
			}
			
			String key = source.getFieldKey();
			// 显示/隐藏 处理
			List<String> accheckFlexField = new ArrayList<String>();
			DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
			for(DynamicObject assistRow : assistEntry) {
				Boolean enaccheck = assistRow.getBoolean("enaccheck");
				String flexField = assistRow.getString("asstactitem.flexfield");
				// The full sub-field name joins the control key and the flexfield, for example
				// "assgrp" and "f0001" give "$$assgrp__f0001".
				flexField = "$$" + key + "__" + flexField;
				if (!enaccheck) {
					accheckFlexField.add(flexField);
				}
			}
			// 需要隐藏
			e.setVisable(false, accheckFlexField);
			
			// groupingBy creates only the keys that occur, so each key is checked; not-required
			// names are set before required ones.
			Map<Boolean, List<String>> mustInputType = getMustInput_Acct(accountId, key);
			if (mustInputType.containsKey(Boolean.FALSE)) {
				e.setMustImput(false, mustInputType.get(Boolean.FALSE));
			}
			// 设置必录
			if (mustInputType.containsKey(Boolean.TRUE)) {
				e.setMustImput(true, mustInputType.get(Boolean.TRUE));
			}
			break;
		case "gl_initbalance":
		case "gl_voucher":
		case "gl_voucher_ajust":
			// mcfassgrp uses the header main cash-flow item, while assgrp uses the account on the
			// current entries row; a zero id leaves the control unchanged.
			key = source.getFieldKey();
			if("mcfassgrp".equals(key)) {
				long maincfId = (long)formView.getModel().getValue("maincf_id");
				if(maincfId == 0) {
					break;
				}
				Map<Boolean, List<String>> mustInput = getMustInput_Maincf(maincfId, key);
				if (mustInput.containsKey(Boolean.FALSE)) {
					e.setMustImput(false, mustInput.get(Boolean.FALSE));
				}
				if (mustInput.containsKey(Boolean.TRUE)) {
					e.setMustImput(true, mustInput.get(Boolean.TRUE));
				}
			}else if("assgrp".equals(key)){
				int entryCurrentRowIndex = formView.getModel().getEntryCurrentRowIndex("entries");
				Long current = (Long)formView.getModel().getValue("account_id",entryCurrentRowIndex);
				if(current == 0L) {
					break;
				}
				Map<Boolean, List<String>> mustInput = getMustInput_Acct(current, key);
				if (mustInput.containsKey(Boolean.FALSE)) {
					e.setMustImput(false, mustInput.get(Boolean.FALSE));
				}
				if (mustInput.containsKey(Boolean.TRUE)) {
					e.setMustImput(true, mustInput.get(Boolean.TRUE));
				}
			}
			
			break;
		case "gl_voucher_cashflowedit": 
			key = source.getFieldKey();
			// Only the maincfassgrp control is handled, using the maincfitem_id field.
			if("maincfassgrp".equals(key)) {
				long maincfId = (long)formView.getModel().getValue("maincfitem_id");
				if(maincfId == 0) {
					break;
				}
				Map<Boolean, List<String>> mustInput = getMustInput_Maincf(maincfId, key);
				if (mustInput.containsKey(Boolean.FALSE)) {
					e.setMustImput(false, mustInput.get(Boolean.FALSE));
				}
				if (mustInput.containsKey(Boolean.TRUE)) {
					e.setMustImput(true, mustInput.get(Boolean.TRUE));
				}
			}
			
			break;
			
		case "gl_accdesignate_assgrp":
			key = source.getFieldKey();
			// The designate form's main cash-flow item is read from the header and passed on
			// without a zero check.
			long designateMaincfId = (long) formView.getModel().getValue("maincf_id");
			Map<Boolean, List<String>> designateMustInput = getMustInput_Maincf(designateMaincfId, key);
			if (designateMustInput.containsKey(Boolean.FALSE)) {
				e.setMustImput(false, designateMustInput.get(Boolean.FALSE));
			}
			if (designateMustInput.containsKey(Boolean.TRUE)) {
				e.setMustImput(true, designateMustInput.get(Boolean.TRUE));
			}
			break;
		case "gl_initcashflowassgrp":
			// The cfitem_id field supplies the cash-flow item id for the shared required-field
			// helper.
			setMustImput(e, "cfitem_id");
			break;
			
		}
	}


	/**
	 * Reads the cash-flow item id from the given model field and applies its required and optional
	 * sub-field lists to this control.
	 */
	private void setMustImput(FlexControlMetaEvent e,String keyAssgrp) {
			FlexEdit source = (FlexEdit) e.getSource();
			String key = source.getFieldKey();
			IFormView formView = source.getView();
			long maincfId = (long) formView.getModel().getValue(keyAssgrp);
			Map<Boolean, List<String>> mustInput = getMustInput_Maincf(maincfId, key);
			if (mustInput.containsKey(Boolean.FALSE)) {
				e.setMustImput(false, mustInput.get(Boolean.FALSE));
			}
			if (mustInput.containsKey(Boolean.TRUE)) {
				e.setMustImput(true, mustInput.get(Boolean.TRUE));
			}
	}
	
	/**
	 * Groups the cash-flow item's assistant rows by isrequire into sub-field names. For example,
	 * rows (f1, true) and (f2, false) with key "mcfassgrp" give {true: [$$mcfassgrp__f1], false:
	 * [$$mcfassgrp__f2]}.
	 */
	private Map<Boolean, List<String>> getMustInput_Maincf(long maincfId, String flexkey) {
		DynamicObject maincf = BusinessDataServiceHelper.loadSingleFromCache(
				Long.valueOf(maincfId), 
				"gl_cashflowitem");
		DynamicObjectCollection assistEntry = maincf.getDynamicObjectCollection("assistentry");
		return assistEntry.stream().collect(Collectors.groupingBy(
				x -> x.getBoolean("isrequire"),
				Collectors.mapping(x -> "$$" + flexkey + "__" + x.getString("asstypeid.flexfield"), Collectors.toList())));
	}
	
	/**
	 * Same grouping over the account's checkitementry rows; an account not found gives an empty
	 * map, so callers change nothing.
	 */
	private Map<Boolean, List<String>> getMustInput_Acct(long acctId, String flexkey) {
		DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(
				Long.valueOf(acctId), 
				"bd_accountview");
		// 会计科目可以是录入的，为空则不处理
		if (account == null) { 
			return Collections.emptyMap(); 
		}
		
		DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
		return assistEntry.stream().collect(Collectors.groupingBy(
				x -> x.getBoolean("isrequire"),
				Collectors.mapping(x -> "$$" + flexkey + "__" + x.getString("asstactitem.flexfield"), Collectors.toList())));
	}
	
	/**
	 * For voucher forms, marks on each entries row the assgrp sub-fields that the row's account
	 * requires. The row counter advances for every entry, with or without assist, so indexes match
	 * the collection.
	 */
	public void afterGridBindData(GridFlexBindDataEvent e) {
		EntryGrid eg = (EntryGrid) e.getSource();
		String formId = eg.getView().getFormShowParameter().getFormId();
		switch(formId) {
		case "gl_voucher" :
		case "gl_voucher_ajust" :
			DynamicObjectCollection col = eg.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entries");

			List<String> flexField = null;
			int row = 0;
			// The id to flexfield map is loaded once per bind, not once per row.
			Map<Long, String> map = resovleFlex();
			for (DynamicObject obj : col) {
				DynamicObject acct = obj.getDynamicObject("account");
				if (acct != null && acct.getBoolean("isassist")) {
					flexField = new ArrayList<>(8);
					DynamicObjectCollection assCol = acct.getDynamicObjectCollection("checkitementry");
					for(DynamicObject ass : assCol) {
						if(ass.getBoolean("isrequire")) {
							String field = map.get(ass.getLong("asstactitem_id"));
							// Assistant types missing from the map are skipped.
							if(field != null) {
								flexField.add("$$assgrp__" + field);
							}
						}
					}
					e.setFlexMustInput(true, flexField, row++);
				} else {
					row++;
				}

			}
			break;
		}
	}
	
	/**
	 * Queries every bd_asstacttype row without a filter and maps its id to its flexfield.
	 */
	private Map<Long,String> resovleFlex(){
		Map<Long,String> map = new HashMap<>(20);
		DynamicObjectCollection col = QueryServiceHelper.query("bd_asstacttype", "id,flexfield", null);
		for(DynamicObject obj : col) {
			map.put(obj.getLong("id"), obj.getString("flexfield"));
		}
		return map;
	}


}
