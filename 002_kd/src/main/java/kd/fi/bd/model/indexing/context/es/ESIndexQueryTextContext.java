/*
 * Holds the state of one ES full-text query: index and target entity, a mapping from QFilter
 * property names to ES field names and types, the ES filters and filter texts collected so far,
 * selected and sort props, and two page-info slots. Mappings must be registered before
 * addESFilters(Collection), because the conversion reads them. getSingleESQueryFilter then ANDs
 * the collected filters into one filter. reset clears filters, texts, mappings and selected props
 * for reuse, but keeps sort props, index, target, validator and result extractor.
 */
package kd.fi.bd.model.indexing.context.es;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FTValue;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.es.ElasticSearchHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.IExIndexQueryResult;
import kd.fi.bd.model.indexing.context.QueryPageInfo;
import kd.fi.bd.util.data.IDataValueUtil;

/**
 * 基于ES的全文索引查询上下文
 */
public class ESIndexQueryTextContext<E, T extends IExIndexQueryResult> implements Serializable {
	
	/** 默认接口查询使用的ES索引  **/
	private String indexName;
	
	/**
	 * Set once in the constructor from the target entity's route key; setEsQueryTarget does not
	 * recompute it.
	 */
	private DBRoute validateDBRoute;
	
	/** 查询对应查询的实体标识  **/
	private String esQueryTarget;
	/** 需要继续查询数据填充的属性 **/
	private List<String> esSelectedProps;
	
	/**
	 * Stays null until the first addSortProp call.
	 */
	private List<String> esSortProps;
	
	/** 查询过滤条件QFilter对应的ES字段名称,以及他们的数据类型 **/
	private Map<String, PairTuple<String,FTDataType>> qFilterToEsFilterMapping;
	/** 根据原始查询条件，构建ES的查询过滤器 **/
	private List<FTFilter> esQueryFilters;
	/** 根据原始查询条件，构建ES的查询过滤字符串 **/
	private Set<String> filterTexts;
	
	/** 最终的查询结果信息 */
	public final static int FINAL_QUERY_INFO = 0;
	/** ES返回的查询文档信息 */
	public final static int ES_QUERY_INFO = 1;
	/**
	 * Indexed by FINAL_QUERY_INFO (0) and ES_QUERY_INFO (1); the constructor sizes it to 2.
	 */
	private QueryPageInfo[] queryInfos;
	
	private BiFunction<ESIndexQueryTextContext,List<E>,T> esQueryResultValidator;
	private T externalIndexQueryResult;
	private List<QFilter> originalFilters;
	private Function<List<FTRowData>,List<E>> esResultExtrator;
	private ESTextMatchModeEnum textMatchMode;
	private int pageSize;
	/**
	 * Defaults to true.
	 */
	private boolean testESQueryExceedLimit = true;
	public ESIndexQueryTextContext(String indexName,String esQueryTarget,int pageSize,
			ESTextMatchModeEnum textMatchMode,
            T externalIndexQueryResult) {
		
		this.pageSize = pageSize;
		// Each slot gets its own QueryPageInfo built with the same page size.
		this.queryInfos = new QueryPageInfo[2];
		
		for(int i = 0; i < queryInfos.length; i++) {
			queryInfos[i] = new QueryPageInfo(pageSize);
		}
		this.indexName = indexName;
		this.esQueryTarget = esQueryTarget;
		this.textMatchMode = textMatchMode;
		// Looks up the target entity's metadata here, so esQueryTarget must name an entity known
		// to EntityMetadataCache.
		this.validateDBRoute = DBRoute.of(EntityMetadataCache.getDataEntityType(esQueryTarget).getDBRouteKey());
		this.esSelectedProps = new LinkedList<>();
		this.esQueryFilters = new LinkedList<>();
		// Insertion order is kept and a repeated filter text is stored once.
		this.filterTexts = new LinkedHashSet<>(1);
		this.qFilterToEsFilterMapping = new HashMap<String,PairTuple<String,FTDataType>>(2);
		this.externalIndexQueryResult = externalIndexQueryResult;
	}
	/** 
	 * 用于重设查询上下文
	*/
	public ESIndexQueryTextContext reset(int pageSize) {
		// Only the page infos take the new page size; the pageSize field keeps its old value.
		for(QueryPageInfo queryPageInfo : queryInfos) {
			queryPageInfo.reset(pageSize);
		}
		this.esQueryFilters.clear();
		this.filterTexts.clear();
		this.qFilterToEsFilterMapping.clear();
		this.esSelectedProps.clear();
		return this;
	}
	
