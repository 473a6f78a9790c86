/*
 * Sets up the GL voucher description full-text index and serves as its entry point. On first use,
 * the lazily created singleton builds index metadata with an id key and org, period and regtext
 * values. It registers that metadata with ESIndexRecordSyncHelper and keeps the returned sequence
 * number, which CDCServiceGLIntegrator passes to its tasks. Callers feed rows into the sync pipe
 * through that registration and start init or processing group tasks on the FI thread service.
 * They also run paged searches whose rows are streamed to a consumer, with filters built from the
 * cached QFilter-to-ES field mapping.
 */
package kd.fi.bd.indexing.integrator;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.cdc.RegTextDBServiceHelper;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.indexing.es.ESIndexQueryHelper;
import kd.fi.bd.indexing.es.ESIndexRecordSyncHelper;
import kd.fi.bd.indexing.es.ElasticSearchHelper;
import kd.fi.bd.indexing.es.FullTextSearchIndexMeta;
import kd.fi.bd.indexing.tasks.GLVoucherTextProcessGroupTask;
import kd.fi.bd.indexing.tasks.InitGLVoucherTextGroupTask;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.context.es.ESIndexQueryTextContext;
import kd.fi.bd.model.indexing.es.ESIndexSyncDataBlock;
import kd.fi.bd.model.indexing.es.ESVouDescIndexQueryResult;
import kd.fi.bd.tasks.common.AbstractBaseWorkTask;
import kd.fi.bd.threads.FIConfigurableThreadService;
import kd.fi.bd.threads.ThreadCategoryEnum;

public class ESTextIndexGLIntegrator {

    private static final Log logger = LogFactory.getLog(ESTextIndexGLIntegrator.class);
    
    /**
     * Used both as the target index name and as the entity name given to the default index
     * metadata.
     */
    public static final String ES_Index_gl_voucherentry_description = "bd_regtextinfo";

    private static class SingletonHolder {
        /**
         * Created on the first `getInstance` call, which also triggers index registration.
         */
        private static ESTextIndexGLIntegrator instance = new ESTextIndexGLIntegrator();
    }

    public static ESTextIndexGLIntegrator getInstance() {
        return SingletonHolder.instance;
    }

    private ESIndexRecordSyncHelper helper = ESIndexRecordSyncHelper.getInstance();

    
    
    /**
     * Set once by the constructor's registration and read by
     * `getGLVoucherDefaultESTextIndex_SeqNum`.
     */
    private int _cache_GL_ESTextIndex_SeqNum;
    /**
     * Always the default index's metadata. The row-converting `addGLDescriptionDataToPipe` uses it
     * even when rows go to another registered index.
     */
    private FullTextSearchIndexMeta _cache_GL_ESTextIndex_Meta;
    /**
     * Volatile so that the mapping, built once under the lock, is seen fully built by threads that
     * read it without the lock.
     */
    private volatile Map<String,PairTuple<String,FTDataType>> _cache_QFilterToEsFilterMapping_GL_Voucher;
    
    
    protected ESTextIndexGLIntegrator() {
        this.registerGLVoucherDescriptionESIndex();
    }

    public int getGLVoucherDefaultESTextIndex_SeqNum() {
        return _cache_GL_ESTextIndex_SeqNum;
    }

    /**
     * Although declared after the constructor, this field is initialized before the constructor
     * body runs. The registration inside the constructor can therefore already use it.
     */
    private Map<String, FullTextSearchIndexMeta> _cache_ESFullTextIndex_RegText = new HashMap<>(1);
    /**
     * The field list passed to the search. Its order matches `esQueryString_Array`.
     */
    private static final String esQueryString = "id, org, period, regtext";
    /**
     * Builds and caches one metadata object per target index. Each has a LONG "id" key, LONG "org"
     * and "period" values and a STRING "regtext" value, with the ES conversion properties
     * refreshed before caching.
     */
    public FullTextSearchIndexMeta getDefaultFullTextSearchIndexMeta(String targetIndexName) {
        FullTextSearchIndexMeta indexMeta = _cache_ESFullTextIndex_RegText.get(targetIndexName);
        if (indexMeta == null) {
            synchronized (_cache_ESFullTextIndex_RegText) {
                if ((indexMeta = _cache_ESFullTextIndex_RegText.get(targetIndexName)) == null) {
                    (indexMeta = new FullTextSearchIndexMeta(targetIndexName, ES_Index_gl_voucherentry_description, "id", FTDataType.LONG))
                    .addValueProp("","org", FTDataType.LONG)
                    .addValueProp("","period", FTDataType.LONG)
                    .addValueProp("","regtext", FTDataType.STRING)
                    .refreashESConvertProps();
                    _cache_ESFullTextIndex_RegText.put(targetIndexName, indexMeta);
                }
            }
        }
        return indexMeta;
    }
    
