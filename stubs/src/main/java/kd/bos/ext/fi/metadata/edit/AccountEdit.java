// Stand-in for outside code (finance extension library): the account field control (an F7 base-data edit on accounts) that a form creates for a dynamically added account field; it shows the account by its display properties.
package kd.bos.ext.fi.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class AccountEdit extends BasedataEdit {

    /** The account properties shown in the field, comma-separated (e.g. "number,name"). */
    private String displayProp;

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
