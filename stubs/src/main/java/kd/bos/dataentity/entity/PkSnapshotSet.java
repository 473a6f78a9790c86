// Stand-in of the host platform (kd.bos.*): the id snapshots of a loaded data entity, one per table.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet {
    public List<PkSnapshot> Snapshots = new ArrayList<>();
}
