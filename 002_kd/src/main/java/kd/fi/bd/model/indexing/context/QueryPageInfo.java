package kd.fi.bd.model.indexing.context;

import java.io.Serializable;

/**
 * Paging state of a query: the page size, how many pages were taken, and the number of matches
 * found so far.
 */
public class QueryPageInfo implements Serializable {

    private static final long serialVersionUID = 2301667452713931006L;

    private int displayPageSize;
    /**
     * Number of pages already handed out by getAndMoveNextPage.
     */
    private int currentPageIndex;
    private long totalMatchCnt;

    public QueryPageInfo(int displayPageSize) {
        reset(displayPageSize);
    }

    /**
     * Starts over at the first page with no matches.
     */
    public void reset(int displayPageSize) {
        this.displayPageSize = displayPageSize;
        this.currentPageIndex = 0;
        this.totalMatchCnt = 0;
    }

    public int getDisplayPageSize() {
        return displayPageSize;
    }

    public void setDisplayPageSize(int displayPageSize) {
        this.displayPageSize = displayPageSize;
    }

    public long getTotalMatchCnt() {
        return totalMatchCnt;
    }

    public void setTotalMatchCnt(int totalMatchCnt) {
        this.totalMatchCnt = totalMatchCnt;
    }

    /**
     * Adds matches and returns the new total.
     */
    public long addMatchCnt(int matchCnt) {
        this.totalMatchCnt += matchCnt;
        return this.totalMatchCnt;
    }

    /**
     * Moves to the next page and returns its number; pages are 1-based, so the first call gives 1.
     */
    public int getAndMoveNextPage() {
        return ++currentPageIndex;
    }

    /**
     * The number of rows covered by the pages handed out so far (pages times page size).
     */
    public int getCurPageOffsetIndex() {
        return currentPageIndex * displayPageSize;
    }

    /**
     * The number of the last page handed out; 0 before the first.
     */
    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    @Override
    public String toString() {
        return "QueryPageInfo{displayPageSize=" + displayPageSize + ", currentPageIndex=" + currentPageIndex
                + ", totalMatchCnt=" + totalMatchCnt + '}';
    }
}
