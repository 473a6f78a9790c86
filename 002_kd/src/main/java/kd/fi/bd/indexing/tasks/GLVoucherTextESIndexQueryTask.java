/*
 * Runs a voucher search in which the description (text) conditions go to an Elasticsearch index
 * and the other QFilters stay in the database query. The constructor builds the query context: it
 * maps QFilter properties to index fields, turns every condition on the regtext field into an ES
 * filter plus filter texts, and keeps the remaining conditions as original filters. doTaskJob
 * first probes how many vouchers match those remaining conditions in the database. Only an
 * Exceed_Limit status sends the context to ESIndexQueryHelper, which calls validateESQueryResult
 * back to re-check the returned text ids in SQL; any other status is returned as a result built
 * from that status alone.
 */
package kd.fi.bd.indexing.tasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.fulltext.FTDataType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.indexing.es.ESIndexQueryHelper;
import kd.fi.bd.indexing.es.ElasticSearchHelper;
import kd.fi.bd.model.indexing.context.QueryPageInfo;
import kd.fi.bd.model.indexing.context.es.ESIndexQueryTextContext;
import kd.fi.bd.model.indexing.es.ESVouDescIndexQueryResult;
import kd.fi.bd.tasks.common.AbstractBaseWorkTask;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.filter.WildcardMatcher;
import kd.fi.bd.util.filter.WildcardPositionEnum;
import kd.fi.bd.util.timemeter.TimeCostMeter;

/**
 * Description . 凭证摘要已校验的多线程查询
 *
 */
public class GLVoucherTextESIndexQueryTask extends AbstractBaseWorkTask<Serializable, Serializable, ESVouDescIndexQueryResult> {

    private static final Log logger = LogFactory.getLog(GLVoucherTextESIndexQueryTask.class);

    /**
     * Built once in the constructor. validateESQueryResult takes filter texts from its context
     * argument but ANDs in the original filters of this field, so replacing it through
     * setQueryContext changes the validation SQL.
     */
    private ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> queryContext;

    /**
     * Null unless setOrderBys is called; it is read only as the sort of the second row-count probe
     * in checkDBMatchRecordCnt.
     */
    private String orderBys;

    /**
     * Both description properties map to the same regtext index field, and checkDBMatchRecordCnt
     * sets both aside before counting.
     */
    public static final String Prop_Description = "edescription";
    public static final String Prop_Entry_Description = "entries.edescription";
    public static final String GL_VOUCHER = "gl_voucher";
    //ES 映射名称
    public static final String ES_RegText_Key = "regtext";


    public static final String Base_FullText_SQL_Join = " inner join t_bd_regtextownership ownership "
            + "on ownership.fownerrecid=A.fid "
            + " inner join t_bd_regtextinfo textinfo on textinfo.fid = ownership.fid ";

    public static final String Direct_FullText_SQL_Join = " inner join t_bd_regtextownership ownership "
            + "on ownership.fownerrecid=A.fid "
            + " inner join t_bd_regtextinfo textinfo on textinfo.fid = ownership.fid " +
            " and textinfo.forgid in %s and textinfo.fperiodid in %s ";

    /**
     * Ends with "in " so that a parameter holder list for the text ids can be appended directly.
     */
    public static final String ValidateText_SQL_Join = " inner join t_bd_regtextownership ownership "
            + "on ownership.fownerrecid=A.fid "
            + " inner join t_bd_regtextinfo textinfo on textinfo.fid = ownership.fid "
            + " and textinfo.fid in ";

    public static final String Direct_QueryFullText_Join_Clause = " and textinfo.fregtext %s %s";
    /**
     * Formats to " and textinfo.fregtext like ?", one placeholder per filter text appended in
     * validateESQueryResult.
     */
    public static final String Direct_QueryFullText_Like_Clause = String.format(Direct_QueryFullText_Join_Clause, "like", "?");


    public GLVoucherTextESIndexQueryTask(Serializable taskId, String indexName, List<QFilter> originalFilter, int pageSize, int totalPageCnt, ESTextMatchModeEnum textMatchMode) {
        super(taskId, taskId);

        queryContext =
                buildESQueryContext(indexName, pageSize, totalPageCnt, originalFilter, textMatchMode
                );
    }

