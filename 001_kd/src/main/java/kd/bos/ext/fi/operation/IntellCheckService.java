/*
 * Runs the period-end reconciliation between a business app's book and the general ledger, and
 * records the outcome as a row in a cached close-check item. executeOperate resolves the book and
 * org from the first submitted object. It then derives the period before the reached one and the
 * ledger's current period, and returns without a check when either is 0. check calls the remote
 * reconciliation service, appends a success or failure row, and marks the operation result failed
 * on error; the updated check item is then serialized back to the app cache under the same key.
 */
package kd.bos.ext.fi.operation;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 智能结账校验
 */
public class IntellCheckService {

    private static final Log logger = LogFactory.getLog(IntellCheckService.class);
    /**
     * Error codes carried by the service's exception: FAIL adds a row that links to the
     * reconciliation result form, and ERROR adds a row with the exception message.
     */
    private static final String FAIL = "2";
    private static final String ERROR = "7";
    //固定业务账簿的配置信息
    public static Map<String, String> appConfig = new HashMap<>();

    /**
     * Shared cache of the gl app; the key is built from the closeCacheKey option and must already
     * hold a serialized bd_closecheckitem for executeOperate to read.
     */
    private static IAppCache cache = AppCache.get("gl");

    static {
    	// Maps an app number to the gl_accountbook field that lists that app's books; apps not
    	// listed are matched through the ledger's main book instead.
    	appConfig.put("fa", "assetbook");
    	appConfig.put("cal", "costaccount");
    	appConfig.put("ar", "policybook");
    }

