/*
 * Pages through a full-text query so that each next() returns one page of hits, with each hit
 * turned into an Object[] of the requested fields in the order given. hasNext fetches the current
 * page lazily, and next converts that page and moves on to the following page number. A null or
 * empty page ends the iteration.
 */
package kd.fi.bd.indexing.es;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FullTextQuery;
import kd.fi.bd.util.data.IDataValueUtil;

/**
 * ES查询结果的遍历器:
 * <pre>
 *   ES查询的时候支持分页读取结果，这里封装成按页返回
 * </pre>
 */
public class ESQueryResultIterator implements Iterator<List<Object[]>> {
    private FullTextQuery textQuery;
    private String esIndexName;
    private String[] esQueryString;
    private String _cache_ESQueryString;
    private int _cache_QueryStringCnt;
    private FTFilter esQueryFilter;
    private String[] esSortProps;

    // region 分页参数:
    private int pageSize;
    private int currentPage;
    private boolean hasResult;
    // endregion

    private List<FTRowData> currentESQueryResult;
    private List<Object[]> _outputResultBuffer;

    public ESQueryResultIterator(FullTextQuery textQuery, String esIndexName, String[] esQueryString,
                              FTFilter esQueryFilter, String[] esSortProps, int pageSize, int startPage) {
        this.textQuery = textQuery;
        this.esIndexName = esIndexName;

        this.esQueryString = esQueryString;
        if(this.esQueryString == null) throw new IllegalArgumentException("ES Query Field String cannot be null!");
        // The field names are joined once into the query string that every search uses, while the
        // array itself sets the column order of each row.
        this._cache_ESQueryString = IDataValueUtil.arrayToString(esQueryString);
        _cache_QueryStringCnt = this.esQueryString.length;

        this.esQueryFilter = esQueryFilter;
        this.esSortProps = esSortProps;

        this.pageSize = pageSize;
        this._outputResultBuffer = new ArrayList<>(pageSize);

        // Pages count from 1, so a start page of 0 or below is raised to 1.
        this.currentPage = Math.max(1, startPage);
        this.hasResult = false;
        this.currentESQueryResult = null;
    }
    public ESQueryResultIterator(String esIndexName, String[] esQueryString,
                              FTFilter esQueryFilter, String[] esSortProps) {
        // Uses the helper's query object for the index, 50 rows per page, starting at page 1.
        this(ElasticSearchHelper.instance.getFullTextQuery(esIndexName),
                esIndexName, esQueryString, esQueryFilter,
                esSortProps,
                50, 1);
    }

    protected boolean doNextQuery() {
        currentESQueryResult = textQuery.search(esIndexName,
                _cache_ESQueryString, esQueryFilter, esSortProps,
                currentPage, pageSize);
        hasResult = currentESQueryResult != null && !currentESQueryResult.isEmpty();
        return hasResult;
    }

    @Override
    public boolean hasNext() {
        // A null page means the current page has not been fetched yet. If a search returns an
        // empty list, that page stays non-null, so later calls answer false without querying
        // again.
        if(currentESQueryResult == null) return doNextQuery();
        return hasResult;
    }

    @Override
    public List<Object[]> next() {
        if(!hasNext()) throw new IndexOutOfBoundsException("No more record!");
        // The same list is cleared and refilled on every call, so a caller must copy a returned
        // page before calling next again.
        _outputResultBuffer.clear();

        Object[] rowBuf;
        // For example, a page of 50 hits queried with fields {a, b} yields 50 arrays of length 2,
        // each holding a then b.
        for(FTRowData data : currentESQueryResult){
            _outputResultBuffer.add(rowBuf = new Object[_cache_QueryStringCnt]);
            for(int i = 0; i < _cache_QueryStringCnt; i++){
                rowBuf[i] = data.get(esQueryString[i]);
            }
        }
        // 移到下一页，下次hasNext()时重新查询
        currentPage++;
        currentESQueryResult = null;
        return _outputResultBuffer;
    }
}
