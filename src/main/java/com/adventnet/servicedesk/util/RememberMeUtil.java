/*
 * Finds a user's login account by joining AaaLogin to AaaAccount, then deletes every AaaAccSession
 * row of that account in one criteria delete. removeAllActiveSessions depends on getAccountID and
 * stops quietly when that method finds no account. The class holds no state besides its logger,
 * and instances are made with new.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The remembered sign-ins of a user. A login account (AaaAccount, reached from the user through
 * AaaLogin) has one AaaAccSession row per sign-in that is kept across browser sessions.
 */
public class RememberMeUtil {

	private static final Logger LOGGER = Logger.getLogger(RememberMeUtil.class.getName());

	/** Ends every remembered sign-in of the user: the AaaAccSession rows of his login account. */
	public void removeAllActiveSessions(Long userId) throws Exception {
		Long accountId = getAccountID(userId);
		// A user with no login account has no sessions, so no delete is run.
		if (accountId == null) {
			return;
		}
		// The delete works by criteria alone: the table comes from the criteria's column, every
		// matching row goes at once, and zero rows is not an error.
		int count = DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		// Logged at FINE, so the count shows only when detailed logging is on.
		LOGGER.log(Level.FINE, "Removed {0} sessions of user {1}", new Object[] { count, userId });
	}

	/** The login account (AaaAccount.ACCOUNT_ID) of the user; null when the user cannot sign in. */
	public Long getAccountID(Long userId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
		// Inner join: a login with no AaaAccount row gives no row, and so a null id.
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject loginDO = DataAccessUtil.getInstance().get(sq);
		// getFirstValue takes the first AaaAccount row, so a user with several accounts gets
		// whichever row comes first.
		return (Long) loginDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
	}
}
