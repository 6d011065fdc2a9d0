/*
 * Reads grouped tables and message bundles through one shared instance. getForPersonality turns a
 * known personality name into one left-joined SelectQuery over its member tables, and any other
 * name into a plain single-table read. The bundle methods all end in the Locale overload, which
 * falls back to the server's default locale when none is given. SDResourceBundle and
 * ServiceDeskUtil reach this class through getInstance.
 */
package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.internal.ThreadTransaction;

/**
 * Data access (as DataAccessUtil) with the thread's user transaction, plus the message bundle
 * (ServiceDeskResources.properties) and the locale of a user.
 */
public class ResourcesUtil extends DataAccessUtil {

	/** Base name of the message bundle on the class path. */
	private static final String BUNDLE_NAME = "ServiceDeskResources";

	/**
	 * A personality is a table with the tables that hang off it, read together: name -> rows of
	 * {base table, table, base column, column}. The first base table is the one the criteria names.
	 */
	private static final String[][][] PERSONALITIES = {
		{ { "SDUser" },
			{ "AaaUser", "SDUser", "USER_ID", "USERID" },
			{ "AaaUser", "AaaLogin", "USER_ID", "USER_ID" },
			{ "AaaUser", "AaaUserContactInfo", "USER_ID", "USER_ID" } }
	};

	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	private ResourcesUtil() {
	}

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads a personality: its base table's rows that match the criteria, with the rows of its
	 * other tables (left joined, so a missing one leaves that table out). "SDUser" is the user:
	 * AaaUser, SDUser, AaaLogin and AaaUserContactInfo. Any other name reads that table alone.
	 */
	public DataObject getForPersonality(String personality, Criteria criteria) throws Exception {
		// The loop has no break, so if two entries shared a name the last one would win.
		String[][] members = null;
		for (String[][] p : PERSONALITIES) {
			if (p[0][0].equals(personality)) {
				members = p;
			}
		}
		// An unknown name is treated as a table name, so the criteria must then name that table's
		// columns.
		if (members == null) {
			return DataAccess.get(personality, criteria);
		}
		// The base table is "AaaUser", the first base table of the rows. The criteria passed in
		// must therefore use AaaUser columns, for example AaaUser.USER_ID.
		String base = members[1][0];
		SelectQuery query = new SelectQueryImpl(Table.getTable(base));
		query.addSelectColumn(Column.getColumn(base, "*"));
		for (int i = 1; i < members.length; i++) {
			String table = members[i][1];
			// A member table with no table definition gets neither a join nor select columns, so
			// the read still runs without it.
			if (MetaDataUtil.getTableDefinitionByName(table) == null) {
				continue;
			}
			// For example, the row {"AaaUser","SDUser","USER_ID","USERID"} joins AaaUser.USER_ID
			// to SDUser.USERID. LEFT_JOIN keeps the user even without a matching SDUser row.
			query.addJoin(new Join(members[i][0], table, new String[] { members[i][2] }, new String[] { members[i][3] }, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(criteria);
		return DataAccess.get(query);
	}

	/**
	 * The thread's user transaction: begin binds a connection to the thread, every read and write
	 * of the thread then runs in it until commit or rollback. suspend/resume set it aside.
	 */
	public ThreadTransaction getUserTransaction() {
		return ThreadTransaction.getInstance();
	}

	/** The message bundle in the server's default locale. */
	public ResourceBundle getResourceBundle() {
		return getResourceBundle(Locale.getDefault());
	}

	/** The message bundle in the locale the browser asks for. */
	public ResourceBundle getResourceBundle(HttpServletRequest request) {
		return getResourceBundle(request == null ? null : request.getLocale());
	}

	public ResourceBundle getResourceBundle(Locale locale) {
		// The bundle is looked up through this class's loader, so ServiceDeskResources must be on
		// that class path. A null locale reads as the server default.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, ResourcesUtil.class.getClassLoader());
	}

	/**
	 * The locale a user reads messages in. No per-user language is stored, so every user gets
	 * the server's default locale.
	 */
	public Locale getLocale(Long userId) {
		return Locale.getDefault();
	}
}
