// Stand-in of the host platform (kd.bos.*): org services over the org trees in the entity store (see OrgStructures).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

public class OrgServiceHelper {

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        return OrgStructures.tree(viewType).subordinates(orgIds, includeSelf);
    }

    /** The org's subordinates (all levels) in the view type's default view. */
    public static List<Long> getOrgAllSubIds(long orgId, String viewType, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>(1);
        orgs.add(orgId);
        return OrgStructures.tree(viewType).subordinates(orgs, includeSelf);
    }
}
