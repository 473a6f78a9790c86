/*
 * main runs one script in order: it sets the request context, writes an org with its view and
 * structure, a period type, an account table with one account type and two top-level accounts,
 * then drives forms as a user would. The period list, with the type node selected, opens the
 * period year form on new, which saves a year; the account list, filtered by org and table with
 * 1001 selected, opens the account form that saves 1001.01. Results are printed from the store,
 * and finally the AccountingsysInit upgrade is run by name.
 */
package kd.fi.bd.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.fibd.servicehelper.ServiceFactory;

/** Plays the host: puts a little data into the stand-in's store, opens real forms, runs an upgrade service. */
public class HostExample {

    /**
     * The one org used as current, creating, using and owning org throughout.
     */
    private static final long ORG = 1L;

    public static void main(String[] args) {
        // The context comes first, before any row or form reads the user or org.
        RequestContext.getOrCreate().setUserId("1");
        RequestContext.get().setOrgId(ORG);
        put("bos_org", "id", ORG, "number", "A", "name", "总公司");
        // Keeps the whole row, so the structure's view field below gets the row rather than its
        // key.
        Object view = put("bos_org_viewschema", "id", 10L, "number", "10", "treetype", "10", "isdefault", true);
        put("bos_org_structure", "org", ORG, "view", view, "isleaf", true, "longnumber", "A");
        put("bd_period_type", "id", 3L, "number", "M", "generatetype", "1", "adjusttype", "2", "times", "1");
        Object table = put("bd_accounttable", "number", "T1", "name", "科目表", "seperator", ".", "isinternational", false,
                "isextendpnum", true, "accountlevel", "4-2-2", "maxlevel", 3, "org", ORG, "enable", true).getPkValue();
        Object type = put("bd_accounttype", "number", "1", "name", "资产", "accounttype", "0", "accounttableid", table).getPkValue();
        Object a1001 = account("1001", "库存现金", table, type);
        account("1002", "银行存款", table, type);

        // The period year form, opened by "new" on the period list with the type selected, generates and saves 2024.
        ListView periods = FormRunner.open("bd_periodoutline_tree_list");
        ((TreeView) periods.getControl("treeview")).getTreeState().select(new TreeNode("0", "3", "M"));
        // new acts on the node selected above, whose id "3" is the period type id written earlier.
        periods.invokeOperation("new");
        BaseView year = periods.getShownViews().get(0);
        year.getModel().setValue("periodyear1", "2024");
        // The save operation runs only when the click reports true.
        if (year.fireItemClick("save_btn")) {
            System.out.println("period year saved: " + year.invokeOperation("save").isSuccess());
        }
        for (DynamicObject period : EntityStore.rows("bd_period")) {
            System.out.println("  period " + period.getPkValue() + " " + period.getString("number") + " " + period.getString("name"));
        }

        // "new" on the account list (org and table chosen in its filter bar, the type node and 1001 selected) opens the
        // account form, which saves a new child account of 1001.
        ListView accounts = FormRunner.open("bd_accountview_list");
        // The filter bar's search supplies org and table as customfilter rows built by filterRow.
        accounts.fireFilterContainerSearchClick(Collections.singletonMap("customfilter",
                Arrays.asList(filterRow("useorg.id", ORG), filterRow("accounttable.id", table))));
        ((TreeView) accounts.getControl("treeview")).getTreeState().select(new TreeNode("0", String.valueOf(type), "资产"));
        // The type node above is found by the account type's key turned into a string.
        accounts.selectRows(a1001);
        accounts.invokeOperation("new");
        BaseView account = accounts.getShownViews().get(0);
        account.getModel().setValue("number", "1001.01");
        account.getModel().setValue("name", new LocaleString("零钱"));
        account.fireItemClick("bar_save");
        // Messages are read from the parent view of the account form, the account list.
        System.out.println("account form: " + ((BaseView) account.getParentView()).getNotifications());
        for (DynamicObject row : EntityStore.rows("bd_accountview")) {
            System.out.println("  account " + row.getString("number") + " longnumber " + row.getString("longnumber")
                    + " level " + row.getInt("level"));
        }

        // The host runs an upgrade service by its name.
        UpgradeResult result = ((IUpgradeService) ServiceFactory.getService("AccountingsysInit"))
                .beforeExecuteSqlWithResult("1.0", "1", "fi", "example.sql");
        System.out.println("upgrade AccountingsysInit: success " + result.isSuccess() + ", accounting systems "
                + EntityStore.rows("bd_accountingsys").size());
        // exit ends the JVM even if other threads are still running.
        System.exit(0);
    }

    /**
     * pairs alternate field name and value, so an odd count reads past the array end at the last
     * name; the result is what EntityStore.put returns, which callers use for getPkValue.
     */
    private static DynamicObject put(String entity, Object... pairs) {
        DynamicObject row = EntityStore.newRow(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return EntityStore.put(entity, row);
    }

    /**
     * Builds one filter row with single-element lists; the value is turned into a string, so a
     * table id 5 would be sent as "5".
     */
    private static Map<String, List<Object>> filterRow(String field, Object value) {
        Map<String, List<Object>> row = new HashMap<>();
        row.put("FieldName", Collections.singletonList(field));
        row.put("Value", Collections.singletonList(String.valueOf(value)));
        return row;
    }

    private static Object account(String number, String name, Object table, Object type) {
        // One fresh id serves as both id and masterid, and each account starts as a level-1 leaf
        // whose long number is its own number.
        long id = EntityStore.nextId();
        return put("bd_accountview", "id", id, "masterid", id, "number", number, "name", new LocaleString(name),
                "fullname", new LocaleString(name), "longnumber", number, "level", 1, "isleaf", true, "accounttable", table,
                "accounttype", type, "createorg", ORG, "org", ORG, "useorg", ORG, "ctrlstrategy", "1",
                "startdate", AccountVersionUtil.getInitBeginDate(), "enddate", AccountVersionUtil.getEndDate(), "dc", "1",
                "accrualdirection", "nocontrol", "acctcurrency", "nocurrency", "pltype", "0", "orgcontrollevel", "1",
                "isallowca", true, "ismanual", true, "iscash", false, "isbank", false, "iscashequivalent", false, "enable", "1")
                .getPkValue();
    }
}
