// Stand-in of the host platform (kd.bos.*): compare types of filter values (the id is the QFilter operator).
package kd.bos.entity.filter;

public enum CompareTypeEnum {

    IN("in");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
