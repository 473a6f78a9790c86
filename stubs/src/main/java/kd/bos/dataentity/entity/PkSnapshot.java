// Stand-in of the host platform (kd.bos.*): the ids a table held for a data entity when it was loaded.
package kd.bos.dataentity.entity;

public class PkSnapshot {
    public String TableName;
    public Object[] Oids;
}
