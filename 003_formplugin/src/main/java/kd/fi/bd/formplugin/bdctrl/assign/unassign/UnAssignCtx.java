package kd.fi.bd.formplugin.bdctrl.assign.unassign;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.formplugin.bdctrl.assign.AssignAccountNumTreeNode;
import kd.fi.bd.formplugin.bdctrl.assign.AssignCtx;
import kd.fi.bd.vo.AssignOrgTreeNode;

/**
 * The context of unassigning the accounts one org assigned: the org, the account table, the
 * account numbers per use org (the selected ones, completed by the orgs they were passed on to),
 * and, built by init, the org tree below the assigning org and the trees of the account numbers.
 * Messages and per-org results are collected from the pool threads of the run.
 */
public class UnAssignCtx {

    private Long useOrgid;

    private long accountTableId;

    private final Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = new ConcurrentHashMap<>(16);

    private final Map<Long, String> accountNumberIds = Collections.synchronizedMap(new HashMap<>(16));

    /** org id -> name; a name may be missing (null) */
    private final Map<Long, String> useOrgs = Collections.synchronizedMap(new HashMap<>(16));

    private final Set<Long> orgIds = ConcurrentHashMap.newKeySet(16);

    private final Collection<Long> dataIDs = new LinkedHashSet<>(16);

    private final Set<String> acctCheckErrMsg = Collections.synchronizedSet(new LinkedHashSet<>(16));

    private final Map<Long, Map<String, OrgAccountInfo>> dataInfoMap = new ConcurrentHashMap<>(16);

    private Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap = new HashMap<>(16);

    private Map<String, AssignAccountNumTreeNode> assignAcctountNumTreeNodeMap = new HashMap<>(16);

    private Map<String, AssignAccountNumTreeNode> cuAccountNumTreeNodeMap = new HashMap<>(16);

    /**
     * Builds the org tree (the assigning org as root, every org holding data under its nearest
     * ancestor among them) and the number trees: one of all numbers of the run, one of the numbers
     * selected on the page.
     */
    public void init() {
        assignOrgTreeNodeMap = AssignCtx.buildOrgTree(useOrgid, orgAndDatas.keySet(), AssignCtx.loadOrgParents());

        Set<String> numbers = new LinkedHashSet<>(16);
        Set<Long> accountIds = new HashSet<>(16);
        for (Map<String, OrgAccountInfo> datas : orgAndDatas.values()) {
            for (Map.Entry<String, OrgAccountInfo> data : datas.entrySet()) {
                numbers.add(data.getKey());
                accountIds.addAll(data.getValue().getAccountIds());
            }
        }
        Map<String, String> parentNumbers = new HashMap<>(numbers.size());
        if (!accountIds.isEmpty()) {
            for (DynamicObject acct : QueryServiceHelper.query("bd_accountview", "id,number,parent.number",
                    new QFilter[] {new QFilter("id", "in", accountIds)})) {
                String parentNumber = acct.getString("parent.number");
                if (parentNumber != null && !parentNumber.isEmpty()) {
                    parentNumbers.put(acct.getString("number"), parentNumber);
                }
            }
        }
        assignAcctountNumTreeNodeMap = AssignAccountNumTreeNode.buildTree(numbers, parentNumbers);
        cuAccountNumTreeNodeMap =
                AssignAccountNumTreeNode.buildTree(new ArrayList<>(new LinkedHashSet<>(accountNumberIds.values())),
                        parentNumbers);
    }

    public Long getUseOrgid() {
        return useOrgid;
    }

    public void setUseOrgid(Long useOrgid) {
        this.useOrgid = useOrgid;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Map<Long, Map<String, OrgAccountInfo>> getOrgAndDatas() {
        return orgAndDatas;
    }

    public Map<Long, String> getAccountNumberIds() {
        return accountNumberIds;
    }

    public Map<Long, String> getUseOrgs() {
        return useOrgs;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public Collection<Long> getDataIDs() {
        return dataIDs;
    }

    public Set<String> getAcctCheckErrMsg() {
        return acctCheckErrMsg;
    }

    public Map<Long, Map<String, OrgAccountInfo>> getDataInfoMap() {
        return dataInfoMap;
    }

    public Map<Long, AssignOrgTreeNode> getAssignOrgTreeNodeMap() {
        return assignOrgTreeNodeMap;
    }

    public Map<String, AssignAccountNumTreeNode> getAssignAcctountNumTreeNodeMap() {
        return assignAcctountNumTreeNodeMap;
    }

    public Map<String, AssignAccountNumTreeNode> getCuAccountNumTreeNodeMap() {
        return cuAccountNumTreeNodeMap;
    }
}
