// Stand-in of the host platform (kd.bos.*): reads and writes the org trees kept in the entity store: bos_org (id, number, name), bos_org_viewschema (id, number, name, treetype, isdefault) and bos_org_structure (one row per org in a view: org, parent, view, level, isleaf, longnumber, isctrlunit, enable, isfreeze).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

final class OrgStructures {

    static final String ORG = "bos_org";
    static final String VIEW = "bos_org_viewschema";
    static final String STRUCTURE = "bos_org_structure";

    /** The orgs of one view: each org's parent (0 for a root) and children, in the order of their long numbers. */
    static final class Tree {
        final long viewId;
        final Map<Long, Long> parentOf = new LinkedHashMap<>();
        final Map<Long, List<Long>> childrenOf = new HashMap<>();

        Tree(long viewId) {
            this.viewId = viewId;
        }

        boolean contains(long org) {
            return parentOf.containsKey(org);
        }

        List<Long> children(long org) {
            return childrenOf.getOrDefault(org, new ArrayList<>());
        }

        List<Long> roots() {
            List<Long> roots = new ArrayList<>();
            for (Map.Entry<Long, Long> e : parentOf.entrySet()) {
                if (e.getValue() == 0L || !parentOf.containsKey(e.getValue())) {
                    roots.add(e.getKey());
                }
            }
            return roots;
        }

        /** The orgs below (breadth first), with the orgs themselves first when includeSelf. */
        List<Long> subordinates(List<Long> orgs, boolean includeSelf) {
            Set<Long> result = new LinkedHashSet<>();
            if (includeSelf) {
                for (Long org : orgs) {
                    if (org != null && contains(org)) {
                        result.add(org);
                    }
                }
            }
            List<Long> queue = new ArrayList<>();
            for (Long org : orgs) {
                if (org != null) {
                    queue.addAll(children(org));
                }
            }
            for (int i = 0; i < queue.size(); i++) {
                Long org = queue.get(i);
                if (result.add(org)) {
                    queue.addAll(children(org));
                }
            }
            return new ArrayList<>(result);
        }

        /** The parent, the parent's parent, ... up to the root. */
        List<Long> superiors(long org) {
            List<Long> result = new ArrayList<>();
            Long cur = parentOf.get(org);
            while (cur != null && cur != 0L && !result.contains(cur) && cur != org) {
                result.add(cur);
                cur = parentOf.get(cur);
            }
            return result;
        }
    }

    private OrgStructures() {
    }

    /** The default view of a view type (treetype): the view row marked isdefault, else the view whose id is the type's number. */
    static long viewIdOf(String viewType) {
        DynamicObjectCollection views = QueryServiceHelper.query(VIEW, "id,isdefault",
                new QFilter[] {new QFilter("treetype", "=", viewType)});
        for (DynamicObject v : views) {
            if (v.getBoolean("isdefault")) {
                return v.getLong("id");
            }
        }
        return Long.parseLong(viewType.trim());
    }

    /** The view with this number, or null. */
    static DynamicObject viewByNumber(String number) {
        return QueryServiceHelper.queryOne(VIEW, "id,number,treetype", new QFilter[] {new QFilter("number", "=", number)});
    }

    static Tree tree(long viewId) {
        Tree tree = new Tree(viewId);
        DynamicObjectCollection rows = QueryServiceHelper.query(STRUCTURE, "org,parent,longnumber",
                new QFilter[] {new QFilter("view", "=", viewId)}, "longnumber");
        for (DynamicObject row : rows) {
            long org = row.getLong("org");
            long parent = row.getLong("parent");
            tree.parentOf.put(org, parent);
        }
        for (Map.Entry<Long, Long> e : tree.parentOf.entrySet()) {
            if (e.getValue() != 0L) {
                tree.childrenOf.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
            }
        }
        return tree;
    }

    static Tree tree(String viewType) {
        return tree(viewIdOf(viewType));
    }

    /** Org id -> org name of the given orgs. */
    static Map<Long, String> names(Set<Long> orgIds) {
        Map<Long, String> names = new HashMap<>();
        if (orgIds.isEmpty()) {
            return names;
        }
        for (DynamicObject org : QueryServiceHelper.query(ORG, "id,name", new QFilter[] {new QFilter("id", "in", orgIds)})) {
            names.put(org.getLong("id"), org.getString("name"));
        }
        return names;
    }

    /** A reference (by id) to a row of the entity, for a base-data property. */
    static DynamicObject ref(String entity, long id) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.set("id", id);
        return ref;
    }

    /** The structure row of the org in the view, or null. */
    static DynamicObject structureRow(long viewId, long org) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(STRUCTURE, "id,org,parent,view",
                new QFilter[] {new QFilter("view", "=", viewId), new QFilter("org", "=", org)});
        return rows.length == 0 ? null : rows[0];
    }

    /** Puts the org under the parent (0: as a root) in the view, adding its row when it has none. */
    static void place(long viewId, long org, long parent) {
        DynamicObject row = structureRow(viewId, org);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(STRUCTURE));
            row.set("org", ref(ORG, org));
            row.set("view", ref(VIEW, viewId));
            row.set("enable", Boolean.TRUE);
            row.set("isfreeze", Boolean.FALSE);
        }
        row.set("parent", parent == 0L ? null : ref(ORG, parent));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    static void remove(long viewId, long org) {
        DeleteServiceHelper.delete(STRUCTURE, new QFilter[] {new QFilter("view", "=", viewId), new QFilter("org", "=", org)});
    }

    /** Recomputes level (roots 1), isleaf and longnumber (parent's long number + "!" + org number) of the view's rows. */
    static void refreshDerived(long viewId) {
        Tree tree = tree(viewId);
        Map<Long, String> numbers = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query(ORG, "id,number",
                new QFilter[] {new QFilter("id", "in", tree.parentOf.keySet())})) {
            numbers.put(org.getLong("id"), org.getString("number"));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(STRUCTURE, "id,org,level,isleaf,longnumber",
                new QFilter[] {new QFilter("view", "=", viewId)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject row : rows) {
            long org = row.getLong("org");
            List<Long> path = tree.superiors(org);
            StringBuilder longNumber = new StringBuilder();
            for (int i = path.size() - 1; i >= 0; i--) {
                longNumber.append(numbers.getOrDefault(path.get(i), String.valueOf(path.get(i)))).append('!');
            }
            longNumber.append(numbers.getOrDefault(org, String.valueOf(org)));
            row.set("level", path.size() + 1);
            row.set("isleaf", tree.children(org).isEmpty());
            row.set("longnumber", longNumber.toString());
            changed.add(row);
        }
        SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
    }
}
