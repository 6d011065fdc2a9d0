/*
 * Runs against the web application and a GreenMail server on loopback that offers SMTP, POP3 and
 * IMAP on dynamic ports with a single mailbox. Checks the header JSON and its logo, per-account
 * outgoing settings that a contract's bill mail uses, the incoming fetch that turns mail into
 * requests, and recent items. mailsTo filters what the SMTP side received by recipient.
 * IncomingMailTask is run directly to fetch the mailbox, so no scheduler is involved. The harness
 * and the mail server are shared by all tests in the class.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.task.IncomingMailTask;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The page header, the mail server settings, mail to requests and recent items. */
class HeaderMailTest {

	private static GreenMail mail;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		// dynamicPort gives each protocol a free port; the actual ports are read back through
		// getSmtp, getPop3 and getImap when the settings are posted.
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort(), new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort() });
		mail.start();
		// The mailbox the incoming server fetches; its login is the same as its address, with the
		// password secret.
		mail.setUser("useradmdesk@useradm.test", "useradmdesk@useradm.test", "secret");
	}

	@AfterAll
	static void stop() {
		mail.stop();
	}

	private static List<MimeMessage> mailsTo(String address) throws Exception {
		List<MimeMessage> mails = new ArrayList<>();
		// A message is added once for each TO recipient that matches, ignoring case, so one
		// listing the address twice would be added twice.
		for (MimeMessage message : mail.getReceivedMessages()) {
			for (javax.mail.Address to : message.getRecipients(Message.RecipientType.TO)) {
				if (((InternetAddress) to).getAddress().equalsIgnoreCase(address)) {
					mails.add(message);
				}
			}
		}
		return mails;
	}

	/** The path fetched by the administrator: it answers 200 with an image; its bytes. */
	private static byte[] image(String path) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(WebAppHarness.url(path)).openConnection();
		// Fetches as administrator with an empty password; ImageIO.read gives null for bytes it
		// cannot decode, so anything that is not an image fails the test.
		http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:".getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, http.getResponseCode(), path);
		byte[] bytes = http.getInputStream().readAllBytes();
		assertNotNull(ImageIO.read(new ByteArrayInputStream(bytes)), path);
		return bytes;
	}

	@Test
	void headerNamesTheLogoChosenOnTheOrganisationPageAndTheTemplatesMenu() throws Exception {
		// With no logo uploaded, the header points at the default image, whose bytes are then
		// uploaded as the custom logo.
		String blankLogo = new JSONObject(WebAppHarness.send("GET", "/Header.do", "administrator").body).getString("logo_url");
		assertEquals("/images/logo.png", blankLogo);
		byte[] logo = image(blankLogo);
		// a logo uploaded on the organisation page (the blank one here) is shown and served
		String boundary = "----directoryboundary";
		HttpURLConnection upload = (HttpURLConnection) new URL(WebAppHarness.url("/MSPOrgDef.do")).openConnection();
		upload.setRequestMethod("POST");
		upload.setDoOutput(true);
		upload.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:".getBytes(StandardCharsets.UTF_8)));
		upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// The body goes out in three writes so the image bytes are sent as they are instead of
		// passing through a string.
		try (OutputStream out = upload.getOutputStream()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"organizationName\"\r\n\r\nService Provider\r\n--" + boundary
					+ "\r\nContent-Disposition: form-data; name=\"updateButton\"\r\n\r\nUpdate\r\n--" + boundary
					+ "\r\nContent-Disposition: form-data; name=\"headBrowse\"; filename=\"logo.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(logo);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, upload.getResponseCode());
		JSONObject header = new JSONObject(WebAppHarness.send("GET", "/Header.do", "administrator").body);
		// After the upload the header names the custom logo path, which must serve an image too;
		// the same reply must show the quick menu's first template and the msp flag.
		assertEquals("/custom/customimages/Custom_HeadLogo.gif", header.getString("logo_url"));
		image(header.getString("logo_url"));
		assertEquals("Default Request", header.getJSONObject("quick_menu").getJSONArray("items").getJSONObject(0).getString("name"));
		assertTrue(header.getBoolean("is_msp"), header.toString());
	}

	@Test
	void mailServersSetOnTheirPageAreUsedByTheBillMailAndTheIncomingOneGuardsTheSupportAddress() throws Exception {
		long account = TestData.account("UserAdm Mail Co");
		String settings = "/MailServerSettings.do?persistentAccountId=" + account;
		// Saving with a port but no host is refused with a message, and a technician with only
		// ViewContract gets 403 for the same page.
		WebAppHarness.Reply noHost = WebAppHarness.send("POST", settings, "administrator", "saveOutgoing", "save", "port", "25");
		assertTrue(noHost.body.contains("Give the mail server's host and port."), noHost.body);
		String clerk = TestData.technician("UserAdm Mail Clerk", "ViewContract");
		assertEquals(403, WebAppHarness.send("POST", settings, clerk, "saveOutgoing", "save", "host", "127.0.0.2", "port", "25").status);
		// The account's outgoing server is pointed at the GreenMail SMTP port. The reply must show
		// the from address, a trust store name that ends in the account id, and the port inside an
		// HTML-escaped JSON value.
		WebAppHarness.Reply saved = WebAppHarness.send("POST", settings, "administrator", "saveOutgoing", "save", "host", "127.0.0.1",
				"port", String.valueOf(mail.getSmtp().getPort()), "protocol", "smtp", "fromAddress", "useradmbills@useradmmail.test", "senderName", "UserAdm Mail Desk");
		assertTrue(saved.body.contains("The mail server settings have been saved."), saved.body);
		assertTrue(saved.body.contains("useradmbills@useradmmail.test"), saved.body);
		assertTrue(saved.body.contains("trustStore = MailTrustStore_javamail_smtp_ACC_" + account), saved.body);
		assertTrue(saved.body.contains("&quot;port&quot;:" + mail.getSmtp().getPort()), saved.body);
		// a contract of the account with a bill mail, terminated: its bill goes out through the account's server
		JSONObject plan = new JSONObject(WebAppHarness.send("POST", "/api/v3/serviceplans", "administrator", "input_data",
				"{\"serviceplan\": {\"name\": \"UserAdm Mail Plan\", \"plan_type\": \"Charge Per Hour\", \"fixed_hour_cost\": 30}}").body);
		// A six-month contract starting today, with a billing address and a plan made through the
		// API. Terminating it must send exactly one mail to that address, from the account's
		// configured from address.
		WebAppHarness.Reply contract = WebAppHarness.send("POST", "/AccountContract.do?persistentAccountId=" + account, "administrator", "addButton", "Save", "itemID", "",
				"contractName", "UserAdm Mail Contract", "servicePlanId", plan.getJSONObject("serviceplan").getString("id"), "startDate", LocalDate.now().toString(),
				"expiryDate", LocalDate.now().plusMonths(6).toString(), "billingDate", "1", "currency", "USD", "discountRate", "0", "usageLimit", "80",
				"preExpiryDays", "7", "postExpiryDays", "1", "billingEmail", "useradmpayer@useradmmail.test");
		assertTrue(contract.body.contains("The contract was saved."), contract.body);
		Object contractId = WebAppHarness.value("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = 'UserAdm Mail Contract'");
		WebAppHarness.Reply ended = WebAppHarness.send("POST", "/AccountContract.do?persistentAccountId=" + account, "administrator",
				"mode", "terminateContract", "contractId", String.valueOf(contractId));
		assertTrue(ended.body.contains("The contract was terminated."), ended.body);
		List<MimeMessage> bills = mailsTo("useradmpayer@useradmmail.test");
		assertEquals(1, bills.size());
		assertEquals("useradmbills@useradmmail.test", ((InternetAddress) bills.get(0).getFrom()[0]).getAddress());
		// the incoming server's mailbox can't be an account's support address
		WebAppHarness.Reply incoming = WebAppHarness.send("POST", "/MailServerSettings.do", "administrator", "saveIncoming", "save", "incomingHost", "127.0.0.1",
				"incomingPort", String.valueOf(mail.getPop3().getPort()), "incomingProtocol", "pop3", "incomingEmail", "useradmdesk@useradm.test", "incomingPassword", "secret");
		// The reply names the saved mailbox; the organisation page then refuses that address as
		// the support address, even though it is given in different case.
		assertTrue(incoming.body.contains("incomingServer = useradmdesk@useradm.test"), incoming.body);
		WebAppHarness.Reply refused = WebAppHarness.send("POST", "/MSPOrgDef.do", "administrator",
				"organizationName", "Service Provider", "supportMailAddress", "UserAdmDesk@useradm.test", "updateButton", "Update");
		assertTrue(refused.body.contains("This support e-mail address is already used by an incoming mail server."), refused.body);
	}

	@Test
	void aMailToAnAccountsSupportAddressBecomesARequestOfItsRequester() throws Exception {
		long account = TestData.account("UserAdm Inbox Co");
		// The support address is set through the API, and a requester is added at a new site with
		// a mail address of their own.
		WebAppHarness.send("PUT", "/api/v3/accounts/" + account, "administrator", "input_data", "{\"account\":{\"support_email\":\"useradmhelp@useradminbox.test\"}}");
		long requester = TestData.requester(account, TestData.site(account, "UserAdm Inbox Site"), "UserAdm Ina Mailer", "emailList", "useradm.ina@useradminbox.test");
		// The incoming server now fetches the same mailbox over IMAP.
		WebAppHarness.send("POST", "/MailServerSettings.do", "administrator", "saveIncoming", "save", "incomingHost", "127.0.0.1",
				"incomingPort", String.valueOf(mail.getImap().getPort()), "incomingProtocol", "imap", "incomingEmail", "useradmdesk@useradm.test", "incomingPassword", "secret");
		// the support address forwards to the fetched mailbox: the mails reach it as a copy
		for (String from : new String[] { "useradm.ina@useradminbox.test", "useradmhelp@useradminbox.test" }) {
			// One mail comes from the requester and one from the support address itself, each
			// copied to the fetched mailbox; only the requester's is expected to become a request.
			MimeMessage sent = GreenMailUtil.createTextEmail("useradmhelp@useradminbox.test", from, "UserAdm printer from " + from, "The UserAdm printer jams.", mail.getSmtp().getServerSetup());
			sent.addRecipient(Message.RecipientType.CC, new InternetAddress("useradmdesk@useradm.test"));
			GreenMailUtil.sendMimeMessage(sent);
		}
		// executeTask is called directly with null to fetch the mailbox once.
		new IncomingMailTask().executeTask(null);
		// Lists up to 100 requests whose subject starts with the shared prefix; exactly one must
		// be there.
		JSONObject list = new JSONObject(WebAppHarness.send("GET", "/api/v3/requests?input_data=" + URLEncoder.encode("{\"list_info\":{\"row_count\":100,"
				+ "\"search_criteria\":{\"field\":\"subject\",\"condition\":\"starts with\",\"value\":\"UserAdm printer\"}}}", StandardCharsets.UTF_8), "administrator").body);
		assertEquals(1, list.getJSONArray("requests").length(), list.toString());
		JSONObject request = list.getJSONArray("requests").getJSONObject(0);
		// That request carries the requester's subject, the requester, the account and the mail's
		// body text.
		assertEquals("UserAdm printer from useradm.ina@useradminbox.test", request.getString("subject"));
		assertEquals(String.valueOf(requester), request.getJSONObject("requester").getString("id"));
		assertEquals(String.valueOf(account), request.getJSONObject("account").getString("id"));
		assertTrue(request.getString("description").contains("The UserAdm printer jams."), request.toString());
		// the fetched mails are gone from the mailbox: a second fetch adds nothing
		new IncomingMailTask().executeTask(null);
		// The second fetch leaves the count at one.
		assertEquals(1, new JSONObject(WebAppHarness.send("GET", "/api/v3/requests?input_data=" + URLEncoder.encode("{\"list_info\":{\"row_count\":100,"
				+ "\"search_criteria\":{\"field\":\"subject\",\"condition\":\"starts with\",\"value\":\"UserAdm printer\"}}}", StandardCharsets.UTF_8), "administrator").body)
				.getJSONArray("requests").length());
	}

	@Test
	void theAccountPageShownByIdAddsItsRecentItem() throws Exception {
		long account = TestData.account("UserAdm Recent Co");
		// Opening the account page by id records a recent item with the account's name and a link
		// back to the page that carries fromAccTab.
		WebAppHarness.Reply page = WebAppHarness.send("GET", "/AccountDef.do?accountID=" + account, "administrator");
		assertEquals(200, page.status, page.body);
		assertEquals("UserAdm Recent Co", WebAppHarness.value("SELECT DISPLAYNAME FROM RecentItems WHERE MODULENAME = 'Account' AND DETAILID = ? AND USERID = 1", account));
		assertEquals("AccountDef.do?accountID=" + account + "&fromAccTab=true&",
				WebAppHarness.value("SELECT URL FROM RecentItems WHERE MODULENAME = 'Account' AND DETAILID = ?", account));
	}
}
