// Stand-in of the host platform (kd.bos.*): the network-control mutex on a data record, held in one in-memory table of this JVM.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {

    /** entity + "#" + data id -> lock info (userid, group, entity, dataid, opkey). */
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    private DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Locks the record for the operation; false when it is already locked. */
    public boolean require(String dataId, String groupId, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            String k = lockKey(dataId, entityKey);
            if (LOCKS.containsKey(k)) {
                return false;
            }
            Map<String, String> info = new HashMap<>();
            info.put("userid", RequestContext.getOrCreate().getUserId());
            info.put("group", groupId);
            info.put("entity", entityKey);
            info.put("dataid", dataId);
            info.put("opkey", operationKey);
            LOCKS.put(k, info);
            return true;
        }
    }

    /** Who holds the record's lock in the group, or null when it is free. */
    public Map<String, String> getLockInfo(String dataId, String groupId, String entityKey) {
        synchronized (LOCKS) {
            Map<String, String> info = LOCKS.get(lockKey(dataId, entityKey));
            return info == null || !info.get("group").equals(groupId) ? null : new HashMap<>(info);
        }
    }

    /** Releases the record's lock taken for the operation. */
    public boolean release(String dataId, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            String k = lockKey(dataId, entityKey);
            Map<String, String> info = LOCKS.get(k);
            if (info == null || !String.valueOf(operationKey).equals(String.valueOf(info.get("opkey")))) {
                return false;
            }
            LOCKS.remove(k);
            return true;
        }
    }

    @Override
    public void close() throws IOException {
    }

    private static String lockKey(String dataId, String entityKey) {
        return entityKey + "#" + dataId;
    }
}
