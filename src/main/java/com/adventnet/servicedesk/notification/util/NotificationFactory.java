/*
 * Sends notification mails over SMTP with JavaMail, and builds the query for a request's
 * notification data. Every public send method funnels into send. It resolves the enabled outgoing
 * server, falling back from the thread's account to the default, and derives protocol, port, TLS
 * and login from its rows. It then builds a MIME message with optional attachments, connects,
 * sends and closes. Any failure inside is caught and logged, so callers never see an exception;
 * only sendMailNotificationAsHtml reports failure, as a null Message-ID.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Builds the data of notifications and sends notification mails with JavaMail through the enabled
 * outgoing mail server (MailUtilities). Without an enabled server, or when the server cannot be
 * reached, the mail is not sent: the failure is logged and the send returns.
 */
public class NotificationFactory {

	private static final Logger LOGGER = Logger.getLogger(NotificationFactory.class.getName());

	private static final NotificationFactory INSTANCE = new NotificationFactory();

	/**
	 * Milliseconds, used for the connect, read and write timeouts so that an unreachable server
	 * cannot hold the sending thread without limit.
	 */
	private static final String TIMEOUT_MS = "15000";

	protected NotificationFactory() {
	}

	public static NotificationFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * The query for the data of a notification about the entity: for "Request", the request with
	 * its states, description, resolution and account mapping. Callers add the columns of the
	 * account (AccountDefinition is joined).
	 */
	public SelectQuery getSelectQuery(String module, Long entityId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		// Each table is left-joined on WORKORDERID, so a request lacking, say, a resolution still
		// returns its WorkOrder row.
		String[] woTables = { "WorkOrderStates", "WorkOrderToDescription", "RequestResolution", "WorkOrderAccountMapping" };
		for (String table : woTables) {
			sq.addJoin(new Join("WorkOrder", table, new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(table, "*"));
		}
		// This join hangs off WorkOrderAccountMapping, which the loop above must already have
		// added.
		sq.addJoin(new Join("WorkOrderAccountMapping", "AccountDefinition", new String[] { "ACCOUNTID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, QueryConstants.EQUAL));
		return sq;
	}

	/** Sends the mail to the comma-separated addresses (content type e.g. "text/html"). */
	public void sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType) {
		send(toAddress, subject, content, ccAddress, contentType, null, null, null, null, null);
	}

	/** As above, with the files attached (the first under attachmentName when one is given). */
	public void sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType, String[] attachments, String bccAddress, String replyTo, String fromAddress, String attachmentName) {
		send(toAddress, subject, content, ccAddress, contentType, attachments, bccAddress, replyTo, fromAddress, attachmentName);
	}

	/** Sends an HTML mail; returns its Message-ID, or null when it was not sent. */
	public String sendMailNotificationAsHtml(String toAddress, String subject, String content, String ccAddress) {
		return send(toAddress, subject, content, ccAddress, "text/html", null, null, null, null, null);
	}

	private String send(String toAddress, String subject, String content, String ccAddress, String contentType, String[] attachments, String bccAddress, String replyTo, String fromAddress, String attachmentName) {
		// Checked before any server lookup, so a missing recipient costs no database query.
		if (toAddress == null || toAddress.trim().isEmpty()) {
			LOGGER.log(Level.INFO, "No recipient; mail \"{0}\" not sent", subject);
			return null;
		}
		try {
			DataObject server = getMailServer();
			// Nothing is sent when there is no enabled server, or when the DataObject lacks its
			// OutgoingMailServer row.
			if (server == null || !server.containsTable("OutgoingMailServer")) {
				LOGGER.log(Level.WARNING, "No outgoing mail server is enabled; mail \"{0}\" not sent", subject);
				return null;
			}
			String host = (String) server.getFirstValue("OutgoingMailServer", "HOSTNAME");
			Object portId = server.getFirstValue("OutgoingMailServer", "PORTID");
			String protocol = "smtp";
			// Defaults used when the server has no port id or its port details have no row: plain
			// smtp on 25 without TLS.
			String port = "25";
			boolean tls = false;
			if (portId != null) {
				DataObject portDO = MailUtilities.getInstance().getPortDetails(Long.valueOf(portId.toString()));
				if (portDO.containsTable("MailPortDetails")) {
					Object portValue = portDO.getFirstValue("MailPortDetails", "PORT");
					if (portValue != null) {
						port = portValue.toString();
					}
					// EMAILTYPE "smtps" switches the protocol to smtps. Every property below is
					// keyed with this protocol (e.g. mail.smtps.host) because JavaMail reads the
					// properties of the protocol it uses.
					if ("smtps".equalsIgnoreCase((String) portDO.getFirstValue("MailPortDetails", "EMAILTYPE"))) {
						protocol = "smtps";
					}
					// Only a Boolean TRUE turns on STARTTLS; null or any other value leaves it
					// off.
					tls = Boolean.TRUE.equals(portDO.getFirstValue("MailPortDetails", "TLSENABLED"));
				}
			}
			// A login name turns on SMTP authentication; the password is read from PasswordInfo
			// when present and stays null otherwise.
			String loginName = server.containsTable("SMTPAuthLoginInfo") ? (String) server.getFirstValue("SMTPAuthLoginInfo", "LOGINNAME") : null;
			String password = server.containsTable("PasswordInfo") ? (String) server.getFirstValue("PasswordInfo", "DOMAINPASSWORD") : null;

			Properties props = new Properties();
			props.put("mail.transport.protocol", protocol);
			props.put("mail." + protocol + ".host", host);
			props.put("mail." + protocol + ".port", port);
			props.put("mail." + protocol + ".connectiontimeout", TIMEOUT_MS);
			props.put("mail." + protocol + ".timeout", TIMEOUT_MS);
			props.put("mail." + protocol + ".writetimeout", TIMEOUT_MS);
			props.put("mail." + protocol + ".auth", String.valueOf(loginName != null));
			if (tls) {
				props.put("mail." + protocol + ".starttls.enable", "true");
			}
			// Session.getInstance rather than the default session, so each mail gets the
			// properties of its own server.
			Session session = Session.getInstance(props);

			MimeMessage message = new MimeMessage(session);
			// Throws when no from address is passed and the server has no alias sender; the catch
			// below logs it and the mail is not sent.
			message.setFrom(getFromAddress(server, fromAddress));
			// InternetAddress.parse splits the comma-separated list and throws AddressException on
			// a malformed address, which the catch below also handles.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
			if (ccAddress != null && !ccAddress.trim().isEmpty()) {
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccAddress));
			}
			if (bccAddress != null && !bccAddress.trim().isEmpty()) {
				message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccAddress));
			}
			if (replyTo != null && !replyTo.trim().isEmpty()) {
				message.setReplyTo(InternetAddress.parse(replyTo));
			}
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			// The charset is always appended, e.g. "text/html; charset=UTF-8"; a null content type
			// gives plain text.
			String type = (contentType == null ? "text/plain" : contentType) + "; charset=UTF-8";
			if (attachments == null || attachments.length == 0) {
				message.setContent(content == null ? "" : content, type);
			} else {
				Multipart multipart = new MimeMultipart();
				MimeBodyPart body = new MimeBodyPart();
				body.setContent(content == null ? "" : content, type);
				multipart.addBodyPart(body);
				for (int i = 0; i < attachments.length; i++) {
					// Null entries are skipped but still use up their index, so attachmentName
					// applies only when the first entry is a file.
					if (attachments[i] == null) {
						continue;
					}
					File file = new File(attachments[i]);
					MimeBodyPart part = new MimeBodyPart();
					part.attachFile(file);
					if (i == 0 && attachmentName != null) {
						String name = file.getName();
						int dot = name.lastIndexOf('.');
						// The file's extension is kept: attachmentName "Invoice" with file
						// "x42.pdf" gives "Invoice.pdf". A file without a dot gets the bare name.
						part.setFileName(attachmentName + (dot >= 0 ? name.substring(dot) : ""));
					}
					multipart.addBodyPart(part);
				}
				message.setContent(multipart);
			}
			// Updates the message headers, including Message-ID. sendMessage on a Transport
			// instance does not do this by itself, and the return value below needs the
			// Message-ID.
			message.saveChanges();

