/*
 * Reads and saves the mail servers used to send mail and to fetch it. Reads build queries in the
 * protected getOutgoing*Query methods and pass them to getServers, which adds the ISENABLED filter
 * when asked. getSelectedOutgoingServer checks JavaMail, then EWS, then Graph, and
 * getOutgoingEmailAddress reads the sender of the first one found. Saves replace rather than edit:
 * the old server and password rows are deleted and new ones added in a single DataObject, with
 * ports stored separately through applyPortDetails. getInstance caches the class registered under
 * MAIL_UTIL.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The outgoing mail server settings. A JavaMail (SMTP) server is an OutgoingMailServer row
 * (HOSTNAME, PORTID of its MailPortDetails row, ISENABLED) with its sender (OutgoingMailAliases:
 * FROMEMAILID, SENDERNAME) and, when it needs a login, SMTPAuthLoginInfo (LOGINNAME, PASSWORDID)
 * and PasswordInfo (DOMAINPASSWORD). EWS and Graph servers are OutgoingEWSServer and
 * GraphMailServer rows. The incoming mail server, whose mailbox is fetched into requests, is the
 * IncomingMailServer row. getInstance() returns the class registered under MAIL_UTIL.
 */
public class MailUtilities {

	private static final Logger LOGGER = Logger.getLogger(MailUtilities.class.getName());

	/**
	 * Set on the first getInstance call and then shared by every caller.
	 */
	private static MailUtilities mailUtilities = null;

	public MailUtilities() {
	}

	public static synchronized MailUtilities getInstance() {
		if (mailUtilities == null) {
			mailUtilities = ServiceDeskUtil.getUtilClassInstance("MAIL_UTIL", MailUtilities.class, MailUtilities::new);
		}
		return mailUtilities;
	}

	/**
	 * Both cache methods pass straight through to CacheUtil, handing on the table names that go
	 * with the entry.
	 */
	public Object getFromCache(String cacheName, List<String> tableNames) {
		return CacheUtil.getFromCache(cacheName, tableNames, false);
	}

	public void addToCache(String cacheName, Object toBeCached, List<String> tableNames) throws Exception {
		CacheUtil.addToCache(cacheName, toBeCached, tableNames);
	}

