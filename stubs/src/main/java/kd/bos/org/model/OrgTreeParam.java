// Stand-in of the host platform (kd.bos.*): which org tree to read: the view (by id or number), the org to start from, and how to build it.
package kd.bos.org.model;

public class OrgTreeParam {

    private Long id;
    private Long orgViewId;
    private String orgViewNumber;
    private OrgTreeBuildType treeBuildType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public OrgTreeBuildType getTreeBuildType() {
        return treeBuildType;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }
}
