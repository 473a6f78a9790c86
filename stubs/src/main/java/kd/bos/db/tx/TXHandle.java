// Stand-in of the host platform (kd.bos.*): a transaction scope; it only records whether it was marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final String name;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void commit() {
        // nothing to write: the stand-in's data is not held back
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
        // nothing to release in the stand-in
    }
}