			Transport transport = session.getTransport(protocol);
			try {
				if (loginName != null) {
					// With credentials, host and port are passed explicitly; a non-numeric port
					// fails here and is caught below.
					transport.connect(host, Integer.parseInt(port), loginName, password);
				} else {
					// Without a login, connect takes the host and port from the session
					// properties.
					transport.connect();
				}
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				// Closes the connection whether or not the send succeeded.
				transport.close();
			}
			LOGGER.log(Level.INFO, "Mail \"{0}\" sent to {1}", new Object[] { subject, toAddress });
			return message.getMessageID();
		} catch (Exception e) {
			// Every failure (lookup, address, file, connection or send) ends here; nothing is
			// rethrown to the caller.
			LOGGER.log(Level.WARNING, "Mail \"" + subject + "\" to " + toAddress + " not sent", e);
			return null;
		}
	}

	/**
	 * The enabled JavaMail server for the thread's account; when that account has none of its own,
	 * the default server (looked up with no account on the thread).
	 */
	private DataObject getMailServer() throws Exception {
		DataObject server = MailUtilities.getInstance().getEnabledOutgoingJavaMailServer();
		// Falls back only when the thread carries a context; otherwise the first lookup's result
		// stands.
		if ((server == null || !server.containsTable("OutgoingMailServer")) && MSPThreadLocal.get() != null) {
			HashMap threadLocal = MSPThreadLocal.get();
			try {
				HashMap noAccount = new HashMap();
				noAccount.put("1", "0");
				// The thread's context is swapped for a map without an account while the default
				// server is looked up.
				MSPThreadLocal.set(noAccount);
				server = MailUtilities.getInstance().getEnabledOutgoingJavaMailServer();
			} finally {
				// Restored in finally, so the caller's account context survives even when the
				// lookup throws.
				MSPThreadLocal.set(threadLocal);
			}
		}
		return server;
	}

	private InternetAddress getFromAddress(DataObject server, String fromAddress) throws MessagingException, UnsupportedEncodingException {
		if (fromAddress != null && !fromAddress.trim().isEmpty()) {
			return new InternetAddress(fromAddress);
		}
		// The sender address and name come from the server's alias row when there is one.
		String from = server.containsTable("OutgoingMailAliases") ? (String) server.getFirstValue("OutgoingMailAliases", "FROMEMAILID") : null;
		String senderName = server.containsTable("OutgoingMailAliases") ? (String) server.getFirstValue("OutgoingMailAliases", "SENDERNAME") : null;
		if (from == null) {
			throw new MessagingException("The outgoing mail server has no sender address");
		}
		// The sender name is encoded as UTF-8, so non-ASCII names survive in the From header.
		return senderName != null ? new InternetAddress(from, senderName, "UTF-8") : new InternetAddress(from);
	}
}
