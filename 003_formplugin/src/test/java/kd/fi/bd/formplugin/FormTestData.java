package kd.fi.bd.formplugin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/** Store rows from property/value pairs, org trees, accounts, list searches, dates and tips: shared by this module's form tests. */
public final class FormTestData {

    private FormTestData() {
    }

    public static DynamicObject put(String entity, Object... pairs) {
        return EntityStore.put(entity, set(EntityStore.newRow(entity), pairs));
    }

    public static DynamicObject set(DynamicObject row, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    /**
     * The structure rows of orgs in an org view, given as org/parent pairs (parent 0: a root; a parent before its children),
     * with level, isleaf, longnumber (the parent's, "!" and the org's number as stored in bos_org) and the pairs given.
     */
    public static void orgTree(Object view, long[] orgAndParent, Object... more) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (int i = 0; i < orgAndParent.length; i += 2) {
            DynamicObject up = rows.get(orgAndParent[i + 1]);
            DynamicObject org = EntityStore.find("bos_org", orgAndParent[i]);
            String number = org == null ? String.valueOf(orgAndParent[i]) : org.getString("number");
            rows.put(orgAndParent[i], set(EntityStore.newRow("bos_org_structure"), "org", orgAndParent[i],
                    "parent", orgAndParent[i + 1], "view", view, "level", up == null ? 1 : up.getInt("level") + 1, "isleaf", true,
                    "longnumber", up == null ? number : up.getString("longnumber") + "!" + number));
            if (up != null) {
                up.set("isleaf", false);
            }
        }
        rows.values().forEach(row -> EntityStore.put("bos_org_structure", set(row, more)));
    }

    /**
     * A new account (bd_accountview, not stored) of an org, its own master: a top-level leaf named by its number, private to
     * the org (control strategy 1), no currency, valid from the first day on; then the pairs given.
     */
    public static DynamicObject account(Object table, Object type, long org, String number, Object... more) {
        long id = EntityStore.nextId();
        DynamicObject row = set(EntityStore.newRow("bd_accountview"), "id", id, "masterid", id, "number", number,
                "name", new LocaleString(number), "fullname", new LocaleString(number), "longnumber", number, "level", 1,
                "isleaf", true, "accounttable", table, "accounttype", type, "createorg", org, "org", org, "useorg", org,
                "ctrlstrategy", "1", "orgcontrollevel", "1", "enable", "1", "status", "C", "dc", "1",
                "accrualdirection", "nocontrol", "acctcurrency", "nocurrency", "pltype", "0", "isallowca", true, "ismanual", true,
                "iscash", false, "isbank", false, "iscashequivalent", false,
                "startdate", AccountVersionUtil.getInitBeginDate(), "enddate", AccountVersionUtil.getEndDate());
        return set(row, more);
    }

    /** A search in the list's filter bar with an org and (if not null) an account table. */
    public static void search(ListView list, long org, String table) {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        custom.add(filterRow("useorg.id", String.valueOf(org)));
        if (table != null) {
            custom.add(filterRow("accounttable.id", table));
        }
        list.fireFilterContainerSearchClick(new HashMap<>(Map.of("customfilter", custom)));
    }

    private static Map<String, List<Object>> filterRow(String field, String value) {
        Map<String, List<Object>> row = new HashMap<>();
        row.put("FieldName", new ArrayList<>(List.of(field)));
        row.put("Value", new ArrayList<>(List.of(value)));
        return row;
    }

    public static Date date(String day) {
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The messages of the notifications a view showed. */
    public static List<String> tips(BaseView view) {
        return view.getNotifications().stream().map(BaseView.Shown::getMessage).collect(Collectors.toList());
    }
}
