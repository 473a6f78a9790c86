// Stand-in of the host platform (kd.bos.*): the compare operators of a full-text filter.
package kd.bos.fulltext;

public enum FTCompare {
    EQ,
    GT,
    LT,
    IN,
    NOTNULL,
    LIKE,
    MATCH
}
