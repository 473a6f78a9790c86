// Stand-in of the host platform (kd.bos.*): how a sharding hint condition compares its value.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
