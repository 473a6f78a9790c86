/*
 * Tests choosing a default value for an account's dimension row. openWithDimension stores a
 * dimension type from the pairs given, appends a row of that type with an empty default to org A's
 * 1001, reopens the account and clicks row 0. Each test then clicks defaultval, checks which form
 * was shown, and feeds a closed callback as if that form returned a value. It then reads
 * defaultval and defaulid on row 0.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.FormTestData.put;
import static kd.fi.bd.formplugin.FormTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.store.EntityStore;

/** Default values of an account's dimensions (AccountviewEdit click "defaultval" and its callbacks). */
class AccountviewEditDefaultValTest {

    @BeforeEach
    void setUp() {
        AccountFixture.setUp();
    }

    /**
     * The account is stored again before opening so the form loads the appended row. The row click
     * makes row 0 current, and the defaultval click acts on that row.
     */
    private static FormView openWithDimension(Object... typePairs) {
        long type = put("bd_asstacttype", typePairs).getLong("id");
        DynamicObject account = AccountFixture.latest(AccountFixture.ORG_A, AccountFixture.table(), "1001");
        set(account.getDynamicObjectCollection("checkitementry").addNew(), "asstactitem", type, "defaultval", "");
        EntityStore.put("bd_accountview", account);
        FormView view = FormRunner.open("bd_accountview", account.getPkValue());
        view.fireEntryRowClick("checkitementry", 0);
        return view;
    }

    @Test
    void pickingACustomerSetsItsNameAndMasterId() {
        // The value source is a bos_entityobject row whose id is bd_customer; the click then shows
        // a list of that entity.
        DynamicObject source = set(EntityStore.newRow("bos_entityobject"), "id", "bd_customer");
        // masterid 5 differs from the row id, so the defaulid assertion proves the master id is
        // taken, not the picked primary key.
        long abc = put("bd_customer", "number", "ABC", "name", "ABC", "masterid", 5L, "status", "C").getLong("id");
        FormView view = openWithDimension("number", "customer", "valuetype", "1", "valuesource", source);
        view.fireClick("defaultval");
        assertEquals("bd_customer", ((ListShowParameter) view.getShownForms().get(0)).getBillFormId());
        // The picked row carries the customer's id and name, as a list selection would.
        ListSelectedRow picked = new ListSelectedRow(abc);
        picked.setName("ABC");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(picked);
        view.fireClosedCallBack("defaultval", rows);

        assertEquals("ABC", view.getModel().getValue("defaultval", 0));
        assertEquals("5", view.getModel().getValue("defaulid", 0));
    }

    @Test
    void freeTextDefaultIsTypedAndAClearedValueLeavesABlankId() {
        // valuetype "3" opens a text-entry form whose params carry the current default, here "".
        FormView view = openWithDimension("number", "text", "valuetype", "3");
        view.fireClick("defaultval");
        FormShowParameter textForm = view.getShownForms().get(0);
        assertEquals("gl_assgrp_txtval_edit", textForm.getFormId());
        assertEquals(List.of(""), textForm.getCustomParam("params"));
        view.fireClosedCallBack("setdefaultval", "x1");
        assertEquals("x1", view.getModel().getValue("defaultval", 0));
        assertEquals("x1", view.getModel().getValue("defaulid", 0));
        // Clearing defaultval leaves a single space in defaulid, not an empty string.
        view.getModel().setValue("defaultval", "", 0);
        assertEquals(" ", view.getModel().getValue("defaulid", 0));
    }
}
