/*
 * Immutable holder of an account's id, code and long code. Only the code has a getter; toString
 * prints all three for logs.
 */
package kd.fi.bd.vo;

import java.io.Serializable;

/**
 * 科目树节点上的科目信息
 */
public class AccountVO implements Serializable {

    private static final long serialVersionUID = -2915104846032517823L;

    private final long id;
    private final String number;
    private final String longNumber;

    public AccountVO(long id, String number, String longNumber) {
        this.id = id;
        this.number = number;
        this.longNumber = longNumber;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return "AccountVO{id=" + id + ", number=" + number + ", longNumber=" + longNumber + '}';
    }
}
