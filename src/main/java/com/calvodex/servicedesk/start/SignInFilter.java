/*
 * Every request goes through doFilter. It resolves a user id from the Authorization header through
 * loginName and findUser, else from the session, and answers 401 when neither gives one. Before
 * the chain runs, the user, helpdesk and account are put in thread-bound holders, and a finally
 * block clears them. A pooled worker thread therefore carries nothing into its next request, even
 * after an exception. selectedAccount keeps the chosen account in the session, so it persists
 * until another persistentAccountId arrives.
 */
package com.calvodex.servicedesk.start;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the sign-in service. It takes the login name from HTTP basic auth and CHECKS NO PASSWORD:
 * a known login name is enough. The session stays signed in as that user, so a request that carries
 * the session cookie alone (the job sheet page the PDF export fetches) is that user's. It sets the
 * current user and the default helpdesk on MDHThreadLocal, the chosen account on AccountThreadLocal, and the request details on MSPThreadLocal through
 * AccountUtil.setDetailsInThreadLocal (the chosen account, "0" for none; a new session gets
 * persistentAccountId "0"), and clears them (and MSPCustomThreadLocal and the report's APIReportConfig) after.
 */
public class SignInFilter implements Filter {

	/**
	 * Session attribute holding the Long user id of the last recognised header sign-in; doFilter
	 * casts it back to Long.
	 */
	private static final String SIGNED_IN_USER = "signedInUserId";

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		Long userId = findUser(loginName(request.getHeader("Authorization")));
		HttpSession session = request.getSession(false);
		// A recognised header always wins: it creates the session if needed and replaces any user
		// stored there before.
		if (userId != null) {
			request.getSession().setAttribute(SIGNED_IN_USER, userId);
		} else if (session != null && request.getHeader("Authorization") == null) {
			// The session user is used only when no Authorization header was sent at all. A header
			// naming an unknown user ends in 401 even when the session is signed in.
			userId = (Long) session.getAttribute(SIGNED_IN_USER);
		}
		if (userId == null) {
			// WWW-Authenticate makes a browser show its basic-auth prompt, and returning here
			// keeps the chain from running.
			response.setHeader("WWW-Authenticate", "Basic realm=\"ServiceDesk\"");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().println("Sign in with a known login name.");
			return;
		}
		try {
			MDHThreadLocal.setUserId(userId);
			MDHThreadLocal.setHelpdeskId(MSPMDHSettings.getInstance().getDefaultHelpdeskId());
			// The account holder is reset before AccountUtil runs and then copied from
			// MSPThreadLocal. AccountThreadLocal thus holds exactly the account the request
			// details were built with.
			AccountThreadLocal.setAccountId(null);
			AccountUtil.getInstance().setDetailsInThreadLocal(request, selectedAccount(request), AccountUtil.class.getName(), null, userId);
			AccountThreadLocal.setAccountId(MSPThreadLocal.getAccountId());
			chain.doFilter(request, response);
		} catch (ServletException | IOException | RuntimeException e) {
			// Rethrown as is, so only checked exceptions from the setup calls get wrapped in a
			// ServletException below.
			throw e;
		} catch (Exception e) {
			throw new ServletException("The request details could not be set", e);
		} finally {
			// Runs whether the chain succeeds or throws, so no user, account or report setting
			// stays on this thread for its next request.
			MDHThreadLocal.clear();
			AccountThreadLocal.setAccountId(null);
			MSPThreadLocal.set(null);
			MSPCustomThreadLocal.clear();
			APIReportConfig.getInstance().clear();
		}
	}

	/**
	 * The account chosen for this request: the persistentAccountId parameter, which becomes the session's
	 * chosen account as the account switcher leaves it, else (none or blank, as a form field left empty
	 * sends) the session's. A new session starts with "0" (no account chosen), as signing in leaves it.
	 */
	private static String selectedAccount(HttpServletRequest request) {
		// getSession() creates a session when none exists, so even a first request gets the "0"
		// default.
		HttpSession session = request.getSession();
		if (session.getAttribute("persistentAccountId") == null) {
			session.setAttribute("persistentAccountId", "0");
		}
		String accountId = request.getParameter("persistentAccountId");
		// A blank value such as "  " leaves the stored account alone. For example,
		// ?persistentAccountId=42 stores "42", and later requests without the parameter keep
		// returning "42".
		if (accountId != null && !accountId.trim().isEmpty()) {
			session.setAttribute("persistentAccountId", accountId);
		}
		return session.getAttribute("persistentAccountId").toString();
	}

	private static String loginName(String authorization) {
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String decoded;
		try {
			// Malformed Base64 gives null instead of an exception, so the request is treated as if
			// no name was sent.
			decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = decoded.indexOf(':');
		// Only the text before the first colon is kept: "tech1:pw" gives "tech1", and text without
		// a colon is taken whole.
		return colon < 0 ? decoded : decoded.substring(0, colon);
	}

	private static Long findUser(String loginName) throws ServletException {
		if (loginName == null || loginName.isEmpty()) {
			return null;
		}
		// The connection is returned through RelationalAPI in finally instead of by
		// try-with-resources, so it goes back through that API on every path.
		Connection connection = RelationalAPI.getInstance().getConnection();
		try (PreparedStatement statement = connection.prepareStatement("SELECT USER_ID FROM AaaLogin WHERE NAME = ?")) {
			statement.setString(1, loginName);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		} catch (SQLException e) {
			throw new ServletException("The user table could not be read", e);
		} finally {
			RelationalAPI.getInstance().closeConnection(connection);
		}
	}
}
