// Stand-in of the host platform (kd.bos.*): the data type of a full-text index value.
package kd.bos.fulltext;

public enum FTDataType {
    LONG,
    STRING
}
