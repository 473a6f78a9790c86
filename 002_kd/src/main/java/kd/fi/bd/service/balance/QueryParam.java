/*
 * Immutable set of balance query options: an optional account filter and two flags, one choosing
 * the special account model and one limiting results to leaf balances. All values are set once in
 * the constructor and read through getters.
 */
package kd.fi.bd.service.balance;

import kd.bos.orm.query.QFilter;

/**
 * 余额查询参数
 */
public class QueryParam {

    /**
     * 科目过滤条件，可为空
     */
    private final QFilter accountFilter;

    /**
     * 是否取特殊科目模型：科目过滤条件由后台计算（如科目标签），显示命中的科目；否则为前台选择，显示加载的全部科目
     */
    private final boolean specialAccount;

    /**
     * 是否只查明细科目余额
     */
    private final boolean onlyLeafAcctBal;

    public QueryParam(QFilter accountFilter, boolean specialAccount, boolean onlyLeafAcctBal) {
        this.accountFilter = accountFilter;
        this.specialAccount = specialAccount;
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public QFilter getAccountFilter() {
        // May return null, because the constructor accepts a null filter.
        return accountFilter;
    }

    public boolean isSpecialAccount() {
        return specialAccount;
    }

    public boolean isOnlyLeafAcctBal() {
        return onlyLeafAcctBal;
    }
}
