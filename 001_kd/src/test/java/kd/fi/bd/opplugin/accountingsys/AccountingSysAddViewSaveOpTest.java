/*
 * Seeds orgs 1001 to 1003 and then runs the save of a new accounting system view scheme with the
 * option variables that the scheme's form passes. After a successful save, the test checks the
 * stored org view and its structure rows. After a save with an empty scheme number, it checks that
 * nothing at all was stored.
 */
package kd.fi.bd.opplugin.accountingsys;

import static kd.fi.bd.opplugin.OpTestData.put;
import static kd.fi.bd.opplugin.OpTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationRunner;
import kd.bos.stub.store.EntityStore;

/** Saving a view scheme of an accounting system (bd_accountingsysviewsch save). */
class AccountingSysAddViewSaveOpTest {

    /**
     * The accounting system id, which is also the prefix of the org view number, e.g. "77:V3".
     */
    private static final long SYS = 77L;

    @BeforeEach
    void setUp() {
        // Clears the store so rows from another test cannot match the view_id lookups below.
        EntityStore.reset();
        for (long org = 1001; org <= 1003; org++) {
            // Each number is "0" plus the id, e.g. 1001 gives "01001".
            put("bos_org", "id", org, "number", "0" + org);
        }
    }

    /**
     * The save as the scheme's form runs it on its new data (no id yet, opened from the view list with accsysid): the org
     * view number is "accsysid:number", accountingsys_id its own id ("0": new), the root and child nodes its org tree.
     */
    private static OperationResult save(String number) {
        DynamicObject scheme = set(EntityStore.newRow("bd_accountingsysviewsch"), "number", number, "name", "V3",
                "accountingsys", SYS);
        OperateOption option = OperateOption.create();
        // An empty number sends an empty option rather than "77:", so the refusal test really
        // passes a blank view number.
        option.setVariableValue("viewschemanumber", number.isEmpty() ? "" : SYS + ":" + number);
        option.setVariableValue("accountingsys_id", "0");
        // rootnode names org 1001 as the root, and savenode maps each child org id to its parent,
        // so 1002 and 1003 both sit under 1001.
        option.setVariableValue("rootnode", "[\"1001\",\"\"]");
        option.setVariableValue("savenode", "{\"1002\":\"1001\",\"1003\":\"1001\"}");
        return OperationRunner.execute("save", "bd_accountingsysviewsch", new DynamicObject[] {scheme}, option);
    }

    @Test
    void aNewSchemeIsStoredWithItsOrgView() {
        assertTrue(save("V3").isSuccess());

        // The store held no scheme rows before this save, so the first row is the one just saved.
        long id = EntityStore.rows("bd_accountingsysviewsch").get(0).getLong("id");
        // The org view is found by the scheme's own id, so the save must store both under one id.
        DynamicObject orgView = EntityStore.find("bos_org_viewschema", id);
        assertEquals(SYS + ":V3", orgView.getString("number"));
        assertEquals("10", orgView.getString("treetype"));
        // Maps org to parent over the structure rows of this view only; the root 1001 has parent
        // 0.
        Map<Long, Long> parents = EntityStore.rows("bos_org_structure").stream().filter(r -> r.getLong("view_id") == id)
                .collect(Collectors.toMap(r -> r.getLong("org_id"), r -> r.getLong("parent_id")));
        assertEquals(Map.of(1001L, 0L, 1002L, 1001L, 1003L, 1001L), parents);
    }

    @Test
    void anEmptySchemeNumberIsRefused() {
        OperationResult result = save("");

        assertFalse(result.isSuccess());
        assertEquals("组织视图方案编码不能为空", result.getMessage());
        // A refused save must store neither the scheme nor any structure row.
        assertTrue(EntityStore.rows("bd_accountingsysviewsch").isEmpty());
        assertTrue(EntityStore.rows("bos_org_structure").isEmpty());
    }
}
