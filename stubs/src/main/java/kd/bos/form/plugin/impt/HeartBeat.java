// Stand-in of the host platform (kd.bos.*): tells the import that its reader is still alive.
package kd.bos.form.plugin.impt;

public class HeartBeat {

    private volatile long lastRefresh = System.currentTimeMillis();

    public void refresh() {
        lastRefresh = System.currentTimeMillis();
    }

    public long getLastRefresh() {
        return lastRefresh;
    }
}
