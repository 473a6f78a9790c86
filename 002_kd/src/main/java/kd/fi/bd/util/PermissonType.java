/*
 * Permission kinds, each tied to a permission item name; only viewing is defined.
 */
package kd.fi.bd.util;

/**
 * 权限类型
 */
public enum PermissonType {
    /**
     * 查看
     */
    VIEW("view");

    private final String permItem;

    PermissonType(String permItem) {
        this.permItem = permItem;
    }

    /**
     * 对应的权限项
     */
    public String getPermItem() {
        return permItem;
    }
}
