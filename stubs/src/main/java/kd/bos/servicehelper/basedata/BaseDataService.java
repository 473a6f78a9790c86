// Stand-in of the host platform (kd.bos.*): the base-data service; the stand-in builds base-data filters afresh each time, so there is no filter cache to clear.
package kd.bos.servicehelper.basedata;

public class BaseDataService {

    public void clearBaseDataFilterCache(String entity, Long orgId) {
    }
}
