// Stand-in of the host platform (kd.bos.*): org unit services over the org trees in the entity store (see OrgStructures): the root org, superiors and subordinates in a view, tree nodes, and placing orgs in an org view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgUnitServiceHelper {

    /** The view type of the admin org view, whose root is the root org. */
    private static final String ADMIN_VIEW_TYPE = "01";
    /** The platform's root org id, used when no admin org view is stored. */
    private static final long DEFAULT_ROOT_ORG_ID = 100000L;
    /** The stand-in keeps an org structure, so it manages many orgs. */
    private static final int MULTI_ORG_MODE = 2;

    /** The root of the admin org view (the default view of type "01"). */
    public static long getRootOrgId() {
        List<Long> roots = OrgStructures.tree(ADMIN_VIEW_TYPE).roots();
        return roots.isEmpty() ? DEFAULT_ROOT_ORG_ID : roots.get(0);
    }

    /** The org management mode: 2, managing many orgs (1 would be single-org management; see SingleOrgContextHelper). */
    public static int getOrgmanageMode() {
        return MULTI_ORG_MODE;
    }

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        return OrgStructures.tree(viewType).subordinates(orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return OrgStructures.tree(viewId).subordinates(orgIds, includeSelf);
    }

    /** The org's superiors in the view type's default view, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        return OrgStructures.tree(viewType).superiors(orgId);
    }

    /** The org's direct superior in the view type's default view (empty for a root). */
    public static List<Long> getSuperiorOrgs(String viewType, long orgId) {
        List<Long> all = OrgStructures.tree(viewType).superiors(orgId);
        List<Long> result = new ArrayList<>(1);
        if (!all.isEmpty()) {
            result.add(all.get(0));
        }
        return result;
    }

    /**
     * The orgs of view type toViewType that the org (of view type fromViewType) shares documents
     * with: the org and its subordinates in the default view of toViewType, when the org sits in it.
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        OrgStructures.Tree tree = OrgStructures.tree(toViewType);
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        return tree.subordinates(orgs, true);
    }

    /** The given orgs that sit in the admin org view (an org is its own admin org here). */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        OrgStructures.Tree tree = OrgStructures.tree(ADMIN_VIEW_TYPE);
        List<Long> result = new ArrayList<>();
        for (Long org : orgIds) {
            if (org != null && tree.contains(org) && !result.contains(org)) {
                result.add(org);
            }
        }
        return result;
    }

    /** The order of org structure rows in a tree. */
    public static String getOrgStructureSortFields() {
        return "longnumber";
    }

    /** The node of the param's org, or of the view's root when no org is given; null when the view does not hold it. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        OrgStructures.Tree tree = treeOf(param);
        Long org = param.getId();
        if (org == null || org == 0L) {
            List<Long> roots = tree.roots();
            if (roots.isEmpty()) {
                return null;
            }
            org = roots.get(0);
        }
        if (!tree.contains(org)) {
            return null;
        }
        Map<Long, String> names = OrgStructures.names(new HashSet<>(tree.parentOf.keySet()));
        return node(tree, org, names, false);
    }

    /**
     * The child nodes of the param's org (or of the view's root); with FILL_HIDDEN_PARENT_ALL each
     * child carries its whole subtree, otherwise a child with children gets an empty child list
     * (to be loaded when opened).
     */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        OrgStructures.Tree tree = treeOf(param);
        Long org = param.getId();
        if (org == null || org == 0L) {
            List<Long> roots = tree.roots();
            if (roots.isEmpty()) {
                return new ArrayList<>();
            }
            org = roots.get(0);
        }
        boolean all = param.getTreeBuildType() == OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL;
        Map<Long, String> names = OrgStructures.names(new HashSet<>(tree.parentOf.keySet()));
        List<TreeNode> nodes = new ArrayList<>();
        for (Long child : tree.children(org)) {
            nodes.add(node(tree, child, names, all));
        }
        return nodes;
    }

    private static OrgStructures.Tree treeOf(OrgTreeParam param) {
        if (param.getOrgViewId() != null && param.getOrgViewId() != 0L) {
            return OrgStructures.tree(param.getOrgViewId());
        }
        if (param.getOrgViewNumber() != null) {
            DynamicObject view = OrgStructures.viewByNumber(param.getOrgViewNumber());
            if (view != null) {
                return OrgStructures.tree(view.getLong("id"));
            }
        }
        return OrgStructures.tree(ADMIN_VIEW_TYPE);
    }

    private static TreeNode node(OrgStructures.Tree tree, long org, Map<Long, String> names, boolean withSubtree) {
        Long parent = tree.parentOf.get(org);
        TreeNode node = new TreeNode(parent == null || parent == 0L ? "" : String.valueOf(parent), String.valueOf(org),
                names.get(org));
        List<Long> children = tree.children(org);
        if (!children.isEmpty()) {
            List<TreeNode> childNodes = new ArrayList<>();
            if (withSubtree) {
                for (Long child : children) {
                    childNodes.add(node(tree, child, names, true));
                }
            }
            node.setChildren(childNodes);
        }
        return node;
    }

    /** Saves an org view (by its id when editing, else under the custom id): number, name and view type. */
    public static OrgApiResult saveOrgViewSchema(ViewSchemaParam param) {
        if (param.getNumber() == null || param.getNumber().trim().isEmpty()) {
            return new OrgApiResult(false, ResManager.loadKDString("视图方案编码不能为空。", "OrgUnitServiceHelper_0", "bos-org"));
        }
        Long id = param.getId() != null ? param.getId() : param.getCustomId();
        DynamicObject sameNumber = OrgStructures.viewByNumber(param.getNumber());
        if (sameNumber != null && (id == null || sameNumber.getLong("id") != id)) {
            return new OrgApiResult(false, String.format(
                    ResManager.loadKDString("视图方案编码%s已存在。", "OrgUnitServiceHelper_1", "bos-org"), param.getNumber()));
        }
        DynamicObject view = id == null ? null : BusinessDataServiceHelper.loadSingle(OrgStructures.VIEW, "id",
                new QFilter[] {new QFilter("id", "=", id)});
        if (view == null) {
            view = new DynamicObject(EntityMetadataCache.getDataEntityType(OrgStructures.VIEW));
            if (id != null) {
                view.set("id", id);
            }
            view.set("isdefault", Boolean.FALSE);
        }
        view.set("number", param.getNumber());
        view.set("name", param.getName());
        view.set("treetype", param.getViewType());
        SaveServiceHelper.save(new DynamicObject[] {view});
        return new OrgApiResult(true, null);
    }

    /** Puts the org into the view named by the duty as a root (or under the given parent). */
    public static void addDutyRoot(OrgParam param) {
        List<OrgParam> params = new ArrayList<>(1);
        params.add(param);
        addOrUpdate(params);
    }

    /** Puts each org into the view named by its duty, under its parent. */
    public static void addDuty(List<OrgParam> params) {
        addOrUpdate(params);
    }

    /** Puts each org into the view named by its duty under its parent, moving it when it is already there. */
    public static void addOrUpdate(List<OrgParam> params) {
        Set<Long> views = new HashSet<>();
        for (OrgParam p : params) {
            DynamicObject view = OrgStructures.viewByNumber(p.getDuty());
            if (view == null) {
                fail(p, String.format(ResManager.loadKDString("视图方案%s不存在。", "OrgUnitServiceHelper_2", "bos-org"), p.getDuty()));
                continue;
            }
            long viewId = view.getLong("id");
            OrgStructures.place(viewId, p.getId(), p.getParentId());
            views.add(viewId);
            p.setSuccess(true);
        }
        for (Long viewId : views) {
            OrgStructures.refreshDerived(viewId);
        }
    }

    /** Takes each org out of the view named by its duty; an org with subordinates that stay is refused. */
    public static void deleteDuty(List<OrgParam> params) {
        Set<Long> views = new HashSet<>();
        Set<String> leaving = new HashSet<>();
        for (OrgParam p : params) {
            leaving.add(p.getDuty() + "#" + p.getId());
        }
        for (OrgParam p : params) {
            DynamicObject view = OrgStructures.viewByNumber(p.getDuty());
            if (view == null) {
                fail(p, String.format(ResManager.loadKDString("视图方案%s不存在。", "OrgUnitServiceHelper_2", "bos-org"), p.getDuty()));
                continue;
            }
            long viewId = view.getLong("id");
            OrgStructures.Tree tree = OrgStructures.tree(viewId);
            boolean childStays = false;
            for (Long child : tree.children(p.getId())) {
                if (!leaving.contains(p.getDuty() + "#" + child)) {
                    childStays = true;
                    break;
                }
            }
            if (childStays) {
                fail(p, String.format(ResManager.loadKDString("组织%s存在下级组织，不能删除。", "OrgUnitServiceHelper_3", "bos-org"), p.getId()));
                continue;
            }
            OrgStructures.remove(viewId, p.getId());
            views.add(viewId);
            p.setSuccess(true);
        }
        for (Long viewId : views) {
            OrgStructures.refreshDerived(viewId);
        }
    }

    private static void fail(OrgParam p, String msg) {
        p.setSuccess(false);
        p.setMsg(msg);
    }
}
