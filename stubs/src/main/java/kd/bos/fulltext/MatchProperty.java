// Stand-in of the host platform (kd.bos.*): a field a full-text index declares, with its data type.
package kd.bos.fulltext;

public class MatchProperty {

    private final String name;
    private final FTDataType dataType;

    public MatchProperty(String name, FTDataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }
}
