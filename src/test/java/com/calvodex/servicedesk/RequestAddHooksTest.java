package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What a request add over the API does besides the record: the requester by name, the SLA, the new-request mail. */
class RequestAddHooksTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
	}

	private static JSONObject request(String input) throws Exception {
		JSONObject reply = RequestPageTest.api("POST", "/api/v3/requests", "{\"request\": " + input + "}");
		assertEquals(2000, reply.getJSONObject("response_status").getInt("status_code"), reply.toString());
		return reply.getJSONObject("request");
	}

	@Test
	void aNewRequesterNameUnderAnAccountMakesThatRequesterInTheAccount() throws Exception {
		long[] north = RequestPageTest.accountWithSite("I10 Name North");
		long[] south = RequestPageTest.accountWithSite("I10 Name South");
		long nina = request("{\"subject\": \"I10 Name printer\", \"account\": {\"id\": " + north[0] + "}, \"requester\": {\"name\": \"I10 Nina\"}}")
				.getJSONObject("requester").getLong("id");
		String details = WebAppHarness.send("GET", "/MSPRequesterDef.do?mode=showDetails&id=" + nina, "administrator").body;
		assertTrue(details.contains("name=\"accountName\" value=\"I10 Name North\""), details);
		// the name is found again in that account, by its site too; another account gets its own requester
		assertEquals(nina, request("{\"subject\": \"I10 Name again\", \"site\": {\"id\": " + north[1] + "}, \"requester\": {\"name\": \"I10 Nina\"}}")
				.getJSONObject("requester").getLong("id"));
		long southNina = request("{\"subject\": \"I10 Name south\", \"account\": {\"id\": " + south[0] + "}, \"requester\": {\"name\": \"I10 Nina\"}}")
				.getJSONObject("requester").getLong("id");
		assertNotEquals(nina, southNina);
		assertTrue(WebAppHarness.send("GET", "/MSPRequesterDef.do?mode=showDetails&id=" + southNina, "administrator").body
				.contains("name=\"accountName\" value=\"I10 Name South\""));
	}
}