	public ESIndexQueryTextContext addQFilterToESFilterMapping(String qfilterPropName,String esFitlerPropName, FTDataType esPropType) {
		this.qFilterToEsFilterMapping.put(qfilterPropName, new PairTuple<String,FTDataType>(esFitlerPropName, esPropType));
		return this;
	}
	
	public ESIndexQueryTextContext addQFilterToESFilterMapping(String qfilterPropName, FTDataType esPropType) {
		// Uses the same name for the QFilter property and the ES field, for example "number" maps
		// to ES field "number".
		return this.addQFilterToESFilterMapping(qfilterPropName, qfilterPropName, esPropType);
	}
	
	/**
	 * 	除了肯定无法在ES查询中表达的纯粹过滤用的QFilter，把所有可以ES表达的QFilter转换为ES的查询Filter
	 */
	public List<FTFilter> addESFilters(Collection<QFilter> srcFilter) {
		// The converted filters are both stored and returned, so the caller can see what this
		// batch produced.
		List<FTFilter> esFilters = ElasticSearchHelper.convertQFilterToESFilter(textMatchMode,qFilterToEsFilterMapping,srcFilter);
		this.esQueryFilters.addAll(esFilters);
		return esFilters;
	}
	
	public List<FTFilter> addESFilters(QFilter... srcFilter) {
		if(srcFilter != null && srcFilter.length > 0) {
			return this.addESFilters(Arrays.asList(srcFilter));
		}
		// Null or empty input adds nothing and returns the shared immutable empty list, which
		// callers must not modify.
		return Collections.EMPTY_LIST;
	}
	
	public FTFilter addESFilter(String property, FTCompare cp, FTDataType dataType, Object... values) {
		FTFilter esFilter = new FTFilter(property, cp, FTValue.normal(dataType, values));
		this.esQueryFilters.add(esFilter);
		return esFilter;
	}
	
	public ESIndexQueryTextContext addESFilter(FTFilter esFilter) {
		this.esQueryFilters.add(esFilter);
		return this;
	}
	
	public ESIndexQueryTextContext addESFilterText(String filterText) {
		this.filterTexts.add(filterText);
		return this;
	}
	
	
	
	/**
	 * queryInfoType must be FINAL_QUERY_INFO or ES_QUERY_INFO; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public QueryPageInfo getQueryPageInof(int queryInfoType) {
		return queryInfos[queryInfoType];
	}
	
	public FTFilter getSingleESQueryFilter() {
		
		FTFilter finalEsQueryFilter = null;
		// The first filter is copied rather than reused, and each later filter is joined to that
		// copy with and; filters A, B, C give copy(A) and B and C. With no filters the result is
		// null.
		for(FTFilter f : this.esQueryFilters) {
			if(finalEsQueryFilter == null) {
				finalEsQueryFilter = new FTFilter(f.getProperty(),f.getCp(),f.getValue());
			}else {
				finalEsQueryFilter.and(f);
			}
		}
		return finalEsQueryFilter;
		
	}
	
	/**
	 * Returns false and adds nothing for null or empty input.
	 */
	public boolean addESSelectedProps(String... esProps) {
		if(esProps != null && esProps.length > 0)  {
			this.esSelectedProps.addAll(Arrays.asList(esProps));
			return true;
		}
		return false;
	}
	
	public String buildESSelectString() {
		
		// Joins the selected props with a comma separator through IDataValueUtil.iteratorToString.
		return IDataValueUtil.iteratorToString(esSelectedProps.iterator(), ",", null, true);
	}
	
	
	public String[] getESSortProps() {
		// Builds a new array on each call and returns null instead of an empty array when no sort
		// prop is set.
		return this.esSortProps != null && !this.esSortProps.isEmpty() ? this.esSortProps.toArray(new String[0]): null;
	}
	
