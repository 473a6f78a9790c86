/*
 * Immutable holder of an org's id, code and name. Only the name has a getter; toString shows all
 * three for logs.
 */
package kd.fi.bd.vo;

import java.io.Serializable;

/**
 * 组织树节点上的组织信息
 */
public class OrgVO implements Serializable {

    private static final long serialVersionUID = 4392107568934570612L;

    private final long id;
    private final String number;
    private final String name;

    public OrgVO(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "OrgVO{id=" + id + ", number=" + number + ", name=" + name + '}';
    }
}
