/*
 * Opens the bd_assignorg picker for Head's account 1001 and drives its org list: selecting orgs
 * and confirming, searching, and clicking a row. Each outcome is read from the picker's
 * notifications and from the use registrations that AssignFixture.useRegs reads back for each org.
 */
package kd.fi.bd.formplugin.bdctrl;

import static kd.fi.bd.formplugin.bdctrl.AssignFixture.EAST;
import static kd.fi.bd.formplugin.bdctrl.AssignFixture.HEAD;
import static kd.fi.bd.formplugin.bdctrl.AssignFixture.SALES;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.form.FormView;

/** The generic assign-to-orgs picker (AssignOrgPlugin). */
class AssignOrgPluginTest {

    private AssignFixture data;
    private FormView picker;

    @BeforeEach
    void setUp() {
        data = new AssignFixture();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_assignorg");
        p.setCustomParam("ids", List.of((Long) data.a1001.getPkValue()));
        p.setCustomParam("numbers", List.of("1001"));
        p.setCustomParam("entityNumber", "bd_accountview");
        p.setCustomParam("useOrgId", HEAD);
        p.setCustomParam("query", Boolean.FALSE);
        picker = FormRunner.open(p);
    }

    /**
     * Selects the given org ids as rows of billlistap and confirms. Called with no ids, it
     * confirms an empty selection.
     */
    private void ok(long... orgs) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long org : orgs) {
            rows.add(new ListSelectedRow(org));
        }
        ((BillList) picker.getControl("billlistap")).select(rows);
        picker.fireClick("btnok");
    }

    @Test
    void theOrgWithoutTheNumberGetsTheDataAndTheClashIsNamed() {
        // East gets an account of its own numbered 1001, a different record from Head's, so East
        // clashes while Sales does not.
        data.account(EAST, "1001", null);
        ok(EAST, SALES);

        assertEquals("目标组织存在相同编码的基础资料！", picker.getNotifications().get(0).getMessage());
        // Only Sales is registered, with Head's 1001 as its only key; the clash at East does not
        // stop the other org.
        assertEquals(List.of(data.a1001.getPkValue()), List.copyOf(AssignFixture.useRegs(SALES).keySet()));
        assertEquals(Map.of(), AssignFixture.useRegs(EAST));
    }

    @Test
    void withNoOrgSelectedNothingIsAssigned() {
        // Confirms with nothing selected, so the picker refuses and Sales stays unregistered.
        ok();

        assertEquals("请选择要分配的组织", picker.getNotifications().get(0).getMessage());
        assertEquals(Map.of(), AssignFixture.useRegs(SALES));
    }

    @Test
    void aSearchNarrowsTheOrgsAndAClickedOneIsPreviewed() {
        // The search text Sal is matched against both name and number, which leaves Sales as the
        // only row.
        picker.fireSearch("searchap", "Sal", List.of(Map.of("fieldName", List.of("name", "number"), "value", List.of("Sal"))));
        picker.fireListRowClick("billlistap", SALES);

        assertEquals(List.of("Sales"), ((BillList) picker.getControl("billlistap")).getData().stream()
                .map(r -> r.getString("name")).collect(Collectors.toList()));
        // Each preview item pairs the org id as its value with the org name as its text, so Sales
        // shows as 103:Sales.
        assertEquals(List.of(SALES + ":Sales"), ((F7SelectedList) picker.getControl("f7selectedlistap")).getItems().stream()
                .map(i -> i.getValue() + ":" + i.getText()).collect(Collectors.toList()));
    }
}
