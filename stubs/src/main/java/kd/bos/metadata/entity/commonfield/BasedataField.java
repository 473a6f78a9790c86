// Stand-in of the host platform (kd.bos.*): the design metadata of a base-data field: the entity it refers to.
package kd.bos.metadata.entity.commonfield;

public class BasedataField extends Field {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
