// Stand-in of the host platform (kd.bos.*): new ids from the stand-in's counter.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        return DB.genGlobalLongIds(count);
    }
}
