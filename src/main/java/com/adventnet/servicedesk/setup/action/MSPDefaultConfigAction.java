package com.adventnet.servicedesk.setup.action;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Default configuration of the MSP set-up: the notification types (NotificationContent
 * NOTIFICATIONTYPE) that every account has its own copy of, and the types that have an e-mail
 * variant ("_E-Mail") outside the MSP licence.
 */
public class MSPDefaultConfigAction {

    /** Requester notifications kept per account; a new account gets a copy of the global ones. */
    public static final List NOTIFYLIST = Collections.unmodifiableList(Arrays.asList(
            "Req_New_WO_E-Mail",
            "Req_Ack_WO_E-Mail",
            "Req_Reply_WO_E-Mail",
            "Req_Resolved_WO_E-Mail",
            "Req_Close_WO_E-Mail",
            "Req_Reject_WO_E-Mail"));

    /** Notification types that have an e-mail variant of their own. */
    public static final List MSPNOTIFYLIST = Collections.unmodifiableList(Arrays.asList(
            "Req_New_WO_E-Mail",
            "Req_Ack_WO_E-Mail",
            "Req_Reply_WO_E-Mail",
            "Req_Resolved_WO_E-Mail",
            "Req_Close_WO_E-Mail",
            "Req_Reject_WO_E-Mail"));
}
