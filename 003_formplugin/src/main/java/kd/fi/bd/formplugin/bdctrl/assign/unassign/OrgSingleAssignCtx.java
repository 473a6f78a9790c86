/*
 * Per-organization context for unassign processing: binds one use org id to the shared UnAssignCtx
 * and keeps a map of OrgAcctParent entries keyed by string. Entries already in the map can be
 * reused instead of being fetched again for the same org.
 */
package kd.fi.bd.formplugin.bdctrl.assign.unassign;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 单组织分配单位执行链
 *
 */
public class OrgSingleAssignCtx implements Serializable {

    private static final long serialVersionUID = 6654782709896930585L;

    private Long useOrgid;

    private  UnAssignCtx assignCtx;

    /**
     * 组织和科目父Key Map，用于当前组织存在分配数据，不需要重复获取
     */
    private Map<String, OrgAcctParent> oapopMap;


    public OrgSingleAssignCtx(UnAssignCtx assignCtx, Long useOrgid) {
        this.assignCtx = assignCtx;
        this.useOrgid = useOrgid;
        // The map is presized to the size of the context's getCuAccountNumTreeNodeMap, so
        // assignCtx must not be null and that map must already be set when this constructor runs.
        this.oapopMap = new HashMap<>(assignCtx.getCuAccountNumTreeNodeMap().size());
    }

    public Long getUseOrgid() {
        return useOrgid;
    }

    public void setUseOrgid(Long useOrgid) {
        this.useOrgid = useOrgid;
    }

    public UnAssignCtx getAssignCtx() {
        return assignCtx;
    }

    public void setAssignCtx(UnAssignCtx assignCtx) {
        this.assignCtx = assignCtx;
    }

    public Map<String, OrgAcctParent> getOapopMap() {
        return oapopMap;
    }

    public void setOapopMap(Map<String, OrgAcctParent> oapopMap) {
        this.oapopMap = oapopMap;
    }
}
