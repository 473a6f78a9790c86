/*
 * Runs a paged full-text query against an ElasticSearch index and validates the hits into an
 * external index query result. doESSearchMain fetches pages from FullTextQuery one at a time,
 * optionally probing first whether results exceed the 2000-row cap, and hands each page to a
 * callback whose return value decides whether paging continues; an empty page triggers one final
 * callback with a null list. doESSearchAndValidate supplies that callback: it extracts each page
 * and queues it on an AsyncStreamPipe whose subscriber validates and merges blocks into the
 * context's shared result, stopping once the expected match count is reached. After closing the
 * pipe it settles the RecordCheckStatus and returns the packed result.
 */
package kd.fi.bd.indexing.es;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.model.indexing.IExIndexQueryResult;
import kd.fi.bd.model.indexing.context.QueryPageInfo;
import kd.fi.bd.model.indexing.context.es.ESIndexQueryTextContext;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.pipe.AsyncStreamPipe;
import kd.fi.bd.util.timemeter.TimeCostMeter;

public class ESIndexQueryHelper {
    private static final Log logger = LogFactory.getLog(ESIndexQueryHelper.class);
    /**
     * The 2000-row cap: doESSearchMain stops paging once the page offset reaches it, and
     * doESSearchAndValidate reports Exceed_Limit when the offset passes it.
     */
    public static int getMaxESQuerySize() {
        return ExIndexConstant.ES_Query_Max_Cnt;
    }

    public static FTFilter buildESFilter(String property, FTCompare cp, FTDataType dataType, Object value) {
        return new FTFilter(property, cp, FTValue.normal(dataType, IDataValueUtil.concatToArray(value)));
    }

    public static FTFilter buildESInFilter(String property, FTDataType dataType, Collection values) {
        return new FTFilter(property, FTCompare.IN, FTValue.normal(dataType, IDataValueUtil.concatToArray(values)));
    }

    public static FTFilter buildESLikeFilter(String property, FTDataType dataType, Object value) {
        // Unlike buildESFilter, the value is placed into a one-element array as is, without going
        // through concatToArray.
        return new FTFilter(property, FTCompare.LIKE, FTValue.normal(dataType, new Object[]{value}));
    }