    protected ESIndexQueryTextContext buildESQueryContext(String indexName, int pageSize, int totalPageCnt, List<QFilter> originalFilter, ESTextMatchModeEnum textMatchMode) {
        ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> esIndexQueryTextContext = new ESIndexQueryTextContext<>(
                indexName, "bd_regtextinfo",
                pageSize, textMatchMode,
                new ESVouDescIndexQueryResult(RecordCheckStatus.UnCheck));

        esIndexQueryTextContext.addESSelectedProps("id");
        // Both "org" and "org.id" (and both period forms) map to the same index field, so either
        // spelling in a caller's QFilter is converted.
        esIndexQueryTextContext.addQFilterToESFilterMapping("org", FTDataType.LONG)
                .addQFilterToESFilterMapping("org.id", "org", FTDataType.LONG)
                .addQFilterToESFilterMapping("period", FTDataType.LONG)
                .addQFilterToESFilterMapping("period.id", "period", FTDataType.LONG)
                .addQFilterToESFilterMapping(Prop_Description, ES_RegText_Key, FTDataType.STRING)
                .addQFilterToESFilterMapping(Prop_Entry_Description, ES_RegText_Key, FTDataType.STRING);

        esIndexQueryTextContext.addSortProp("org desc", "period desc");
        //获取用「全文」过滤的原始QFilter， 生成ES的Filter
        Set<Integer> removeIndexs = new HashSet<>(originalFilter.size());
        // The callback receives each converted filter and its position in originalFilter. Org and
        // period filters become ES filters but are not recorded for removal, so the database still
        // applies them as well.
        ElasticSearchHelper.convertQFilterToESFilter(textMatchMode, esIndexQueryTextContext.getqFilterToEsFilterMapping(),
                (filter, index) -> {
                    esIndexQueryTextContext.addESFilter(filter);
                    //只要出现了ES摘要过滤就使用SQL全匹配
                    if (ES_RegText_Key.equals(filter.getProperty())) {
                        for (Object v : filter.getValue().getValues()) {
                            if (v != null) {
                                // Each non-null value becomes one filter text, which later binds
                                // one LIKE parameter during validation.
                                esIndexQueryTextContext.addESFilterText(WildcardMatcher.addOrRemoveWildcard(WildcardPositionEnum.Pre_Suffix, true, v));
                            }
                        }
                        // Recording the position lets the loop below drop this condition from the
                        // database filters.
                        removeIndexs.add(index);
                    }
                }, originalFilter);
        //根据摘要文本的主键再过滤一次
        esIndexQueryTextContext.setEsResultExtrator(esQueryResult -> esQueryResult.stream().map(r -> Long.valueOf(r.getPkId())).collect(Collectors.toList()));

        // Copies the filters whose positions were not removed; i advances for every filter so it
        // stays aligned with the callback indices. Example: [org, description, period] with index
        // 1 removed gives [org, period].
        List<QFilter> newFilterList = new LinkedList<>();
        int i = 0;
        for (QFilter f : originalFilter) {
            if (!removeIndexs.contains(i++)) {
                newFilterList.add(f);
            }
        }
        esIndexQueryTextContext.setOriginalFilters(newFilterList);

        // Page 0 gets a display page size of totalPageCnt and a total match count of pageSize *
        // totalPageCnt, e.g. 1000 and 5 give 5000; page 1 gets a display page size of 50.
        QueryPageInfo finalQueryPageInfo = esIndexQueryTextContext.getQueryPageInof(0);
        finalQueryPageInfo.setDisplayPageSize(totalPageCnt);
        finalQueryPageInfo.setTotalMatchCnt(pageSize * totalPageCnt);
        esIndexQueryTextContext.getQueryPageInof(1).setDisplayPageSize(50);

        // Called with the text ids taken from the ES hits by the extractor set above.
        esIndexQueryTextContext.setEsQueryResultValidator((context, textIdList) -> validateESQueryResult(context, textIdList));
        return esIndexQueryTextContext;
    }

    @Override
    protected ESVouDescIndexQueryResult doTaskJob() {
        RecordCheckStatus checkStatus = checkDBMatchRecordCnt(GL_VOUCHER, queryContext.getOriginalFilters());
        switch (checkStatus) {
            // Only a database match count past the probe limit goes through ES; other statuses
            // skip the index.
            case Exceed_Limit:
                return ESIndexQueryHelper.doESSearchAndValidate(queryContext);
            default:
                return new ESVouDescIndexQueryResult(checkStatus);
        }
    }


