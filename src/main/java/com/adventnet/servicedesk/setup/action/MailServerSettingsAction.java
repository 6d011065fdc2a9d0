package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mail server settings of the account chosen in the header (every account: the default ones),
 * through the registered mail util. saveOutgoing (POST: host, port, protocol smtp/smtps, tls,
 * fromAddress, senderName, loginName, password) sets the outgoing server; saveIncoming (POST:
 * incomingHost, incomingPort, incomingProtocol pop3/pop3s/imap/imaps, incomingEmail,
 * incomingLogin, incomingPassword) the incoming one; both need the SDAdmin role. A host or a
 * numeric port missing is refused.
 * The page shows "outgoingServer", "outgoingAddress", "portDetails", "trustStore" and
 * "incomingServer". Forward: mailServerSettings.
 */
public class MailServerSettingsAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		MailUtilities mailUtil = MailUtilities.getInstance();
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		boolean outgoing = request.getParameter("saveOutgoing") != null;
		if (outgoing || request.getParameter("saveIncoming") != null) {
			if (!"POST".equalsIgnoreCase(request.getMethod()) || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				return mapping.findForward("AuthError");
			}
			String host = param(request, outgoing ? "host" : "incomingHost");
			String port = param(request, outgoing ? "port" : "incomingPort");
			if (host == null || port == null || !port.matches("\\d{1,5}")) {
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.mailsettings.failure"), false);
			} else {
				if (outgoing) {
					String protocol = "smtps".equals(param(request, "protocol")) ? "smtps" : "smtp";
					mailUtil.saveOutgoingJavaMailServer(host, Long.valueOf(port), protocol, String.valueOf("true".equals(param(request, "tls"))), param(request, "fromAddress"),
							param(request, "senderName"), param(request, "loginName"), request.getParameter("password"));
				} else {
					String protocol = param(request, "incomingProtocol");
					mailUtil.saveIncomingMailServer(host, Long.valueOf(port), protocol != null && protocol.matches("pop3s?|imaps?") ? protocol : "pop3", param(request, "incomingEmail"),
							param(request, "incomingLogin"), request.getParameter("incomingPassword"));
				}
				ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.admin.mailsettings.success"));
			}
		}
		Long accountId = MSPThreadLocal.getAccountId();
		request.setAttribute("outgoingServer", mailUtil.getEnabledOutgoingJavaMailServer().getFirstValue("OutgoingMailServer", "HOSTNAME"));
		request.setAttribute("outgoingAddress", mailUtil.getOutgoingEmailAddress().toString());
		request.setAttribute("portDetails", mailUtil.getMailPortDetailsJson(accountId == null || accountId == 0 ? null : accountId).toString());
		request.setAttribute("trustStore", mailUtil.getCustomTrustStoreModuleName("javamail", "smtp", MailAuthType.BASIC));
		request.setAttribute("incomingServer", mailUtil.getIncomingMailServer().getFirstValue("IncomingMailServer", "EMAILID"));
		return mapping.findForward("mailServerSettings");
	}

	private static String param(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}
}
