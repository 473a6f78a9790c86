package kd.fi.bd.formplugin.accountingsys;

import static kd.fi.bd.formplugin.FormTestData.put;

import kd.bos.stub.store.EntityStore;
import kd.fi.bd.formplugin.FormTestData;

/** Orgs R (1001) with child C (1002) in the org view of main view scheme V1 (500) of accounting system S. */
final class AccSysFixture {

    static final long R = 1001L;
    static final long C = 1002L;
    static final long B = 2001L;
    static final long V1 = 500L;

    private AccSysFixture() {
    }

    /** Resets the store and puts the orgs, system S and its view V1; returns S's id. */
    static long setUp() {
        EntityStore.reset();
        put("bos_org", "id", R, "number", "01", "name", "R", "enable", "1");
        put("bos_org", "id", C, "number", "0102", "name", "C", "enable", "1");
        put("bos_org", "id", B, "number", "02", "name", "B", "enable", "1");
        long sys = (Long) put("bd_accountingsys", "number", "S", "name", "S").getPkValue();
        view(V1, "V1", true, sys);
        FormTestData.orgTree(V1, new long[] {R, 0L, C, R});
        return sys;
    }

    /** A view scheme of the system with its org view (same id). */
    static void view(long id, String number, boolean main, long sys) {
        put("bd_accountingsysviewsch", "id", id, "number", number, "name", number, "ismainview", main, "accountingsys", sys);
        put("bos_org_viewschema", "id", id, "number", sys + ":" + number, "name", number, "treetype", "10");
    }
}
