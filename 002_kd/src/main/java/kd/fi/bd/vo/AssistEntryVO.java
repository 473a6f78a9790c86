/*
 * Holds one assist entry's id and its three flags (must-input, leaf and isAc), with getters,
 * setters and a string form.
 */
package kd.fi.bd.vo;

public class AssistEntryVO {
    /**
     * The fields are boxed, but the constructor and every setter take primitives, so none of them
     * can become null and the unboxing getters cannot throw.
     */
    private Long id;
    private Boolean mustInput;
    private Boolean isLeaf;
    private Boolean isAc;

    public AssistEntryVO(long id, boolean mustInput, boolean isLeaf, boolean isAc) {
        this.id = id;
        this.mustInput = mustInput;
        this.isLeaf = isLeaf;
        this.isAc = isAc;
    }

    public long getId() {
        return this.id;
    }

    public boolean isMustInput() {
        return this.mustInput;
    }

    public boolean isLeaf() {
        return this.isLeaf;
    }

    public boolean isAc() {
        return this.isAc;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * Sets the isLeaf field, which isLeaf() reads back.
     */
    public void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public void setAc(boolean isAc) {
        this.isAc = isAc;
    }

    @Override
    public String toString() {
        return "AssistEntryVO{id=" + this.id + ", mustInput=" + this.mustInput + ", isLeaf=" + this.isLeaf + ", isAc=" + this.isAc + '}';
    }
}
