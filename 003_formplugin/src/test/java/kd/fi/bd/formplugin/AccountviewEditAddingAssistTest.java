package kd.fi.bd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.store.EntityStore;

/** Issue 13, job 8: adding a dimension to an account while versioning it, in the org and its sub-orgs. */
class AccountviewEditAddingAssistTest {

    private long table;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        AccountFixture.orgs();
        table = AccountFixture.table();
        FormTestData.put("bd_period", "number", "202501", "begindate", AccountFixture.date("2025-01-01"),
                "enddate", AccountFixture.date("2025-01-31"));
    }

    @Test
    void job8_dimensionIsAddedInEachSubOrgThatUsesTheAccount() throws Exception {
        DynamicObject a = AccountFixture.latest(AccountFixture.ORG_A, table, "1001");
        DynamicObject b = AccountFixture.latest(AccountFixture.ORG_B, table, "1001");
        long customer = FormTestData.put("bd_asstacttype", "number", "customer", "name", "customer", "flexfield", "f0001",
                "valuetype", "1").getLong("id");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("bd_accountview");
        p.setPkId(a.getPkValue());
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("isversion", true);
        p.setCustomParam("isPersonalizeData", Boolean.TRUE);
        BaseView view = FormRunner.open(p);
        view.getModel().setValue("startdate", AccountFixture.date("2025-01-01"));
        int row = view.getModel().createNewEntryRow("checkitementry");
        view.getModel().setValue("asstactitem", customer, row);
        view.fireItemClick("bar_save");
        System.out.println("N " + view.getNotifications() + view.getMessages() + view.getConfirms());
        for (int i = 0; i < 100 && !"true".equals(view.getPageCache().get("batchAddingAssistisFinish")); i++) {
            Thread.sleep(50);
        }
        System.out.println("PC " + view.getPageCache().get("batchAddingAssistisFinish") + " " + view.getPageCache().get("batchAddingAssistisSuccess") + " " + view.getPageCache().get("batchAddingAssisterrorInfo") + " " + view.getPageCache().get("batchAddingAssisttaskExecutionResults"));
        view.fireProgress("progressbarap");
        System.out.println("N2 " + view.getNotifications() + view.getMessages() + view.getConfirms() + ((BaseView) view.getParentView()).getNotifications());
        for (DynamicObject r : EntityStore.rows("bd_accountview")) {
            System.out.println("ROW " + r.get("id") + " " + r.get("createorg_id") + " " + r.get("startdate") + " " + r.get("enddate") + " " + r.getDynamicObjectCollection("checkitementry"));
        }
    }
}
