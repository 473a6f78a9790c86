// Stand-in of the host platform (kd.bos.*): a reference to an org, with the org function it filters by.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    private String orgFunc;

    public OrgProp() {
        setBaseEntityId("bos_org");
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
