/*
 * Resolves ${request.FIELD} variables in notification and job sheet texts, and sends the
 * new-request mail. One field table both lists the variables offered to editors and limits which
 * variables get replaced. Replacement scans the text for each variable and looks the field up on a
 * WorkOrder bean, formatting references, times and plain values; for mail, the values are
 * HTML-encoded. The mail path checks the notice is on, finds the recipient, picks the account's or
 * the default text, and runs the product parser and then this replacement. It sends with the
 * account set in the thread-local, and the caller's thread-local is put back afterwards.
 */
package com.calvodex.sdpod.v3api.notification.request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

/**
 * Request variables of notification and job sheet texts. A variable is written ${request.FIELD}
 * and is replaced by that field of the request (a referenced record by its name, a time as a
 * date).
 */
public class MSPRequestNotificationAPIUtil {

    /** The request fields offered as variables, with the bundle key and English text of their label. */
    private static final String[][] REQUEST_FIELDS = {
        {"id", "sdp.jobsheet.request.id", "Request ID"}, //No I18N
        {"subject", "sdp.jobsheet.request.subject", "Subject"}, //No I18N
        {"description", "sdp.jobsheet.request.description", "Description"}, //No I18N
        {"status", "sdp.jobsheet.request.status", "Status"}, //No I18N
        {"priority", "sdp.jobsheet.request.priority", "Priority"}, //No I18N
        {"requester", "sdp.jobsheet.request.requester", "Requester"}, //No I18N
        {"technician", "sdp.jobsheet.request.technician", "Technician"}, //No I18N
        {"group", "sdp.jobsheet.request.group", "Group"}, //No I18N
        {"category", "sdp.jobsheet.request.category", "Category"}, //No I18N
        {"site", "sdp.jobsheet.request.site", "Site"}, //No I18N
        {"account", "sdp.jobsheet.request.account", "Account"}, //No I18N
        {"created_time", "sdp.jobsheet.request.createdtime", "Created Time"}, //No I18N
        {"due_by_time", "sdp.jobsheet.request.duebytime", "Due By Time"} //No I18N
    };

    /**
     * An eagerly built singleton with no mutable state, shared by all callers.
     */
    private static final MSPRequestNotificationAPIUtil INSTANCE = new MSPRequestNotificationAPIUtil();

    private MSPRequestNotificationAPIUtil() {
    }

    public static MSPRequestNotificationAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The request variables a text of the kind may use, each as {label, variable}. Labels come
     * from the bundle (English when it has none).
     */
    public ArrayList getSupportedDollarVariablesBasedOnNotifyType(String notifyType, ResourceBundle bundle, boolean includeAdditionalFields) {
        // Every notify type gets the same list, one entry per row of REQUEST_FIELDS, in table
        // order.
        ArrayList options = new ArrayList();
        for (String[] field : REQUEST_FIELDS) {
            String label = field[2];
            if (bundle != null) {
                try {
                    // A key missing from the bundle throws MissingResourceException, which falls
                    // back to the English label instead of failing the whole list. A null bundle
                    // gives English labels throughout.
                    label = bundle.getString(field[1]);
                } catch (MissingResourceException e) {
                    label = field[2];
                }
            }
            // For example, the subject row gives {"Subject", "${request.subject}"} with an English
            // bundle or none.
            options.add(new String[] {label, "${request." + field[0] + "}"}); //No I18N
        }
        return options;
    }

    /**
     * Replaces the request variables of the content (and of the subject when one is given) with
     * the request's values and puts the results under "description" (and "subject") of resolved.
     * For mail the values are HTML-encoded.
     */
    public void getReplacedDollarContent(String content, String subject, WorkOrder request, JSONObject resolved, String notifyType, Object options, String medium) {
        // Only a medium equal to "E-Mail", ignoring case, has its values HTML-encoded. Other media
        // get the raw values.
        boolean escapeHtml = "E-Mail".equalsIgnoreCase(medium); //No I18N
        // A null content leaves "description" unset. An empty content still sets it, to "".
        if (content != null) {
            resolved.put("description", replace(content, request, escapeHtml)); //No I18N
        }
        // A null or empty subject leaves "subject" unset in resolved.
        if (subject != null && !subject.isEmpty()) {
            resolved.put("subject", replace(subject, request, escapeHtml)); //No I18N
        }
    }

