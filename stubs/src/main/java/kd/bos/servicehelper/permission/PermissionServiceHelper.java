// Stand-in of the host platform (kd.bos.*): permission checks; the stand-in grants every permission (1 = granted) in every org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /**
     * Every check here ignores its arguments and grants (1), and getAllPermOrgs returns every
     * stored org, unlike the platform, which answers from the user's assigned permissions.
     */
    private static final int GRANTED = 1;

    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItemId) {
        return GRANTED;
    }

    public static int checkPermission(long userId, long orgId, String orgViewType, String appId, String entity,
            String permItemId) {
        return GRANTED;
    }

    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entity,
            String permItemId) {
        return GRANTED;
    }

    /** All orgs: the user holds the permission in every org. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity,
            String permItemId) {
        return new HasPermOrgResult(true, allOrgIds());
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItemId) {
        return new HasPermOrgResult(true, allOrgIds());
    }

    private static List<Long> allOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
