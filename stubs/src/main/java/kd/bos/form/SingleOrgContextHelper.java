// Stand-in of the host platform (kd.bos.*): whether the tenant works with one organization only (the stand-in keeps an org structure, so: no).
package kd.bos.form;

public class SingleOrgContextHelper {

    public static boolean isSingleOrgManageMode() {
        return false;
    }
}
