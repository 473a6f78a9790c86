/*
 * Holds the ids matched by an ES query on voucher descriptions as a linked list of Long, together
 * with a match count and the check status of the query. Results of several queries are merged into
 * one. pack drops duplicate ids while keeping their first order, and buildQFilter turns the ids
 * into an "id in" filter for the ORM query. actualMatchCnt is kept apart from the list size and
 * changes only through merge, setActualMatchCnt and cleanResult.
 */
package kd.fi.bd.model.indexing.es;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.model.indexing.IExIndexQueryResult;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 凭证摘要ES索引查询结果
 *
 */
public class ESVouDescIndexQueryResult extends LinkedList<Long> implements IExIndexQueryResult<Long> {
    /**
     * 结果集的数据实际数量
     */
    private int actualMatchCnt = 0;
    /**
     * 验证执行状态
     */
    private RecordCheckStatus recordCheckStatus;

    public ESVouDescIndexQueryResult(RecordCheckStatus recordCheckStatus) {
        this.recordCheckStatus = recordCheckStatus;
    }

    @Override
    public IExIndexQueryResult<Long> merge(IExIndexQueryResult<Long> srcResult) {
        // A result of any other type is ignored, leaving list and count unchanged.
        if (srcResult instanceof ESVouDescIndexQueryResult) {
            addAll((ESVouDescIndexQueryResult) srcResult);
            // Counts are added and duplicates kept: [1,2] with count 2 merged with [2,3] with
            // count 2 gives [1,2,2,3] with count 4.
            this.actualMatchCnt += srcResult.getActualMatchCnt();
        }
        return this;
    }

    @Override
    public String toString() {
        return "ESVouDescIndexQueryResult{" +
                "actualMatchCnt=" + actualMatchCnt +
                ", recordCheckStatus=" + recordCheckStatus +
                ", Values=" + super.toString() +
                '}';
    }

    @Override
    public ESVouDescIndexQueryResult pack() {
        if (isEmpty()) {
            return this;
        }
        // LinkedHashSet keeps the first occurrence of each id in order, so [5,3,5,1] becomes
        // [5,3,1]; the count is not changed.
        LinkedHashSet<Long> packList = new LinkedHashSet<Long>(this);
        clear();
        addAll(packList);
        return this;
    }

    @Override
    public void cleanResult() {
        super.clear();
        // A cleaned result goes back to UnCheck with count 0.
        recordCheckStatus = RecordCheckStatus.UnCheck;
        actualMatchCnt = 0;
    }

    @Override
    public int getActualMatchCnt() {
        return actualMatchCnt;
    }

    @Override
    public int setActualMatchCnt(int actualMatchCnt) {
        this.actualMatchCnt = actualMatchCnt;
        return actualMatchCnt;
    }

    @Override
    public RecordCheckStatus getRecordCheckStatus() {
        return recordCheckStatus;
    }

    @Override
    public void setRecordCheckStatus(RecordCheckStatus recordCheckStatus) {
        this.recordCheckStatus = recordCheckStatus;
    }

    @Override
    public QFilter buildQFilter() {
        // HashSet drops duplicates and order, which an IN condition does not need.
        return QFilterBuilder.create("id", "in", new HashSet<Long>(this)).buildSingleFilter();
    }

}
