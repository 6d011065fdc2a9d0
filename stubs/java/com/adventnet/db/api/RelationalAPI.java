// Stand-in for the vendor persistence framework: the database access point. The start code hands
// it a DataSource once (setDataSource). getConnection() returns the thread's transaction connection
// while a user transaction is open, else a fresh pooled connection in autocommit mode; give every
// connection back with closeConnection(), which closes only non-transaction connections (the
// transaction's connection is closed by commit/rollback).
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.internal.ThreadTransaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.sql.DataSource;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private volatile DataSource dataSource;

    protected RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        MetaDataUtil.clearCache();
    }

    public DataSource getDataSource() {
        DataSource ds = dataSource;
        if (ds == null) {
            throw new IllegalStateException("No DataSource set: the start code must call RelationalAPI.getInstance().setDataSource(..)");
        }
        return ds;
    }

    /**
     * The thread's transaction connection, or a new pooled one; give it back with closeConnection.
     * A failure to get a connection is thrown as IllegalStateException (cause: the SQLException).
     */
    public Connection getConnection() {
        try {
            return openConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot get a database connection: " + e.getMessage(), e);
        }
    }

    /** As getConnection(), with the JDBC error as it is (used by the layer itself). */
    public Connection openConnection() throws SQLException {
        Connection tx = ThreadTransaction.getInstance().getTransactionConnection();
        if (tx != null) {
            return tx;
        }
        return getDataSource().getConnection();
    }

    /** True when the connection belongs to the thread's open transaction. */
    public boolean isTransactionConnection(Connection con) {
        return con != null && con == ThreadTransaction.getInstance().getTransactionConnection();
    }

    /** Closes a connection from getConnection() unless it is the transaction's. Null is ignored. */
    public void closeConnection(Connection con) {
        if (con == null || isTransactionConnection(con)) {
            return;
        }
        try {
            con.close();
        } catch (SQLException ignored) {
            // already unusable
        }
    }

    /** SQL text that H2 runs as it is; values are written as literals. */
    public String getSelectSQL(SelectQuery query) throws QueryConstructionException {
        return SQLGenerator.select(query, true).sql;
    }

    /** Runs the query; read the DataSet by column alias/name or position, then close it. */
    public DataSet executeQuery(SelectQuery query) throws QueryConstructionException, SQLException {
        SQLGenerator.Statement st = SQLGenerator.select(query, false);
        List<String> labels = new ArrayList<>();
        for (SQLGenerator.SelectItem item : st.items) {
            labels.add(item.label);
        }
        return execute(st.sql, st.params, labels);
    }

    /** Runs raw SQL text. */
    public DataSet executeQuery(String sql) throws SQLException {
        return execute(sql, null, null);
    }

    private DataSet execute(String sql, List<Object> params, List<String> labels) throws SQLException {
        Connection con = openConnection();
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(sql);
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
            }
            ResultSet rs = ps.executeQuery();
            return new DataSet(rs, ps, con, labels);
        } catch (SQLException | RuntimeException e) {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ignored) {
                    // reported below
                }
            }
            closeConnection(con);
            throw e;
        }
    }

    public void clearMetaDataCache() {
        MetaDataUtil.clearCache();
    }
}
