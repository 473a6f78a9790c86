/*
 * Checks the accounting system list's "new" operation against what is stored. With a system
 * already present, the operation fails with a licence message and shows no form. With an empty
 * store it shows the bd_accountingsys form and no message.
 */
package kd.fi.bd.formplugin.accountingsys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.FormRunner;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.formplugin.FormTestData;

class AccountingSysListTest {

    @BeforeEach
    void setUp() {
        // The store is emptied before each test, so only the first test has a stored system.
        EntityStore.reset();
    }

    @Test
    void newWithASystemStoredIsRefusedForWantOfLicence() {
        FormTestData.put("bd_accountingsys", "number", "S", "name", "S");
        ListView list = FormRunner.open("bd_accountingsys_list");

        assertFalse(list.invokeOperation("new").isSuccess());

        assertEquals("没有PRO_MAS的许可。", list.getMessages().get(0).getMessage());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void theFirstSystemIsCreatedWithoutACheck() {
        ListView list = FormRunner.open("bd_accountingsys_list");

        list.invokeOperation("new");

        assertTrue(list.getMessages().isEmpty());
        // The first shown form is the edit form for a new system.
        assertEquals("bd_accountingsys", list.getShownForms().get(0).getFormId());
    }
}
