// Stand-in of the host platform (kd.bos.*): SQL text built from fragments (joined by a space) with its positional parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... values) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(fragment);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** Appends "fragment IN (?,?,...)" with the values as parameters. */
    public SqlBuilder appendIn(String fragment, Collection<?> values) {
        return appendIn(fragment, values == null ? new Object[0] : values.toArray());
    }

    public SqlBuilder appendIn(String fragment, Object[] values) {
        StringBuilder in = new StringBuilder(fragment).append(" IN (");
        if (values == null || values.length == 0) {
            in.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) {
                in.append(i == 0 ? "?" : ",?");
                params.add(values[i]);
            }
        }
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(in).append(')');
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