    /**
     * Expects a non-empty array whose first object has an org reference.
     */
    protected static void executeOperate(final DynamicObject[] objs, final OperateOption options, final OperationResult operationResult ) {

       String appNumber =  options.getVariableValue("bizapp","");
       String cacheKey = "periodClose_"+options.getVariableValue("closeCacheKey");
	     logger.info("con_check_appNumber:"+appNumber);
	   //只要是子账簿才调用
       if(StringUtils.isNotEmpty(appNumber) && !"gl".equalsIgnoreCase(appNumber)){
	       logger.info("con_check_begin");
    	   DynamicObject bizBook = objs[0];
    	   Long acctOrg = (Long) bizBook.getDynamicObject("org").getPkValue();
    	   Map<String, Object> param = new HashMap<String, Object>(5);

    	   // The booktype option names the field holding the book type; when it is empty no type
    	   // filter is built and only the org narrows the query.
    	   String booktypeField = options.getVariableValue("booktype", "");
    	   QFilter typeFilter = null;
    	   if(StringUtils.isNotEmpty(booktypeField)){
	    	   Long typeId = bizBook.getLong(booktypeField);
	    	   typeFilter = new QFilter(booktypeField, "=", typeId);
	       }
    	   QFilter orgFilter = new QFilter("org", "=", acctOrg);
    	   String bizBookEntity = bizBook.getDataEntityType().getName();
    	   // For ar the books are looked up in ar_policy rather than in the submitted entity.
    	   if("ar".equalsIgnoreCase(appNumber)){
    		   bizBookEntity = "ar_policy";
    	   }
    	   //按组织和账簿类型重新查询账簿id
    	   bizBook = QueryServiceHelper.queryOne(bizBookEntity, "id",new QFilter[]{typeFilter, orgFilter});
    	   Long bizBookId = bizBook == null ? null : bizBook.getLong("id");

	       // ap and cas use 0, so getPeriodId falls back to the org's main gl book.
	       if ("ap".equalsIgnoreCase(appNumber) || "cas".equalsIgnoreCase(appNumber)) {
		        bizBookId = 0L;
	       }

    	   // The reconciliation runs for the period before the one being reached.
    	   Long currperiod = getPrePeriod(Long.parseLong(options.getVariableValue("reachperiod", "0")));
    	   Long periodId = getPeriodId(appNumber,bizBookId,acctOrg);
    	   // A 0 from either lookup means there is no period to compare, so the check is skipped
    	   // and no row is added.
    	   if(periodId.equals(0L) || currperiod.equals(0L)){
        	   //没有对应的currperiod,通过
		       logger.info("con_check_no_period");
        	   return ;
           }

           param.put("periodId", currperiod);
    	   param.put("appNumber", appNumber);
    	   param.put("bizBookId", bizBookId);
    	   param.put("orgId", acctOrg);
    	   param.put("init", false);

    	   // The cached check item is read, check appends its row to entryentity, and the whole
    	   // item is written back under the same key.
    	   String s = cache.get(cacheKey,String.class);
    	   DynamicObject sd = (DynamicObject) DataEntitySerializer.deSerializerFromString(s,EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
    	   sd.getDynamicObjectCollection("entryentity");
    	   check(operationResult,param,sd.getDynamicObjectCollection("entryentity"));
    	   cache.put(cacheKey,DataEntitySerializer.serializerToString(sd));
       }

	}

    // 获取当前期间的前一期间，获取期间集合中的当前期间前一期间即可（若没有返回0）
	private static Long getPrePeriod(Long reachperiod) {
		// For example, reachperiod 205 with same-type periods 203 (normal) and 204 (adjustment)
		// yields 203, the highest smaller id that is not an adjustment period; if none is found
		// the result is 0.
		if (reachperiod == null) {
			return 0L;
		}

		// 根据当前期间获取期间类型id，并根据期间类型id、期间开始，找到一个期间。
		String entityName = "bd_period";
		String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(reachperiod, entityName);
		Object periodtypeid = currPeriod.get("periodtype_id");
		QFilter filterDate = new QFilter("id", "<", reachperiod);
		QFilter isAdjust = new QFilter("isadjustperiod", "=", false);// 调整期
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		DynamicObjectCollection perPeriods = QueryServiceHelper.query(entityName, selector,
				new QFilter[] { filterDate, filterType, isAdjust }, "id desc", 1);
		if (perPeriods == null || perPeriods.size() == 0) {
			return 0L;
		}
		return perPeriods.get(0).getLong("id");
	}

    /**
     * 获取当前期间
     * @param appNumber 业务应用编码
     * @param acctOrgId 核算组织id
     * @return 当前期间
     */
    private static Long getPeriodId(String appNumber, Long bizBookId, Long acctOrgId) {
    	//核算组织的所有总账账簿的启用的
    	QFilter orgFilter = new QFilter("org", "=", acctOrgId);
    	QFilter enableFilter = new QFilter("enable", "=", '1');
    	//启用的总账账簿
  	    DynamicObject[] acctBooks = null;

  	    //存在对应关系则要根据业务账簿来查
  	    if (appConfig.get(appNumber) != null) {
  	        // Only the org, current period and the app's book field are loaded; each entry of that
  	        // multi-value field carries the business book id in fbasedataid_id.
  	        String acctorgSelectFields = "org.id,curperiod.id," + appConfig.get(appNumber) + ".id";
  	        acctBooks = BusinessDataServiceHelper.load("gl_accountbook",acctorgSelectFields,new QFilter[] { orgFilter, enableFilter });

  	        for (DynamicObject acctBook : acctBooks) {
  	            DynamicObjectCollection bizBooks = (DynamicObjectCollection) acctBook.get(appConfig.get(appNumber));
  	            //可能会有账簿配置为空的
  	            if (bizBooks != null && bizBooks.size() != 0) {
  	                for (DynamicObject eachBook : bizBooks) {
  	                    // The first enabled gl book that lists the business book supplies the
  	                    // current period; no match or a null bizBookId gives 0.
  	                    if (bizBookId != null && bizBookId == eachBook.getLong("fbasedataid_id")) {
  	                        return acctBook.getLong("curperiod_id");
  	                    }
  	                }
  	            }
  	        }

  	        return 0L;
  	    } else {
  	        //若bizBookId为空则查主账簿
  	        QFilter booksTypeFilter = null;
  	        // Without a business book id the query is limited to main books; otherwise any enabled
  	        // book of the org may answer, and the first loaded one is used.
  	        if (bizBookId == null || bizBookId == 0) {
  	          booksTypeFilter = new QFilter("bookstype.accounttype", "=", '1');
  	        }
  	        String acctorgSelectFields = "org.id,curperiod.id";
  	        acctBooks = BusinessDataServiceHelper.load("gl_accountbook",acctorgSelectFields,new QFilter[] { orgFilter, enableFilter,booksTypeFilter });
  	        return acctBooks.length > 0 ? acctBooks[0].getLong("curperiod_id") : 0L;
  	    }
  }

    private static void check(OperationResult operationResult,Map param,DynamicObjectCollection entitys){
		String errorMsg = null;
		String result = null;
		String errorCode = null;
		String icon = "/icons/pc/entrance/zz_pztx_48_48.png";
		try{
			logger.info("con_check_mservice,param:"+ JSONObject.toJSONString(param));
			// Success is a normal return; failures arrive as KDBizException, whose first argument
			// holds the result data used as the form query.
			result = (String)DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute", new Object[]{JSONObject.toJSONString(param)});
		}catch(KDBizException e){
			errorMsg = e.getMessage();
			errorCode = e.getErrorCode().getCode();
			if(e.getArgs().length>0){
				result = e.getArgs()[0].toString();
			}
		}
		logger.info("con_check_result:"+errorMsg);
		if(errorMsg!=null){
			logger.info("con_check_result:error");
			if(FAIL.equals(errorCode)){
				setCheckInfo(entitys, ResManager.loadKDString("本期与总账对账不平","ClosePeriodOp_28","bos-ext-fi"), "0", result, "frm_reconciliation_rst_fst", null, icon);
			}else if(ERROR.equals(errorCode)){
				setCheckInfo(entitys, ResManager.loadKDString("本期与总账对账不平","ClosePeriodOp_28","bos-ext-fi"), "0", result, null, errorMsg, icon);
			}
			// Any service error fails the operation, but codes other than FAIL and ERROR add no
			// row.
			operationResult.setSuccess(false);
			return;
		}
		logger.info("con_check_result:success");
		// Success adds a row with state 1; failure rows use 0.
		setSuccessInfo(entitys, ResManager.loadKDString("期末对账检查","ClosePeriodOp_29","bos-ext-fi"), "1", icon);
    }

    /**
     * Builds the row through setSuccessInfo and then sets the drill-down fields; menuid receives
     * the icon path passed by check.
     */
    private static DynamicObject setCheckInfo(DynamicObjectCollection entitys, String checkitem, String checkstate, String formquery, String formnumber, String message, String menuid){
		DynamicObject entity = setSuccessInfo(entitys, checkitem, checkstate, menuid);
		entity.set("formquery", formquery);
		entity.set("formnumber", formnumber);
		entity.set("message", message);
		return entity;
	}

	private static DynamicObject setSuccessInfo(DynamicObjectCollection entitys, String checkitem, String checkstate, String menuid){
	 	// Each call appends a new row of the entry's type, so repeated checks against the same
	 	// cached item accumulate rows.
	 	DynamicObject entity = new DynamicObject(entitys.getDynamicObjectType());
		entity.set("checkitem", checkitem);
		entity.set("checkstate", checkstate);
		entity.set("menuid", menuid);
		entitys.add(entity);
		return entity;
	}
    }
