package kd.fi.bd.formplugin.bdctrl.assign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;

/**
 * The assign context of one target org, built on the run's context: the org's records per account
 * number and what the last step collects and caches while it assigns (accounts by id, the orgs'
 * parents, use-registration and exclusion rows not yet written, account reference parameters).
 * The context of the unassign package of the same name holds only the org, the run and the records.
 */
public class OrgSingleAssignCtx {

    private Long useOrgid;

    private final AssignCtx assignCtx;

    private final Map<String, OrgAcctParent> oapopMap = new HashMap<>(16);

    private final Map<Long, DynamicObject> iddataDynMap = new HashMap<>(16);

    private final Map<Long, DynamicObject> acctLeafParent = new HashMap<>(16);

    private final List<Object[]> useRegParam = new ArrayList<>(16);

    private final List<Object[]> excParams = new ArrayList<>(16);

    private final Map<Object, DynamicObject> accountMap = new HashMap<>(16);

    private final Map<Object, DynamicObject> opAccountMap = new HashMap<>(16);

    private Map<Long, DynamicObject> bosOrgMap;

    private final Map<Long, Long> orgPorgs = new HashMap<>(16);

    private final Set<Long> transParentIdatas = new HashSet<>(16);

    private final Map<String, AccountTableRefServiceParam> refServiceParamMap = new HashMap<>(4);

    private final Map<String, AccountTableRefServiceParam> refServiceParamMapTemp = new HashMap<>(4);

    public OrgSingleAssignCtx(AssignCtx assignCtx) {
        this.assignCtx = assignCtx;
    }

    public Long getUseOrgid() {
        return useOrgid;
    }

    public void setUseOrgid(Long useOrgid) {
        this.useOrgid = useOrgid;
    }

    public AssignCtx getAssignCtx() {
        return assignCtx;
    }

    public Map<String, OrgAcctParent> getOapopMap() {
        return oapopMap;
    }

    public Map<Long, DynamicObject> getIddataDynMap() {
        return iddataDynMap;
    }

    public Map<Long, DynamicObject> getAcctLeafParent() {
        return acctLeafParent;
    }

    public List<Object[]> getUseRegParam() {
        return useRegParam;
    }

    public List<Object[]> getExcParams() {
        return excParams;
    }

    public Map<Object, DynamicObject> getAccountMap() {
        return accountMap;
    }

    public Map<Object, DynamicObject> getOpAccountMap() {
        return opAccountMap;
    }

    public Map<Long, DynamicObject> getBosOrgMap() {
        return bosOrgMap;
    }

    public void setBosOrgMap(Map<Long, DynamicObject> bosOrgMap) {
        this.bosOrgMap = bosOrgMap;
    }

    public Map<Long, Long> getOrgPorgs() {
        return orgPorgs;
    }

    public Set<Long> getTransParentIdatas() {
        return transParentIdatas;
    }

    public Map<String, AccountTableRefServiceParam> getRefServiceParamMap() {
        return refServiceParamMap;
    }

    public Map<String, AccountTableRefServiceParam> getRefServiceParamMapTemp() {
        return refServiceParamMapTemp;
    }
}
