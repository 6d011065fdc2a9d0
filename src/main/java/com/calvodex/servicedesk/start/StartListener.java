/*
 * contextInitialized builds an H2 connection pool and hands it to RelationalAPI. It runs the
 * schema and seed scripts only on an empty database, then starts one scheduler thread for the two
 * recurring tasks. contextDestroyed stops that thread before disposing of the pool. Both task
 * runners catch and log their own failures, because an exception escaping a scheduleAtFixedRate
 * task would suppress all of its later runs.
 */
package com.calvodex.servicedesk.start;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mspdesk.task.AccountContractNotificationTask;
import com.adventnet.mspdesk.task.IncomingMailTask;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Starts the program: opens the database named by the system property sdp.db.url, creates the schema and
 * the seed data when the tables are missing, reads the report columns hidden from some roles, and runs
 * the contract notification task once a day and the incoming mail fetch every few minutes.
 */
public class StartListener implements ServletContextListener {

	private static final Logger LOGGER = Logger.getLogger(StartListener.class.getName());
	/**
	 * Created in contextInitialized and disposed of in contextDestroyed; every RelationalAPI
	 * connection is drawn from it.
	 */
	private JdbcConnectionPool pool;
	/** Minutes between two fetches of the incoming mail server. */
	private static final long MAIL_FETCH_MINUTES = 5;

	private ScheduledExecutorService scheduler;

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// Without the property, an H2 file database under ./data in the working directory is used.
		// AUTO_SERVER lets a second process open the same file.
		String url = System.getProperty("sdp.db.url", "jdbc:h2:file:./data/sdp;AUTO_SERVER=TRUE");
		pool = JdbcConnectionPool.create(url, "sa", "");
		pool.setMaxConnections(50);
		RelationalAPI.getInstance().setDataSource(pool);
		try (Connection connection = pool.getConnection()) {
			// The scripts run only when the PUBLIC schema has no tables at all, so a restart never
			// reseeds; a database with even one table is left unchanged.
			if (!hasTables(connection)) {
				runScript(connection, "/sql/schema.sql");
				runScript(connection, "/sql/seed.sql");
			}
		} catch (SQLException | IOException e) {
			throw new IllegalStateException("The database " + url + " could not be prepared", e);
		}
		RelationalAPI.getInstance().clearMetaDataCache();
		// A failure here is only logged, so the program still starts without the restricted report
		// columns.
		try {
			CustomReportUtil.getInstance().populateRestrictedReportCols();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The report columns hidden from some roles could not be read", e);
		}
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// Milliseconds until the next local midnight. For example, a start at 22:30 puts the first
		// run 5,400,000 ms away, with later runs every 24 hours after that.
		long firstRun = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).toMillis();
		scheduler.scheduleAtFixedRate(StartListener::runContractTask, firstRun, TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
		scheduler.scheduleAtFixedRate(StartListener::runMailFetch, MAIL_FETCH_MINUTES, MAIL_FETCH_MINUTES, TimeUnit.MINUTES);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		scheduler.shutdownNow();
		pool.dispose();
	}

	private static boolean hasTables(Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
			rs.next();
			return rs.getInt(1) > 0;
		}
	}

	/** Runs a script of statements that each end with ';' at the end of a line. */
	private static void runScript(Connection connection, String resource) throws SQLException, IOException {
		String script;
		try (InputStream in = StartListener.class.getResourceAsStream(resource)) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement statement = connection.createStatement()) {
			// Splits on a semicolon followed by optional whitespace and then a line break or the
			// end of the script, so a semicolon inside a line stays part of its statement.
			for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
				// A chunk of only blank and -- comment lines is skipped; a real statement is sent
				// with its comment lines still in it.
				if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
					statement.execute(sql);
				}
			}
		}
	}

	/** The mail fetch into requests, every MAIL_FETCH_MINUTES. */
	static void runMailFetch() {
		try {
			new IncomingMailTask().executeTask(null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The mail fetch failed", e);
		}
	}

	/** The daily contract run: switches due contracts, sends expiry mails and runs the bills of all contracts. */
	static void runContractTask() {
		try {
			new AccountContractNotificationTask().executeTask(null, null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The contract notification task failed", e);
		}
	}
}
