// Stand-in of the host platform (kd.bos.*): how two data sets are joined.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
