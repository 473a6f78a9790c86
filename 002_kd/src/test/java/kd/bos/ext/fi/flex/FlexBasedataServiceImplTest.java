/*
 * Tests the filters placed on an assist dimension's F7 list in a voucher row, and the dimension
 * controls on gl_initacccurrent. The f0001 dimension is detail-only and of value type 1 on orgs.
 * The f0002 dimension is not detail-only, has value type 2 and uses assistant type 77.
 */
package kd.bos.ext.fi.flex;

import static kd.fi.bd.TestRows.entry;
import static kd.fi.bd.TestRows.put;
import static kd.fi.bd.TestRows.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.TestRows;

class FlexBasedataServiceImplTest {

    private DynamicObject org;
    private DynamicObject book;
    private DynamicObject account;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        org = put("bos_org", "id", 1L, "number", "01");
        put("bos_org", "id", 2L, "number", "0101");
        put("bos_org", "id", 3L, "number", "0102");
        DynamicObject view15 = put("bos_org_viewschema", "id", 15L, "treetype", "15", "isdefault", true);
        DynamicObject view10 = put("bos_org_viewschema", "id", 10L, "treetype", "10", "isdefault", true);
        // Org 1 is the root of view 15 and org 2 its child, so 2 is the only leaf there. Org 3 is
        // a leaf in a different view.
        TestRows.orgTree(view15, 1L, 0L, 2L, 1L);
        TestRows.orgTree(view10, 3L, 0L);
        put("bd_asstacttype", "id", 501L, "flexfield", "f0001", "valuetype", "1");
        put("bd_asstacttype", "id", 502L, "flexfield", "f0002", "valuetype", "2", "assistanttype_id", 77L);
        // The book ties org 1 to account table 9, the same table as the account.
        book = put("gl_accountbook", "id", 100L, "org_id", 1L, "accounttable_id", 9L);
        DynamicObject acct = set(EntityStore.newRow("bd_accountview"), "id", 300L, "number", "1122", "accounttable_id", 9L);
        entry(acct, "checkitementry", "asstactitem_id", 501L, "isdetail", true);
        // entry returns its parent, so this second call adds a second dimension row to the same
        // account before it is stored.
        account = EntityStore.put("bd_accountview", entry(acct, "checkitementry", "asstactitem_id", 502L, "isdetail", false));
    }

    /** Opens a voucher with one row (account given or none) and the F7 of an assist dimension of that row. */
    private List<QFilter> openDimensionF7(String flexField, String baseEntity, DynamicObject rowAccount) {
        FormView voucher = FormRunner.open("gl_voucher");
        IDataModel model = voucher.getModel();
        model.setValue("org", org);
        model.setValue("book", book);
        model.createNewEntryRow("entries");
        model.getEntryRowEntity("entries", 0).set("account", rowAccount);
        BasedataProp dimension = new BasedataProp();
        // The name is "$$assgrp__" followed by the flex field, and the alias is the flex field
        // itself.
        dimension.setName("$$assgrp__" + flexField);
        dimension.setAlias(flexField);
        dimension.setBaseEntityId(baseEntity);
        // Fires the F7 on row 0 and reads the list filters the form would open with.
        return voucher.fireFlexItemF7("assgrp", dimension, 0).getFormShowParameter().getListFilterParameter().getQFilters();
    }

    @Test
    void detailOnlyOrgDimensionListsLeafOrgsOfTheView() {
        List<QFilter> filters = openDimensionF7("f0001", "bos_org", account);

        // orElseThrow fails the test if no filter on id is present.
        QFilter leafOrgs = filters.stream().filter(f -> "id".equals(f.getProperty())).findFirst().orElseThrow();
        assertEquals("in", leafOrgs.getCP());
        // Only org 2 is listed: org 1 is not a leaf, and org 3 belongs to another view.
        assertEquals(Collections.singletonList(2L), leafOrgs.getValue());
    }

    @Test
    void dimensionFilterOnlyOnceAnAccountIsChosen() {
        List<QFilter> filters = openDimensionF7("f0002", "bos_assistantdata_detail", account);
        // The non-detail dimension gets exactly one filter, on group, holding the type's
        // assistanttype_id of 77.
        assertEquals(1, filters.size());
        assertEquals("group", filters.get(0).getProperty());
        assertEquals(77L, filters.get(0).getValue());

        // With no account on the row, no filter is set at all.
        assertTrue(openDimensionF7("f0002", "bos_assistantdata_detail", null).isEmpty());
    }

    @Test
    void initialFormBuildsDimensionControlsBeforeAnAccountIsChosen() {
        // With no account chosen, the list of must-input dimensions is empty.
        assertTrue(FormRunner.open("gl_initacccurrent").fireCreateFlexControlMetas("assgrp").getMustInput().isEmpty());
    }
}
