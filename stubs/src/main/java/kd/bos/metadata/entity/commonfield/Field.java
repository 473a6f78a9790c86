// Stand-in of the host platform (kd.bos.*): the design metadata of a field: its key.
package kd.bos.metadata.entity.commonfield;

public class Field {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
