// Stand-in of the host platform (kd.bos.*): the edit control of a field (its key is the field's).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String entryKey;
    private boolean mustInput;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getFieldKey() {
        return getKey();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Locks or unlocks the field (in a row of its entry). */
    public void setEnable(String ignored, boolean enable, int row) {
        if (entryKey == null) {
            getView().setEnable(enable, getKey());
        } else {
            getView().setEnable(enable, row, getKey());
        }
    }
}