    /**
     * Mails the requester of a new request the new-request notice (Req_New_WO), when it is on for
     * the request's account (checkNotifyEnabled): the account's text (else the default one) with the
     * request's values filled in (getRequestNotificationDO), through the account's outgoing mail
     * server (else the default one). No mail goes to an address of the system's own
     * (checkIfSystemMailId) or of a blocked user (getNonBlockedEmailIdsOnly). A failure is logged.
     */
    public void sendNewRequestNotification(Long workOrderId) {
        // The caller's thread-local map is saved here and restored in finally, because the send
        // below replaces it with an account map.
        HashMap threadLocal = MSPThreadLocal.get();
        try {
            MSPWorkOrderUtil woUtil = MSPWorkOrderUtil.getInstance();
            // Returns with nothing sent when the notice is off for this request. The finally block
            // still restores the thread-local.
            if (!woUtil.checkNotifyEnabled("Req_New_WO", "E-Mail", workOrderId)) { //No I18N
                return;
            }
            DataObject notifyDO = woUtil.getRequestNotificationDO(workOrderId, ServiceDeskUtil.getInstance().getUserId(), "Req_New_WO"); //No I18N
            // The recipient is the requester named in the WorkOrder row of the notification data
            // object.
            String address = HdServiceDeskUtil.getInstance().getUserEMailID((Long) notifyDO.getFirstValue("WorkOrder", "REQUESTERID")); //No I18N
            // No address, or one of the system's own, ends without mail.
            if (address == null || woUtil.checkIfSystemMailId(address)) {
                return;
            }
            HashMap<String, Object> recipients = new HashMap<String, Object>();
            recipients.put("TO", address); //No I18N
            // The filter hands back the TO entry without blocked users' addresses. A null or blank
            // result means the requester's address was dropped, so nothing is sent.
            String to = (String) MSPUserAdminUtil.getInstance().getNonBlockedEmailIdsOnly(recipients).get("TO"); //No I18N
            // A request with no account mapping uses a null account, which limits the text lookup
            // to unowned texts.
            Long accountId = notifyDO.containsTable("WorkOrderAccountMapping") ? (Long) notifyDO.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID") : null; //No I18N
            // The notification type is the notice name joined to the medium.
            Row text = getNotificationText("Req_New_WO_E-Mail", accountId); //No I18N
            if (text == null || to == null || to.trim().isEmpty()) {
                return;
            }
            NotificationStringParser parser = NotificationStringParser.getInstance();
            JSONObject resolved = new JSONObject();
            // The product parser first fills its own placeholders in the content and subject.
            // getReplacedDollarContent then replaces the ${request.} variables from the API bean,
            // encoding them for mail.
            getReplacedDollarContent(parser.getNotificationString(notifyDO, (String) text.get("CONTENT"), true, null, "Request"), //No I18N
                    parser.getNotificationString(notifyDO, (String) text.get("SUBJECT"), false, null, "Request"), //No I18N
                    MSPWorkOrderAPIUtil.getInstance().getWorkOrderBean(workOrderId), resolved, "Req_New_WO", null, "E-Mail"); //No I18N
            HashMap accountMap = new HashMap();
            // The account id goes under key "1", or "0" when the request has none. It is set only
            // now, just before the send, so the earlier lookups run with the caller's
            // thread-local.
            accountMap.put("1", accountId == null ? "0" : accountId.toString()); //No I18N
            MSPThreadLocal.set(accountMap);
            // optString gives "" for a key that was never set, so a text with no subject is mailed
            // with an empty one.
            NotificationFactory.getInstance().sendMailNotificationAsHtml(to, resolved.optString("subject"), resolved.optString("description"), null); //No I18N
        } catch (Exception e) {
            // Any failure, including in the checks and lookups, is logged with the request id and
            // not rethrown, so the caller carries on.
            Logger.getLogger(MSPRequestNotificationAPIUtil.class.getName()).log(Level.SEVERE, "The new-request mail of request " + workOrderId + " was not sent", e); //No I18N
        } finally {
            MSPThreadLocal.set(threadLocal);
        }
    }

