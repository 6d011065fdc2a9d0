package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job sheets through /JobSheet.do: add, edit, list, enable and disable, default, delete. */
class JobSheetTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
		for (int id = 570; id <= 573; id++) {
			WebAppHarness.sql("INSERT INTO JobSheet (JOBSHEETID, JOBSHEET_NAME, JOBSHEETDESCRIPTION) VALUES (?, ?, 'text')", id, "JS" + id);
		}
	}

	@Test
	void addThenEditAJobSheet() throws Exception {
		assertEquals(200, WebAppHarness.send("GET", "/JobSheet.do?action=addNewJobSheet", "administrator").status);
		WebAppHarness.send("POST", "/JobSheet.do", "administrator", "addButton", "Save", "jobSheetName", "JS550 Visit", "desc", "<p>Visit</p>");
		Object id = WebAppHarness.value("SELECT JOBSHEETID FROM JobSheet WHERE JOBSHEET_NAME = 'JS550 Visit'");
		assertEquals("<p>Visit</p>", WebAppHarness.value("SELECT CAST(JOBSHEETDESCRIPTION AS VARCHAR) FROM JobSheet WHERE JOBSHEETID = ?", id));
		WebAppHarness.Reply edit = WebAppHarness.send("GET", "/JobSheet.do?action=editJobSheet&id=" + id, "administrator");
		assertTrue(edit.body.contains("value=\"JS550 Visit\""), edit.body);
		WebAppHarness.send("POST", "/JobSheet.do", "administrator", "addButton", "Save", "jobSheetId", id.toString(),
				"jobSheetName", "JS550 Visit", "desc", "<p>On site</p>");
		assertEquals("<p>On site</p>", WebAppHarness.value("SELECT CAST(JOBSHEETDESCRIPTION AS VARCHAR) FROM JobSheet WHERE JOBSHEETID = ?", id));
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM JobSheet WHERE JOBSHEET_NAME = 'JS550 Visit'"));
		WebAppHarness.Reply list = WebAppHarness.send("GET", "/JobSheet.do?action=showJobSheetList", "administrator");
		assertTrue(list.body.contains("JS550 Visit"), list.body);
	}

	@Test
	void aNameTakenByAnotherSheetIsRefused() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/JobSheet.do", "administrator", "addButton", "Save", "jobSheetName", " JS570 ", "desc", "x");
		assertTrue(reply.body.contains("A job sheet with this name already exists."), reply.body);
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM JobSheet WHERE JOBSHEET_NAME LIKE '%JS570%'"));
	}

	@Test
	void disableAndEnableNeedPost() throws Exception {
		assertEquals(403, WebAppHarness.send("GET", "/JobSheet.do?action=disableJobSheet&id=571", "administrator").status);
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISENABLED FROM JobSheet WHERE JOBSHEETID = 571"));
		WebAppHarness.Reply disable = WebAppHarness.send("POST", "/JobSheet.do", "administrator", "action", "disableJobSheet", "id", "571");
		assertTrue(disable.body.contains("Job sheet disabled successfully."), disable.body);
		assertEquals(Boolean.FALSE, WebAppHarness.value("SELECT ISENABLED FROM JobSheet WHERE JOBSHEETID = 571"));
		WebAppHarness.send("POST", "/JobSheet.do", "administrator", "action", "enableJobSheet", "id", "571");
		assertEquals(Boolean.TRUE, WebAppHarness.value("SELECT ISENABLED FROM JobSheet WHERE JOBSHEETID = 571"));
	}

	@Test
	void onlyOneSheetStaysDefault() throws Exception {
		WebAppHarness.send("POST", "/JobSheet.do", "administrator", "action", "setDefaultJobSheet", "id", "572");
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/JobSheet.do", "administrator", "action", "setDefaultJobSheet", "id", "570");
		assertTrue(reply.body.contains("Job sheet JS570 is now the default."), reply.body);
		assertEquals(570L, WebAppHarness.value("SELECT JOBSHEETID FROM JobSheet WHERE ISDEFAULT"));
		assertEquals(1L, WebAppHarness.value("SELECT COUNT(*) FROM JobSheet WHERE ISDEFAULT"));
	}

	@Test
	void deleteRemovesTheSheet() throws Exception {
		assertEquals(403, WebAppHarness.send("GET", "/JobSheet.do?action=deleteJobSheet&id=573", "administrator").status);
		WebAppHarness.Reply reply = WebAppHarness.send("POST", "/JobSheet.do", "administrator", "action", "deleteJobSheet", "id", "573");
		assertTrue(reply.body.contains("Job sheet deleted successfully."), reply.body);
		assertNull(WebAppHarness.value("SELECT JOBSHEETID FROM JobSheet WHERE JOBSHEETID = 573"));
	}
}
