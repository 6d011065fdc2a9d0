package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The page header, the mail server settings, mail to requests and recent items. */
class HeaderMailTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppHarness.start();
	}

	@Test
	void headerNamesTheLogoChosenOnTheOrganisationPageAndTheTemplatesMenu() throws Exception {
		WebAppHarness.Reply saved = WebAppHarness.send("POST", "/MSPOrgDef.do", "administrator",
				"organizationName", "Service Provider", "headCheck", "UserDefined", "updateButton", "Update");
		assertTrue(saved.body.contains("&quot;logo_url&quot;:&quot;/custom/customimages/Custom_HeadLogo.gif&quot;"), saved.body);
		assertTrue(saved.body.contains("&quot;name&quot;:&quot;Default Request&quot;"), saved.body);
		assertTrue(saved.body.contains("&quot;is_msp&quot;:true"), saved.body);
	}
}
