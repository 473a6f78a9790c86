// Stand-in of the host platform (kd.bos.*): a compare type of a filter row (its id).
package kd.bos.entity.filter;

public class CompareType {

    private final String id;

    public CompareType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