    /**
     * Maps both the plain and qualified QFilter names onto the same ES field. For example,
     * "org.id" gives ("org", LONG), and "entries.edescription" gives ("regtext", STRING), which
     * has its wildcards trimmed when converted with like, match or ftlike.
     */
    public Map<String, PairTuple<String, FTDataType>> getGLVoucherQFilterToEsFilterMapping() {
        if(_cache_QFilterToEsFilterMapping_GL_Voucher == null)
        {
            synchronized(this)
            {
                if(_cache_QFilterToEsFilterMapping_GL_Voucher == null)
                {
                    Map<String,PairTuple<String,FTDataType>> mapping = new HashMap<>(1);
                    mapping.put("org", new PairTuple<>("org", FTDataType.LONG));
                    mapping.put("org.id", new PairTuple<>("org", FTDataType.LONG));
                    mapping.put("period", new PairTuple<>("period", FTDataType.LONG));
                    mapping.put("period.id", new PairTuple<>("period", FTDataType.LONG));
                    mapping.put("edescription", new PairTuple<>("regtext", FTDataType.STRING));
                    mapping.put("entries.edescription", new PairTuple<>("regtext", FTDataType.STRING));
                    _cache_QFilterToEsFilterMapping_GL_Voucher = mapping;
                }
            }
        }
        return _cache_QFilterToEsFilterMapping_GL_Voucher;
    }

    private void registerGLVoucherDescriptionESIndex() {
        // Stores the default metadata and its sequence number under module "fi".
        _cache_GL_ESTextIndex_SeqNum = helper.registerESTarget("fi", _cache_GL_ESTextIndex_Meta = getDefaultFullTextSearchIndexMeta(ES_Index_gl_voucherentry_description), false);
    }
    
    public int registerGLVoucherDescriptionESIndex(String moduleName, String esIndexName) {
        // Registers another index with the same layout. The result is returned, not cached, so the
        // default sequence number is unchanged.
        return helper.registerESTarget(moduleName, getDefaultFullTextSearchIndexMeta(esIndexName), false);
    }

    public ESIndexSyncDataBlock addGLDescriptionDataToPipe(Object taskGroupKey, int esIndexSeqNum, BatchValue[] values) {
        return helper.addData(taskGroupKey, esIndexSeqNum, values);
    }

    public ESIndexSyncDataBlock addGLDescriptionDataToPipe(Object taskGroupKey, int outputIndexRegNum, Collection<Object[]> dataRowsValues) {
        // The array size follows the collection size, and rows keep the collection's iteration
        // order.
        BatchValue[] values = new BatchValue[dataRowsValues.size()];
        int i = 0;
        for (Object[] row : dataRowsValues) {
            values[i++] = _cache_GL_ESTextIndex_Meta.apply(row);
        }
        return addGLDescriptionDataToPipe(taskGroupKey, outputIndexRegNum, values);
    }

    public Integer getRegisterESIndexSeqNum(String esIndexName) {
        return helper.getESIndexRegsiterSeqNum(esIndexName);
    }

    public void clearESIndexAllData(int esIndexSeqNum) {
        helper.clearESIndexAllData(esIndexSeqNum);
    }
    