    /**
     * Builds one SQL join limiting textinfo.fid to the ES text ids and adding a LIKE per filter
     * text. Parameters are ids first, then texts, which is the order of their placeholders: 3 ids
     * and 2 texts give 3 id placeholders, two LIKE clauses and 5 parameters. The voucher ids found
     * are collected into a Within_Limit result.
     */
    protected ESVouDescIndexQueryResult validateESQueryResult(ESIndexQueryTextContext esIndexQueryTextContext, List<Long> textIdList) {
        TimeCostMeter timeMeter = TimeCostMeter.create(true, (template, params)
                -> logger.info(template, params), "Stage", "Total");
        //过滤校验-Step 2. 二次SQL过滤
        List<Object> sqlParams = new ArrayList<>(textIdList.size() + esIndexQueryTextContext.getFilterTexts().size());
        sqlParams.addAll(textIdList);
        StringBuilder filterTextClause = new StringBuilder(ValidateText_SQL_Join).append(QFilterBuilder.buildSQLParamHolder(textIdList.size()));
        esIndexQueryTextContext.getFilterTexts().forEach(t -> {
            sqlParams.add(t);
            filterTextClause.append(Direct_QueryFullText_Like_Clause);
        });
        //只返回ID
        QFilter validateFilter = QFilter.joinSQL(GL_VOUCHER, filterTextClause.toString(), sqlParams.toArray());
        //合并过滤条件
        getQueryContext().getOriginalFilters().forEach(f -> validateFilter.and((QFilter) f));

        timeMeter.outputTimeLog("\t\t-> Concat Validate ES Query Result SQL: Time Cost={}",
                timeMeter.getAndReset(0));
        //执行校验
        final ESVouDescIndexQueryResult result = new ESVouDescIndexQueryResult(RecordCheckStatus.Within_Limit);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet validateDs = ORM.create().queryDataSet(
                "fi/bd/ESQueryTask/validateESQueryResult/" + GL_VOUCHER, GL_VOUCHER, "id", validateFilter.toArray())) {
            timeMeter.outputTimeLog("\t\t->ORM Execute Validate ES Result SQL: Time Cost={}, validateFilter={}",
                    timeMeter.getAndReset(0), validateFilter.toString());
            // With no rows the result keeps Within_Limit but setActualMatchCnt is not called.
            if (validateDs != null && validateDs.hasNext()) {
                int matchCnt = 0;
                for (Row row : validateDs) {
                    result.add(row.getLong(0));
                    matchCnt += 1;
                }
                result.setActualMatchCnt(matchCnt);
                timeMeter.outputTimeLog("\t\t-> Loop ORM DataSet: matchCnt={} Time Cost={}", matchCnt,
                        timeMeter.getAndReset(0));
            }
        }
        return result.pack();
    }

    /**
     * Counts matches in two cheap probes rather than a full count, using the filters with a
     * null-returning mapper given for both description properties. The first probe reads at most
     * one row. Only if it finds one does the second probe ask for one row at position 5000. The
     * sum is 0 for no match, 1 when a row exists but none at 5000 (e.g. 3200 matches), and 2
     * beyond that; RecordCheckStatus.parse maps this to a status.
     */
    protected RecordCheckStatus checkDBMatchRecordCnt(String queryEntity, Collection<QFilter> srcFilters) {
        //将Description相关过滤移除
        QFilterBuilder filterBuilder = QFilterBuilder.modifyFilters(srcFilters, f -> null, Prop_Description, Prop_Entry_Description);
        TimeCostMeter timeMeter = TimeCostMeter.create(true, (template, params)
                -> logger.info(template, params), "stage");
        int result = 0;
        //检查有没有1条数据
        try (DataSet ds = ORM.create().queryDataSet("fi/bd/ESQueryTask/getDBMatchRecordCnt", queryEntity,
                "id", filterBuilder.toArray(), null, 0, 1)) {
            result += (ds != null && ds.hasNext() ? 1 : 0);
        }
        //检查是否超过5000条数据
        if (result > 0) {
            try (DataSet ds = ORM.create().queryDataSet("fi/bd/ESQueryTask/getDBMatchRecordCnt", queryEntity,
                    "id", filterBuilder.toArray(), orderBys, 5000, 1)) {
                result += (ds != null && ds.hasNext() ? 1 : 0);
            }
        }
        timeMeter.outputTimeLog("\t->Perform DB SQL check whether exceed required amount of reocrds : Time Cost={}, MaxCnt={}, CheckResult={}",
                timeMeter.getAndReset(0), 5000, result);
        return RecordCheckStatus.parse(result);
    }


    public ESIndexQueryTextContext getQueryContext() {
        return queryContext;
    }

    public void setQueryContext(ESIndexQueryTextContext queryContext) {
        this.queryContext = queryContext;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

}
