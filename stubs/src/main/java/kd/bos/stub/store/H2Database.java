// Stand-in of the host platform (kd.bos.*): the one in-memory H2 database behind kd.bos.db.DB; on first use it runs every classpath resource dbschema/schema.sql.
package kd.bos.stub.store;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.ResultSetHandler;

public final class H2Database {

    /** MSSQLServer mode runs the project's SQL (TOP n, ISNULL, ...). */
    public static final String URL = "jdbc:h2:mem:kdstandin;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    public static final String SCHEMA_RESOURCE = "dbschema/schema.sql";
    private static final java.util.regex.Pattern CREATE_LIKE = java.util.regex.Pattern.compile(
            "(?is)\\s*(?:/\\*dialect\\*/)?\\s*CREATE\\s+TABLE\\s+(\\w+)\\s+LIKE\\s+(\\w+)\\s*");

    private static volatile boolean initialized;
    /** Counts the writes of the project's SQL (the store reads mapped tables again after one). */
    private static final java.util.concurrent.atomic.AtomicLong WRITES = new java.util.concurrent.atomic.AtomicLong();

    private H2Database() {
    }

    public static Connection connect() throws SQLException {
        Connection conn = DriverManager.getConnection(URL, "sa", "");
        if (!initialized) {
            synchronized (H2Database.class) {
                if (!initialized) {
                    runSchemas(conn);
                    initialized = true;
                }
            }
        }
        return conn;
    }

    /** Drops all tables and data; the schema resources run again on the next use. */
    public static synchronized void reset() {
        try (Connection conn = DriverManager.getConnection(URL, "sa", ""); Statement st = conn.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        initialized = false;
        WRITES.incrementAndGet();
        TableBridge.forgetTables();
    }

    public static long writeCount() {
        return WRITES.get();
    }

    private static void runSchemas(Connection conn) throws SQLException {
        List<URL> urls = new ArrayList<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = H2Database.class.getClassLoader();
            }
            Enumeration<URL> e = cl.getResources(SCHEMA_RESOURCE);
            urls.addAll(Collections.list(e));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (URL url : urls) {
            String text;
            try (InputStream in = url.openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + url, e);
            }
            runScript(conn, text, url.toString());
        }
    }

    /** Runs the statements of a script (separated by ';', "--" comment lines left out). */
    private static void runScript(Connection conn, String script, String source) throws SQLException {
        StringBuilder clean = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            if (!line.trim().startsWith("--")) {
                clean.append(line).append('\n');
            }
        }
        try (Statement st = conn.createStatement()) {
            for (String sql : clean.toString().split(";")) {
                if (sql.trim().isEmpty()) {
                    continue;
                }
                try {
                    st.execute(sql);
                } catch (SQLException e) {
                    // the same table may ship with more than one module
                    if (e.getErrorCode() != 42101 && e.getErrorCode() != 42111 && e.getErrorCode() != 90045) {
                        throw new SQLException(source + ": " + e.getMessage() + " in: " + sql.trim(), e);
                    }
                }
            }
        }
    }

    public static Object[] values(SqlParameter[] params) {
        if (params == null) {
            return new Object[0];
        }
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i].getValue();
        }
        return values;
    }

    private static Object jdbcValue(Object v) {
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, jdbcValue(params[i]));
        }
    }

    private static RuntimeException fail(String sql, Exception e) {
        return new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
    }

    public static int update(String sql, Object[] params) {
        java.util.regex.Matcher like = CREATE_LIKE.matcher(sql);
        if (like.matches()) {
            // MySQL's CREATE TABLE a LIKE b, which H2 lacks: an empty table of b's columns
            sql = "CREATE TABLE " + like.group(1) + " AS SELECT * FROM " + like.group(2) + " WITH NO DATA";
        }
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            boolean result = ps.execute();
            WRITES.incrementAndGet();
            return result ? 0 : ps.getUpdateCount();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static int[] batch(String sql, List<Object[]> paramsList) {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            if (paramsList == null || paramsList.isEmpty()) {
                return new int[0];
            }
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            WRITES.incrementAndGet();
            return counts;
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw fail(sql, e);
        }
    }

    /** Runs a query into a data set; column names are the lower-cased labels. */
    public static DataSet queryDataSet(String sql, Object[] params) {
        return query(sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnLabel(i).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return ListDataSet.of(columns, rows);
        });
    }

    /** Whether the join SQL of a filter finds rows for the entity row with this id (the row's table is "A" with column fid). */
    public static boolean matchesJoinSql(String joinSql, Object[] params, Object id) {
        Object[] all = new Object[(params == null ? 0 : params.length) + 1];
        all[0] = DynamicObject.toLong(id);
        if (params != null) {
            System.arraycopy(params, 0, all, 1, params.length);
        }
        String sql = "SELECT 1 FROM (SELECT CAST(? AS BIGINT) AS FID) A " + joinSql;
        return query(sql, all, ResultSet::next);
    }
}
