// Stand-in for the vendor persistence framework: table metadata read from the live database's
// INFORMATION_SCHEMA (current schema) and cached per table until clearCache() is called.
// Unquoted identifiers are stored upper-case by H2, so names are looked up upper-case. Column names
// are given upper-case; table names are given as spelled in the CREATE TABLE statements of the
// schema resource /sql/schema.sql (upper-case for tables not created there).
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MetaDataUtil {

    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();
    private static volatile List<ForeignKeyDefinition> allForeignKeys;
    private static volatile Map<String, String> schemaSpellings;
    private static final Pattern CREATE_TABLE = Pattern.compile(
            "(?i)CREATE\\s+(?:CACHED\\s+|MEMORY\\s+)?TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?\"?([A-Za-z_][A-Za-z0-9_]*)");

    private MetaDataUtil() {
    }

    /** Drops all cached definitions (call after creating or altering tables). */
    public static void clearCache() {
        CACHE.clear();
        allForeignKeys = null;
        schemaSpellings = null;
    }

    /** The table name as the schema file spells it (the database name when it is not there). */
    public static String getTableSpelling(String databaseName) {
        Map<String, String> names = schemaSpellings;
        if (names == null) {
            names = new HashMap<>();
            try (InputStream in = MetaDataUtil.class.getResourceAsStream("/sql/schema.sql")) {
                if (in != null) {
                    Matcher m = CREATE_TABLE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) {
                        names.putIfAbsent(m.group(1).toUpperCase(Locale.ROOT), m.group(1));
                    }
                }
            } catch (IOException e) {
                // database names are used
            }
            schemaSpellings = names;
        }
        String spelled = names.get(databaseName.toUpperCase(Locale.ROOT));
        return spelled != null ? spelled : databaseName;
    }

    /** The table's definition, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        if (tableName == null) {
            return null;
        }
        String key = tableName.toUpperCase(Locale.ROOT);
        TableDefinition td = CACHE.get(key);
        if (td != null) {
            return td;
        }
        try {
            td = load(key);
            if (td == null && !key.equals(tableName)) {
                td = load(tableName);
            }
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read metadata of " + tableName + ": " + e.getMessage(), e);
        }
        if (td != null) {
            CACHE.put(key, td);
        }
        return td;
    }

    /** Foreign keys of other tables (or the same table) that refer to the given table. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) throws MetaDataException {
        List<ForeignKeyDefinition> result = new ArrayList<>();
        for (ForeignKeyDefinition fk : getAllForeignKeys()) {
            if (fk.getMasterTableName().equalsIgnoreCase(tableName)) {
                result.add(fk);
            }
        }
        return result;
    }

    /** All foreign keys of the current schema. */
    public static List<ForeignKeyDefinition> getAllForeignKeys() throws MetaDataException {
        List<ForeignKeyDefinition> fks = allForeignKeys;
        if (fks != null) {
            return fks;
        }
        String sql = "SELECT RC.CONSTRAINT_NAME, FK.TABLE_NAME, FK.COLUMN_NAME, PK.TABLE_NAME, PK.COLUMN_NAME"
                + " FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS RC"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE FK ON FK.CONSTRAINT_SCHEMA = RC.CONSTRAINT_SCHEMA AND FK.CONSTRAINT_NAME = RC.CONSTRAINT_NAME"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE PK ON PK.CONSTRAINT_SCHEMA = RC.UNIQUE_CONSTRAINT_SCHEMA AND PK.CONSTRAINT_NAME = RC.UNIQUE_CONSTRAINT_NAME"
                + " AND PK.ORDINAL_POSITION = FK.POSITION_IN_UNIQUE_CONSTRAINT"
                + " WHERE FK.TABLE_SCHEMA = SCHEMA() ORDER BY RC.CONSTRAINT_NAME, FK.ORDINAL_POSITION";
        Map<String, Object[]> byName = new LinkedHashMap<>();
        RelationalAPI api = RelationalAPI.getInstance();
        Connection con = null;
        try {
            con = api.openConnection();
            try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] fk = byName.get(rs.getString(1));
                    if (fk == null) {
                        fk = new Object[]{rs.getString(2), rs.getString(4), new ArrayList<String>(), new ArrayList<String>()};
                        byName.put(rs.getString(1), fk);
                    }
                    ((List<String>) fk[2]).add(rs.getString(3));
                    ((List<String>) fk[3]).add(rs.getString(5));
                }
            }
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read foreign keys: " + e.getMessage(), e);
        } finally {
            api.closeConnection(con);
        }
        fks = new ArrayList<>();
        for (Map.Entry<String, Object[]> e : byName.entrySet()) {
            Object[] fk = e.getValue();
            fks.add(new ForeignKeyDefinition(e.getKey(), getTableSpelling((String) fk[0]), getTableSpelling((String) fk[1]),
                    (List<String>) fk[2], (List<String>) fk[3]));
        }
        allForeignKeys = fks;
        return fks;
    }

    private static TableDefinition load(String name) throws SQLException, MetaDataException {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection con = null;
        String realName = null;
        List<ColumnDefinition> columns = new ArrayList<>();
        PrimaryKeyDefinition pk = null;
        List<UniqueKeyDefinition> uks = new ArrayList<>();
        try {
            con = api.openConnection();
            try (PreparedStatement ps = con.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, IS_NULLABLE, IS_IDENTITY"
                    + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        realName = rs.getString(1);
                        columns.add(new ColumnDefinition(realName, rs.getString(2), rs.getString(3),
                                "YES".equalsIgnoreCase(rs.getString(4)), "YES".equalsIgnoreCase(rs.getString(5))));
                    }
                }
            }
            if (realName == null) {
                return null;
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT TC.CONSTRAINT_NAME, TC.CONSTRAINT_TYPE, K.COLUMN_NAME"
                    + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K"
                    + " ON K.CONSTRAINT_SCHEMA = TC.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME = TC.CONSTRAINT_NAME"
                    + " WHERE TC.TABLE_SCHEMA = SCHEMA() AND TC.TABLE_NAME = ? AND TC.CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE')"
                    + " ORDER BY TC.CONSTRAINT_NAME, K.ORDINAL_POSITION")) {
                ps.setString(1, realName);
                Map<String, List<String>> keyCols = new LinkedHashMap<>();
                Map<String, String> keyTypes = new LinkedHashMap<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        keyCols.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(3));
                        keyTypes.put(rs.getString(1), rs.getString(2));
                    }
                }
                for (Map.Entry<String, List<String>> e : keyCols.entrySet()) {
                    if ("PRIMARY KEY".equals(keyTypes.get(e.getKey()))) {
                        pk = new PrimaryKeyDefinition(e.getKey(), e.getValue());
                    } else {
                        uks.add(new UniqueKeyDefinition(e.getKey(), e.getValue()));
                    }
                }
            }
        } finally {
            api.closeConnection(con);
        }
        String spelled = getTableSpelling(realName);
        List<ForeignKeyDefinition> fks = new ArrayList<>();
        for (ForeignKeyDefinition fk : getAllForeignKeys()) {
            if (fk.getSlaveTableName().equals(spelled)) {
                fks.add(fk);
            }
        }
        List<ColumnDefinition> spelledColumns = new ArrayList<>();
        for (ColumnDefinition cd : columns) {
            spelledColumns.add(new ColumnDefinition(spelled, cd.getColumnName(), cd.getDataType(), cd.isNullable(), cd.isIdentity()));
        }
        return new TableDefinition(spelled, spelledColumns, pk, uks, fks);
    }
}
