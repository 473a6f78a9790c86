/*
 * Tests changing the start date of an account's latest version from the version list. setUp stores
 * account 1001 of org A, valid from 15 Mar to 1 Jun 2024, and a latest version from 1 Jun linked
 * to it by masterid. It also stores an account book for org A and opens the version list.
 * openModifyDate selects the latest version, clicks modifydate and returns the form that opens. A
 * valid save also moves the predecessor's end date, while a refused date leaves the stored start
 * unchanged and the form open.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.FormTestData.date;
import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.FormTestData.tips;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.store.EntityStore;
import kd.fi.bd.util.AccountVersionUtil;

/** The start date of an account's latest version, changed from the version list. */
class AccountVersionModifyDateTest {

    private Object previous;
    private Object current;
    private ListView list;

    /** Account 1001 of org A: a version from 15 Mar to 1 Jun 2024 and the latest from 1 Jun; the version list open on it. */
    @BeforeEach
    void setUp() {
        AccountFixture.setUp();
        long table = AccountFixture.table();
        put("gl_accountbook", "org", AccountFixture.ORG_A, "isbizunit", true);
        DynamicObject old = AccountFixture.account(AccountFixture.ORG_A, table, "1001", date("2024-03-15"), date("2024-06-01"));
        DynamicObject latest = AccountFixture.account(AccountFixture.ORG_A, table, "1001", date("2024-06-01"),
                AccountVersionUtil.getEndDate());
        // The link is set after creation, so the latest row has to be stored again to keep
        // masterid.
        latest.set("masterid", old.getPkValue());
        EntityStore.put("bd_accountview", latest);
        previous = old.getPkValue();
        current = latest.getPkValue();
        list = AccountFixture.versionList(table);
    }

    private BaseView openModifyDate() {
        list.selectRows(current);
        list.fireItemClick("modifydate");
        return list.getShownViews().get(0);
    }

    private static Date stored(Object id, String field) {
        return EntityStore.find("bd_accountview", id).getDate(field);
    }

    @Test
    void newStartIsSavedAndThePredecessorClosedAtIt() {
        BaseView edit = openModifyDate();
        edit.getModel().setValue("startdate", date("2024-05-01"));
        edit.fireItemClick("bar_save");
        assertEquals(date("2024-05-01"), stored(current, "startdate"));
        // The predecessor's end follows the new start, so the two versions stay contiguous.
        assertEquals(date("2024-05-01"), stored(previous, "enddate"));
        assertEquals(List.of("保存成功"), tips(list));
        assertTrue(edit.isClosed());
    }

    @Test
    void nothingSelectedIsRefused() {
        // With no row selected, modifydate shows a tip and opens no form.
        list.fireItemClick("modifydate");
        assertEquals(List.of("请选择一条数据。"), tips(list));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void startMustLieBetweenTheMonthAfterThePredecessorsStartAndTheCurrentMonthsEnd() {
        BaseView edit = openModifyDate();
        // The predecessor starts in March 2024, so the earliest allowed start is April and 31 Mar
        // is refused. The current version's period ends on 30 Jun 2024, so 1 Jul is refused too.
        // Each refusal tips on the edit form.
        edit.getModel().setValue("startdate", date("2024-03-31"));
        edit.fireItemClick("bar_save");
        edit.getModel().setValue("startdate", date("2024-07-01"));
        edit.fireItemClick("bar_save");
        assertEquals(List.of("修改失败，版本化日期必须从上一个版本化记录日期的下一个期间开始设置，即2024年4月",
                "修改失败，版本化日期不能晚于当前版本化记录的版本化期间(2024年6月30日)"), tips(edit));
        assertEquals(date("2024-06-01"), stored(current, "startdate"));
        assertFalse(edit.isClosed());
    }
}
