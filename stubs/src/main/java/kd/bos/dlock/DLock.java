// Stand-in of the host platform (kd.bos.*): a lock by key, held in one in-memory table of this JVM (the only instance).
package kd.bos.dlock;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.instance.Instance;

public class DLock implements AutoCloseable {

    private static final Map<String, Holder> LOCKS = new HashMap<>();

    private static class Holder {
        final DLock owner;
        final Thread thread;
        final DLockInfo info;
        int count = 1;

        Holder(DLock owner, DLockInfo info) {
            this.owner = owner;
            this.thread = Thread.currentThread();
            this.info = info;
        }
    }

    private final String key;
    private final String desc;
    private final boolean reentrant;
    private Holder mine;
    private int held;

    private DLock(String key, String desc, boolean reentrant) {
        this.key = key;
        this.desc = desc;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, null, false);
    }

    public static DLock create(String key, String desc) {
        return new DLock(key, desc, false);
    }

    /** A lock that the thread holding the key may take again. */
    public static DLock createReentrant(String key) {
        return new DLock(key, null, true);
    }

    public DLock fastMode() {
        return this;
    }

    /** Takes the key if it is free (or already this lock's, or, reentrant, this thread's); never waits. */
    public boolean tryLock() {
        synchronized (LOCKS) {
            Holder holder = LOCKS.get(key);
            if (holder == null) {
                holder = new Holder(this, new DLockInfo(key, desc, new Date()));
                LOCKS.put(key, holder);
            } else if (holder.owner == this || (reentrant && holder.thread == Thread.currentThread())) {
                holder.count++;
            } else {
                return false;
            }
            mine = holder;
            held++;
            return true;
        }
    }

    /** Gives back one hold of this lock; a key this lock does not hold is cleared whoever holds it. */
    public void unlock() {
        synchronized (LOCKS) {
            Holder holder = LOCKS.get(key);
            if (holder == null) {
                return;
            }
            if (holder == mine && held > 0) {
                held--;
                if (--holder.count > 0) {
                    return;
                }
            }
            LOCKS.remove(key);
        }
    }

    /** Gives back every hold this lock still has. */
    @Override
    public void close() {
        synchronized (LOCKS) {
            Holder holder = LOCKS.get(key);
            if (holder != null && holder == mine) {
                holder.count -= held;
                if (holder.count <= 0) {
                    LOCKS.remove(key);
                }
            }
            held = 0;
        }
    }

    public static DLockInfo getLockInfo(String key) {
        synchronized (LOCKS) {
            Holder holder = LOCKS.get(key);
            return holder == null ? null : holder.info;
        }
    }

    public static void forceClear(String[] keys) {
        synchronized (LOCKS) {
            for (String key : keys) {
                LOCKS.remove(key);
            }
        }
    }

    /** Only this JVM's instance is alive. */
    public static boolean isInstanceAlive(String instanceId) {
        return Instance.getInstanceId().equals(instanceId);
    }
}
