// Stand-in for outside code (finance extension library): a shared/exclusive lock by key, held in memory; shared holders may overlap, an exclusive holder excludes all others.
package kd.bos.ext.fi.lock;

import java.util.HashMap;
import java.util.Map;

public interface IShareLock {

    static IShareLock create() {
        return new MemoryShareLock();
    }

    /** Takes the key (shared, or exclusive when exclusive is true), waiting up to timeoutSeconds. */
    boolean requireLock(String key, boolean exclusive, long timeoutSeconds);

    /** Gives back what this lock holds. */
    void release();

    final class MemoryShareLock implements IShareLock {
        /** key -> number of shared holders, or -1 while held exclusively. */
        private static final Map<String, Integer> HOLDS = new HashMap<>();

        private String heldKey;
        private boolean heldExclusive;

        @Override
        public boolean requireLock(String key, boolean exclusive, long timeoutSeconds) {
            long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
            synchronized (HOLDS) {
                while (true) {
                    int holds = HOLDS.getOrDefault(key, 0);
                    boolean free = exclusive ? holds == 0 : holds >= 0;
                    if (free) {
                        HOLDS.put(key, exclusive ? -1 : holds + 1);
                        heldKey = key;
                        heldExclusive = exclusive;
                        return true;
                    }
                    long wait = deadline - System.currentTimeMillis();
                    if (wait <= 0) {
                        return false;
                    }
                    try {
                        HOLDS.wait(wait);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }

        @Override
        public void release() {
            synchronized (HOLDS) {
                if (heldKey == null) {
                    return;
                }
                int holds = HOLDS.getOrDefault(heldKey, 0);
                if (heldExclusive || holds <= 1) {
                    HOLDS.remove(heldKey);
                } else {
                    HOLDS.put(heldKey, holds - 1);
                }
                heldKey = null;
                HOLDS.notifyAll();
            }
        }
    }
}
