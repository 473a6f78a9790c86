/*
 * A mutable bean with a no-argument constructor and a getter and setter for each of its seven
 * fields, so it can be filled field by field, for instance by a JSON reader, as well as by the
 * all-arguments constructor. The lists are stored as handed in, not copied.
 */
package kd.fi.bd.formplugin.info;

import java.util.List;

/**
 * One source account of a mapping row with one of its goal accounts and the dimension (assist
 * item) ids of both, handed to the comparison view as JSON. The goal values are null when the row
 * has no goal account.
 */
public class AssgrepCompareInfo {

    /**
     * A primitive, so unlike the goal fields it has no null state; a bean left unfilled reads 0.
     */
    private long srcActTableId;

    /**
     * The constructor takes a primitive long here, so a constructed bean never holds null; only
     * the setter or the no-argument constructor leave it null.
     */
    private Long srcAccountId;

    private List<Long> srcAssgrepIdList;

    private Long goalActTableId;

    private Long goalAccountId;

    private List<Long> goalAssgrepIdList;

    /**
     * The mapping row this pair comes from, kept so the comparison view can point back at it.
     */
    private int rowIndex;

    public AssgrepCompareInfo() {
    }

    /**
     * One source account can yield several beans, one per goal table, all with the same rowIndex.
     */
    public AssgrepCompareInfo(long srcActTableId, long srcAccountId, List<Long> srcAssgrepIdList,
            Long goalActTableId, Long goalAccountId, List<Long> goalAssgrepIdList, int rowIndex) {
        this.srcActTableId = srcActTableId;
        this.srcAccountId = srcAccountId;
        this.srcAssgrepIdList = srcAssgrepIdList;
        this.goalActTableId = goalActTableId;
        this.goalAccountId = goalAccountId;
        this.goalAssgrepIdList = goalAssgrepIdList;
        this.rowIndex = rowIndex;
    }

    public long getSrcActTableId() {
        return srcActTableId;
    }

    public void setSrcActTableId(long srcActTableId) {
        this.srcActTableId = srcActTableId;
    }

    public Long getSrcAccountId() {
        return srcAccountId;
    }

    public void setSrcAccountId(Long srcAccountId) {
        this.srcAccountId = srcAccountId;
    }

    public List<Long> getSrcAssgrepIdList() {
        return srcAssgrepIdList;
    }

    public void setSrcAssgrepIdList(List<Long> srcAssgrepIdList) {
        this.srcAssgrepIdList = srcAssgrepIdList;
    }

    public Long getGoalActTableId() {
        return goalActTableId;
    }

    public void setGoalActTableId(Long goalActTableId) {
        this.goalActTableId = goalActTableId;
    }

    public Long getGoalAccountId() {
        return goalAccountId;
    }

    public void setGoalAccountId(Long goalAccountId) {
        this.goalAccountId = goalAccountId;
    }

    public List<Long> getGoalAssgrepIdList() {
        return goalAssgrepIdList;
    }

    public void setGoalAssgrepIdList(List<Long> goalAssgrepIdList) {
        this.goalAssgrepIdList = goalAssgrepIdList;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
