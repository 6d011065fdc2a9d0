/*
 * Brings the web app up once in an embedded Jetty on a free loopback port, then gives tests two
 * ways in: HTTP requests that return status, body and redirect target, and direct SQL on the
 * database the app itself uses. start must run first, because url and request build addresses from
 * the port it records, and until then that port is 0. The database helpers reach the app's own
 * RelationalAPI and CacheManager instances. This works because the web app loads classes
 * parent-first from the test's class path, so test and app share one copy of each.
 */
package com.calvodex.servicedesk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the real web app (src/main/webapp with its web.xml) once per test run in an embedded Jetty,
 * on an in-memory H2 database, and sends requests to it as a browser or API client would.
 */
public final class WebAppHarness {

	/**
	 * Captures the first table name after the write keyword, without an opening quote: "UPDATE
	 * \"BillCycle\" SET ..." gives BillCycle, and "DELETE FROM a.b" gives only a, since \w stops
	 * at the dot. A statement that starts with anything else, such as SELECT or WITH, does not
	 * match.
	 */
	private static final Pattern WRITTEN_TABLE = Pattern.compile("^\\s*(?:INSERT\\s+INTO|UPDATE|DELETE\\s+FROM|MERGE\\s+INTO)\\s+\"?(\\w+)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Null until start has run; start checks it so the server is built only once per JVM.
	 */
	private static Server server;
	/**
	 * The port the operating system picked, read back after the server started; 0 before that.
	 */
	private static int port;

	private WebAppHarness() {
	}

	/**
	 * Synchronized and returning early on a second call, so any number of test classes can call it
	 * in their setup and share one server.
	 */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		// Set before the server starts, so the web app sees the in-memory H2 database when it
		// comes up; DB_CLOSE_DELAY=-1 keeps that database alive while no connection is open, so
		// data survives between the separate connections of sql and value.
		System.setProperty("sdp.db.url", "jdbc:h2:mem:sdp;DB_CLOSE_DELAY=-1");
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the operating system choose a free port, so runs don't clash over a fixed
		// one.
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the web app use the test class path's classes, so the
		// singletons sql and value call are the app's own.
		context.setParentLoaderPriority(true);
		// A failure while the web app starts then makes server.start throw, so setup fails at once
		// instead of every request getting an unavailable reply.
		context.setThrowUnavailableOnStartupException(true);
		// Adds JSP support, so the app's JSP pages compile and run.
		context.addServletContainerInitializer(new JettyJasperInitializer());
		server.setHandler(context);
		server.start();
		port = connector.getLocalPort();
		// the program's own pages (the job sheet PDF) are fetched from this port
		System.setProperty("sdp.web.port", String.valueOf(port));
	}

	/** The address of the path on the running web app. */
	public static String url(String path) {
		// Before start has run this gives port 0.
		return "http://127.0.0.1:" + port + path;
	}

	/** A reply: its HTTP status, body and redirect target (Location header, or null). */
	public static final class Reply {
		public final int status;
		public final String body;
		public final String location;

		Reply(int status, String body, String location) {
			this.status = status;
			this.body = body;
			this.location = location;
		}
	}

	/** Sends a request signed in as the login name (null: not signed in); a non-null form is posted. */
	public static Reply send(String method, String path, String login, String... form) throws IOException {
		return request(method, path, login, false, form);
	}

	/** As send, with the header a browser page's script sends with its calls (X-Requested-With: XMLHttpRequest). */
	public static Reply sendFromPage(String method, String path, String login, String... form) throws IOException {
		return request(method, path, login, true, form);
	}

	/**
	 * Opens a fresh connection per call, so no cookie or session carries over between calls; the
	 * signed-in user comes only from the header.
	 */
	private static Reply request(String method, String path, String login, boolean fromPage, String... form) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		http.setRequestMethod(method);
		if (fromPage) {
			http.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		}
		// Redirects are kept, not followed, so a test sees the 3xx status and its Location itself.
		http.setInstanceFollowRedirects(false);
		if (login != null) {
			// Basic credentials of the login name with an empty password, e.g. "administrator"
			// becomes the Base64 of "administrator:".
			http.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((login + ":").getBytes(StandardCharsets.UTF_8)));
		}
		// The vararg is never null when left out, only empty, so a call with no form sends no
		// body.
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			// Pairs name, value in turn; an odd last element is dropped, e.g. ("a", "1 2", "b")
			// gives "a=1+2".
			for (int i = 0; i + 1 < form.length; i += 2) {
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
			}
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = http.getResponseCode();
		// For a status of 400 or above the body is on the error stream, as getInputStream would
		// throw there; the error stream may be null when there is no body, which gives "".
		InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new Reply(status, text, http.getHeaderField("Location"));
	}

	/**
	 * Runs a statement with parameters on the program's database, to put test data in place. The statement
	 * bypasses the program's writes, so the cached data of the table it writes is dropped after it, as a
	 * write through the program drops it.
	 */
	public static void sql(String statement, Object... values) throws SQLException {
		// The connection comes from the app's own source and is handed back in the finally block,
		// whatever the statement does.
		Connection connection = RelationalAPI.getInstance().getConnection();
		try (PreparedStatement ps = connection.prepareStatement(statement)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters count from 1, so values[0] fills the first "?".
				ps.setObject(i + 1, values[i]);
			}
			ps.execute();
		} finally {
			RelationalAPI.getInstance().closeConnection(connection);
			// This runs in the finally block, so the cache is dropped even when the statement
			// failed. Only the first table the pattern finds is dropped; e.g. "INSERT INTO
			// ChargesTable ..." drops ChargesTable.
			Matcher table = WRITTEN_TABLE.matcher(statement);
			if (table.find()) {
				CacheManager.getCacheRepository().removeCachedData(List.of(table.group(1)));
			}
		}
	}

	/** The first column of the first row of a query on the program's database, or null. */
	public static Object value(String query, Object... values) throws SQLException {
		Connection connection = RelationalAPI.getInstance().getConnection();
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// A query with no rows and a first column holding SQL NULL both give null here.
				return rs.next() ? rs.getObject(1) : null;
			}
		} finally {
			RelationalAPI.getInstance().closeConnection(connection);
		}
	}
}
