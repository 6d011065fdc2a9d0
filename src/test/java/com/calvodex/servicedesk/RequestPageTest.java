/*
 * Drives the request page, job sheet printing, the job sheet PDF sent onto a request, the job
 * sheet field chooser and the request form's template JSON through the running web app. The
 * request helper builds a request through the API and adds a 90-minute worklog to it. The jobSheet
 * helper saves a template on the job sheet page and reads its id back from the database by name.
 * Each test posts or fetches pages with WebAppHarness.send and checks the status or body of each
 * reply, and some also query the tables behind the pages. Every test uses names with its own
 * prefix, so lookups by name find only that test's rows.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
		// Every send, value and TestData call below needs the harness running, so it starts once
		// before any test in the class.
		WebAppHarness.start();
	}

	/** A request of the requester at the account's site, with a worklog of 90 minutes. */
	static long request(String subject, long[] at, long requester) throws Exception {
		// at[0] is the account and at[1] its site, as accountWithSite returns them; only the site
		// is named here. The JSON is built by concatenation, so a subject must hold no quotes or
		// backslashes.
		long id = TestData.add("requests", "request", "{\"subject\": \"" + subject + "\", \"site\": {\"id\": " + at[1] + "}, \"requester\": {\"id\": " + requester + "}}");
		// 5400000 ms is 90 minutes, which the pages print as 1:30. The description "<subject>
		// fixed" is the text the tests search for in the page and the printed sheet.
		TestData.add("requests/" + id + "/worklogs", "worklog", "{\"owner\": {\"id\": 1}, \"time_spent\": 5400000, \"description\": \"" + subject + " fixed\"}");
		return id;
	}

	/** A job sheet added on the job sheet page; returns its id. */
	static long jobSheet(String name, String description) throws Exception {
		// Saving goes through the page form, with the addButton pair marking it as an add.
		WebAppHarness.send("POST", "/JobSheet.do", "administrator", "addButton", "Save", "jobSheetName", name, "desc", description);
		// The id is found by name, so every caller passes a job sheet name that no other test
		// uses.
		return TestData.number("SELECT JOBSHEETID FROM JobSheet WHERE JOBSHEET_NAME = ?", name);
	}

	@Test
	void theContractRedirectLandsOnTheRequestPageAndItsJobSheetPrintsTheRequestsValues() throws Exception {
		long[] at = TestData.accountWithSite("ReqPage Page Co");
		long rita = TestData.requester(at[0], at[1], "ReqPage Page Rita");
		long contract = TestData.contract("ReqPage Page hours", at[0], TestData.plan("ReqPage Page hours plan", "Charge Per Hour"));
		long request = request("ReqPage Page printer", at, rita);

		// A successful association answers with a redirect rather than a page.
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/AssociateContract.do?woId=" + request, "administrator", "contractId", String.valueOf(contract));
		assertEquals(302, saved.status);
		// The Location header may be a full URL, so only the part from /WorkOrder.do on is kept
		// for the harness. If that text were absent, indexOf would return -1 and substring would
		// throw.
		String path = saved.location.substring(saved.location.indexOf("/WorkOrder.do"));
		WebAppHarness.Reply page = WebAppHarness.send("GET", path, "administrator");
		assertEquals(200, page.status);
		// The page lists each value as NAME=shown name. The worklog line reads "owner: description
		// (h:mm)", so the 5400000 ms from request() shows as 1:30.
		assertTrue(page.body.contains("ACCOUNTID=ReqPage Page Co") && page.body.contains("SITEID=ReqPage Page Co Site") && page.body.contains("CONTRACTID=ReqPage Page hours")
				&& page.body.contains("REQUESTERID=ReqPage Page Rita") && page.body.contains("administrator: ReqPage Page printer fixed (1:30)"), page.body);

		// Each ${...} is replaced with the request's values, and ${TimeEntries} expands to one
		// table row per worklog.
		long sheet = jobSheet("ReqPage Page visit", "<p>Request ${request.id}: ${request.subject} for ${request.requester} of ${Account.ORG_NAME}</p>${TimeEntries}");
		WebAppHarness.Reply printed = WebAppHarness.send("GET", "/WorkOrder.do?woMode=jobSheetPrintWO&woID=" + request + "&jId=" + sheet, "administrator");
		assertTrue(printed.body.contains("Request " + request + ": ReqPage Page printer for ReqPage Page Rita of ReqPage Page Co"), printed.body);
		// Under the default field selection the description and time cells sit next to each other
		// in a row.
		assertTrue(printed.body.contains("<td>ReqPage Page printer fixed</td><td>1:30</td>"), printed.body);

		// "ReqPage Page Tech" sees the data of his sites only, and works at another site
		String tech = TestData.technician("ReqPage Page Tech", "ViewAssociatedSiteData", TestData.accountWithSite("ReqPage Page Elsewhere")[1]);
		// No jId is passed, so the 403 and the missing subject rest on the technician's site limit
		// alone.
		WebAppHarness.Reply refused = WebAppHarness.send("GET", "/WorkOrder.do?woMode=jobSheetPrintWO&woID=" + request, tech);
		assertEquals(403, refused.status);
		assertTrue(!refused.body.contains("ReqPage Page printer"), refused.body);
	}

	@Test
	void aSiteAndAnAccountAreTakenAndShownByNameAndTheJobSheetPrintsTheSite() throws Exception {
		long[] at = TestData.accountWithSite("Ownership Named Co");
		// The site is given by name only, and the API has to resolve it to the site that
		// accountWithSite made.
		JSONObject bySite = TestData.api("POST", "/api/v3/requests", "administrator", "{\"request\": {\"subject\": \"Ownership Named site\", \"site\": {\"name\": \"Ownership Named Co Site\"}}}");
		JSONObject request = bySite.getJSONObject("request");
		assertEquals("Ownership Named Co Site", request.getJSONObject("site").getString("name"), bySite.toString());
		assertEquals(at[1], TestData.number("SELECT SITEID FROM WorkOrder WHERE WORKORDERID = ?", request.getLong("id")));
		// An account given by name ends up as a row in WorkOrderAccountMapping, not as a column of
		// WorkOrder.
		long byAccount = TestData.add("requests", "request", "{\"subject\": \"Ownership Named account\", \"account\": {\"name\": \"Ownership Named Co\"}}");
		assertEquals(at[0], TestData.number("SELECT ACCOUNTID FROM WorkOrderAccountMapping WHERE WORKORDERID = ?", byAccount));
		// ${request.site} prints the site's name.
		long sheet = jobSheet("Ownership Named visit", "<p>At ${request.site}</p>");
		String printed = WebAppHarness.send("GET", "/WorkOrder.do?woMode=jobSheetPrintWO&woID=" + request.getLong("id") + "&jId=" + sheet, "administrator").body;
		assertTrue(printed.contains("At Ownership Named Co Site"), printed);
	}

	@Test
	void theJobSheetPdfIsAttachedToTheRequestAndReadBack() throws Exception {
		long[] at = TestData.accountWithSite("ReqPage Pdf Co");
		long request = request("ReqPage Pdf scanner", at, TestData.requester(at[0], at[1], "ReqPage Pdf Rita"));
		long sheet = jobSheet("ReqPage Pdf visit", "<p>Job ${request.id}: ${request.subject} for ${Account.ORG_NAME}</p>");

		// The mail action refuses GET, so the job sheet is only made and attached through the POST
		// below.
		assertEquals(403, WebAppHarness.send("GET", "/WorkOrder.do?woMode=sendJobSheetAsMail&workOrderID=" + request, "administrator").status);
		WebAppHarness.Reply sent = WebAppHarness.send("POST", "/WorkOrder.do?woMode=sendJobSheetAsMail", "administrator", "workOrderID", String.valueOf(request),
				"templateId", String.valueOf(sheet));
		// The reply is a JSON array of arrays, and the new PDF is the first element of the first
		// inner array.
		JSONObject attachment = new JSONArray(sent.body).getJSONArray(0).getJSONObject(0);
		assertEquals("JobSheet_" + request + ".pdf", attachment.getString("name"));

		// The API list must show the same attachment, matched by id and size, as the mail reply.
		JSONObject listed = TestData.api("GET", "/api/v3/requests/" + request + "/attachments", "administrator", null).getJSONArray("attachments").getJSONObject(0);
		assertEquals(attachment.getLong("id"), listed.getLong("id"));
		assertEquals(attachment.getLong("size"), listed.getLong("size"));
		// FILEPATH is kept relative to the server root dir, so the two are joined to open the
		// file.
		String path = SDDataManager.getInstance().getRootDir() + WebAppHarness.value("SELECT FILEPATH FROM SDeskAttachment WHERE ATTACHMENTID = ?", listed.getLong("id"));
		PdfReader pdf = new PdfReader(path);
		try {
			// Page numbers in this PdfReader API start at 1, so this reads the first page. The
			// reader is closed in finally so the file is released even when the assertion fails.
			String text = new PdfTextExtractor(pdf).getTextFromPage(1);
			assertTrue(text.contains("Job " + request + ": ReqPage Pdf scanner for ReqPage Pdf Co"), text);
		} finally {
			pdf.close();
		}
	}

	/**
	 * Joins each entry of response_data, in reply order, as field name plus "+ " when selected or
	 * "- " when not, then trims the last space. For example, owner selected and worklog_type
	 * unselected gives "owner+ worklog_type-". Throws if an entry lacks field or is_selected.
	 */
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
		long sheet = jobSheet("ReqPage Fields visit", "<p>${TimeEntries}</p>");
		// The chooser works per job sheet and per template variable, here TimeEntries.
		String path = "/JobSheetTemplateFields.do?id=" + sheet + "&variable=TimeEntries";
		JSONObject defaults = new JSONObject(WebAppHarness.send("GET", path, "administrator").body);
		// By default four fields are selected and worklog_type is listed unselected, last.
		assertEquals("owner+ description+ time_spent+ created_time+ worklog_type-", fields(defaults));
		// The owner field's display name is Technician.
		assertEquals("Technician", defaults.getJSONArray("response_data").getJSONObject(0).getString("display_name"));

		// Both lists are sent, and the selected order given here is the order that is saved.
		WebAppHarness.send("POST", path, "administrator", "selectedFields", "[\"description\", \"worklog_type\", \"owner\"]", "unSelectedFields",
				"[\"time_spent\", \"created_time\"]");
		// With isselected=true only the selected fields come back, in the saved order.
		assertEquals("description+ worklog_type+ owner+", fields(new JSONObject(WebAppHarness.send("GET", path + "&isselected=true", "administrator").body)));
		// a new order of the selected fields alone is saved too
		JSONObject reordered = new JSONObject(WebAppHarness.send("POST", path, "administrator", "selectedFields", "[\"owner\", \"description\", \"worklog_type\"]").body);
		assertEquals("owner+ description+ worklog_type+ time_spent- created_time-", fields(reordered));
		// the job sheet prints the selected fields of its time entries, in their order
		long[] at = TestData.accountWithSite("ReqPage Fields Co");
		long request = request("ReqPage Fields printer", at, TestData.requester(at[0], at[1], "ReqPage Fields Rita"));
		String printed = WebAppHarness.send("GET", "/WorkOrder.do?woMode=jobSheetPrintWO&woID=" + request + "&jId=" + sheet, "administrator").body;
		// Three cells follow the saved order owner, description, worklog_type. The type cell is
		// empty because the worklog was added without one, and 1:30 is missing because time_spent
		// is unselected.
		assertTrue(printed.contains("<td>administrator</td><td>ReqPage Fields printer fixed</td><td></td></tr>") && !printed.contains("1:30"), printed);
		// an additional field the template never held, listed as unselected, leaves the rest of the save alone
		JSONObject withUdf = new JSONObject(WebAppHarness.send("POST", path, "administrator", "selectedFields", "[\"owner\", \"description\"]",
				"unSelectedFields", "[\"worklog_type\", \"udf_sline_1\"]").body);
		// udf_sline_1 does not appear in the result, and the selection of the known fields is
		// saved as sent.
		assertEquals("owner+ description+ worklog_type- time_spent- created_time-", fields(withUdf));
	}

	@Test
	void theFieldJsonOfATemplateAnswersForAnAccount() throws Exception {
		long[] north = TestData.accountWithSite("ReqPage Form North");
		long[] south = TestData.accountWithSite("ReqPage Form South");
		// The default incident template is read from the database, so the test works on whatever
		// id it has.
		String path = "/RequestTemplate.do?module=INCIDENT&templateId=" + TestData.number("SELECT TEMPLATEID FROM RequestTemplate_List WHERE ISDEFAULT = TRUE");
		JSONObject site = null;
		JSONArray fields = new JSONObject(WebAppHarness.send("GET", path + "&mode=fieldJson&ruleAccount=" + north[0], "administrator").body).getJSONArray("fields");
		// Keeps the last field named SITEID. If there is none, site stays null and the next
		// assertion throws a NullPointerException.
		for (int i = 0; i < fields.length(); i++) {
			if ("SITEID".equals(fields.getJSONObject(i).getString("name"))) {
				site = fields.getJSONObject(i);
			}
		}
		assertTrue(site.getBoolean("mandatory"));
		// allowed_values holds [id, name] pairs, and for the north account it holds only that
		// account's site.
		assertEquals("[[" + north[1] + ",\"ReqPage Form North Site\"]]", site.getJSONArray("allowed_values").toString());
		String southJson = WebAppHarness.send("GET", path + "&mode=fieldJson&ruleAccount=" + south[0], "administrator").body;
		assertTrue(southJson.contains("ReqPage Form South Site") && !southJson.contains("ReqPage Form North Site"), southJson);
		// The templateRules mode answers with an object that has a rules key for the same account.
		assertTrue(new JSONObject(WebAppHarness.send("GET", path + "&mode=templateRules&ruleAccount=" + north[0], "administrator").body).has("rules"));

		// A template id the test never made gets a JSON error body, not an error status.
		assertEquals("Unauthorised Access", new JSONObject(WebAppHarness.send("GET", "/RequestTemplate.do?mode=fieldJson&module=INCIDENT&templateId=999999",
				"administrator").body).getString("Error"));
	}

	@Test
	void madeTemplateRulesAreCopiedToAnotherTemplateWithTheAccountsItIsOpenToAndApplyToTheirForms() throws Exception {
		long north = TestData.account("ReqPageB Rules North");
		long from = TestData.add("request_templates", "request_template", "{\"name\": \"ReqPageB Rules from\"}");
		long to = TestData.add("request_templates", "request_template", "{\"name\": \"ReqPageB Rules to\"}");
		// A rule added without all_accounts is open to every account. The next rule is limited to
		// the north account.
		long all = TestData.add("request_templates/" + from + "/rules", "template_rule", "{\"name\": \"ReqPageB all\", \"module\": \"INCIDENT\"}");
		long mine = TestData.add("request_templates/" + from + "/rules", "template_rule", "{\"name\": \"ReqPageB north\", \"module\": \"INCIDENT\","
				+ " \"all_accounts\": false, \"account\": {\"id\": " + north + "}}");
		// Under rulesRequired=templateSpecific, each rule carries RULEACCS, the ids of the
		// accounts it is open to.
		String fromRules = WebAppHarness.send("GET", "/RequestTemplate.do?mode=templateRules&module=INCIDENT&rulesRequired=templateSpecific&templateId=" + from
				+ "&ruleAccount=" + north, "administrator").body;
		assertTrue(fromRules.contains("\"RULEACCS\":[" + north + "]") && fromRules.contains("ReqPageB all"), fromRules);

		// Rules are named by RULEID and RULENAME. The reply maps each copied rule's name to its
		// account id as a string in copyRuleAccs, and lists the new rules with their own RULEIDs.
		JSONObject copied = new JSONObject(WebAppHarness.send("POST", "/RequestTemplate.do?mode=copyRules", "administrator", "module", "INCIDENT", "oldTemplateId",
				String.valueOf(from), "newTemplateId", String.valueOf(to), "rules", "[{\"RULEID\": " + all + ", \"RULENAME\": \"ReqPageB all\"}, {\"RULEID\": " + mine
						+ ", \"RULENAME\": \"ReqPageB north\"}]").body);
		assertEquals(String.valueOf(north), copied.getJSONObject("copyRuleAccs").getString("ReqPageB north"));
		JSONArray rules = copied.getJSONArray("rules");
		String made = TestData.api("GET", "/api/v3/request_templates/" + to + "/rules", "administrator", null).getJSONArray("rules").toString();
		assertEquals(2, rules.length());
		// The API gives rule ids as strings, so the quoted form is searched for.
		assertTrue(made.contains("\"id\":\"" + rules.getJSONObject(0).getLong("RULEID") + "\"") && made.contains("\"id\":\"" + rules.getJSONObject(1).getLong("RULEID")
				+ "\"") && made.contains("ReqPageB all") && made.contains("ReqPageB north"), made);
		String toRules = WebAppHarness.send("GET", "/RequestTemplate.do?mode=templateRules&module=INCIDENT&rulesRequired=templateSpecific&templateId=" + to
				+ "&ruleAccount=" + north, "administrator").body;
		assertTrue(toRules.contains("ReqPageB north") && toRules.contains("\"RULEACCS\":[" + north + "]"), toRules);
	}
}
