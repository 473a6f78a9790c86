/*
 * Value object naming one account code on one org. Equality and hash use only the code and the org
 * id, so it works as a set or map key, while the account id and org name are extra data filled in
 * later.
 */
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 组织与科目编码的组合，标识一个组织上的一个科目（版本化、新增核算维度等任务的处理对象）。
 * 以编码和组织判等。
 */
public class AccountOrgPairVO implements Serializable {

    private static final long serialVersionUID = -8417045934712294651L;

    private final String accountNumber;
    private final long orgId;
    /**
     * Not final and outside equals and hashCode, so it can be set after the object is stored as a
     * key without breaking lookups; two pairs that differ only here compare equal.
     */
    private long accountId;
    private String orgName;

    public AccountOrgPairVO(String accountNumber, long orgId) {
        this.accountNumber = accountNumber;
        this.orgId = orgId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getAccountId() {
        return accountId;
    }

    /**
     * Returns this, so a lookup can fill in the id and pass the object on in one expression.
     */
    public AccountOrgPairVO setAccountId(long accountId) {
        this.accountId = accountId;
        return this;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccountOrgPairVO that = (AccountOrgPairVO) o;
        // Objects.equals lets a null code match another null code on the same org.
        return orgId == that.orgId && Objects.equals(accountNumber, that.accountNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountNumber, orgId);
    }

    @Override
    public String toString() {
        return "AccountOrgPairVO{accountNumber=" + accountNumber + ", orgId=" + orgId + ", accountId=" + accountId
                + ", orgName=" + orgName + '}';
    }
}
