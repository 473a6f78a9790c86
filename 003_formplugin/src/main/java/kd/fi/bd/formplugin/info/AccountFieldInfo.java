package kd.fi.bd.formplugin.info;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An account column added to the mapping grid at run time, bound to one account table (its id and
 * name). The table id stays null until set.
 */
public class AccountFieldInfo extends FieldInfo {

    private Long actTableId;

    private LocaleString actTableName;

    public Long getActTableId() {
        return actTableId;
    }

    public void setActTableId(long actTableId) {
        this.actTableId = actTableId;
    }

    public void setActTableName(LocaleString actTableName) {
        this.actTableName = actTableName;
    }
}