    public static void doESSearchMain(ESIndexQueryTextContext esIndexQueryTextContext, BiFunction<Integer, List<FTRowData>, Boolean> esResultProcFunc) {
        String esIndexName;
        FTFilter finalEsQueryFilter;
        // Returns without searching or calling the callback when the context, index name, result
        // validator or single query filter is missing.
        if (esIndexQueryTextContext == null || StringUtils.isEmpty((esIndexName = esIndexQueryTextContext.getIndexName())) || esIndexQueryTextContext.getEsQueryResultValidator() == null || (finalEsQueryFilter = esIndexQueryTextContext.getSingleESQueryFilter()) == null)
            return;
        TimeCostMeter timeMeter = TimeCostMeter.create(true, (template, params) -> logger.info(template, params), "stage", "Total");
        String esQueryTarget = esIndexQueryTextContext.getEsQueryTarget();
        FullTextQuery fullTextQuery = ElasticSearchHelper.instance.getFullTextQuery(esIndexName);
        timeMeter.outputTimeLog("Get Full Text Query: Time Cost={}", timeMeter.getAndReset(0));


        // Slot 1 of the context's page info tracks ES paging; doESSearchAndValidate reads the same
        // slot, so both work from one page counter.
        QueryPageInfo esQueryPageInfo = esIndexQueryTextContext.getQueryPageInof(1);

        boolean continueESQuery = true;
        int maxESQueryCount = getMaxESQuerySize();
        int esQueryPageIndex;
        int esQueryPageSize = esQueryPageInfo.getDisplayPageSize();
        String[] esSortProps = esIndexQueryTextContext.getESSortProps();
        String esQueryString = esIndexQueryTextContext.buildESSelectString();
        List<FTRowData> esQueryResult;


        if (esIndexQueryTextContext.isTestESQueryExceedLimit()) {
            timeMeter.getAndReset(0);
            RecordCheckStatus checkStatus = RecordCheckStatus.Exceed_Limit;
            // Probe request: asks for page number maxESQuerySize + 1 (2001) at the display page
            // size; any rows there mean the result set is over the limit.
            esQueryResult = fullTextQuery.search(esQueryTarget, esQueryString, finalEsQueryFilter, esSortProps, (getMaxESQuerySize() + 1), esQueryPageSize);
            // Paging continues only when the probe came back null or empty; otherwise Exceed_Limit
            // is recorded and the loop below is skipped. The context's result object must already
            // exist for setRecordCheckStatus.
            if (continueESQuery = esQueryResult == null || esQueryResult.isEmpty()) {
                checkStatus = RecordCheckStatus.Within_Limit;
            }
            esIndexQueryTextContext.getExternalIndexQueryResult().setRecordCheckStatus(checkStatus);
            timeMeter.outputTimeLog("\t-->Test ES Query Exceed Limit [{}.{}]: continueESQuery={} (Page={}, PageSize={}): Time Cost={}, Filter={}", esIndexName, esQueryTarget, continueESQuery, (getMaxESQuerySize() + 1), esQueryPageSize, timeMeter.getAndReset(0), finalEsQueryFilter);
        }

        if (continueESQuery) {
            //直接查询ES服务器拿到所有数据
            do {
                timeMeter.getAndReset(0);
                esQueryResult = fullTextQuery.search(esQueryTarget, esQueryString, finalEsQueryFilter, esSortProps, esQueryPageIndex = esQueryPageInfo.getAndMoveNextPage(), esQueryPageSize);
                timeMeter.outputTimeLog("\t-->ES Query [{}.{}] (Page={}, PageSize={}): Time Cost={}, Filter={}", esIndexName, esQueryTarget, esQueryPageIndex, esQueryPageSize, timeMeter.getAndReset(0), finalEsQueryFilter);

                //如果当前ES API返回空，需要退出
                if (esQueryResult.isEmpty()) {
                    timeMeter.outputTimeLog("\t-->ES Query Completed!");
                    // A null list signals the end of hits to the callback before the loop exits.
                    esResultProcFunc.apply(esQueryPageIndex, null);
                    break;
                }

                // The callback's answer decides whether to fetch another page; the loop also stops
                // once the current offset index reaches maxESQueryCount.
                continueESQuery = esResultProcFunc.apply(esQueryPageIndex, esQueryResult).booleanValue();
            } while (continueESQuery && esQueryPageInfo.getCurPageOffsetIndex() < maxESQueryCount);
            timeMeter.outputTimeLog("ES Query [{}.{}]: Total ES Found Cnt={}, ES Page={}, Total Time={}(ms)", esQueryTarget, esQueryString, esQueryPageInfo.getTotalMatchCnt(), esQueryPageIndex, timeMeter.getAndReset(1));
        }
    }

