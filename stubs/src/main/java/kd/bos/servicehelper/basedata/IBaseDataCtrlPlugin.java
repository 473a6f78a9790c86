// Stand-in of the host platform (kd.bos.*): an entity's own base-data control rules, e.g. its duplicate check when data is assigned to an org (null: no rule of its own).
package kd.bos.servicehelper.basedata;

import java.util.List;

public interface IBaseDataCtrlPlugin {

    Boolean chectDuplicate(String entity, Long orgId, List<Long> dataIds);
}
