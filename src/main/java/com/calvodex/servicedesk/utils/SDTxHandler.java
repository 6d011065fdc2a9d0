/*
 * Wraps work in a UserTransaction taken from ResourcesUtil. runInTransaction always begins a new
 * transaction. runInTransactionIfNone checks the status first and joins a transaction that is
 * already running, so helpers can be nested inside a caller's transaction.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Runs work in one user transaction: everything it writes commits together, or rolls back when it
 * throws.
 */
public class SDTxHandler {

    /** Work run inside the transaction. */
    public interface Transaction {
        void execute() throws Exception;
    }

    private SDTxHandler() {
    }

    /** Begins a transaction, runs the work and commits; rolls back and rethrows when it throws. */
    public static void runInTransaction(Transaction transaction) throws Exception {
        // The transaction comes from ResourcesUtil each time; this class keeps no transaction of
        // its own.
        UserTransaction userTransaction = ResourcesUtil.getInstance().getUserTransaction();
        userTransaction.begin();
        try {
            transaction.execute();
        } catch (Exception e) {
            // The rollback happens before the exception is rethrown, so nothing written by the
            // work stays.
            userTransaction.rollback();
            throw e;
        }
        // Commit is reached only when execute returned normally.
        userTransaction.commit();
    }

    /** Runs the work in the transaction already begun on this thread, else in a new one. */
    public static void runInTransactionIfNone(Transaction transaction) throws Exception {
        // Inside an open transaction, the work just runs. Its writes commit or roll back with the
        // caller's transaction, and an exception goes back to the caller without a rollback here.
        if (ResourcesUtil.getInstance().getUserTransaction().getStatus() == Status.STATUS_NO_TRANSACTION) {
            runInTransaction(transaction);
        } else {
            transaction.execute();
        }
    }
}
