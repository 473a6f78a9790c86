/*
 * Pairs a text id with a running reference count and a new-record flag. The update methods return
 * the same instance, so a caller can chain them while it tallies references.
 */
package kd.fi.bd.model.indexing.es;

import java.io.Serializable;

/**
 * A registered text and how many records refer to it in the current batch.
 */
public class RegistedTextInfoModel implements Serializable {

    private static final long serialVersionUID = -6618027553405771921L;

    private final long textId;
    private int refCount;
    private boolean newRec;

    public RegistedTextInfoModel(long textId) {
        this.textId = textId;
    }

    public RegistedTextInfoModel addRefCount(int count) {
        // Counts add up across calls, and a negative count lowers the total.
        this.refCount += count;
        return this;
    }

    public RegistedTextInfoModel setNewRec(boolean newRec) {
        this.newRec = newRec;
        return this;
    }

    @Override
    public String toString() {
        return "RegistedTextInfoModel{textId=" + textId + ", refCount=" + refCount + ", newRec=" + newRec + '}';
    }
}