	/** The JavaMail servers with their sender and login rows. */
	protected SelectQuery getOutgoingJavaMailServerQuery() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
		sq.addSelectColumn(Column.getColumn("OutgoingMailServer", "*"));
		// LEFT joins keep a server that has no alias or no login. PasswordInfo is reached only
		// through SMTPAuthLoginInfo, so a server without a login brings no password row.
		sq.addJoin(new Join("OutgoingMailServer", "OutgoingMailAliases", new String[] { "SERVERID" }, new String[] { "SERVERID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "*"));
		sq.addJoin(new Join("OutgoingMailServer", "SMTPAuthLoginInfo", new String[] { "SERVERID" }, new String[] { "SERVERID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("SMTPAuthLoginInfo", "*"));
		sq.addJoin(new Join("SMTPAuthLoginInfo", "PasswordInfo", new String[] { "PASSWORDID" }, new String[] { "PASSWORDID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
		return sq;
	}

	protected SelectQuery getOutgoingEWSMailServerQuery() throws Exception {
		// The EWS and Graph queries have no joins; their sender columns sit on the server row
		// itself.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingEWSServer"));
		sq.addSelectColumn(Column.getColumn("OutgoingEWSServer", "*"));
		return sq;
	}

	protected SelectQuery getOutgoingGraphMailServerQuery() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("GraphMailServer"));
		sq.addSelectColumn(Column.getColumn("GraphMailServer", "*"));
		return sq;
	}

	private DataObject getServers(SelectQuery sq, String table, boolean enabledOnly) throws Exception {
		if (enabledOnly) {
			Criteria enabled = new Criteria(Column.getColumn(table, "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
			// Any criteria already on the query are kept and ANDed with the ISENABLED filter. The
			// query is changed in place, which is why every caller passes a freshly built one.
			sq.setCriteria(sq.getCriteria() == null ? enabled : sq.getCriteria().and(enabled));
		}
		return DataAccessUtil.getInstance().get(sq);
	}

	public DataObject getOutgoingJavaMailServer() throws Exception {
		return getServers(getOutgoingJavaMailServerQuery(), "OutgoingMailServer", false);
	}

	public DataObject getEnabledOutgoingJavaMailServer() throws Exception {
		return getServers(getOutgoingJavaMailServerQuery(), "OutgoingMailServer", true);
	}

	public DataObject getEnabledOutgoingEWSMailServer() throws Exception {
		return getServers(getOutgoingEWSMailServerQuery(), "OutgoingEWSServer", true);
	}

	public DataObject getEnabledOutgoingGraphMailServer() throws Exception {
		return getServers(getOutgoingGraphMailServerQuery(), "GraphMailServer", true);
	}

	/** "javamail", "ews" or "graph": the kind of the enabled outgoing server; null when none is. */
	public String getSelectedOutgoingServer() throws Exception {
		// The order sets precedence: if JavaMail and EWS are both enabled, the answer is
		// "javamail". Each check runs its own query.
		if (getEnabledOutgoingJavaMailServer().containsTable("OutgoingMailServer")) {
			return "javamail";
		}
		if (getEnabledOutgoingEWSMailServer().containsTable("OutgoingEWSServer")) {
			return "ews";
		}
		if (getEnabledOutgoingGraphMailServer().containsTable("GraphMailServer")) {
			return "graph";
		}
		return null;
	}

	/** {"email_id", "sender_name"} of the enabled outgoing server; empty when none is enabled. */
	public JSONObject getOutgoingEmailAddress() throws Exception {
		JSONObject address = new JSONObject();
		// The enabled server is queried again below after the kind is known, so this costs two
		// reads of the chosen table.
		String selected = getSelectedOutgoingServer();
		if ("javamail".equals(selected)) {
			DataObject server = getEnabledOutgoingJavaMailServer();
			address.put("email_id", server.getFirstValue("OutgoingMailAliases", "FROMEMAILID"));
			address.put("sender_name", server.getFirstValue("OutgoingMailAliases", "SENDERNAME"));
		} else if ("ews".equals(selected)) {
			DataObject server = getEnabledOutgoingEWSMailServer();
			address.put("email_id", server.getFirstValue("OutgoingEWSServer", "EMAILID"));
			address.put("sender_name", server.getFirstValue("OutgoingEWSServer", "SENDERNAME"));
		} else if ("graph".equals(selected)) {
			DataObject server = getEnabledOutgoingGraphMailServer();
			address.put("email_id", server.getFirstValue("GraphMailServer", "EMAILID"));
			address.put("sender_name", server.getFirstValue("GraphMailServer", "SENDERNAME"));
		}
		return address;
	}

	public DataObject getPortDetails(Long portId) throws Exception {
		return DataAccessUtil.getInstance().get("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, QueryConstants.EQUAL));
	}

	/** Every MailPortDetails row. */
	public DataObject getMailPortDetails() throws Exception {
		return DataAccessUtil.getInstance().get("MailPortDetails", (Criteria) null);
	}

	/** Whether the server (null: the enabled JavaMail server) signs in to send. */
	public boolean isSMTPAuthRequired(Long serverId) throws Exception {
		if (serverId == null) {
			// With no id, the enabled JavaMail server counts as signing in only if it has a login
			// row with a non-null LOGINNAME; no enabled server gives false.
			DataObject server = getEnabledOutgoingJavaMailServer();
			if (!server.containsTable("OutgoingMailServer")) {
				return false;
			}
			return server.containsTable("SMTPAuthLoginInfo") && server.getFirstValue("SMTPAuthLoginInfo", "LOGINNAME") != null;
		}
		// With an id, any login row for that server counts, whether or not LOGINNAME is set or the
		// server is enabled.
		Criteria crit = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, QueryConstants.EQUAL);
		return !DataAccessUtil.getInstance().get("SMTPAuthLoginInfo", crit).isEmpty();
	}

	/** The port rows of the protocol ("smtp"/"smtps") and sign-in type. */
	protected Criteria getCriteiraForPortDetails(String protocol, MailAuthType authType, String mailOption) throws Exception {
		// Both the protocol and the sign-in type id must match for a row to be chosen.
		Criteria crit = new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), protocol, QueryConstants.EQUAL);
		return crit.and(new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"), MailAuthType.getId(authType), QueryConstants.EQUAL));
	}

	/**
	 * Port settings by sign-in type and protocol for the account (null: the default rows):
	 * {"basic"|"oauth": {"smtp"|"smtps": {"id", "port", "tls_enabled"}}}.
	 */
	public JSONObject getMailPortDetailsJson(Long accId) {
		JSONObject json = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("MailPortDetails", "ACCOUNTID"), accId, QueryConstants.EQUAL);
			DataObject portDO = DataAccessUtil.getInstance().get("MailPortDetails", crit);
			for (Iterator it = portDO.getRows("MailPortDetails"); it.hasNext();) {
				Row row = (Row) it.next();
				// Rows with an unknown sign-in type or no protocol are left out.
				String authName = getAuthTypeName(row.get("AUTHTYPEID"));
				String protocol = (String) row.get("EMAILTYPE");
				if (authName == null || protocol == null) {
					continue;
				}
				if (!json.has(authName)) {
					json.put(authName, new JSONObject());
				}
				JSONObject port = new JSONObject();
				port.put("id", row.get("PORTID"));
				port.put("port", row.get("PORT"));
				port.put("tls_enabled", row.get("TLSENABLED"));
				// A later row for the same sign-in type and protocol replaces an earlier one. A
				// basic smtp row with PORTID 3 and PORT 587 gives
				// {"basic":{"smtp":{"id":3,"port":587,"tls_enabled":…}}}.
				json.getJSONObject(authName).put(protocol, port);
			}
		} catch (Exception e) {
			// Any failure is logged and whatever JSON was built so far is returned; callers never
			// see the exception.
			LOGGER.log(Level.SEVERE, "Unable to read the mail port details", e);
		}
		return json;
	}

	/** "basic" / "oauth": the name of the sign-in type with that AUTHTYPEID. */
	private static String getAuthTypeName(Object authTypeId) {
		if (authTypeId == null) {
			return null;
		}
		for (MailAuthType type : MailAuthType.values()) {
			// The ids are compared as text so a stored Long and the enum's id match whatever their
			// numeric type; the enum name is lower-cased, so BASIC gives "basic".
			if (authTypeId.toString().equals(String.valueOf(MailAuthType.getId(type)))) {
				return type.name().toLowerCase();
			}
		}
		return null;
	}

	/**
	 * Saves the port and TLS setting of the protocol and sign-in type: the matching row is changed,
	 * or a row is added. Returns its PORTID.
	 */
	public Long applyPortDetails(String protocol, Long port, String tlsEnabled, MailAuthType authType) throws Exception {
		// Rows are matched on protocol and sign-in type only; if several match, only the first is
		// changed.
		DataObject portDO = DataAccessUtil.getInstance().get("MailPortDetails", getCriteiraForPortDetails(protocol, authType, null));
		Row row = portDO.getRow("MailPortDetails");
		if (row == null) {
			DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
			row = new Row("MailPortDetails");
			row.set("PORT", port);
			row.set("EMAILTYPE", protocol);
			row.set("AUTHTYPEID", MailAuthType.getId(authType));
			// Boolean.valueOf gives true only for "true" in any case; null or "yes" gives false.
			row.set("TLSENABLED", Boolean.valueOf(tlsEnabled));
			newDO.addRow(row);
			newDO = ResourcesUtil.getInstance().add(newDO);
			// The new PORTID is read from the DataObject that add returns.
			return (Long) newDO.getFirstValue("MailPortDetails", "PORTID");
		}
		row.set("PORT", port);
		row.set("TLSENABLED", Boolean.valueOf(tlsEnabled));
		portDO.updateRow(row);
		ResourcesUtil.getInstance().update(portDO);
		return (Long) row.get("PORTID");
	}

	/**
	 * Saves the JavaMail server mails are sent through, in place of those of the same scope
	 * (getOutgoingJavaMailServer; in the MSP edition those of the account on the thread, which the
	 * new server is mapped to): the port and TLS setting of the protocol ("smtp"/"smtps") through
	 * applyPortDetails, the enabled server row with the host, the sender address and name and, with a
	 * login name, the login and password. Returns the new SERVERID.
	 */
	public Long saveOutgoingJavaMailServer(String host, Long port, String protocol, String tlsEnabled, String fromAddress, String senderName, String loginName, String password) throws Exception {
		// The port is saved first so its id can be stored on the new server row.
		Long portId = applyPortDetails(protocol, port, tlsEnabled, MailAuthType.BASIC);
		DataObject old = getOutgoingJavaMailServer();
		// Every server in the scope of getOutgoingJavaMailServer is deleted, together with its
		// password row. That row is found in the old DataObject through the server's SERVERID.
		for (Iterator it = old.getRows("OutgoingMailServer"); it.hasNext();) {
			Row row = (Row) it.next();
			Object passwordId = old.getValue("SMTPAuthLoginInfo", "PASSWORDID", new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), row.get("SERVERID"), QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OutgoingMailServer", "SERVERID"), row.get("SERVERID"), QueryConstants.EQUAL));
			if (passwordId != null) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), passwordId, QueryConstants.EQUAL));
			}
		}
		DataObject dob = ResourcesUtil.getInstance().constructDataObject();
		Row server = new Row("OutgoingMailServer");
		server.set("HOSTNAME", host);
		server.set("PORTID", portId);
		server.set("ISENABLED", Boolean.TRUE);
		dob.addRow(server);
		Row alias = new Row("OutgoingMailAliases");
		// SERVERID is taken from the unsaved server row so the alias, mapping and login rows all
		// point at it; they are saved together in the one add below.
		alias.set("SERVERID", server.get("SERVERID"));
		alias.set("FROMEMAILID", fromAddress);
		alias.set("SENDERNAME", senderName);
		dob.addRow(alias);
		Long accountId = MSPThreadLocal.getAccountId();
		// A mapping row is added only for a positive account id; null or 0 adds none.
		if (accountId != null && accountId > 0) {
			Row mapping = new Row("OutgoingMailAccountMapping");
			mapping.set("SERVERID", server.get("SERVERID"));
			mapping.set("ACCOUNTID", accountId);
			dob.addRow(mapping);
		}
		// Without a login name there is no login row and no password row, so isSMTPAuthRequired
		// reports false for this server.
		if (loginName != null && !loginName.isEmpty()) {
			Row login = new Row("SMTPAuthLoginInfo");
			login.set("SERVERID", server.get("SERVERID"));
			login.set("LOGINNAME", loginName);
			// addPassword adds the PasswordInfo row to the same DataObject and returns its
			// PASSWORDID for the login row.
			login.set("PASSWORDID", addPassword(dob, password));
			dob.addRow(login);
		}
		dob = ResourcesUtil.getInstance().add(dob);
		// The new SERVERID is read from the DataObject that add returns.
		return (Long) dob.getFirstValue("OutgoingMailServer", "SERVERID");
	}

	/** The incoming mail server (IncomingMailServer with its PasswordInfo row); empty when none is set. */
	public DataObject getIncomingMailServer() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingMailServer"));
		sq.addSelectColumn(Column.getColumn("IncomingMailServer", "*"));
		// A LEFT join keeps the server row even when it has no password row.
		sq.addJoin(new Join("IncomingMailServer", "PasswordInfo", new String[] { "PASSWORDID" }, new String[] { "PASSWORDID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Saves the incoming mail server in place of the one set before: host, port, protocol (pop3,
	 * pop3s, imap, imaps), the mailbox address fetched and the login (none: the address) and
	 * password.
	 */
	public void saveIncomingMailServer(String host, Long port, String protocol, String emailId, String loginName, String password) throws Exception {
		DataObject old = getIncomingMailServer();
		// Only the first server row and its password row are deleted before the new one is added.
		if (old.containsTable("IncomingMailServer")) {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("IncomingMailServer", "SERVERID"), old.getFirstValue("IncomingMailServer", "SERVERID"), QueryConstants.EQUAL));
			Object passwordId = old.getFirstValue("IncomingMailServer", "PASSWORDID");
			if (passwordId != null) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), passwordId, QueryConstants.EQUAL));
			}
		}
		DataObject dob = ResourcesUtil.getInstance().constructDataObject();
		Row server = new Row("IncomingMailServer");
		server.set("HOSTNAME", host);
		// The port must not be null; it is stored as an int.
		server.set("PORT", port.intValue());
		server.set("PROTOCOL", protocol);
		server.set("EMAILID", emailId);
		// A null or empty login falls back to the mailbox address.
		server.set("LOGINNAME", loginName == null || loginName.isEmpty() ? emailId : loginName);
		// A password row is always added for the incoming server; a null password is stored as
		// empty text.
		server.set("PASSWORDID", addPassword(dob, password));
		dob.addRow(server);
		ResourcesUtil.getInstance().add(dob);
	}

	private static Object addPassword(DataObject dob, String password) {
		Row row = new Row("PasswordInfo");
		row.set("DOMAINPASSWORD", password == null ? "" : password);
		dob.addRow(row);
		// PASSWORDID is read from the unsaved row, so the caller must add this DataObject for the
		// id to link the rows.
		return row.get("PASSWORDID");
	}

	/** Name of the trust store that holds the certificates accepted from the mail server. */
	public String getCustomTrustStoreModuleName(String mailConfig, String mailType, MailAuthType auth) throws Exception {
		// The name joins the two texts with a prefix: mailConfig "outgoing" and mailType "smtp"
		// give "MailTrustStore_outgoing_smtp".
		return "MailTrustStore_" + mailConfig + "_" + mailType;
	}
}
