/*
 * Tests the job sheet page /JobSheet.do: adding, editing, listing, enabling and disabling,
 * choosing the default, and deleting. The setup adds five sheets by POST and keeps their ids, one
 * sheet for each test that changes a prepared sheet, so the tests don't depend on one another's
 * changes. Each test checks the page's reply and the rows in JobSheet, plus SystemLog for
 * deletion. Actions that change a sheet must be POSTs; their GET forms are answered 403.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job sheets through /JobSheet.do: add, edit, list, enable and disable, default, delete. */
class JobSheetTest {

	/**
	 * Ids of the prepared sheets, each used by one test: the name clash, the enable toggle, the
	 * two default candidates and the deletion.
	 */
	private static long taken;
	private static long toggled;
	private static long first;
	private static long second;
	private static long deleted;

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		taken = sheet("Sheet Taken");
		toggled = sheet("Sheet Toggled");
		first = sheet("Sheet First");
		second = sheet("Sheet Second");
		deleted = sheet("Sheet Deleted");
	}

	/** A job sheet added on the job sheet page; its id. */
	private static long sheet(String name) throws Exception {
		// Posting without jobSheetId adds a sheet. The id is then looked up by name, which works
		// because the page refuses duplicate names.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/JobSheet.do", "administrator", "addButton", "Save", "jobSheetName", name, "desc", "text");
		assertEquals(200, reply.status, reply.body);
		return TestData.number("SELECT JOBSHEETID FROM JobSheet WHERE JOBSHEET_NAME = ?", name);
	}

	@Test
	void addThenEditAJobSheet() throws Exception {
		assertEquals(200, WebAppHarness.send("GET", "/JobSheet.do?action=addNewJobSheet", "administrator").status);
		// The description is stored as given, markup included.
		WebAppHarness.send("POST", "/JobSheet.do", "administrator", "addButton", "Save", "jobSheetName", "Sheet Visit", "desc", "<p>Visit</p>");
		Object id = WebAppHarness.value("SELECT JOBSHEETID FROM JobSheet WHERE JOBSHEET_NAME = 'Sheet Visit'");
		// The cast makes the description come back as a String, so it compares equal to the
		// expected text.
		assertEquals("<p>Visit</p>", WebAppHarness.value("SELECT CAST(JOBSHEETDESCRIPTION AS VARCHAR) FROM JobSheet WHERE JOBSHEETID = ?", id));
		WebAppHarness.Reply edit = WebAppHarness.send("GET", "/JobSheet.do?action=editJobSheet&id=" + id, "administrator");
		assertTrue(edit.body.contains("value=\"Sheet Visit\""), edit.body);
		// Giving jobSheetId turns the save into an edit of that sheet. The count below shows no
		// second sheet was added.
		WebAppHarness.send("POST", "/JobSheet.do", "administrator", "addButton", "Save", "jobSheetId", id.toString(),
				"jobSheetName", "Sheet Visit", "desc", "<p>On site</p>");
		assertEquals("<p>On site</p>", WebAppHarness.value("SELECT CAST(JOBSHEETDESCRIPTION AS VARCHAR) FROM JobSheet WHERE JOBSHEETID = ?", id));
		// COUNT comes back as a Long, hence 1L.
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM JobSheet WHERE JOBSHEET_NAME = 'Sheet Visit'"));
		WebAppHarness.Reply list = WebAppHarness.send("GET", "/JobSheet.do?action=showJobSheetList", "administrator");
		assertTrue(list.body.contains("Sheet Visit"), list.body);
	}

	@Test
	void aNameTakenByAnotherSheetIsRefused() throws Exception {
		// The name padded with spaces still clashes with "Sheet Taken", so names are compared
		// after trimming. The LIKE count shows no padded copy was stored.
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/JobSheet.do", "administrator", "addButton", "Save", "jobSheetName", " Sheet Taken ", "desc", "x");
		assertTrue(reply.body.contains("A job sheet with this name already exists."), reply.body);
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM JobSheet WHERE JOBSHEET_NAME LIKE '%Sheet Taken%'"));
	}

	@Test
	void disableAndEnableNeedPost() throws Exception {
		String id = String.valueOf(toggled);
		// A new sheet starts enabled, and the refused GET leaves it enabled.
		assertEquals(403, WebAppHarness.send("GET", "/JobSheet.do?action=disableJobSheet&id=" + id, "administrator").status);
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISENABLED FROM JobSheet WHERE JOBSHEETID = ?", toggled));
		WebAppHarness.Reply disable = WebAppHarness.send("POST", "/JobSheet.do", "administrator", "action", "disableJobSheet", "id", id);
		assertTrue(disable.body.contains("Job sheet disabled successfully."), disable.body);
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISENABLED FROM JobSheet WHERE JOBSHEETID = ?", toggled));
		WebAppHarness.send("POST", "/JobSheet.do", "administrator", "action", "enableJobSheet", "id", id);
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISENABLED FROM JobSheet WHERE JOBSHEETID = ?", toggled));
	}

	@Test
	void onlyOneSheetStaysDefault() throws Exception {
		// Making second the default first, then first, checks that choosing a new default clears
		// the old one.
		WebAppHarness.send("POST", "/JobSheet.do", "administrator", "action", "setDefaultJobSheet", "id", String.valueOf(second));
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/JobSheet.do", "administrator", "action", "setDefaultJobSheet", "id", String.valueOf(first));
		assertTrue(reply.body.contains("Job sheet Sheet First is now the default."), reply.body);
		// Exactly one row is left with ISDEFAULT set, and it is first.
		assertEquals(first, WebAppHarness.value("SELECT JOBSHEETID FROM JobSheet WHERE ISDEFAULT"));
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM JobSheet WHERE ISDEFAULT"));
	}

	@Test
	void deleteRemovesTheSheet() throws Exception {
		// The GET delete is refused before the POST actually deletes the sheet.
		assertEquals(403, WebAppHarness.send("GET", "/JobSheet.do?action=deleteJobSheet&id=" + deleted, "administrator").status);
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/JobSheet.do", "administrator", "action", "deleteJobSheet", "id", String.valueOf(deleted));
		assertTrue(reply.body.contains("Job sheet deleted successfully."), reply.body);
		assertNull(WebAppHarness.value("SELECT JOBSHEETID FROM JobSheet WHERE JOBSHEETID = ?", deleted));
		// Deleting writes one SystemLog row with operation 3 and the sheet's name in strong tags.
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM SystemLog WHERE OPERATION = 3 AND MESSAGE = 'Job sheet: <strong>Sheet Deleted</strong> deleted'"));
	}
}
