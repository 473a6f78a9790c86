package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.FormTestData.put;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

/** Data of the period forms' tests: a monthly period type, its years, and a voucher that books on a period. */
final class PeriodTestData {

    static final long TYPE = 3L;

    private PeriodTestData() {
    }

    /** A monthly period type with one adjustment period at the end of the year. */
    static void monthlyType() {
        put("bd_period_type", "id", TYPE, "number", "M", "generatetype", "1", "adjusttype", "2", "times", "1");
    }

    static ListView periodList() {
        return FormRunner.open("bd_periodoutline_tree_list");
    }

    /** The bill of a new year of the type, opened by "new" on the period list with the type's tree node selected. */
    static BaseView newYear(int year) {
        ListView list = periodList();
        TreeView tree = list.getControl("treeview");
        tree.getTreeState().select(new TreeNode("0", String.valueOf(TYPE), "M"));
        list.invokeOperation("new");
        BaseView bill = list.getShownViews().get(0);
        bill.getModel().setValue("periodyear1", String.valueOf(year));
        return bill;
    }

    /** A voucher on the period, and the reference metadata through which the reference check finds it. */
    static void voucherOn(long periodId) {
        put("gl_voucher", "period_id", periodId);
        DB.execute(DBRoute.meta, "insert into t_meta_objecttyperef (fobjecttypeid, frefobjecttypeid, ftablename, ffieldname)"
                + " values (?, ?, ?, ?)", new Object[] {"gl_voucher", "bd_period", "t_gl_voucher", "fperiodid"});
    }

    static Date time(String localDateTime) {
        return Date.from(LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toInstant());
    }
}
