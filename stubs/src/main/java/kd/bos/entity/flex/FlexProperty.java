// Stand-in of the host platform (kd.bos.*): a flex (assistant dimension) property: its id, flex field and org function.
package kd.bos.entity.flex;

public class FlexProperty {

    private final long id;
    private final String flexField;
    private final String orgFuncNumber;

    public FlexProperty(long id, String flexField, String orgFuncNumber) {
        this.id = id;
        this.flexField = flexField;
        this.orgFuncNumber = orgFuncNumber;
    }

    public long getId() {
        return id;
    }

    public String getFlexField() {
        return flexField;
    }

    public String getOrgFuncNumber() {
        return orgFuncNumber;
    }
}
