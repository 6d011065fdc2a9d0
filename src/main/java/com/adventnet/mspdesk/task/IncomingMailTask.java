/*
 * executeTask runs fetchMail inside AccountContractNotificationTask.runAsSystemUser and logs any
 * failure instead of throwing. fetchMail stops at once unless the server row is enabled. Otherwise
 * it connects with the row's protocol, host, port, login name and password, opens INBOX for
 * writing and passes each message to addRequest. addRequest checks the sender, finds the requester
 * and account and adds the request through the API, and getText takes the description from the
 * MIME tree.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.MSPServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

import org.json.JSONObject;

/**
 * The mail fetch: reads the new mail of the incoming mail server's mailbox (MailUtilities, over
 * POP3 or IMAP with JavaMail) and makes each mail a request through the request API: its subject
 * and text, its requester (the user of the sender's address, MSPServiceDeskUtil.getUserIdForMail)
 * and the account whose support address it was sent to (AccountUtil.getAccountForSupportEmailId).
 * Mails from the system's own addresses (WorkOrderUtil.checkIfSystemMailId) and from unknown
 * senders are skipped. Every fetched mail is then deleted from the mailbox. The start code runs it
 * on a schedule, as the System user in the default helpdesk (the thread's values are put back).
 */
public class IncomingMailTask {

    private static final Logger LOGGER = Logger.getLogger(IncomingMailTask.class.getName());

    public void executeTask(Object context) {
        try {
            AccountContractNotificationTask.runAsSystemUser(() -> {
                fetchMail();
                return null;
            });
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in the mail fetch", ex);
        }
    }

    private void fetchMail() throws Exception {
        DataObject server = MailUtilities.getInstance().getIncomingMailServer();
        // Only a Boolean TRUE counts as enabled; null or any other value ends the fetch.
        if (!Boolean.TRUE.equals(server.getFirstValue("IncomingMailServer", "ISENABLED"))) {
            return;
        }
        String protocol = (String) server.getFirstValue("IncomingMailServer", "PROTOCOL");
        // The session gets empty properties, so every connection detail comes from the connect
        // call below.
        Store store = Session.getInstance(new Properties()).getStore(protocol);
        store.connect((String) server.getFirstValue("IncomingMailServer", "HOSTNAME"), ((Number) server.getFirstValue("IncomingMailServer", "PORT")).intValue(),
                (String) server.getFirstValue("IncomingMailServer", "LOGINNAME"), (String) server.getFirstValue("PasswordInfo", "DOMAINPASSWORD"));
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            for (Message message : inbox.getMessages()) {
                try {
                    // Each message is handled on its own: a failure is logged and the loop goes on
                    // with the next one.
                    addRequest(message);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "A fetched mail could not be made a request", ex);
                }
                // Set whether the request was added, skipped or failed, so the mail is not read
                // again on a later run.
                message.setFlag(Flags.Flag.DELETED, true);
            }
            // close(true) expunges the messages flagged as deleted; if an exception leaves the
            // loop this is skipped, but the finally block still closes the store.
            inbox.close(true);
        } finally {
            store.close();
        }
    }

    private void addRequest(Message message) throws Exception {
        // Only the first From address is used; a message with no From header gets null and is
        // skipped below.
        String from = message.getFrom() == null ? null : ((InternetAddress) message.getFrom()[0]).getAddress();
        if (from == null || WorkOrderUtil.getInstance().checkIfSystemMailId(from)) {
            LOGGER.log(Level.INFO, "Mail from {0} skipped: a system address", from);
            return;
        }
        Long requesterId = MSPServiceDeskUtil.getInstance().getUserIdForMail(from, from);
        if (requesterId == null) {
            LOGGER.log(Level.INFO, "Mail from {0} skipped: no requester has this address", from);
            return;
        }
        Long accountId = null;
        Address[] recipients = message.getAllRecipients();
        // Recipients are tried in order until one is an account's support address; with no match
        // the request is added without an account.
        for (int i = 0; recipients != null && i < recipients.length && accountId == null; i++) {
            accountId = AccountUtil.getInstance().getAccountForSupportEmailId(((InternetAddress) recipients[i]).getAddress());
        }
        JSONObject request = new JSONObject();
        // A mail without a subject gets an empty subject rather than null.
        request.put("subject", message.getSubject() == null ? "" : message.getSubject());
        request.put("description", getText(message));
        request.put("requester", new JSONObject().put("id", requesterId));
        if (accountId != null) {
            request.put("account", new JSONObject().put("id", accountId));
        }
        // A failed call becomes an exception that carries the API's error result; fetchMail logs
        // it and still deletes the mail.
        APIRequest added = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.ADD, new JSONObject().put("request", request), null, null, true, requesterId, false, null);
        if (!SDPAPIUtil.isAPICallSuccessfull(added)) {
            throw new Exception("The request of the mail from " + from + " was not added: " + added.er.getResultJSON(EntityOperation.ADD));
        }
    }

    /** The mail's text: a text part, the first one of a multipart mail; "" without one. */
    private static String getText(Part part) throws Exception {
        // Any text subtype matches, so an HTML part is returned as its markup.
        if (part.isMimeType("text/*")) {
            return String.valueOf(part.getContent());
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            // Parts are searched depth-first and the first non-empty text wins: an empty text part
            // followed by an HTML part yields the HTML.
            for (int i = 0; i < multipart.getCount(); i++) {
                String text = getText(multipart.getBodyPart(i));
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        // Attachments and other non-text parts give "", so the search moves on to the next part.
        return "";
    }
}