    public void clearESIndexAllData(String esIndexEntityName) {
        // Resolves the sequence number by name first.
        helper.clearESIndexAllData(this.getRegisterESIndexSeqNum(esIndexEntityName));
    }
    
    /**
     * Task type 0 starts an init group task and type 1 a processing group task. Any other value
     * throws before anything runs. The task is handed to the FI_TEMP thread category, so this
     * method returns without waiting for it.
     */
    public void startGLVoucherTextProcessTask(int taskType, String groupId, int esIndexRegSeqNum, Collection<Long> orgIds, Collection<Long> periodIds) throws Exception
    {
        AbstractBaseWorkTask task;
        switch(taskType)
        {
        case 0:
            task = new InitGLVoucherTextGroupTask(groupId, esIndexRegSeqNum, orgIds, periodIds);
            break;
        case 1:
            task = new GLVoucherTextProcessGroupTask(groupId, esIndexRegSeqNum, orgIds, periodIds);
            break;
        default:
            throw new IllegalArgumentException("Not Support Task Type:" + taskType);
        }
        
        FIConfigurableThreadService.getInstance().execute(ThreadCategoryEnum.FI_TEMP, task);
    }
    
    public static ESIndexQueryTextContext buildESIndexQueryTextContext(String esIndexName, int pageSize)
    {
        // Uses the same name for both index arguments, Match text mode, and a result object
        // starting as UnCheck.
        return new ESIndexQueryTextContext<>(esIndexName, esIndexName, pageSize, ESTextMatchModeEnum.Match, new ESVouDescIndexQueryResult(RecordCheckStatus.UnCheck));
    }

    /**
     * [0].id [1].Org [2].Period [3].RegText
     */
    private static final String[] esQueryString_Array = new String[] {"id", "org", "period", "regtext"};
    
    /**
     * Results are ordered by org, then by period, both descending.
     */
    private static String[] esSortProps = new String[] {"org desc", "period desc"};
    
    /**
     * A null org or period collection adds no filter on that field, while the regtext like filter
     * and the filter text are always added. Each consumer call receives the primary key followed
     * by org, period and regtext.
     */
    public void queryESGLVoucherIndex(String esIndexName, String queryText, Collection<Long> orgIds, Collection<Long> periodIds, int pageSize, int startPage, Consumer<Object[]> resultConsumer)
    {
        FullTextQuery  fullTextQuery = ElasticSearchHelper.instance.getFullTextQuery(esIndexName);
        // Throws IllegalArgumentException when no query client is available for the index.
        if(fullTextQuery == null)
            throw new IllegalArgumentException(String.format("ES Index [%s] Not Registerd!", esIndexName));
        
        ESIndexQueryTextContext context = buildESIndexQueryTextContext(esIndexName, pageSize);

        if(orgIds != null)
            context.addESFilter(ESIndexQueryHelper.buildESInFilter("org", FTDataType.LONG, orgIds));

        if(periodIds != null)
            context.addESFilter(ESIndexQueryHelper.buildESInFilter("period", FTDataType.LONG, periodIds));
        
        context.addESFilter(ESIndexQueryHelper.buildESLikeFilter("regtext", FTDataType.STRING, queryText));

        context.addESFilterText(queryText);
        
        List<FTRowData> esQueryResult = fullTextQuery.search(esIndexName, esQueryString, context.getSingleESQueryFilter(), esSortProps, startPage, pageSize);
        
        int bufLength = esQueryString_Array.length;
        // One buffer is reused for every row, so a consumer that keeps a row must copy it before
        // the next callback.
        Object[] rowBuf = new Object[bufLength];
        for(FTRowData data : esQueryResult)
        {
            rowBuf[0] = data.getPkId();
            for(int i=1;i<bufLength;i++)
            {
                rowBuf[i] = data.get(esQueryString_Array[i]);
            }
            resultConsumer.accept(rowBuf);
        }
    }
    
    public static int deleteRegText(Collection<Long> orgIds, Collection<Long> periodIds) {
        // Delegates deletion by org and period collections to the database helper and returns its
        // result.
        return RegTextDBServiceHelper.deleteRegText(orgIds, periodIds);
    }
}
