package kd.fi.bd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/** Issue 13, job 6: changing the start date of an account's latest version from the version list. */
class AccountVersionModifyDateTest {

    private long table;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        AccountFixture.orgs();
        table = AccountFixture.table();
        FormTestData.put("gl_accountbook", "org", AccountFixture.ORG_A, "isbizunit", true);
    }

    /** The version list as the account list's "versionlist" opens it for these numbers. */
    private ListView versionList(String numbers) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("bd_accountversion");
        p.setFormId("bos_templatetreelist");
        p.setCustomParam("versionlistorg", AccountFixture.ORG_A);
        p.setCustomParam("versionlistfilters", numbers);
        p.setCustomParam("versionlisttable", table);
        return FormRunner.open(p);
    }

    @Test
    void job6_newStartIsSavedAndThePredecessorClosedAtIt() {
        DynamicObject previous = AccountFixture.account(AccountFixture.ORG_A, table, "1001",
                AccountFixture.date("2024-03-15"), AccountFixture.date("2024-06-01"));
        DynamicObject current = AccountFixture.account(AccountFixture.ORG_A, table, "1001",
                AccountFixture.date("2024-06-01"), AccountVersionUtil.getEndDate());
        current.set("masterid", previous.getPkValue());
        EntityStore.put("bd_accountview", current);

        try { for (java.net.URL u : java.util.Collections.list(getClass().getClassLoader().getResources("metadata/entities.properties"))) System.out.println("R " + u); } catch (Exception e) { }
        System.out.println("T0 " + kd.bos.entity.EntityMetadataCache.getDataEntityType("bd_accountview").getAllEntities().keySet());
        ListView list = versionList("1001");
        System.out.println("T1 " + kd.bos.entity.EntityMetadataCache.getDataEntityType("bd_accountview").getAllEntities().keySet());
        System.out.println("ROWS " + list.getListRows());
        list.selectRows(current.getPkValue());
        list.fireItemClick("modifydate");
        System.out.println("NOTES " + list.getNotifications() + " " + list.getShownForms());
        BaseView edit = list.getShownViews().get(0);
        edit.getModel().setValue("startdate", AccountFixture.date("2024-05-01"));
        edit.fireItemClick("bar_save");
        System.out.println("EDIT " + edit.getNotifications() + edit.getMessages() + " closed " + edit.isClosed());
        assertEquals(AccountFixture.date("2024-05-01"), EntityStore.find("bd_accountview", current.getPkValue()).getDate("startdate"));
        assertEquals(AccountFixture.date("2024-05-01"), EntityStore.find("bd_accountview", previous.getPkValue()).getDate("enddate"));
    }
}
