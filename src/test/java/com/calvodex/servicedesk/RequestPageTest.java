package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The request page /WorkOrder.do (the request, its job sheet printed), the job sheet as a PDF on the
 * request, the job sheet's template fields and the request form's template JSON, on data made through
 * the program's pages and API.
 */
class RequestPageTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
	}

	static JSONObject api(String method, String path, String inputData) throws Exception {
		WebAppHarness.Reply reply = inputData == null ? WebAppHarness.send(method, path, "administrator")
				: WebAppHarness.send(method, path, "administrator", "input_data", inputData);
		return new JSONObject(reply.body);
	}

	static long number(String query, Object... values) throws Exception {
		return ((Number) WebAppHarness.value(query, values)).longValue();
	}

	/** An account added through the API with a site added on the site page: {account, site}. */
	static long[] accountWithSite(String name) throws Exception {
		long account = api("POST", "/api/v3/accounts", "{\"account\": {\"name\": \"" + name + "\"}}").getJSONObject("account").getLong("id");
		WebAppHarness.send("POST", "/MSPSiteDef.do?persistentAccountId=" + account, "administrator", "siteName", name + " Site", "addButton", "Add");
		return new long[] { account, number("SELECT ORG_ID FROM SDOrganization WHERE NAME = ?", name + " Site") };
	}

	/** A requester of the account's site, added on the requester page. */
	static long requester(String name, long[] at) throws Exception {
		WebAppHarness.send("POST", "/MSPRequesterDef.do?persistentAccountId=" + at[0], "administrator", "userName", name, "siteID", String.valueOf(at[1]),
				"addButton", "Add");
		return number("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", name);
	}

	/** An hourly plan and a contract of the account on it from today, added on their pages. */
	static long contract(String name, long account) throws Exception {
		WebAppHarness.send("POST", "/ServicePlan.do", "administrator", "addButton", "Add", "name", name + " plan", "planType", "Charge Per Hour",
				"billingMode", "1", "timePeriod", "Monthly", "fixedMonthlyUnits", "2", "fixedMonthlyCharges", "100", "fixedCost", "25");
		long plan = number("SELECT SERVICEPLANID FROM ServicePlan WHERE SERVICEPLANNAME = ?", name + " plan");
		WebAppHarness.send("POST", "/AccountContract.do", "administrator", "addButton", "Save", "itemID", "", "contractName", name,
				"servicePlanId", String.valueOf(plan), "startDate", LocalDate.now().toString(), "expiryDate", LocalDate.now().plusMonths(6).toString(),
				"billingDate", "1", "currency", "USD", "discountRate", "0", "usageLimit", "80", "preExpiryDays", "7", "postExpiryDays", "1",
				"persistentAccountId", String.valueOf(account), "billUnclosed", "true", "usageNotifyEmail", "");
		return number("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = ?", name);
	}

	/** A request of the requester at the account's site, with a worklog of 90 minutes. */
	static long request(String subject, long[] at, long requester) throws Exception {
		long id = api("POST", "/api/v3/requests", "{\"request\": {\"subject\": \"" + subject + "\", \"site\": {\"id\": " + at[1] + "}, \"requester\": {\"id\": "
				+ requester + "}}}").getJSONObject("request").getLong("id");
		api("POST", "/api/v3/requests/" + id + "/worklogs", "{\"worklog\": {\"owner\": {\"id\": 1}, \"time_spent\": 5400000, \"description\": \"" + subject
				+ " fixed\"}}");
		return id;
	}

	/** A job sheet added on the job sheet page; returns its id. */
	static long jobSheet(String name, String description) throws Exception {
		WebAppHarness.send("POST", "/JobSheet.do", "administrator", "addButton", "Save", "jobSheetName", name, "desc", description);
		return number("SELECT JOBSHEETID FROM JobSheet WHERE JOBSHEET_NAME = ?", name);
	}

	@Test
	void theContractRedirectLandsOnTheRequestPageAndItsJobSheetPrintsTheRequestsValues() throws Exception {
		long[] at = accountWithSite("I10 Page Co");
		long rita = requester("I10 Page Rita", at);
		long contract = contract("I10 Page hours", at[0]);
		long request = request("I10 Page printer", at, rita);

		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/AssociateContract.do?woId=" + request, "administrator", "contractId", String.valueOf(contract));
		assertEquals(302, saved.status);
		String path = saved.location.substring(saved.location.indexOf("/WorkOrder.do"));
		WebAppHarness.Reply page = WebAppHarness.send("GET", path, "administrator");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("ACCOUNTID=I10 Page Co") && page.body.contains("SITEID=I10 Page Co Site") && page.body.contains("CONTRACTID=I10 Page hours")
				&& page.body.contains("REQUESTERID=I10 Page Rita") && page.body.contains("administrator: I10 Page printer fixed (1:30)"), page.body);

		long sheet = jobSheet("I10 Page visit", "<p>Request ${request.id}: ${request.subject} for ${request.requester} of ${Account.ORG_NAME}</p>${TimeEntries}");
		WebAppHarness.Reply printed = WebAppHarness.send("GET", "/WorkOrder.do?woMode=jobSheetPrintWO&woID=" + request + "&jId=" + sheet, "administrator");
		assertTrue(printed.body.contains("Request " + request + ": I10 Page printer for I10 Page Rita of I10 Page Co"), printed.body);
		assertTrue(printed.body.contains("<td>I10 Page printer fixed</td><td>1:30</td>"), printed.body);

		// "I10 Page Tech" sees the data of his sites only, and works at another site
		String tech = TestData.technician("I10 Page Tech", "ViewAssociatedSiteData", accountWithSite("I10 Page Elsewhere")[1]);
		WebAppHarness.Reply refused = WebAppHarness.send("GET", "/WorkOrder.do?woMode=jobSheetPrintWO&woID=" + request, tech);
		assertEquals(403, refused.status);
		assertTrue(!refused.body.contains("I10 Page printer"), refused.body);
	}

	@Test
	void theJobSheetPdfIsAttachedToTheRequestAndReadBack() throws Exception {
		long[] at = accountWithSite("I10 Pdf Co");
		long request = request("I10 Pdf scanner", at, requester("I10 Pdf Rita", at));
		long sheet = jobSheet("I10 Pdf visit", "<p>Job ${request.id}: ${request.subject} for ${Account.ORG_NAME}</p>");

		assertEquals(403, WebAppHarness.send("GET", "/WorkOrder.do?woMode=sendJobSheetAsMail&workOrderID=" + request, "administrator").status);
		WebAppHarness.Reply sent = WebAppHarness.send("POST", "/WorkOrder.do?woMode=sendJobSheetAsMail", "administrator", "workOrderID", String.valueOf(request),
				"templateId", String.valueOf(sheet));
		JSONObject attachment = new JSONArray(sent.body).getJSONArray(0).getJSONObject(0);
		assertEquals("JobSheet_" + request + ".pdf", attachment.getString("name"));

		JSONObject listed = api("GET", "/api/v3/requests/" + request + "/attachments", null).getJSONArray("attachments").getJSONObject(0);
		assertEquals(attachment.getLong("id"), listed.getLong("id"));
		assertEquals(attachment.getLong("size"), listed.getLong("size"));
		String path = SDDataManager.getInstance().getRootDir() + WebAppHarness.value("SELECT FILEPATH FROM SDeskAttachment WHERE ATTACHMENTID = ?", listed.getLong("id"));
		PdfReader pdf = new PdfReader(path);
		try {
			String text = new PdfTextExtractor(pdf).getTextFromPage(1);
			assertTrue(text.contains("Job " + request + ": I10 Pdf scanner for I10 Pdf Co"), text);
		} finally {
			pdf.close();
		}
	}

	private static String fields(JSONObject chooser) {
		StringBuilder fields = new StringBuilder();
		JSONArray data = chooser.getJSONArray("response_data");
		for (int i = 0; i < data.length(); i++) {
			fields.append(data.getJSONObject(i).getString("field")).append(data.getJSONObject(i).getBoolean("is_selected") ? "+ " : "- ");
		}
		return fields.toString().trim();
	}

	@Test
	void theTemplateFieldChooserSavesAndReturnsASelection() throws Exception {
		long sheet = jobSheet("I10 Fields visit", "<p>${TimeEntries}</p>");
		String path = "/JobSheetTemplateFields.do?id=" + sheet + "&variable=TimeEntries";
		JSONObject defaults = new JSONObject(WebAppHarness.send("GET", path, "administrator").body);
		assertEquals("owner+ description+ time_spent+ created_time+ worklog_type-", fields(defaults));
		assertEquals("Technician", defaults.getJSONArray("response_data").getJSONObject(0).getString("display_name"));

		WebAppHarness.send("POST", path, "administrator", "selectedFields", "[\"description\", \"worklog_type\", \"owner\"]", "unSelectedFields",
				"[\"time_spent\", \"created_time\"]");
		assertEquals("description+ worklog_type+ owner+", fields(new JSONObject(WebAppHarness.send("GET", path + "&isselected=true", "administrator").body)));
		// a new order of the selected fields alone is saved too
		JSONObject reordered = new JSONObject(WebAppHarness.send("POST", path, "administrator", "selectedFields", "[\"owner\", \"description\", \"worklog_type\"]").body);
		assertEquals("owner+ description+ worklog_type+ time_spent- created_time-", fields(reordered));
		// the job sheet prints the selected fields of its time entries, in their order
		long[] at = accountWithSite("I10 Fields Co");
		long request = request("I10 Fields printer", at, requester("I10 Fields Rita", at));
		String printed = WebAppHarness.send("GET", "/WorkOrder.do?woMode=jobSheetPrintWO&woID=" + request + "&jId=" + sheet, "administrator").body;
		assertTrue(printed.contains("<td>administrator</td><td>I10 Fields printer fixed</td><td></td></tr>") && !printed.contains("1:30"), printed);
	}

	@Test
	void theFieldJsonOfATemplateAnswersForAnAccount() throws Exception {
		long[] north = accountWithSite("I10 Form North");
		long[] south = accountWithSite("I10 Form South");
		String path = "/RequestTemplate.do?module=INCIDENT&templateId=" + number("SELECT TEMPLATEID FROM RequestTemplate_List WHERE ISDEFAULT = TRUE");
		JSONObject site = null;
		JSONArray fields = new JSONObject(WebAppHarness.send("GET", path + "&mode=fieldJson&ruleAccount=" + north[0], "administrator").body).getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			if ("SITEID".equals(fields.getJSONObject(i).getString("name"))) {
				site = fields.getJSONObject(i);
			}
		}
		assertTrue(site.getBoolean("mandatory"));
		assertEquals("[[" + north[1] + ",\"I10 Form North Site\"]]", site.getJSONArray("allowed_values").toString());
		String southJson = WebAppHarness.send("GET", path + "&mode=fieldJson&ruleAccount=" + south[0], "administrator").body;
		assertTrue(southJson.contains("I10 Form South Site") && !southJson.contains("I10 Form North Site"), southJson);
		assertTrue(new JSONObject(WebAppHarness.send("GET", path + "&mode=templateRules&ruleAccount=" + north[0], "administrator").body).has("rules"));

		assertEquals("Unauthorised Access", new JSONObject(WebAppHarness.send("GET", "/RequestTemplate.do?mode=fieldJson&module=INCIDENT&templateId=999999",
				"administrator").body).getString("Error"));
	}
}
