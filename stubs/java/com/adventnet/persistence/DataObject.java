// Stand-in for the vendor persistence framework: a set of rows kept per table name or alias
// (looked up ignoring case), the links between rows that were joined in one result row, and the
// pending inserts, updates and deletes that DataAccess writes back. Criteria given to its methods
// are evaluated in memory; as in SQL, a null value matches no comparison but IS NULL / IS NOT NULL.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class DataObject implements java.io.Serializable, Cloneable {

    /** Upper-case table name or alias to its rows. */
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    /** Upper-case name to the name as first given. */
    private LinkedHashMap<String, String> names = new LinkedHashMap<>();
    private IdentityHashMap<Row, List<Row>> links = new IdentityHashMap<>();
    private List<ActionInfo> operations = new ArrayList<>();

    public DataObject() {
    }

    private static String key(String table) {
        return table.toUpperCase(Locale.ROOT);
    }

    private List<Row> rowsOf(String table) {
        if (table == null) {
            return new ArrayList<>();
        }
        List<Row> rows = tables.get(key(table));
        return rows == null ? new ArrayList<>() : rows;
    }

    // ---------------------------------------------------------------- reading

    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean containsTable(String table) {
        return !rowsOf(table).isEmpty();
    }

    /** Names of the tables (or aliases) that have rows; a new list the caller may change. */
    public List<String> getTableNames() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty()) {
                result.add(names.get(e.getKey()));
            }
        }
        return result;
    }

    public int size(String table) {
        return rowsOf(table).size();
    }

    /** The first row of the table, or null. */
    public Row getRow(String table) {
        List<Row> rows = rowsOf(table);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getFirstRow(String table) {
        return getRow(table);
    }

    /** The first row matching the criteria (null criteria: the first row), or null. */
    public Row getRow(String table, Criteria criteria) {
        for (Row r : rowsOf(table)) {
            if (criteria == null || matches(r, criteria)) {
                return r;
            }
        }
        return null;
    }

    /** The first row of the table linked to the given row, or null; a null row means the table's first row. */
    public Row getRow(String table, Row row) {
        if (row == null) {
            return getRow(table);
        }
        List<Row> rows = linkedRows(table, row);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Object getFirstValue(String table, String column) {
        Row r = getRow(table);
        return r == null ? null : r.get(column);
    }

    public Object getValue(String table, String column, Criteria criteria) {
        Row r = getRow(table, criteria);
        return r == null ? null : r.get(column);
    }

    public Iterator<Row> getRows(String table) {
        return new ArrayList<>(rowsOf(table)).iterator();
    }

    public Iterator<Row> getRows(String table, Criteria criteria) {
        return matching(table, criteria).iterator();
    }

    /** Rows of the table linked to the given row; a null row means all the table's rows. */
    public Iterator<Row> getRows(String table, Row row) {
        if (row == null) {
            return getRows(table);
        }
        return linkedRows(table, row).iterator();
    }

    public Stream<Row> getRowsAsStream(String table) {
        return new ArrayList<>(rowsOf(table)).stream();
    }

    /** The column's values over the table's rows. */
    public Iterator<Object> get(String table, String column) {
        List<Object> vals = new ArrayList<>();
        for (Row r : rowsOf(table)) {
            vals.add(r.get(column));
        }
        return vals.iterator();
    }

    /** A new DataObject with the table's rows that match the criteria (null: all). */
    public DataObject getDataObject(String table, Criteria criteria) {
        DataObject d = new DataObject();
        for (Row r : matching(table, criteria)) {
            d.putRow(names.get(key(table)), r);
        }
        d.copyLinksFrom(this);
        return d;
    }

    /**
     * A new DataObject with the rows of the given tables that are reached from the row through
     * the joins it was fetched with (the row itself when its table is listed).
     */
    public DataObject getDataObject(List tableNames, Row row) {
        DataObject d = new DataObject();
        if (row == null) {
            return d;
        }
        Set<String> wanted = new HashSet<>();
        for (Object t : tableNames) {
            wanted.add(key(String.valueOf(t)));
        }
        for (Row r : reachable(row)) {
            String k = key(r.getTableName());
            if (wanted.contains(k)) {
                d.putRow(names.containsKey(k) ? names.get(k) : r.getTableName(), r);
            }
        }
        d.copyLinksFrom(this);
        return d;
    }

    private List<Row> matching(String table, Criteria criteria) {
        List<Row> result = new ArrayList<>();
        for (Row r : rowsOf(table)) {
            if (criteria == null || matches(r, criteria)) {
                result.add(r);
            }
        }
        return result;
    }

    /** Rows linked directly to the row; else rows of the table reached through the join tree. */
    private List<Row> linkedRows(String table, Row row) {
        List<Row> result = new ArrayList<>();
        if (row == null) {
            return result;
        }
        String k = key(table);
        List<Row> direct = links.get(row);
        if (direct != null) {
            for (Row r : direct) {
                if (key(r.getTableName()).equals(k)) {
                    result.add(r);
                }
            }
        }
        if (result.isEmpty()) {
            for (Row r : reachable(row)) {
                if (r != row && key(r.getTableName()).equals(k)) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    /**
     * The row and every row reached from it table by table: rows linked to the rows reached so
     * far, of tables not reached yet (so the walk never comes back through another parent).
     */
    private List<Row> reachable(Row start) {
        List<Row> result = new ArrayList<>();
        result.add(start);
        Set<String> seenTables = new HashSet<>();
        seenTables.add(key(start.getTableName()));
        List<Row> frontier = new ArrayList<>();
        frontier.add(start);
        while (!frontier.isEmpty()) {
            LinkedHashMap<String, List<Row>> next = new LinkedHashMap<>();
            IdentityHashMap<Row, Boolean> added = new IdentityHashMap<>();
            for (Row r : frontier) {
                List<Row> ls = links.get(r);
                if (ls == null) {
                    continue;
                }
                for (Row o : ls) {
                    String t = key(o.getTableName());
                    if (!seenTables.contains(t) && added.put(o, Boolean.TRUE) == null) {
                        next.computeIfAbsent(t, x -> new ArrayList<>()).add(o);
                    }
                }
            }
            seenTables.addAll(next.keySet());
            frontier = new ArrayList<>();
            for (List<Row> l : next.values()) {
                frontier.addAll(l);
            }
            result.addAll(frontier);
        }
        return result;
    }

    // ---------------------------------------------------------------- changing

    /** Adds a row to be inserted. */
    public void addRow(Row row) {
        if (containsRow(row)) {
            return;
        }
        putRow(row.getTableName(), row);
        operations.add(new ActionInfo(ActionInfo.INSERT, row));
    }

    /** Marks the row to be updated (adds it, or replaces a row with the same primary key). */
    public void updateRow(Row row) {
        if (!containsRow(row)) {
            List<Row> rows = tables.get(key(row.getTableName()));
            boolean replaced = false;
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    Row old = rows.get(i);
                    if (old.samePrimaryKey(row)) {
                        rows.set(i, row);
                        moveLinks(old, row);
                        removeOperation(old);
                        replaced = true;
                        break;
                    }
                }
            }
            if (!replaced) {
                putRow(row.getTableName(), row);
            }
        }
        if (operationOf(row) == null) {
            operations.add(new ActionInfo(ActionInfo.UPDATE, row));
        }
    }

    public void deleteRow(Row row) {
        Row present = null;
        List<Row> rows = tables.get(key(row.getTableName()));
        if (rows != null) {
            for (Row r : rows) {
                if (r == row) {
                    present = r;
                    break;
                }
            }
            if (present == null) {
                for (Row r : rows) {
                    if (r.samePrimaryKey(row)) {
                        present = r;
                        break;
                    }
                }
            }
        }
        Row target = present != null ? present : row;
        if (rows != null && present != null) {
            rows.remove(present);
        }
        removeLinks(target);
        ActionInfo op = operationOf(target);
        removeOperation(target);
        if (op == null || op.getOperation() != ActionInfo.INSERT) {
            operations.add(new ActionInfo(ActionInfo.DELETE, target));
        }
    }

    /** Deletes the table's rows that match the criteria (null: all rows). */
    public void deleteRows(String table, Criteria criteria) {
        for (Row r : matching(table, criteria)) {
            deleteRow(r);
        }
    }

    /** Sets the column on every row of the table and marks those rows to be updated. */
    public void set(String table, String column, Object value) {
        for (Row r : new ArrayList<>(rowsOf(table))) {
            r.set(column, value);
            updateRow(r);
        }
    }

    /** Folds in the other DataObject's rows, links and pending operations. */
    public void merge(DataObject other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, List<Row>> e : other.tables.entrySet()) {
            String name = other.names.get(e.getKey());
            for (Row r : e.getValue()) {
                if (containsRow(r)) {
                    continue;
                }
                if (other.operationOf(r) == null && hasSamePrimaryKey(r)) {
                    continue;
                }
                putRow(name, r);
            }
        }
        copyLinksFrom(other);
        for (ActionInfo op : other.operations) {
            if (operationOf(op.getValue()) == null) {
                operations.add(op);
            }
        }
    }

    /** The pending changes in the order they were made. */
    public List<ActionInfo> getOperations() {
        return new ArrayList<>(operations);
    }

    /** Forgets the pending changes (after they were written). */
    public void clearOperations() {
        operations.clear();
    }

    // ---------------------------------------------------------------- used by DataAccess

    /** Adds a row without recording an operation (rows read from the database). */
    void putRow(String name, Row row) {
        String k = key(name);
        names.putIfAbsent(k, name);
        tables.computeIfAbsent(k, x -> new ArrayList<>()).add(row);
    }

    /** Records that two rows were joined in one result row. */
    void link(Row a, Row b) {
        if (a == b) {
            return;
        }
        addLink(a, b);
        addLink(b, a);
    }

    private void addLink(Row a, Row b) {
        List<Row> l = links.computeIfAbsent(a, x -> new ArrayList<>());
        for (Row r : l) {
            if (r == b) {
                return;
            }
        }
        l.add(b);
    }

    private void copyLinksFrom(DataObject other) {
        for (Map.Entry<Row, List<Row>> e : other.links.entrySet()) {
            if (!containsRow(e.getKey())) {
                continue;
            }
            for (Row o : e.getValue()) {
                if (containsRow(o)) {
                    link(e.getKey(), o);
                }
            }
        }
    }

    private void moveLinks(Row from, Row to) {
        List<Row> l = links.remove(from);
        if (l == null) {
            return;
        }
        for (Row o : l) {
            List<Row> back = links.get(o);
            if (back != null) {
                back.removeIf(x -> x == from);
            }
            link(to, o);
        }
    }

    private void removeLinks(Row row) {
        List<Row> l = links.remove(row);
        if (l != null) {
            for (Row o : l) {
                List<Row> back = links.get(o);
                if (back != null) {
                    back.removeIf(x -> x == row);
                }
            }
        }
    }

    boolean containsRow(Row row) {
        List<Row> rows = tables.get(key(row.getTableName()));
        if (rows != null) {
            for (Row r : rows) {
                if (r == row) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasSamePrimaryKey(Row row) {
        for (Row r : rowsOf(row.getTableName())) {
            if (r.samePrimaryKey(row)) {
                return true;
            }
        }
        return false;
    }

    private ActionInfo operationOf(Row row) {
        for (ActionInfo op : operations) {
            if (op.getValue() == row) {
                return op;
            }
        }
        return null;
    }

    private void removeOperation(Row row) {
        operations.removeIf(op -> op.getValue() == row);
    }

    /** Every row held, table by table. */
    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            all.addAll(rows);
        }
        return all;
    }

    // ---------------------------------------------------------------- in-memory criteria

    /** Whether the row satisfies the criteria; columns of other tables are read from linked rows. */
    public boolean matches(Row row, Criteria c) {
        if (c.isNegated()) {
            return !matches(row, c.negate());
        }
        if (!c.isLeaf()) {
            boolean l = matches(row, c.getLeftCriteria());
            if ("OR".equalsIgnoreCase(c.getOperator().trim())) {
                return l || matches(row, c.getRightCriteria());
            }
            return l && matches(row, c.getRightCriteria());
        }
        Object rv = columnValue(row, c.getColumn());
        Object v = c.getValue();
        if (v instanceof Column) {
            v = columnValue(row, (Column) v);
        } else if (v instanceof UniqueValueHolder) {
            v = ((UniqueValueHolder) v).getValue();
        } else if (v instanceof DerivedColumn) {
            v = subQueryValues((DerivedColumn) v);
        }
        boolean cs = c.isCaseSensitive();
        int cmp = c.getComparator();
        List<Object> list = SQLGenerator.asList(v);
        switch (cmp) {
            case 0:
                return list != null ? inList(rv, list, cs) : valuesEqual(rv, v, cs);
            case 1:
            case 9:
                if (rv == null) {
                    return false;
                }
                return list != null ? !inList(rv, list, cs) : !valuesEqual(rv, v, cs);
            case 8:
                return list != null ? inList(rv, list, cs) : valuesEqual(rv, v, cs);
            case 2:
            case 10:
            case 12:
                return rv != null && v != null && SQLGenerator.wildcardToRegex(String.valueOf(v), cmp, cs).matcher(String.valueOf(rv)).matches();
            case 3:
                return rv != null && (v == null || !SQLGenerator.wildcardToRegex(String.valueOf(v), cmp, cs).matcher(String.valueOf(rv)).matches());
            case 4: { Integer r = compare(rv, v, cs); return r != null && r >= 0; }
            case 5: { Integer r = compare(rv, v, cs); return r != null && r > 0; }
            case 6: { Integer r = compare(rv, v, cs); return r != null && r <= 0; }
            case 7: { Integer r = compare(rv, v, cs); return r != null && r < 0; }
            case 14: {
                if (list == null || list.size() != 2) {
                    return false;
                }
                Integer lo = compare(rv, list.get(0), cs);
                Integer hi = compare(rv, list.get(1), cs);
                return lo != null && hi != null && lo >= 0 && hi <= 0;
            }
            default:
                throw new IllegalArgumentException("Unsupported comparator " + cmp + " in " + c);
        }
    }

    private Object columnValue(Row row, Column col) {
        String t = col.getTableAlias();
        if (t == null || t.equalsIgnoreCase(row.getTableName()) || t.equalsIgnoreCase(row.getRealTableName())) {
            return row.get(col.getColumnName());
        }
        Row other = getRow(t, row);
        if (other != null) {
            return other.get(col.getColumnName());
        }
        return row.getColumns().contains(col.getColumnName().toUpperCase(Locale.ROOT)) ? row.get(col.getColumnName()) : null;
    }

    private static List<Object> subQueryValues(DerivedColumn dc) {
        List<Object> vals = new ArrayList<>();
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(dc.getSubQuery())) {
            while (ds.next()) {
                vals.add(ds.getValue(1));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot evaluate sub-query " + dc, e);
        }
        return vals;
    }

    private static boolean inList(Object rv, List<Object> list, boolean cs) {
        for (Object o : list) {
            if (valuesEqual(rv, o instanceof UniqueValueHolder ? ((UniqueValueHolder) o).getValue() : o, cs)) {
                return true;
            }
        }
        return false;
    }

    /** Equality with the criteria value coerced to the row value's type. */
    static boolean valuesEqual(Object a, Object b, boolean cs) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        if (a instanceof CharSequence && b instanceof CharSequence) {
            return cs ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
        }
        Integer r = compare(a, b, cs);
        if (r != null) {
            return r == 0;
        }
        return cs ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
    }

    /** Ordering of a against b after coercion; null when they cannot be compared. */
    static Integer compare(Object a, Object b, boolean cs) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            return x == null || y == null ? null : Boolean.compare(x, y);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b) && !(a instanceof CharSequence)) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        String x = a.toString();
        String y = b.toString();
        return cs ? x.compareTo(y) : x.compareToIgnoreCase(y);
    }

    private static Boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue() != 0;
        }
        String s = o.toString().trim();
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static BigDecimal toDecimal(Object o) {
        try {
            if (o instanceof BigDecimal) {
                return (BigDecimal) o;
            }
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- copy, text

    /** A deep copy: cloned rows with the same links and pending operations. */
    @Override
    public Object clone() {
        DataObject d = new DataObject();
        IdentityHashMap<Row, Row> copies = new IdentityHashMap<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> rows = new ArrayList<>();
            for (Row r : e.getValue()) {
                Row c = (Row) r.clone();
                copies.put(r, c);
                rows.add(c);
            }
            d.tables.put(e.getKey(), rows);
        }
        d.names.putAll(names);
        for (Map.Entry<Row, List<Row>> e : links.entrySet()) {
            Row a = copies.get(e.getKey());
            for (Row o : e.getValue()) {
                Row b = copies.get(o);
                if (a != null && b != null) {
                    d.link(a, b);
                }
            }
        }
        for (ActionInfo op : operations) {
            Row c = copies.get(op.getValue());
            d.operations.add(new ActionInfo(op.getOperation(), c != null ? c : (Row) op.getValue().clone()));
        }
        return d;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataObject{");
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            sb.append("\n  ").append(names.get(e.getKey())).append(": ").append(e.getValue());
        }
        if (!operations.isEmpty()) {
            sb.append("\n  pending: ").append(operations);
        }
        return sb.append("\n}").toString();
    }
}
