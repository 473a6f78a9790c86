// Stand-in of the host platform (kd.bos.*): a data set over a list of rows (query results, SQL results, data set operations).
package kd.bos.stub.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A data set whose column types are taken from the first non-null value of each column. */
    public static ListDataSet of(List<String> columns, List<Object[]> rows) {
        DataType[] types = new DataType[columns.size()];
        for (int c = 0; c < types.length; c++) {
            types[c] = DataType.AnyType;
            for (Object[] r : rows) {
                if (r[c] != null) {
                    types[c] = DataType.of(r[c]);
                    break;
                }
            }
        }
        return new ListDataSet(new RowMeta(columns.toArray(new String[0]), types), rows);
    }

    /** The rows not read yet. */
    private List<Object[]> remaining() {
        return rows.subList(cursor, rows.size());
    }

    /** Takes the rows not read yet (as the host does, an operation consumes its source). */
    private List<Object[]> consume() {
        List<Object[]> rest = new ArrayList<>(remaining());
        cursor = rows.size();
        return rest;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ListRow(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> rest = consume();
        return new ListDataSet(meta, new ArrayList<>(rest.subList(0, Math.min(n, rest.size()))));
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : consume()) {
            seen.putIfAbsent(Arrays.asList(r), r);
        }
        return new ListDataSet(meta, new ArrayList<>(seen.values()));
    }

    @Override
    public DataSet select(String[] fields) {
        String[] names = new String[fields.length];
        int[] index = new int[fields.length];
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("\\s+(?i:as\\s+)?");
            index[i] = meta.getFieldIndex(parts[0]);
            names[i] = parts.length > 1 ? parts[parts.length - 1] : parts[0];
            types[i] = meta.getField(index[i]).getDataType();
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : consume()) {
            Object[] o = new Object[index.length];
            for (int i = 0; i < index.length; i++) {
                o[i] = r[index[i]];
            }
            out.add(o);
        }
        return new ListDataSet(new RowMeta(names, types), out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Joining(other, type);
    }

    /** Groups by key columns; each count(alias) adds a column with the number of rows of the group. */
    private class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<String> counts = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet count(String alias) {
            counts.add(alias);
            return this;
        }

        @Override
        public DataSet finish() {
            int[] keyIdx = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                keyIdx[i] = meta.getFieldIndex(keys[i]);
            }
            Map<List<Object>, Long> groups = new LinkedHashMap<>();
            for (Object[] r : consume()) {
                List<Object> key = new ArrayList<>();
                for (int k : keyIdx) {
                    key.add(r[k]);
                }
                groups.merge(key, 1L, Long::sum);
            }
            List<String> names = new ArrayList<>();
            List<DataType> types = new ArrayList<>();
            for (int k : keyIdx) {
                names.add(meta.getField(k).getName());
                types.add(meta.getField(k).getDataType());
            }
            for (String c : counts) {
                names.add(c);
                types.add(DataType.LongType);
            }
            List<Object[]> out = new ArrayList<>();
            for (Map.Entry<List<Object>, Long> g : groups.entrySet()) {
                Object[] o = new Object[names.size()];
                for (int i = 0; i < keyIdx.length; i++) {
                    o[i] = g.getKey().get(i);
                }
                for (int c = 0; c < counts.size(); c++) {
                    o[keyIdx.length + c] = g.getValue();
                }
                out.add(o);
            }
            return new ListDataSet(new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])), out);
        }
    }

    private class Joining implements JoinDataSet {
        private final DataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] selected;

        Joining(DataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[] {leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            selected = fields;
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta rmeta = right.getRowMeta();
            List<Object[]> rrows = new ArrayList<>();
            for (Row r : right) {
                rrows.add(((ListRow) r).values());
            }
            if (selected == null) {
                List<String> all = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
                Set<String> seen = new LinkedHashSet<>(all);
                for (String n : rmeta.getFieldNames()) {
                    if (seen.add(n)) {
                        all.add(n);
                    }
                }
                selected = all.toArray(new String[0]);
            }
            // a selected name is taken from the left side when it has it, else from the right
            int n = selected.length;
            boolean[] fromRight = new boolean[n];
            int[] idx = new int[n];
            String[] names = new String[n];
            DataType[] types = new DataType[n];
            for (int i = 0; i < n; i++) {
                String[] parts = selected[i].trim().split("\\s+(?i:as\\s+)?");
                String name = parts[0];
                int li = meta.getFieldIndex(name, false);
                if (li >= 0) {
                    idx[i] = li;
                    types[i] = meta.getField(li).getDataType();
                } else {
                    fromRight[i] = true;
                    idx[i] = rmeta.getFieldIndex(name);
                    types[i] = rmeta.getField(idx[i]).getDataType();
                }
                names[i] = parts.length > 1 ? parts[parts.length - 1] : name;
            }
            int[] lk = new int[on.size()];
            int[] rk = new int[on.size()];
            for (int i = 0; i < on.size(); i++) {
                lk[i] = meta.getFieldIndex(on.get(i)[0]);
                rk[i] = rmeta.getFieldIndex(on.get(i)[1]);
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : consume()) {
                boolean matched = false;
                for (Object[] r : rrows) {
                    boolean eq = true;
                    for (int k = 0; k < lk.length && eq; k++) {
                        eq = FilterEvaluator.valueEquals(l[lk[k]], r[rk[k]]);
                    }
                    if (eq) {
                        matched = true;
                        out.add(project(l, r, fromRight, idx));
                    }
                }
                if (!matched && type == JoinType.LEFT) {
                    out.add(project(l, null, fromRight, idx));
                }
            }
            return new ListDataSet(new RowMeta(names, types), out);
        }

        private Object[] project(Object[] l, Object[] r, boolean[] fromRight, int[] idx) {
            Object[] o = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                o[i] = fromRight[i] ? (r == null ? null : r[idx[i]]) : l[idx[i]];
            }
            return o;
        }
    }
}