    /**
     * ES查询的总控方法
     */
    public static <E, T extends IExIndexQueryResult> T doESSearchAndValidate(ESIndexQueryTextContext<E, T> esIndexQueryTextContext) {
        TimeCostMeter timeMeter = TimeCostMeter.create(true, (template, params) -> logger.info(template, params), "stage", "total");

        //获取ES Index Query的中间结果提取和验证函数
        BiFunction<ESIndexQueryTextContext, List<E>, T> esQueryResultValidator = esIndexQueryTextContext.getEsQueryResultValidator();
        // Slot 0's total match count is the target that lets validation end paging early.
        QueryPageInfo esQueryPageInfo = esIndexQueryTextContext.getQueryPageInof(1);
        long totalMatchCnt = esIndexQueryTextContext.getQueryPageInof(0).getTotalMatchCnt();
        //为了撤销或者取消ES查询而定义是否继续查询的中断点
        AtomicBoolean continueESQuery = new AtomicBoolean(true);

        //创建相应流水线并订阅
        AsyncStreamPipe<List<E>> pipe = new AsyncStreamPipe<>();
        // The subscriber validates each queued block; the state it shares with the producer
        // callback is the AtomicBoolean flag and the context's result, merged under a lock on the
        // context.
        pipe.attach((index, dataBlock) -> {
            timeMeter.resetMeter(0);
            T convertBuf;
            // Blocks arriving after the flag turns false are skipped, and a validator result that
            // is null or empty is neither merged nor counted.
            if (continueESQuery.get() && (convertBuf = esQueryResultValidator.apply(esIndexQueryTextContext, dataBlock.getData())) != null && !convertBuf.isEmpty()) {
                //将验证结果放入中间集合汇总
                synchronized (esIndexQueryTextContext) {
                    // The first non-empty validated block becomes the shared result; later ones
                    // are merged into it.
                    if (esIndexQueryTextContext.getExternalIndexQueryResult() == null) {
                        esIndexQueryTextContext.setExternalIndexQueryResult(convertBuf);
                    } else {
                        esIndexQueryTextContext.getExternalIndexQueryResult().merge(convertBuf);
                    }
                }


                //判断是否可以结束查询
                if (totalMatchCnt <= esQueryPageInfo.addMatchCnt(convertBuf.getActualMatchCnt())) {
                    // Stops once the count returned by addMatchCnt reaches totalMatchCnt; e.g.
                    // with totalMatchCnt 100 and a returned count of 105, the flag turns false and
                    // the producer's next callback ends paging.
                    continueESQuery.set(false);
                }
            }
            timeMeter.outputTimeLog("\t-->{} Validate ES Query Result: Loop Cnt={}, TotalMatchCnt={}, continueESQuery={}, Time Cost={}", continueESQuery.get() ? "" : "Skip", index, esQueryPageInfo.getTotalMatchCnt(), continueESQuery.get(), timeMeter.getAndReset(0));
        });


        Function<List<FTRowData>, List<E>> esResultExtrator = esIndexQueryTextContext.getEsResultExtrator();
        // This callback is the producer: each non-empty page is extracted to a List of E and
        // queued, and its return value, the shared flag, tells doESSearchMain whether to fetch
        // more.
        ESIndexQueryHelper.doESSearchMain(esIndexQueryTextContext, (index, esQueryResult) -> {
            if (esQueryResult != null && !esQueryResult.isEmpty()) {
                pipe.putToQueue(esResultExtrator.apply(esQueryResult));
            } else {
                // The end of the hits only ends paging (doESSearchMain stops); queued pages are still validated.
                // The result object must already exist here, or this call throws.
                esIndexQueryTextContext.getExternalIndexQueryResult().setRecordCheckStatus(RecordCheckStatus.Within_Limit);
            }
            return continueESQuery.get();
        });

        // Closed only after doESSearchMain returns, when no more pages will be queued; the result
        // and its status are read after this.
        pipe.close();
        timeMeter.outputTimeLog("[After Pipe Close] ES Query [{}.{}]: Total ES Found Cnt={}, ES Page={}, Total Time={}(ms)", esIndexQueryTextContext.getIndexName(), esIndexQueryTextContext.getEsQueryTarget(), esQueryPageInfo.getTotalMatchCnt(), esQueryPageInfo.getCurrentPageIndex(), timeMeter.getAndReset(1));
        T queryResult = esIndexQueryTextContext.getExternalIndexQueryResult();
        RecordCheckStatus preSetStatus = esIndexQueryTextContext.getExternalIndexQueryResult().getRecordCheckStatus();
        // Only UnCheck or Within_Limit are refined; an Exceed_Limit set by the probe is kept.
        if (RecordCheckStatus.UnCheck == preSetStatus || RecordCheckStatus.Within_Limit == preSetStatus) {
            // Exceed_Limit needs the offset strictly past 2000, so an offset of exactly 2000,
            // where paging stops, stays within limit, or No_Record when nothing was merged.
            if (esQueryPageInfo.getCurPageOffsetIndex() > getMaxESQuerySize()) {
                queryResult.setRecordCheckStatus(RecordCheckStatus.Exceed_Limit);
            } else {
                queryResult.setRecordCheckStatus(queryResult.isEmpty() ? RecordCheckStatus.No_Record : RecordCheckStatus.Within_Limit);
            }
        }
        return (T) queryResult.pack();
    }

}
