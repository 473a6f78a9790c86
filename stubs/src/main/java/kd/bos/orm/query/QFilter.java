// Stand-in of the host platform (kd.bos.*): a query filter (property, compare operator, value) with and/or nests; evaluated against rows by the stand-in's store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.store.FilterEvaluator;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();
    /** For joinSQL filters: the join SQL and its parameters. */
    private String joinSql;
    private Object[] joinParams;
    /** For literal filters such as "1=1" / "1!=1". */
    private Boolean constant;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        @Override
        public String toString() {
            return " " + op.toUpperCase() + " " + filter;
        }
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static QFilter or(QFilter a, QFilter b) {
        if (a == null) {
            return b;
        }
        return a.or(b);
    }

    public static QFilter like(String property, String pattern) {
        return new QFilter(property, QCP.like, pattern);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter joinSQL(String entity, String sql, Object[] params) {
        QFilter f = new QFilter("id", "joinsql", null);
        f.joinSql = sql;
        f.joinParams = params == null ? new Object[0] : params;
        return f;
    }

    private static final Pattern CLAUSE = Pattern.compile(
            "^\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|\\s+not\\s+in\\s+|\\s+in\\s+|\\s+not\\s+like\\s+|\\s+like\\s+|\\s+is\\s+not\\s+null|\\s+is\\s+null)\\s*(.*?)\\s*$",
            Pattern.CASE_INSENSITIVE);

    /** A filter from an expression such as "number=? and isleaf=?" (parts joined by and/or, values by ? in order or literals). */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.split("(?i)\\s+(?=(and|or)\\s)");
        QFilter result = null;
        int paramIndex = 0;
        for (String part : parts) {
            String op = "and";
            String clause = part.trim();
            String lower = clause.toLowerCase();
            if (lower.startsWith("and ")) {
                clause = clause.substring(4);
            } else if (lower.startsWith("or ")) {
                op = "or";
                clause = clause.substring(3);
            }
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches()) {
                throw new IllegalArgumentException("filter expression not understood: " + expression);
            }
            String prop = m.group(1);
            String cp = m.group(2).trim().replaceAll("\\s+", " ").toLowerCase();
            String text = m.group(3);
            Object val = null;
            if (!cp.endsWith("null")) {
                if ("?".equals(text)) {
                    val = params[paramIndex++];
                } else {
                    val = literal(text);
                }
            }
            QFilter f = new QFilter(prop, cp, val);
            if (prop.matches("-?\\d+") && val != null && !cp.endsWith("null")) {
                f.constant = FilterEvaluator.compareLiteral(Long.parseLong(prop), cp, val);
            }
            if (result == null) {
                result = f;
            } else if ("or".equals(op)) {
                result.or(f);
            } else {
                result.and(f);
            }
        }
        return result;
    }

    private static Object literal(String text) {
        if (text.startsWith("'") && text.endsWith("'") && text.length() >= 2) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        if (text.matches("-?\\d*\\.\\d+")) {
            return new java.math.BigDecimal(text);
        }
        return text;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.joinSql = joinSql;
        c.joinParams = joinParams;
        c.constant = constant;
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The nests (and/or parts); with true also the nests of nested filters. */
    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (includeChildren) {
                list.addAll(n.filter.getNests(true));
            }
        }
        return list;
    }

    public boolean isJoinSQLFilter() {
        return joinSql != null;
    }

    /**
     * In this stub isJoinFilter, isExistsFilter, isExpressValue, isParseExistsValue and
     * isOnMetaJoinPropertyFilter always return false, whatever the filter's property or value. The
     * platform works these out from the filter itself.
     */
    public boolean isJoinFilter() {
        return false;
    }

    public boolean isExistsFilter() {
        return false;
    }

    public boolean isExpressValue() {
        return false;
    }

    public boolean isParseExistsValue() {
        return false;
    }

    public boolean isOnMetaJoinPropertyFilter() {
        return false;
    }

    public String getJoinSql() {
        return joinSql;
    }

    public Object[] getJoinParams() {
        return joinParams;
    }

    public Boolean getConstant() {
        return constant;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value);
        json.put("constant", constant);
        JSONArray ns = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject nj = new JSONObject(true);
            nj.put("op", n.op);
            nj.put("f", n.filter.toJson());
            ns.add(nj);
        }
        json.put("nests", ns);
        return json;
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter f = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        f.constant = json.getBoolean("constant");
        JSONArray ns = json.getJSONArray("nests");
        if (ns != null) {
            for (Object o : ns) {
                JSONObject nj = (JSONObject) o;
                f.nests.add(new QFilterNest(nj.getString("op"), fromJson(nj.getJSONObject("f"))));
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (joinSql != null) {
            sb.append("joinSQL(").append(joinSql).append(", ")
                    .append(Arrays.toString(joinParams)).append(')');
        } else {
            sb.append(property).append(' ').append(cp);
            if (!cp.endsWith("null")) {
                sb.append(' ').append(valueText(value));
            }
        }
        if (nests.isEmpty()) {
            return sb.toString();
        }
        StringBuilder all = new StringBuilder("(").append(sb);
        for (QFilterNest n : nests) {
            all.append(n);
        }
        return all.append(')').toString();
    }

    private static String valueText(Object v) {
        if (v instanceof Collection) {
            return "(" + ((Collection<?>) v).stream().map(QFilter::valueText).reduce((a, b) -> a + "," + b).orElse("") + ")";
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return valueText(list);
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v);
    }
}
