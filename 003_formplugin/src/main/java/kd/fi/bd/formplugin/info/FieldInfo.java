package kd.fi.bd.formplugin.info;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A field added to a form at run time: its key and its caption.
 */
public class FieldInfo {

    private String fieldKey;

    private LocaleString fieldName;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }
}
