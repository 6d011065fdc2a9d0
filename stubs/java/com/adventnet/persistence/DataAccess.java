// Stand-in for the vendor persistence framework: reads DataObjects with SelectQuery objects and
// writes their pending operations back, over JDBC on H2 (values always as parameters). Generated
// ids come from the one sequence UVH_SEQ. Statements run on the thread's transaction connection
// when a user transaction is open; otherwise a multi-statement write runs in its own local
// transaction on a pooled connection. Every write drops the cached data of the tables it writes.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DataAccess {

    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());
    private static final String SEQUENCE = "UVH_SEQ";

    private static final Persistence PERSISTENCE = new Persistence() {
        @Override
        public DataObject get(SelectQuery query) throws DataAccessException {
            return DataAccess.get(query);
        }

        @Override
        public int delete(Criteria criteria) throws DataAccessException {
            return DataAccess.delete(criteria);
        }
    };

    private DataAccess() {
    }

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    // ---------------------------------------------------------------- reads

    /** Runs the query; rows are kept per table alias and linked along the query's joins. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        SQLGenerator.Statement st;
        try {
            st = SQLGenerator.select(query, false);
        } catch (QueryConstructionException e) {
            throw new DataAccessException("Cannot build query: " + e.getMessage(), e);
        }
        DataObject dobj = new DataObject();
        // alias (upper) -> item positions
        LinkedHashMap<String, List<Integer>> byAlias = new LinkedHashMap<>();
        Map<String, String> aliasName = new HashMap<>();
        Map<String, String> aliasTable = new HashMap<>();
        for (int i = 0; i < st.items.size(); i++) {
            SQLGenerator.SelectItem it = st.items.get(i);
            if (it.tableAlias == null || it.columnName == null) {
                continue;
            }
            String k = it.tableAlias.toUpperCase(Locale.ROOT);
            byAlias.computeIfAbsent(k, x -> new ArrayList<>()).add(i);
            aliasName.putIfAbsent(k, it.tableAlias);
            if (it.tableName != null) {
                aliasTable.putIfAbsent(k, it.tableName);
            }
        }
        Map<String, TableDefinition> defs = new HashMap<>();
        for (Map.Entry<String, String> e : aliasTable.entrySet()) {
            defs.put(e.getKey(), Row.definition(e.getValue()));
        }
        List<String[]> links = selectedLinks(st.joinLinks, byAlias.keySet());
        Map<String, Map<List<Object>, Row>> seen = new HashMap<>();
        RelationalAPI api = RelationalAPI.getInstance();
        Connection con = null;
        try {
            con = api.openConnection();
            try (PreparedStatement ps = prepare(con, st.sql, st.params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Row> current = new HashMap<>();
                    for (Map.Entry<String, List<Integer>> e : byAlias.entrySet()) {
                        String alias = e.getKey();
                        TableDefinition td = defs.get(alias);
                        Object[] vals = new Object[e.getValue().size()];
                        boolean allNull = true;
                        for (int j = 0; j < vals.length; j++) {
                            int pos = e.getValue().get(j);
                            Object v = DataSet.toJava(rs.getObject(pos + 1));
                            vals[j] = coerce(v, td, st.items.get(pos).columnName);
                            allNull &= vals[j] == null;
                        }
                        if (allNull) {
                            continue;
                        }
                        List<Object> dedupKey = dedupKey(td, st.items, e.getValue(), vals);
                        Map<List<Object>, Row> rowsOfAlias = seen.computeIfAbsent(alias, x -> new HashMap<>());
                        Row row = rowsOfAlias.get(dedupKey);
                        if (row == null) {
                            row = new Row(aliasName.get(alias), aliasTable.get(alias), false);
                            for (int j = 0; j < vals.length; j++) {
                                row.set(st.items.get(e.getValue().get(j)).columnName, vals[j]);
                            }
                            row.markStored();
                            rowsOfAlias.put(dedupKey, row);
                            dobj.putRow(aliasName.get(alias), row);
                        }
                        current.put(alias, row);
                    }
                    for (String[] link : links) {
                        Row a = current.get(link[0]);
                        Row b = current.get(link[1]);
                        if (a != null && b != null) {
                            dobj.link(a, b);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw DataAccessException.fromSQLException("Query failed [" + st.sql + "]", e);
        } finally {
            api.closeConnection(con);
        }
        return dobj;
    }

    /**
     * Pairs of selected aliases joined directly or through joined tables that have no selected
     * columns (those have no rows, so their neighbours are linked to each other).
     */
    private static List<String[]> selectedLinks(List<String[]> joinLinks, Set<String> selected) {
        Map<String, Set<String>> adjacent = new HashMap<>();
        for (String[] l : joinLinks) {
            adjacent.computeIfAbsent(l[0], x -> new HashSet<>()).add(l[1]);
            adjacent.computeIfAbsent(l[1], x -> new HashSet<>()).add(l[0]);
        }
        List<String[]> result = new ArrayList<>();
        for (String from : selected) {
            Set<String> visited = new HashSet<>();
            visited.add(from);
            List<String> frontier = new ArrayList<>(adjacent.getOrDefault(from, Set.of()));
            while (!frontier.isEmpty()) {
                List<String> next = new ArrayList<>();
                for (String t : frontier) {
                    if (!visited.add(t)) {
                        continue;
                    }
                    if (selected.contains(t)) {
                        if (from.compareTo(t) < 0) {
                            result.add(new String[]{from, t});
                        }
                    } else {
                        next.addAll(adjacent.getOrDefault(t, Set.of()));
                    }
                }
                frontier = next;
            }
        }
        return result;
    }

    /** All columns of the table's rows matching the criteria (null: all rows). */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.addSelectColumn(Column.getColumn(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    /** The row(s) with the row's primary-key values (or, without a key, all its set values). */
    public static DataObject get(String tableName, Row keyRow) throws DataAccessException {
        return get(tableName, keyCriteria(tableName, keyRow, false));
    }

    private static List<Object> dedupKey(TableDefinition td, List<SQLGenerator.SelectItem> items, List<Integer> positions, Object[] vals) {
        if (td != null && td.getPrimaryKey() != null) {
            List<String> pk = td.getPrimaryKey().getColumnList();
            Object[] key = new Object[pk.size()];
            int found = 0;
            for (int j = 0; j < positions.size(); j++) {
                int idx = pk.indexOf(items.get(positions.get(j)).columnName.toUpperCase(Locale.ROOT));
                if (idx >= 0 && vals[j] != null && key[idx] == null) {
                    key[idx] = vals[j];
                    found++;
                }
            }
            if (found == pk.size()) {
                return Arrays.asList(key);
            }
        }
        return Arrays.asList(vals);
    }

    /** Driver values converted to the Java types the code casts to for the column's SQL type. */
    private static Object coerce(Object v, TableDefinition td, String column) {
        if (v == null || td == null) {
            return v;
        }
        ColumnDefinition cd = td.getColumnDefinitionByName(column);
        if (cd == null || cd.getDataType() == null) {
            return v;
        }
        String type = cd.getDataType().toUpperCase(Locale.ROOT);
        if (v instanceof Number) {
            Number n = (Number) v;
            switch (type) {
                case "BIGINT": return v instanceof Long ? v : Long.valueOf(n.longValue());
                case "INTEGER": return v instanceof Integer ? v : Integer.valueOf(n.intValue());
                case "SMALLINT": case "TINYINT": return v instanceof Integer ? v : Integer.valueOf(n.intValue());
                case "DOUBLE PRECISION": case "DOUBLE": return v instanceof Double ? v : Double.valueOf(n.doubleValue());
                case "REAL": return v instanceof Float ? v : Float.valueOf(n.floatValue());
                case "BOOLEAN": return n.intValue() != 0;
                default: return v;
            }
        }
        return v;
    }

    // ---------------------------------------------------------------- generated ids

    /** Gives every pending insert its generated id (and every waiting placeholder its id) before any write. */
    public static void fillGeneratedValues(DataObject dobj) throws DataAccessException {
        if (dobj == null) {
            return;
        }
        RelationalAPI api = RelationalAPI.getInstance();
        Connection con = null;
        try {
            con = api.openConnection();
            fillGeneratedValues(dobj, con);
        } catch (SQLException e) {
            throw DataAccessException.fromSQLException("Cannot generate ids", e);
        } finally {
            api.closeConnection(con);
        }
    }

    private static void fillGeneratedValues(DataObject dobj, Connection con) throws SQLException {
        for (ActionInfo op : dobj.getOperations()) {
            if (op.getOperation() == ActionInfo.DELETE) {
                continue;
            }
            Row row = op.getValue();
            if (op.getOperation() == ActionInfo.INSERT) {
                TableDefinition td = Row.definition(row.getRealTableName());
                String gen = td == null ? null : td.getGeneratedColumn();
                if (gen != null && row.getRawValue(gen) == null) {
                    row.set(gen, nextId(con));
                }
            }
            for (String c : row.getColumns()) {
                Object v = row.getRawValue(c);
                if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null) {
                    ((UniqueValueHolder) v).setValue(nextId(con));
                }
            }
        }
    }

    /** The next value of the id sequence (created when missing). */
    public static Long nextId(Connection con) throws SQLException {
        try {
            return readSequence(con);
        } catch (SQLException e) {
            if (e.getErrorCode() != 90036) {
                throw e;
            }
            try (PreparedStatement ps = con.prepareStatement("CREATE SEQUENCE IF NOT EXISTS " + SEQUENCE + " START WITH 1000")) {
                ps.execute();
            }
            return readSequence(con);
        }
    }

    private static Long readSequence(Connection con) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT NEXT VALUE FOR " + SEQUENCE); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    // ---------------------------------------------------------------- writes of a DataObject

    /** Writes all pending operations; returns the same DataObject with them cleared. */
    public static DataObject add(DataObject dobj) throws DataAccessException {
        return write(dobj);
    }

    /** Writes all pending operations; returns the same DataObject with them cleared. */
    public static DataObject update(DataObject dobj) throws DataAccessException {
        return write(dobj);
    }

    private interface Work<T> {
        T run(Connection con) throws SQLException, DataAccessException;
    }

    /** Runs the work on the transaction's connection, or atomically on a pooled one. */
    private static <T> T inTransaction(String what, Work<T> work) throws DataAccessException {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection con = null;
        boolean local = false;
        try {
            con = api.openConnection();
            if (!api.isTransactionConnection(con) && con.getAutoCommit()) {
                con.setAutoCommit(false);
                local = true;
            }
            T result = work.run(con);
            if (local) {
                con.commit();
            }
            return result;
        } catch (SQLException e) {
            rollbackQuietly(con, local);
            throw DataAccessException.fromSQLException(what + " failed", e);
        } catch (DataAccessException | RuntimeException e) {
            rollbackQuietly(con, local);
            throw e;
        } finally {
            if (local) {
                try {
                    con.setAutoCommit(true);
                } catch (SQLException ignored) {
                    // closed below
                }
            }
            api.closeConnection(con);
        }
    }

    private static void rollbackQuietly(Connection con, boolean local) {
        if (local && con != null) {
            try {
                con.rollback();
            } catch (SQLException ignored) {
                // the original error is reported
            }
        }
    }

    private static DataObject write(DataObject dobj) throws DataAccessException {
        if (dobj == null) {
            return null;
        }
        List<ActionInfo> ops = dobj.getOperations();
        if (ops.isEmpty()) {
            return dobj;
        }
        List<String> written = new ArrayList<>();
        for (ActionInfo op : ops) {
            written.add(tableOf(op.getValue()));
        }
        inTransaction("Write", con -> {
            fillGeneratedValues(dobj, con);
            List<ActionInfo> deletes = new ArrayList<>();
            List<ActionInfo> inserts = new ArrayList<>();
            List<ActionInfo> updates = new ArrayList<>();
            for (ActionInfo op : ops) {
                (op.getOperation() == ActionInfo.DELETE ? deletes : op.getOperation() == ActionInfo.INSERT ? inserts : updates).add(op);
            }
            for (ActionInfo op : orderByForeignKeys(deletes, true)) {
                deleteRow(con, op.getValue());
            }
            for (ActionInfo op : orderByForeignKeys(inserts, false)) {
                insertRow(con, op.getValue());
            }
            for (ActionInfo op : updates) {
                updateRow(con, op.getValue());
            }
            return null;
        });
        dropCachedData(written);
        for (ActionInfo op : ops) {
            if (op.getOperation() != ActionInfo.DELETE) {
                op.getValue().markStored();
            }
        }
        dobj.clearOperations();
        return dobj;
    }

    /**
     * Orders operations so that (for inserts) a table comes after the tables it refers to, or
     * (for deletes) before them; otherwise the order of the calls is kept.
     */
    private static List<ActionInfo> orderByForeignKeys(List<ActionInfo> ops, boolean referringFirst) throws DataAccessException {
        Set<String> tablesInOps = new HashSet<>();
        for (ActionInfo op : ops) {
            tablesInOps.add(tableOf(op.getValue()));
        }
        if (tablesInOps.size() < 2) {
            return ops;
        }
        Map<String, Set<String>> mastersOf = new HashMap<>();
        try {
            for (ForeignKeyDefinition fk : MetaDataUtil.getAllForeignKeys()) {
                String slave = fk.getSlaveTableName();
                String master = fk.getMasterTableName();
                if (!slave.equals(master) && tablesInOps.contains(slave) && tablesInOps.contains(master)) {
                    mastersOf.computeIfAbsent(slave, x -> new HashSet<>()).add(master);
                }
            }
        } catch (Exception e) {
            return ops;
        }
        List<ActionInfo> pending = new ArrayList<>(ops);
        List<ActionInfo> ordered = new ArrayList<>();
        while (!pending.isEmpty()) {
            ActionInfo pick = null;
            for (ActionInfo op : pending) {
                String t = tableOf(op.getValue());
                boolean blocked = false;
                for (ActionInfo other : pending) {
                    String o = tableOf(other.getValue());
                    if (referringFirst) {
                        // t must wait while a pending table refers to t
                        blocked = mastersOf.getOrDefault(o, Set.of()).contains(t);
                    } else {
                        // t must wait while t refers to a pending table
                        blocked = mastersOf.getOrDefault(t, Set.of()).contains(o);
                    }
                    if (blocked) {
                        break;
                    }
                }
                if (!blocked) {
                    pick = op;
                    break;
                }
            }
            if (pick == null) {
                pick = pending.get(0);
            }
            pending.remove(pick);
            ordered.add(pick);
        }
        return ordered;
    }

    private static String tableOf(Row row) {
        return row.getRealTableName() != null ? row.getRealTableName() : row.getTableName().toUpperCase(Locale.ROOT);
    }

    private static void insertRow(Connection con, Row row) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (String c : row.getColumns()) {
            Object v = row.getRawValue(c);
            if (v instanceof UniqueValueHolder) {
                UniqueValueHolder uvh = (UniqueValueHolder) v;
                if (uvh.getValue() == null) {
                    uvh.setValue(nextId(con));
                }
                v = uvh.getValue();
            }
            if (v != null) {
                cols.add(SQLGenerator.quote(c));
                vals.add(SQLGenerator.normalize(v));
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(SQLGenerator.quote(tableOf(row)));
        if (cols.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (").append(String.join(", ", cols)).append(") VALUES (");
            for (int i = 0; i < vals.size(); i++) {
                sql.append(i > 0 ? ", ?" : "?");
            }
            sql.append(')');
        }
        // The stored row is read back, so that the columns left unset carry the schema's defaults.
        TableDefinition td = Row.definition(tableOf(row));
        try (PreparedStatement ps = prepare(con, "SELECT * FROM FINAL TABLE (" + sql + ")", vals); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    String c = rs.getMetaData().getColumnLabel(i);
                    Object v = DataSet.toJava(rs.getObject(i));
                    if (v != null && row.getRawValue(c) == null) {
                        row.set(c, coerce(v, td, c));
                    }
                }
            }
        }
    }

    private static void updateRow(Connection con, Row row) throws SQLException, DataAccessException {
        List<String> changed = row.getChangedColumns();
        List<String> pk = row.primaryKeyColumns();
        if (!row.isStored()) {
            changed.removeAll(pk);
        }
        if (changed.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(SQLGenerator.quote(tableOf(row))).append(" SET ");
        for (int i = 0; i < changed.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(SQLGenerator.quote(changed.get(i))).append(" = ?");
            params.add(SQLGenerator.normalize(row.get(changed.get(i))));
        }
        sql.append(" WHERE ").append(keyWhere(row, params));
        int n = execute(con, sql.toString(), params);
        if (n == 0) {
            throw new DataAccessException("No row to update: " + row, DataAccessException.ER_NO_DATA_EXISTS, null);
        }
    }

    private static int deleteRow(Connection con, Row row) throws SQLException, DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + SQLGenerator.quote(tableOf(row)) + " WHERE " + keyWhere(row, params);
        return execute(con, sql, params);
    }

    /** WHERE text selecting the stored row: its primary key, else all its stored non-null values. */
    private static String keyWhere(Row row, List<Object> params) throws DataAccessException {
        List<String> cols = row.primaryKeyColumns();
        boolean usePk = !cols.isEmpty();
        if (!usePk) {
            cols = row.getColumns();
        }
        List<String> parts = new ArrayList<>();
        for (String c : cols) {
            Object v = row.isStored() ? row.getOriginalValue(c) : row.get(c);
            if (v instanceof UniqueValueHolder) {
                v = ((UniqueValueHolder) v).getValue();
            }
            if (v == null) {
                if (usePk) {
                    throw new DataAccessException("Row has no value for key column " + c + ": " + row, DataAccessException.ER_NO_DATA_EXISTS, null);
                }
                continue;
            }
            parts.add(SQLGenerator.quote(c) + " = ?");
            params.add(SQLGenerator.normalize(v));
        }
        if (parts.isEmpty()) {
            throw new DataAccessException("Row has no values to find it by: " + row, DataAccessException.ER_NO_DATA_EXISTS, null);
        }
        return String.join(" AND ", parts);
    }

    // ---------------------------------------------------------------- bulk statements

    public static int update(UpdateQuery query) throws DataAccessException {
        SQLGenerator.Statement st;
        try {
            st = SQLGenerator.update(query, false);
        } catch (QueryConstructionException e) {
            throw new DataAccessException("Cannot build update: " + e.getMessage(), e);
        }
        int count = inTransaction("Update [" + st.sql + "]", con -> execute(con, st.sql, st.params));
        dropCachedData(List.of(query.getTableName()));
        return count;
    }

    /** Deletes the rows of the criteria's table that match it. */
    public static int delete(Criteria criteria) throws DataAccessException {
        String table = firstTable(criteria);
        if (table == null) {
            throw new DataAccessException("Criteria names no table: " + criteria);
        }
        return delete(table, criteria);
    }

    /** Deletes the table's rows matching the criteria (null: all rows). */
    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        SQLGenerator.Statement st;
        try {
            st = SQLGenerator.delete(tableName, criteria, false);
        } catch (QueryConstructionException e) {
            throw new DataAccessException("Cannot build delete: " + e.getMessage(), e);
        }
        int count = inTransaction("Delete [" + st.sql + "]", con -> execute(con, st.sql, st.params));
        dropCachedData(List.of(tableName));
        return count;
    }

    /** Drops the cached values built from the tables a write changes. */
    private static void dropCachedData(List<String> tables) {
        CacheManager.getCacheRepository().removeCachedData(tables);
    }

    /** Deletes the row with the row's primary-key values (or, without a key, all its set values). */
    public static int delete(Row row) throws DataAccessException {
        String table = tableOf(row);
        return delete(table, keyCriteria(table, row, true));
    }

    public static int executeDelete(DeleteQueryImpl query) throws DataAccessException {
        return delete(query.getTableName(), query.getCriteria());
    }

    private static Criteria keyCriteria(String tableName, Row row, boolean stored) throws DataAccessException {
        List<String> cols = row.primaryKeyColumns();
        boolean allPk = !cols.isEmpty();
        for (String c : cols) {
            Object v = row.get(c);
            if (v == null || v instanceof UniqueValueHolder) {
                allPk = false;
            }
        }
        if (!allPk) {
            cols = row.getColumns();
        }
        Criteria crit = null;
        for (String c : cols) {
            Object v = row.get(c);
            if (v == null || v instanceof UniqueValueHolder) {
                continue;
            }
            Criteria leaf = new Criteria(Column.getColumn(tableName, c), v, SQLGenerator.asList(v) != null ? 8 : 0);
            crit = crit == null ? leaf : crit.and(leaf);
        }
        if (crit == null) {
            throw new DataAccessException("Row has no values to find it by: " + row, DataAccessException.ER_NO_DATA_EXISTS, null);
        }
        return crit;
    }

    private static String firstTable(Criteria c) {
        if (c == null) {
            return null;
        }
        if (c.isLeaf()) {
            return c.getColumn() == null ? null : c.getColumn().getTableAlias();
        }
        String t = firstTable(c.getLeftCriteria());
        return t != null ? t : firstTable(c.getRightCriteria());
    }

    private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    Object v = params.get(i);
                    if (v instanceof BigDecimal) {
                        ps.setBigDecimal(i + 1, (BigDecimal) v);
                    } else if (v instanceof Boolean && isCharacter(ps, i + 1)) {
                        ps.setString(i + 1, v.toString());
                    } else if (v instanceof org.json.JSONArray || v instanceof org.json.JSONObject) {
                        ps.setString(i + 1, v.toString()); // kept as its JSON text
                    } else {
                        ps.setObject(i + 1, v);
                    }
                }
            }
            return ps;
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    /** Whether the parameter goes into a character column, where a Boolean is kept as "true"/"false". */
    private static boolean isCharacter(PreparedStatement ps, int index) {
        try {
            switch (ps.getParameterMetaData().getParameterType(index)) {
                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                case java.sql.Types.LONGVARCHAR:
                case java.sql.Types.CLOB:
                    return true;
                default:
                    return false;
            }
        } catch (SQLException e) {
            return false;
        }
    }

    private static int execute(Connection con, String sql, List<Object> params) throws SQLException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "{0} {1}", new Object[]{sql, params});
        }
        try (PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        }
    }
}
