// Stand-in of the host platform (kd.bos.*): a database route key; all routes share the stand-in's one H2 database.
package kd.bos.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBRoute {

    private static final Map<String, DBRoute> ROUTES = new ConcurrentHashMap<>();

    public static final DBRoute base = of("sys");
    public static final DBRoute basedata = of("sys");
    public static final DBRoute meta = of("sys.meta");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return ROUTES.computeIfAbsent(routeKey, DBRoute::new);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
