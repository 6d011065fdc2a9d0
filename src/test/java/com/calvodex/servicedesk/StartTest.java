/*
 * Checks how the running application answers requests that reach no real page: an unknown login, a
 * .do path mapped to no action, and the API root with no entity. The last two must give an error
 * reply without a Java exception in the body.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
	}

	@Test
	void unknownLoginIsRefused() throws Exception {
		// An unknown login gets 401 even on a path with no action.
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/Nothing.do", "nobody");
		assertEquals(401, reply.status);
	}

	@Test
	void unmappedActionGetsPlainError() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/Nothing.do", "administrator");
		assertEquals(404, reply.status);
		// The mapped-action error names the path asked for.
		assertTrue(reply.body.contains("No action is mapped to /Nothing.do"));
		assertFalse(reply.body.contains("Exception"));
	}

	@Test
	void apiWithoutEntityGetsErrorReply() throws Exception {
		WebAppHarness.Reply reply = WebAppHarness.send("GET", "/api/v3/", "administrator");
		// Any status from 400 up is accepted; what matters is that the body carries
		// response_status.
		assertTrue(reply.status >= 400, "status " + reply.status);
		assertTrue(reply.body.contains("response_status"), reply.body);
		assertFalse(reply.body.contains("Exception"));
	}
}
