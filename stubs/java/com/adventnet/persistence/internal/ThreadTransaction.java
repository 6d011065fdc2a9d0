// Stand-in for the vendor persistence framework: the user transaction. begin() binds one JDBC
// connection (autocommit off) to the calling thread; every read and write of the layer uses that
// connection until commit() or rollback() ends it. suspend() unbinds it and resume() binds it again.
// Without an open transaction the layer uses a pooled connection in autocommit mode.
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.SQLException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;

public final class ThreadTransaction implements UserTransaction {

    private static final ThreadTransaction INSTANCE = new ThreadTransaction();
    private static final ThreadLocal<Tx> CURRENT = new ThreadLocal<>();

    private ThreadTransaction() {
    }

    public static ThreadTransaction getInstance() {
        return INSTANCE;
    }

    /** The connection of the thread's open transaction, or null when none is open. */
    public Connection getTransactionConnection() {
        Tx tx = CURRENT.get();
        return tx == null ? null : tx.connection;
    }

    public boolean isActive() {
        return CURRENT.get() != null;
    }

    @Override
    public void begin() throws NotSupportedException, SystemException {
        if (CURRENT.get() != null) {
            throw new NotSupportedException("A transaction is already open on this thread");
        }
        try {
            Connection con = RelationalAPI.getInstance().getDataSource().getConnection();
            con.setAutoCommit(false);
            CURRENT.set(new Tx(con));
        } catch (SQLException e) {
            throw systemException("Cannot begin transaction", e);
        }
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
        Tx tx = current();
        CURRENT.remove();
        tx.commit();
    }

    @Override
    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        Tx tx = current();
        CURRENT.remove();
        tx.rollback();
    }

    @Override
    public void setRollbackOnly() throws IllegalStateException, SystemException {
        current().rollbackOnly = true;
    }

    @Override
    public int getStatus() throws SystemException {
        Tx tx = CURRENT.get();
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
    }

    /**
     * The seconds argument is ignored here, so transactions of this stub never time out; the JTA
     * UserTransaction contract has this call set the timeout for transactions the thread begins
     * afterwards, with 0 restoring the default.
     */
    @Override
    public void setTransactionTimeout(int seconds) throws SystemException {
        // no timeouts
    }

    /** Unbinds the thread's transaction and returns it (null when none is open). */
    public Transaction suspend() throws SystemException {
        Tx tx = CURRENT.get();
        CURRENT.remove();
        return tx;
    }

    /** Binds a suspended transaction to the calling thread again. */
    public void resume(Transaction transaction) throws IllegalStateException, SystemException {
        if (transaction == null) {
            return;
        }
        if (CURRENT.get() != null) {
            throw new IllegalStateException("A transaction is already open on this thread");
        }
        if (!(transaction instanceof Tx) || ((Tx) transaction).connection == null) {
            throw new IllegalStateException("Not a suspended transaction of this layer");
        }
        CURRENT.set((Tx) transaction);
    }

    private Tx current() {
        Tx tx = CURRENT.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction is open on this thread");
        }
        return tx;
    }

    private static SystemException systemException(String message, Exception cause) {
        SystemException se = new SystemException(message + ": " + cause.getMessage());
        se.initCause(cause);
        return se;
    }

    /** One open transaction: its connection and state. */
    private static final class Tx implements Transaction {

        private Connection connection;
        private boolean rollbackOnly;

        Tx(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
            if (connection == null) {
                throw new IllegalStateException("Transaction already ended");
            }
            if (rollbackOnly) {
                rollback();
                throw new RollbackException("Transaction was marked for rollback");
            }
            try {
                connection.commit();
            } catch (SQLException e) {
                try {
                    connection.rollback();
                } catch (SQLException ignored) {
                    // reported below
                }
                throw systemException("Commit failed", e);
            } finally {
                close();
            }
        }

        @Override
        public void rollback() throws IllegalStateException, SystemException {
            if (connection == null) {
                throw new IllegalStateException("Transaction already ended");
            }
            try {
                connection.rollback();
            } catch (SQLException e) {
                throw systemException("Rollback failed", e);
            } finally {
                close();
            }
        }

        private void close() {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {
                // the connection is closed anyway
            }
            try {
                connection.close();
            } catch (SQLException ignored) {
                // nothing more to do
            }
            connection = null;
        }

        @Override
        public boolean delistResource(XAResource xaRes, int flag) {
            return false;
        }

        /**
         * Always false here, so no XA resource ever takes part in the transaction; under the JTA
         * Transaction contract enlistResource returns true once the resource has been enlisted.
         */
        @Override
        public boolean enlistResource(XAResource xaRes) {
            return false;
        }

        @Override
        public int getStatus() {
            if (connection == null) {
                return Status.STATUS_NO_TRANSACTION;
            }
            return rollbackOnly ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
        }

        /**
         * Always throws UnsupportedOperationException here, so a Synchronization is never called
         * back; the JTA Transaction contract has registerSynchronization accept one and call it
         * before and after the transaction completes.
         */
        @Override
        public void registerSynchronization(Synchronization sync) {
            throw new UnsupportedOperationException("Synchronizations are not supported");
        }

        @Override
        public void setRollbackOnly() {
            rollbackOnly = true;
        }
    }
}
