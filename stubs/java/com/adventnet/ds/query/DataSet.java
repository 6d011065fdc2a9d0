// Stand-in for the vendor query framework: a forward-only result of a query. Values are read by
// column alias / column name (ignoring case) or by 1-based position in select order. close()
// releases the statement and the connection (a transaction's connection stays open).
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class DataSet implements AutoCloseable {

    private final ResultSet resultSet;
    private final Statement statement;
    private final Connection connection;
    private final List<String> labels;
    private boolean closed;

    /** labels: the names per position (null to take the result set's column labels). */
    public DataSet(ResultSet resultSet, Statement statement, Connection connection, List<String> labels) throws SQLException {
        this.resultSet = resultSet;
        this.statement = statement;
        this.connection = connection;
        if (labels == null) {
            ResultSetMetaData md = resultSet.getMetaData();
            labels = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                labels.add(md.getColumnLabel(i));
            }
        }
        this.labels = new ArrayList<>(labels);
    }

    public boolean next() throws SQLException {
        boolean has = resultSet.next();
        if (!has) {
            close();
        }
        return has;
    }

    public int getColumnCount() {
        return labels.size();
    }

    /** The name of the 1-based column. */
    public String getColumnName(int index) {
        return labels.get(index - 1);
    }

    public int findColumn(String name) throws SQLException {
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i) != null && labels.get(i).equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            return findColumn(name.substring(dot + 1));
        }
        throw new SQLException("No column " + name + " in " + labels);
    }

    public Object getValue(String name) throws SQLException {
        return getValue(findColumn(name));
    }

    /** 1-based, in select order. */
    public Object getValue(int index) throws SQLException {
        return toJava(resultSet.getObject(index));
    }

    /** As JDBC's getLong: 0 when the value is SQL NULL (e.g. the MAX of no rows). */
    public Long getLong(String name) throws SQLException {
        Long v = toLong(getValue(name));
        return v == null ? 0L : v;
    }

    /** 1-based, in select order; 0 when the value is SQL NULL. */
    public Long getLong(int index) throws SQLException {
        Long v = toLong(getValue(index));
        return v == null ? 0L : v;
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    /**
     * The remaining rows as a sequential stream of value snapshots (read without checked
     * exceptions). The DataSet closes at the end.
     */
    public Stream<DataSetRow> stream() {
        return StreamSupport.stream(new Spliterators.AbstractSpliterator<DataSetRow>(Long.MAX_VALUE, Spliterator.ORDERED) {
            @Override
            public boolean tryAdvance(Consumer<? super DataSetRow> action) {
                try {
                    if (!next()) {
                        return false;
                    }
                    Object[] values = new Object[labels.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = getValue(i + 1);
                    }
                    action.accept(new DataSetRow(labels, values));
                    return true;
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, false);
    }

    /** One row of a DataSet as read by stream(). */
    public static final class DataSetRow {

        private final List<String> labels;
        private final Object[] values;

        DataSetRow(List<String> labels, Object[] values) {
            this.labels = labels;
            this.values = values;
        }

        /** 1-based, in select order. */
        public Object getValue(int index) {
            return values[index - 1];
        }

        public Object getValue(String name) {
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i) != null && labels.get(i).equalsIgnoreCase(name)) {
                    return values[i];
                }
            }
            throw new IllegalArgumentException("No column " + name + " in " + labels);
        }

        public Long getLong(int index) {
            return toLong(getValue(index));
        }

        public Long getLong(String name) {
            return toLong(getValue(name));
        }
    }

    /** The value as a long (0 when null). */
    public long getAsLong(String name) throws SQLException {
        Long v = getLong(name);
        return v == null ? 0L : v;
    }

    public String getAsString(String name) throws SQLException {
        Object v = getValue(name);
        return v == null ? null : v.toString();
    }

    /** The value as a boolean (false when null; strings "true"/"1" are true). */
    public boolean getAsBoolean(String name) throws SQLException {
        Object v = getValue(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            resultSet.close();
        } finally {
            try {
                statement.close();
            } finally {
                RelationalAPI.getInstance().closeConnection(connection);
            }
        }
    }

    /** Converts driver values the code does not expect (CLOBs) to plain Java values. */
    public static Object toJava(Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        return v;
    }
}