    /** The notification text of the type that the account owns, else the default one (of no account). */
    private Row getNotificationText(String notificationType, Long accountId) throws Exception {
        // Fetches every content row of the type that no account owns or that this account owns,
        // along with their mapping rows.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent")); //No I18N
        sq.addSelectColumn(Column.getColumn("NotificationContent", "*")); //No I18N
        // The left join keeps content rows that have no account mapping at all.
        sq.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] {"NOTIFICATIONCONTENTID"}, new String[] {"NOTIFICATIONID"}, Join.LEFT_JOIN)); //No I18N
        sq.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "*")); //No I18N
        // A null ACCOUNTID after the left join marks an unowned (default) text.
        Criteria owner = new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL); //No I18N
        if (accountId != null) {
            owner = owner.or(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)); //No I18N
        }
        sq.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL).and(owner)); //No I18N
        DataObject texts = DataAccessUtil.getInstance().get(sq);
        // The account's own mapping row wins. Its NOTIFICATIONID names the content row to return.
        Row own = accountId == null ? null : texts.getRow("NotifyRulesAccountMapping", new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)); //No I18N
        if (own != null) {
            return texts.getRow("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), own.get("NOTIFICATIONID"), QueryConstants.EQUAL)); //No I18N
        }
        // Otherwise the first content row is used, which can then only be an unowned text. If no
        // text of the type exists, the result is null.
        return texts.containsTable("NotificationContent") ? texts.getFirstRow("NotificationContent") : null; //No I18N
    }

    private String replace(String text, WorkOrder request, boolean escapeHtml) {
        // Fields not in REQUEST_FIELDS map to null, so their variables stay in the text unchanged.
        return replaceVariables(text, field -> isKnownField(field) ? getValue(request, field) : null, escapeHtml);
    }

    /** Replaces each ${request.KEY} with valueOf(KEY), HTML-encoded when asked; a null value leaves the variable as it is. */
    public static String replaceVariables(String text, Function<String, String> valueOf, boolean escapeHtml) {
        // Example: "Hi ${request.subject} ${request.x}" with subject "Printer" gives "Hi Printer
        // ${request.x}", since x has no value.
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (true) {
            // Each pass searches from just after the previous variable.
            int start = text.indexOf("${request.", from); //No I18N
            int end = start < 0 ? -1 : text.indexOf('}', start);
            // With no further variable, or an opening with no closing brace, the rest of the text
            // is copied unchanged and the result returned.
            if (start < 0 || end < 0) {
                out.append(text.substring(from));
                return out.toString();
            }
            // The key is everything between "${request." and the first "}" after it. For example,
            // "${request.subject}" gives "subject".
            String field = text.substring(start + "${request.".length(), end); //No I18N
            out.append(text, from, start);
            String value = valueOf.apply(field);
            if (value != null) {
                out.append(escapeHtml ? XSSEncoder.getInstance().encodeHTML(value) : value);
            } else {
                // When there is no value, the original variable text, braces included, is copied.
                out.append(text, start, end + 1);
            }
            // Scanning resumes after the brace, so an inserted value is never scanned again, even
            // if it contains a variable.
            from = end + 1;
        }
    }

    /**
     * A linear, case-sensitive match against the first column of the table.
     */
    private boolean isKnownField(String field) {
        for (String[] known : REQUEST_FIELDS) {
            if (known[0].equals(field)) {
                return true;
            }
        }
        return false;
    }

    /** The field's text: a record by its name, a time (ms) as a date; "" when the request has none. */
    private String getValue(WorkOrder request, String field) {
        if (request == null) {
            return "";
        }
        Object value = request.opt(field);
        // A time absent under its own key is tried without any underscores. For example,
        // "due_by_time" becomes "duebytime".
        if (value == null && field.endsWith("_time")) { //No I18N
            value = request.opt(field.replace("_", "")); //No I18N
        }
        // Absent or JSON null gives "", so the variable is replaced by nothing rather than left in
        // place.
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        // A reference object shows its display_value, else its name. Only when neither gives a
        // value and it has "value" (such as a time object) does that raw value go on to the
        // formatting below.
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            Object shown = ref.has("display_value") ? ref.opt("display_value") : ref.opt("name"); //No I18N
            if (shown == null && ref.has("value")) { //No I18N
                value = ref.opt("value"); //No I18N
            } else {
                return shown == null ? "" : shown.toString();
            }
        }
        // A number in a *_time field is read as milliseconds and formatted in the JVM's default
        // time zone and locale. A time already given as text is returned as is.
        if (field.endsWith("_time") && value instanceof Number) { //No I18N
            return new SimpleDateFormat("dd MMM yyyy, HH:mm").format(new Date(((Number) value).longValue())); //No I18N
        }
        // Everything else, including numbers in other fields, is written with toString.
        return value.toString();
    }
}
