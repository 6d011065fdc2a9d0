// Stand-in for the vendor persistence framework: one row of a table (or of a table alias). It
// holds every column of the table (names upper-case, from the database metadata; unselected or
// unset ones are null), the values as loaded, and the changes since. A new Row holds a
// UniqueValueHolder in the table's generated key column. Column indices are 1-based.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Row implements java.io.Serializable, Cloneable {

    private final String tableName;
    /** Real table for metadata and writes; null when unknown (derived table, unknown alias). */
    private final String realTableName;
    private ArrayList<String> columns;
    private HashMap<String, Object> values;
    /** Values as loaded or last written; null for a row never stored. */
    private HashMap<String, Object> originals;

    public Row(String tableName) {
        this(tableName, tableName, true);
    }

    /** A row of alias tableName over realTableName; a placeholder for the generated key if asked. */
    Row(String tableName, String realTableName, boolean withPlaceholder) {
        this.tableName = tableName;
        this.columns = new ArrayList<>();
        this.values = new HashMap<>();
        TableDefinition td = definition(realTableName);
        this.realTableName = td == null ? null : td.getTableName();
        if (td != null) {
            columns.addAll(td.getColumnNames());
            String gen = td.getGeneratedColumn();
            if (withPlaceholder && gen != null) {
                values.put(gen, new UniqueValueHolder(this.realTableName, gen));
            }
        }
    }

    static TableDefinition definition(String table) {
        if (table == null) {
            return null;
        }
        try {
            return MetaDataUtil.getTableDefinitionByName(table);
        } catch (Exception e) {
            return null;
        }
    }

    private static String key(String column) {
        return column.toUpperCase(Locale.ROOT);
    }

    /** The table name (or alias) the row was made for. */
    public String getTableName() {
        return tableName;
    }

    /** The real table written to (as MetaDataUtil names it), or null when the name is not a known table. */
    public String getRealTableName() {
        return realTableName;
    }

    /** All column names of the table, in ordinal order. */
    public List<String> getColumns() {
        return new ArrayList<>(columns);
    }

    /** The value; a generated-key placeholder reads as its id once that is known. */
    public Object get(String column) {
        Object v = values.get(key(column));
        if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null) {
            return ((UniqueValueHolder) v).getValue();
        }
        return v;
    }

    /** 1-based column index. */
    public Object get(int index) {
        return get(columns.get(index - 1));
    }

    public Long getLong(String column) {
        Object v = get(column);
        if (v == null || v instanceof UniqueValueHolder) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    /** The raw stored value (a placeholder stays a placeholder). */
    public Object getRawValue(String column) {
        return values.get(key(column));
    }

    public void set(String column, Object value) {
        String k = key(column);
        if (!columns.contains(k)) {
            columns.add(k);
        }
        values.put(k, value);
    }

    public Object getOriginalValue(String column) {
        return originals == null ? null : originals.get(key(column));
    }

    /** 1-based column index. */
    public Object getOriginalValue(int index) {
        return getOriginalValue(columns.get(index - 1));
    }

    /** 1-based indices of the columns changed since load (set columns of a new row); null when none. */
    public List<Integer> getChangedColumnIndices() {
        List<Integer> changed = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            String c = columns.get(i);
            Object v = values.get(c);
            if (originals == null) {
                if (v != null) {
                    changed.add(i + 1);
                }
            } else if (!Objects.equals(unwrap(v), unwrap(originals.get(c)))) {
                changed.add(i + 1);
            }
        }
        return changed.isEmpty() ? null : changed;
    }

    /** Names of the changed columns (see getChangedColumnIndices). */
    public List<String> getChangedColumns() {
        List<String> names = new ArrayList<>();
        List<Integer> idx = getChangedColumnIndices();
        if (idx != null) {
            for (Integer i : idx) {
                names.add(columns.get(i - 1));
            }
        }
        return names;
    }

    /** True when the row was loaded from or written to the database. */
    public boolean isStored() {
        return originals != null;
    }

    private static Object unwrap(Object v) {
        return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
    }

    /** Marks the current values as the stored ones; resolved placeholders become their ids. */
    void markStored() {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() != null) {
                e.setValue(((UniqueValueHolder) e.getValue()).getValue());
            }
        }
        originals = new HashMap<>(values);
    }

    /** Equal primary-key values (same real table). */
    boolean samePrimaryKey(Row other) {
        if (other == null || realTableName == null || !realTableName.equals(other.realTableName)) {
            return false;
        }
        List<String> pk = primaryKeyColumns();
        if (pk.isEmpty()) {
            return false;
        }
        for (String c : pk) {
            Object a = unwrap(values.get(c));
            if (a == null || !Objects.equals(a, unwrap(other.values.get(c)))) {
                return false;
            }
        }
        return true;
    }

    List<String> primaryKeyColumns() {
        TableDefinition td = definition(realTableName);
        if (td == null || td.getPrimaryKey() == null) {
            return new ArrayList<>();
        }
        return td.getPrimaryKey().getColumnList();
    }

    @Override
    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.columns = new ArrayList<>(columns);
            r.values = new HashMap<>(values);
            r.originals = originals == null ? null : new HashMap<>(originals);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(tableName).append('{');
        boolean first = true;
        for (String c : columns) {
            Object v = values.get(c);
            if (v != null) {
                sb.append(first ? "" : ", ").append(c).append('=').append(v);
                first = false;
            }
        }
        return sb.append('}').toString();
    }
}
