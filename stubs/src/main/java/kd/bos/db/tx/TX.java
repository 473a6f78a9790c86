// Stand-in of the host platform (kd.bos.*): opens transaction scopes (they do nothing but record a rollback mark).
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle("required");
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }

    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }

    public static TXHandle notSupported() {
        return new TXHandle("notSupported");
    }
}
