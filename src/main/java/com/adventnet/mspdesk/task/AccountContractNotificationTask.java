/*
 * executeTask runs three contract steps inside runAsSystemUser. That method saves the thread's
 * user, helpdesk and MSP details, puts in the System user's values, runs the work and restores the
 * saved values in a finally block. The steps run in a fixed order: the switch comes first so the
 * contracts it closes reach the bill step, then the expiry mails, then the bills. Failures are
 * logged and never thrown, so the caller always sees a normal return.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.mspdesk.util.AccountBillNotification;
import com.adventnet.mspdesk.util.AccountContractNotification;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MSPMDHSettings;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The contract run: closes contracts whose closed date has passed and activates those whose start
 * date has come, sends the pre- and post-expiry mails that are due, and generates and sends the
 * bills that are due. The daily schedule runs it for all contracts (contract id null); terminating
 * a contract runs it for that contract alone.
 *
 * It runs as the System user in the default helpdesk. A scheduler thread has no signed-in user, so
 * these are set for the run and cleared after it; when it runs inside a request, the request's own
 * values are put back instead.
 */
public class AccountContractNotificationTask {

    private static Logger logger = Logger.getLogger(AccountContractNotificationTask.class.getName());

    public void executeTask(Object context, Long contractId) {
        logger.log(Level.INFO, "Account contract task started for contract {0}", contractId == null ? "all" : contractId);
        try {
            runAsSystemUser(() -> {
                List expiredContracts = null;
                // A failed switch is logged and leaves expiredContracts null, and the expiry and
                // bill steps still run.
                try {
                    expiredContracts = AccountContractNotification.getInstance().switchContracts(contractId);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while switching account contracts", ex);
                }
                // These two calls have no catch of their own: an exception here skips the bill
                // step and is logged by the outer catch.
                AccountContractNotification.getInstance().checkForContractExpiry(contractId);
                AccountBillNotification.getInstance().checkForAccountBillSend(expiredContracts, contractId);
                return null;
            });
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in account contract task", ex);
        }
        logger.log(Level.INFO, "Account contract task finished for contract {0}", contractId == null ? "all" : contractId);
    }

    /**
     * Runs the work as the System user in the default helpdesk; afterwards the thread's values are
     * cleared (a scheduler thread) or put back (a run inside a request).
     */
    static void runAsSystemUser(Callable<Void> work) throws Exception {
        // Captured before anything is set, so the finally block can tell a thread with no values
        // (nothing to restore) from one serving a request.
        Long previousUser = MDHThreadLocal.getUserId();
        Long previousHelpdesk = MDHThreadLocal.getHelpdesk();
        HashMap previousMSPDetails = MSPThreadLocal.get();
        try {
            MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
            MDHThreadLocal.setHelpdeskId(MSPMDHSettings.getInstance().getDefaultHelpdeskId());
            // A new details map replaces the thread's MSP details for the run; the previous map is
            // put back afterwards.
            HashMap details = new HashMap();
            details.put("1", "0");
            MSPThreadLocal.set(details);
            work.call();
        } finally {
            // When both values were null, every thread value is cleared instead of being set back
            // to null.
            if (previousUser == null && previousHelpdesk == null) {
                MDHThreadLocal.clear();
            } else {
                MDHThreadLocal.setUserId(previousUser);
                MDHThreadLocal.setHelpdeskId(previousHelpdesk);
            }
            // Restored in both branches, even when the previous value was null.
            MSPThreadLocal.set(previousMSPDetails);
        }
    }
}
