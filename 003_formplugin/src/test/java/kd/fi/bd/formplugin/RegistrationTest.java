/*
 * Collects every form id that has a ".plugins" key in any Registration.FORMS resource on the
 * classpath and checks each one. A form must open without throwing, carry as many plug-ins as are
 * registered for it and still be open afterwards. Flex and import ids are not opened; each of
 * their plug-ins is only instantiated against AbstractFlexBasedataService or BatchImportPlugin.
 * For each form, the open helper rebuilds the store with an org, org view, account table, account
 * type, account, period type, period tree and accounting system. It then passes one shared set of
 * custom parameters, so each form finds the inputs it reads.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.FormTestData.put;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.flex.AbstractFlexBasedataService;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.Registration;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.store.EntityStore;

/** Every form, bill and list the registration names opens from the stand-in host with its plug-ins. */
class RegistrationTest {

    /**
     * Single org id used as create org, use org and org tree root throughout the fixture rows.
     */
    private static final long ORG = 1L;

    @Test
    void everyRegisteredFormOpensWithItsPlugins() throws Exception {
        // A sorted set merges ids from all resources at that path, drops duplicates and fixes the
        // test order.
        TreeSet<String> ids = new TreeSet<>();
        for (URL url : Collections.list(getClass().getClassLoader().getResources(Registration.FORMS))) {
            Properties p = new Properties();
            try (InputStream in = url.openStream()) {
                p.load(in);
            }
            // Drops the 8-character ".plugins" suffix, so a key "x.plugins" yields the id "x".
            p.stringPropertyNames().stream().filter(k -> k.endsWith(".plugins")).forEach(k -> ids.add(k.substring(0, k.length() - 8)));
        }
        for (String id : ids) {
            List<String> plugins = Registration.formPlugins(id);
            // These ids are not opened as views; the only check is that each plug-in can be built
            // as the expected base type.
            if ("flex".equals(id) || "import".equals(Registration.formKind(id))) {
                Class<?> type = "flex".equals(id) ? AbstractFlexBasedataService.class : BatchImportPlugin.class;
                // The id is passed as the failure message, so a failing assertion names the form.
                plugins.forEach(name -> assertDoesNotThrow(() -> Registration.newInstance(name, type), id));
                continue;
            }
            BaseView view = assertDoesNotThrow(() -> open(id), id);
            assertEquals(plugins.size(), view.getPlugins().size(), id);
            assertFalse(view.isClosed(), id);
        }
    }

    /** Opens a form as its caller does: with the caller's parameters, on the data the caller has at hand. */
    private static BaseView open(String id) {
        // The store is reset per form, so rows created while opening one form never reach the
        // next.
        EntityStore.reset();
        put("bos_org", "id", ORG, "number", "A", "name", "A");
        Object view = put("bos_org_viewschema", "id", 16L, "number", "16", "treetype", "16", "isdefault", true).getPkValue();
        FormTestData.orgTree(view, new long[] {ORG, 0L});
        Object table = put("bd_accounttable", "number", "T1", "accountlevel", "4-2-2", "maxlevel", 3).getPkValue();
        Object type = put("bd_accounttype", "number", "1", "accounttype", "0", "accounttableid", table).getPkValue();
        Object account = put("bd_accountview", "number", "1001", "accounttable", table, "createorg", ORG, "useorg", ORG).getPkValue();
        Object periodType = put("bd_period_type", "number", "M", "generatetype", "1", "adjusttype", "1", "times", "0").getPkValue();
        // Forms in this map edit an existing record, so they open on a stored row's id instead of
        // with show parameters.
        Map<String, Object> stored = Map.of("bd_periodoutline_tree",
                put("bd_periodoutline_tree", "group", periodType, "periodyear", 2024).getPkValue(),
                "bd_accountingsys", put("bd_accountingsys", "number", "S").getPkValue());
        if (stored.containsKey(id)) {
            return FormRunner.open(id, stored.get(id));
        }
        String kind = Registration.formKind(id);
        // Kinds ending in "list" get a list parameter bound to the form's entity; every other kind
        // opens as a bill.
        FormShowParameter parameter = kind.endsWith("list") ? new ListShowParameter() : new BillShowParameter();
        if (parameter instanceof ListShowParameter) {
            ((ListShowParameter) parameter).setBillFormId(Registration.formEntity(id));
        }
        parameter.setFormId(id);
        // One map serves every form, and each form reads only the keys it uses. It is built from
        // two Map.of calls because Map.of takes at most ten pairs. The ids list is wrapped in an
        // ArrayList so that it is mutable.
        Map<String, Object> params = new HashMap<>(Map.of("ids", new ArrayList<>(List.of(account)), "numbers", List.of("1001"), "entityNumber",
                "bd_accountview", "useOrgId", ORG, "query", false, "useorg", ORG, "accTableId", table, "accounttype", type,
                "busitems", List.of(), "org", String.valueOf(ORG)));
        params.putAll(Map.of("srcActTableId", table, "goalActTableId", List.of(table), "orgId", String.valueOf(ORG),
                "assgrepCompareInfo", new JSONArray()));
        parameter.setCustomParams(params);
        if ("bd_accountref_assgrpsetting".equals(id)) {
            // the dimension dialog of a mapping row is opened by the mapping bill, whose use org it reads
            BaseView mapping = FormRunner.open("bd_accounttableref");
            mapping.getModel().setValue("useorg", ORG);
            return FormRunner.show(mapping, parameter);
        }
        // Every form that reaches this point opens on its own, without a parent view.
        return FormRunner.open(parameter);
    }
}