	public ESIndexQueryTextContext<E,T> addSortProp(String... sortProps) {
		if (sortProps != null && sortProps.length > 0) {
			if (this.esSortProps == null) {
				this.esSortProps = new LinkedList<>();
			}
			this.esSortProps.addAll(Arrays.asList(sortProps));
		}
		return this;
	}
	
	
	public List<String> getEsSelectedProps() {
		return esSelectedProps;
	}
	public ESIndexQueryTextContext<E, T> setEsSelectedProps(List<String> esSelectedProps) {
		// The given list replaces the default one, and later addESSelectedProps calls call addAll
		// on it, so it must accept additions.
		this.esSelectedProps = esSelectedProps;
		return this;
	}
	

	public String getIndexName() {
		return indexName;
	}

	public ESIndexQueryTextContext setIndexName(String indexName) {
		this.indexName = indexName;
		return this;
	}

	public String getEsQueryTarget() {
		return esQueryTarget;
	}

	public ESIndexQueryTextContext setEsQueryTarget(String esQueryTarget) {
		this.esQueryTarget = esQueryTarget;
		return this;
	}

	

	/**
	 * Returns the live map, so changes made by the caller affect later filter conversion.
	 */
	public Map<String, PairTuple<String, FTDataType>> getqFilterToEsFilterMapping() {
		return qFilterToEsFilterMapping;
	}

	public ESIndexQueryTextContext setqFilterToEsFilterMapping(
			Map<String, PairTuple<String, FTDataType>> qFilterToEsFilterMapping) {
		this.qFilterToEsFilterMapping = qFilterToEsFilterMapping;
		return this;
	}

	public QueryPageInfo[] getQueryInfos() {
		return queryInfos;
	}

	public void setQueryInfos(QueryPageInfo[] queryInfos) {
		this.queryInfos = queryInfos;
	}

	public BiFunction<ESIndexQueryTextContext,List<E>,T> getEsQueryResultValidator() {
		return esQueryResultValidator;
	}

	public DBRoute getValidateDBRoute() {
		return validateDBRoute;
	}
	public void setValidateDBRoute(DBRoute validateDBRoute) {
		this.validateDBRoute = validateDBRoute;
	}
	public ESIndexQueryTextContext setEsQueryResultValidator(BiFunction<ESIndexQueryTextContext,List<E>,T> esQueryResultValidator) {
		this.esQueryResultValidator = esQueryResultValidator;
		return this;
	}

	public T getExternalIndexQueryResult() {
		return externalIndexQueryResult;
	}

	public void setExternalIndexQueryResult(T externalIndexQueryResult) {
		this.externalIndexQueryResult = externalIndexQueryResult;
	}

	public Set<String> getFilterTexts() {
		return filterTexts;
	}
	public ESIndexQueryTextContext setFilterTexts(Set<String> filterTexts) {
		this.filterTexts = filterTexts;
		return this;
	}
	public List<FTFilter> getEsQueryFilters() {
		return esQueryFilters;
	}
	public void setEsQueryFilters(List<FTFilter> esQueryFilters) {
		this.esQueryFilters = esQueryFilters;
	}
	public Function<List<FTRowData>, List<E>> getEsResultExtrator() {
		return esResultExtrator;
	}
	public ESIndexQueryTextContext setEsResultExtrator(Function<List<FTRowData>, List<E>> esResultExtrator) {
		this.esResultExtrator = esResultExtrator;
		return this;
	}
	public List<QFilter> getOriginalFilters() {
		return originalFilters;
	}

	public ESIndexQueryTextContext setOriginalFilters(List<QFilter> originalFilters) {
		this.originalFilters = originalFilters;
		return this;
	}
	public ESTextMatchModeEnum getTextMatchMode() {
		return textMatchMode;
	}
	public boolean isTestESQueryExceedLimit() {
		return testESQueryExceedLimit;
	}
	public void setTestESQueryExceedLimit(boolean testESQueryExceedLimit) {
		this.testESQueryExceedLimit = testESQueryExceedLimit;
	}
	public int getPageSize() {
		return pageSize;
	}
	/**
	 * Does not resize the page infos already built.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	
}
