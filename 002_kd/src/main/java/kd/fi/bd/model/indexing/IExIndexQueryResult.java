package kd.fi.bd.model.indexing;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.RecordCheckStatus;

/**
 * Result of a query against an external (full text) index: the matched values, how many of them
 * really matched after the database check, and whether the match count stayed within the limit.
 *
 * @param <T> type of one matched value
 */
public interface IExIndexQueryResult<T> {

    /**
     * Adds the values and the match count of another result to this one.
     */
    IExIndexQueryResult<T> merge(IExIndexQueryResult<T> srcResult);

    /**
     * Drops repeated values and returns this result.
     */
    IExIndexQueryResult<T> pack();

    /**
     * Empties the values and resets the counters and the check status.
     */
    void cleanResult();

    int getActualMatchCnt();

    int setActualMatchCnt(int actualMatchCnt);

    RecordCheckStatus getRecordCheckStatus();

    void setRecordCheckStatus(RecordCheckStatus recordCheckStatus);

    /**
     * A filter that selects the matched records.
     */
    QFilter buildQFilter();

    boolean isEmpty();
}
