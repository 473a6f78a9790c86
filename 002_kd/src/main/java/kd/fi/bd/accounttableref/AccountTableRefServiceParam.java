/*
 * Immutable input of the account-reference replacement service. The constructor sets the org, the
 * account table, the date and the account relation once, and the getters read them.
 */
package kd.fi.bd.accounttableref;

import java.util.Date;

import kd.bos.ext.fi.accountref.AccountTableRef;

/**
 * 科目引用替换服务入参：组织、科目表、日期及科目对照关系
 */
public class AccountTableRefServiceParam {

    private final long orgId;

    private final long accountTableId;

    private final Date date;

    private final AccountTableRef accountTableRef;

    /**
     * No argument is checked, so the date and the relation are stored even when they are null.
     */
    public AccountTableRefServiceParam(long orgId, long accountTableId, Date date, AccountTableRef accountTableRef) {
        this.orgId = orgId;
        this.accountTableId = accountTableId;
        this.date = date;
        this.accountTableRef = accountTableRef;
    }

    public long getOrgId() {
        return orgId;
    }

    public Date getDate() {
        return date;
    }

    public AccountTableRef getAccountTableRef() {
        return accountTableRef;
    }

    /**
     * The operation plug-ins log the parameter map, so the text names the org, table and date.
     */
    @Override
    public String toString() {
        // The relation object is left out of this text.
        return "AccountTableRefServiceParam{orgId=" + orgId + ", accountTableId=" + accountTableId + ", date=" + date + '}';
    }
}
