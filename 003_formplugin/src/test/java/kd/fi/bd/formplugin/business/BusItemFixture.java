package kd.fi.bd.formplugin.business;

import static kd.fi.bd.formplugin.FormTestData.put;

import kd.bos.context.RequestContext;
import kd.bos.stub.store.EntityStore;

/** Business item 01 (Travel) of org 100, the request's org. */
final class BusItemFixture {

    static final long ORG = 100L;

    private BusItemFixture() {
    }

    /** Resets the store and the request's org and user; returns the id of item 01. */
    static long setUp() {
        EntityStore.reset();
        RequestContext.get().setOrgId(ORG);
        RequestContext.get().setUserId("1");
        return item("01", "Travel", null, false);
    }

    static long item(String number, String name, Object parent, boolean leaf) {
        return (Long) put("bd_businessitem", "number", number, "name", name, "parent", parent, "isleaf", leaf,
                "createorg", ORG, "status", "C").getPkValue();
    }
}
