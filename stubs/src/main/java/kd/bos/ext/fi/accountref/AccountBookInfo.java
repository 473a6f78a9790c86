// Stand-in for outside code (finance extension library): an account book (gl_accountbook) with its org, book type and current period.
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountBookInfo {

    private long bookId;
    private long orgId;
    private long bookTypeId;
    private long curPeriodId;

    public AccountBookInfo() {
    }

    /** Reads the book's org, book type and current period from gl_accountbook (all 0 when there is no such book). */
    public AccountBookInfo(Long bookId) {
        this.bookId = bookId == null ? 0L : bookId;
        DynamicObject book = bookId == null ? null
                : QueryServiceHelper.queryOne("gl_accountbook", "id,org,bookstype,curperiod",
                        new QFilter[] {new QFilter("id", "=", bookId)});
        if (book != null) {
            this.orgId = book.getLong("org");
            this.bookTypeId = book.getLong("bookstype");
            this.curPeriodId = book.getLong("curperiod");
        }
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    @Override
    public String toString() {
        return "AccountBookInfo{bookId=" + bookId + ", orgId=" + orgId + ", bookTypeId=" + bookTypeId
                + ", curPeriodId=" + curPeriodId + "}";
    }
}
