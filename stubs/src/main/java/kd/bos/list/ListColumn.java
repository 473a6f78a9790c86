// Stand-in of the host platform (kd.bos.*): a column of a list: caption, key, field, order, visibility (bit flags, 0 = hidden) and hyperlink.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds a column's caption, keys, order, visibility flags and hyperlink switch in plain fields,
 * which are set and read back without checks.
 */
public class ListColumn implements IListColumn {

    private LocaleString caption;
    private String key;
    private String listFieldKey;
    private String fieldName;
    private int seq;
    private int visible = 11;
    private boolean hyperlink;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
