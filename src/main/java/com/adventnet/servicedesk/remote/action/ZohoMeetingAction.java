/*
 * Starts a remote-support session for a support request through a hosted remote-assist web service
 * and sends the outcome back as a small JSON text response. The single execute method first checks
 * the license, workstation access and work-order access, and with no target email simply forwards
 * to the page view. Otherwise it reads the saved OAuth settings, refreshes the access token
 * through the accounts server when it has expired, and then posts a session request to the assist
 * server. The session id, or the error, is written to the work order's history and to the
 * workstation's remote-session summary.
 */
package com.adventnet.servicedesk.remote.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Action whose only entry point is execute; every JSON branch writes its own response and returns
 * null, so the forward mapping is used only for the auth error and the page view.
 */
public class ZohoMeetingAction {

    /**
     * Region key to the base URLs of that region's assist and accounts servers; filled once in the
     * static block and only read afterwards.
     */
    private static HashMap<String, HashMap<String, String>> domain = null;

    static {
        // Each region map holds exactly two keys, assistdomain and accountsdomain, which execute
        // reads after picking a region by the stored domain value.
        HashMap<String, String> commap = new HashMap<String, String>();
        commap.put("assistdomain", "https://assist.zoho.com");
        commap.put("accountsdomain", "https://accounts.zoho.com");
        HashMap<String, String> eumap = new HashMap<String, String>();
        eumap.put("assistdomain", "https://assist.zoho.eu");
        eumap.put("accountsdomain", "https://accounts.zoho.eu");
        HashMap<String, String> cnmap = new HashMap<String, String>();
        cnmap.put("assistdomain", "https://assist.zoho.cn");
        cnmap.put("accountsdomain", "https://accounts.zoho.cn");
        HashMap<String, String> inmap = new HashMap<String, String>();
        inmap.put("assistdomain", "https://assist.zoho.in");
        inmap.put("accountsdomain", "https://accounts.zoho.in");
        HashMap<String, String> aumap = new HashMap<String, String>();
        aumap.put("assistdomain", "https://assist.zoho.au");
        aumap.put("accountsdomain", "https://accounts.zoho.au");
        domain = new HashMap<String, HashMap<String, String>>();
        domain.put("com", commap);
        domain.put("eu", eumap);
        domain.put("cn", cnmap);
        domain.put("in", inmap);
        domain.put("au", aumap);
    }
    private static Logger logger = Logger.getLogger(ZohoMeetingAction.class.getName());

    /**
     * Returns a forward for the auth error or the page view, and null whenever it has already
     * written the JSON body itself.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside ZohoMeetingAction");
        // The license check runs before any parameter is read, so an unlicensed user never reaches
        // the workstation or work-order lookups.
        if (!ServiceDeskUtil.getInstance().isZohoAssistEnabled()) {//Check whether this action has license.
            logger.log(Level.WARNING, "User does not have license to use Zoho Assist feature");
            return mapping.findForward("AuthError");
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String wsIdStr = request.getParameter("wsId");
        // The workstation check applies only when wsId is sent; a value that is not a number
        // throws here, before the try block, so it leaves execute instead of producing a JSON
        // failure.
        if (wsIdStr != null && !AssetUtil.getInstance().isUserAllowed(userId, new Long(wsIdStr))) {//Check whether workstation is accessible.
            logger.log(Level.WARNING, "User does not have permission to access workstation");
            return mapping.findForward("AuthError");
        }
        String woIDStr = request.getParameter("woID");
        Long woID = null;
        // A missing woID leaves woID null, which later turns off every work-order history write.
        if (woIDStr != null) {
            woID = Long.parseLong(woIDStr);
            if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woID)) {//Check whether workorder is accessible.
                logger.log(Level.WARNING, "User does not have permission to access workorder");
                return mapping.findForward("AuthError");
            }
        }
        // Sets the tab title from the localized admin header key before choosing between the page
        // and the JSON reply.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        logger.log(Level.FINE, "customer_email=" + request.getParameter("targetEmail"));
        SDResourceBundle bnd = new SDResourceBundle(request);
        // Without targetEmail the request is for the page itself, so it forwards to the
        // zohomeeting view and no session is created.
        if (request.getParameter("targetEmail") == null) {
            return mapping.findForward("zohomeeting");
        }
        // From here on every outcome is one JSON object with status and message, sent as UTF-8
        // plain text through the same writer.
        JSONObject respValue = new JSONObject();
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        try {
            Row access_token_row = null;
            String access_token_param_value = null;
            Row refresh_token_row = null;
            String refresh_token_param_value = null;
            Row client_id_row = null;
            String client_id_param_value = null;
            Row client_secret_row = null;
            String client_secret_param_value = null;
            // Loads every ZohoAssist row once; each setting is then picked out of this object by
            // its PARAMETER name rather than by a new query.
            DataObject dObject = DataAccessUtil.getInstance().get("ZohoAssist", (Criteria) null);
            // For the token and client settings, PARAMVALUE holds no secret itself but the numeric
            // PASSWORDID of a PasswordInfo row whose DOMAINPASSWORD column holds the actual value.
            access_token_row = dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist", "PARAMETER"), "access_token", QueryConstants.LIKE));
            access_token_param_value = (String) access_token_row.get("PARAMVALUE");
            refresh_token_row = dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist", "PARAMETER"), "refresh_token", QueryConstants.LIKE));
            refresh_token_param_value = (String) refresh_token_row.get("PARAMVALUE");
            client_id_row = dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist", "PARAMETER"), "client_id", QueryConstants.LIKE));
            client_id_param_value = (String) client_id_row.get("PARAMVALUE");
            client_secret_row = dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist", "PARAMETER"), "client_secret", QueryConstants.LIKE));
            client_secret_param_value = (String) client_secret_row.get("PARAMVALUE");
            // All PasswordInfo rows are loaded so that the four ids can be looked up in memory and
            // the refreshed token can be saved back through this same object.
            DataObject oldPwdDObject = DataAccessUtil.getInstance().get("PasswordInfo", (Criteria) null);
            Row pwd_client_id_row = null;
            Row pwd_client_secret_row = null;
            Row pwd_access_token_row = null;
            Row pwd_refresh_token_row = null;
            // An empty or null id leaves the matching row null; a value that is not numeric throws
            // and ends in the outer generic failure.
            if (access_token_param_value != null && !access_token_param_value.isEmpty()) {
                pwd_access_token_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), (Object) Long.parseLong(access_token_param_value), QueryConstants.EQUAL));
            }
            if (refresh_token_param_value != null && !refresh_token_param_value.isEmpty()) {
                pwd_refresh_token_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), (Object) Long.parseLong(refresh_token_param_value), QueryConstants.EQUAL));
            }
            if (client_id_param_value != null && !client_id_param_value.isEmpty()) {
                pwd_client_id_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), (Object) Long.parseLong(client_id_param_value), QueryConstants.EQUAL));
            }
            if (client_secret_param_value != null && !client_secret_param_value.isEmpty()) {
                pwd_client_secret_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), (Object) Long.parseLong(client_secret_param_value), QueryConstants.EQUAL));
            }
            Row expires_at_row = dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist", "PARAMETER"), "expires_at", QueryConstants.LIKE));
            // expires_at is stored as text holding epoch milliseconds and is compared with
            // System.currentTimeMillis below.
            Long expires_at = Long.valueOf((String) expires_at_row.get("PARAMVALUE"));
            Row domain_row = dObject.getRow("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist", "PARAMETER"), "domain", QueryConstants.LIKE));
            String domainName = (String) domain_row.get("PARAMVALUE");
            String accountsDomainUrl = domain.get(domainName).get("accountsdomain");
            String assistDomainUrl = domain.get(domainName).get("assistdomain");
            // An empty saved access token means the integration was never set up, so it reports
            // failure before any network call.
            if (pwd_access_token_row.get("DOMAINPASSWORD") == null || pwd_access_token_row.get("DOMAINPASSWORD").equals("")) {

                respValue.put("status", "failure");
                // Admins are told to configure remote assistance; other users are told to contact
                // an admin.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    respValue.put("message", bnd.getString("sdp.msp.remote.error.configureremoteassistance"));
                } else {
                    respValue.put("message", bnd.getString("sdp.msp.remote.error.notconfiguredcontactadmin"));
                }
                out.print(respValue);
                out.close();
                return null;
            }
            // The token is refreshed only once it is past its expiry time; an unexpired token is
            // used as stored.
            if (System.currentTimeMillis() > expires_at) {
                try {
                    // Standard OAuth refresh-token grant sent as a form-encoded POST, using the
                    // saved refresh token, client id and client secret.
                    String PostUrl = accountsDomainUrl + "/oauth/v2/token";
                    HttpPost post = new HttpPost(PostUrl);
                    List<BasicNameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("refresh_token", (String) pwd_refresh_token_row.get("DOMAINPASSWORD")));
                    params.add(new BasicNameValuePair("client_id", (String) pwd_client_id_row.get("DOMAINPASSWORD")));
                    params.add(new BasicNameValuePair("client_secret", (String) pwd_client_secret_row.get("DOMAINPASSWORD")));
                    params.add(new BasicNameValuePair("grant_type", "refresh_token"));
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
                    post.setEntity(entity);
                    CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                    HttpResponse httpResponse = httpClient.execute(post);
                    String resp = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject responseJSON = new JSONObject(resp);
                    // The token server reports failure inside the JSON body, so the error text is
                    // appended to the localized message and sent back unchanged.
                    if (responseJSON.has("error")) {
                        String error = responseJSON.getString("error");
                        respValue.put("status", "failure");
                        respValue.put("message", bnd.getString("sdp.msp.remote.error.RefreshingToken") + error);
                        out.print(respValue);
                        out.close();
                        return null;
                    }
                    String access_token = responseJSON.getString("access_token");
                    // expires_in is in seconds; for example 3600 gives 3,600,000 ms added to the
                    // current time, and the result is the new expires_at.
                    expires_at = (new Long(responseJSON.getInt("expires_in"))) * 1000 + System.currentTimeMillis();
                    // Setting the new token on the row matters twice: it is persisted, and the
                    // session request below reads its Authorization header from this same row.
                    pwd_access_token_row.set("DOMAINPASSWORD", access_token);
                    expires_at_row.set("PARAMVALUE", expires_at);
                    // Rows are marked updated in their data objects before the two objects are
                    // written, so the new token and its expiry are saved together.
                    oldPwdDObject.updateRow(pwd_access_token_row);
                    dObject.updateRow(expires_at_row);
                    ResourcesUtil.getInstance().update(oldPwdDObject);
                    ResourcesUtil.getInstance().update(dObject);
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                    respValue.put("status", "failure");
                    respValue.put("message", bnd.getString("sdp.msp.remote.exception.RefreshingToken"));
                    out.print(respValue);
                    out.close();
                    return null;
                }
            }
            try {
                String src_param = null;
                // The src value marks the edition; when neither license matches, src_param stays
                // null and string concatenation sends the literal text "null".
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    src_param = "mesdpmsp";
                } else if (ServiceDeskUtil.getInstance().isSCPLicense()) {
                    src_param = "ME_SCP";
                }
                // The customer email is URL-encoded because it is placed in the query string, not
                // in a form body.
                String PostUrl = assistDomainUrl + "/api/v1/integrations/stateless_session?customer_email=" + URLEncoder.encode(request.getParameter("targetEmail"), "UTF-8") + "&src=" + src_param;
                HttpPost post = new HttpPost(PostUrl);
                // Uses the token in the row, which is either the stored one or the one just
                // refreshed above.
                post.addHeader("Authorization", "Zoho-oauthtoken " + (String) pwd_access_token_row.get("DOMAINPASSWORD"));
                CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                HttpResponse httpResponse = httpClient.execute(post);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                String error = "";
                boolean isSuccess = false;
                String userComment = "-";
                JSONObject responseJSON = new JSONObject(resp);
                // The service's own error text is not passed on; the user sees a fixed localized
                // message and the work order records the same text.
                if (responseJSON.has("error")) {
                    error = bnd.getString("sdp.msp.remote.error.CreatingSession");
                    if (woID != null) {
                        // addWOHistory returns a data object whose new WorkOrderHistory row
                        // supplies the HISTORYID that the detail entries attach to.
                        Long historyID = (Long) WorkOrderUtil.getInstance().addWOHistory(ServiceDeskUtil.getInstance().getUserId(), woID, "ZOHO_MEETING").getRow("WorkOrderHistory").get("HISTORYID");
                        WorkOrderUtil.getInstance().addWOHistoryDiff(historyID, "ZOHO_MEETING_ERROR", error);
                    }
                    respValue.put("status", "failure");
                    respValue.put("message", error);
                    out.print(respValue);
                    out.close();
                } else {
                    // On success the session details sit under representation; technician_url is
                    // what the caller opens, and session_id is recorded.
                    JSONObject representation = responseJSON.getJSONObject("representation");
                    String techURL = representation.getString("technician_url");
                    if (woID != null) {
                        Long historyID = (Long) WorkOrderUtil.getInstance().addWOHistory(ServiceDeskUtil.getInstance().getUserId(), woID, "ZOHO_MEETING").getRow("WorkOrderHistory").get("HISTORYID");
                        // On success the history gets two detail entries, the session id and the
                        // customer email, while a failed request records only the error.
                        WorkOrderUtil.getInstance().addWOHistoryDiff(historyID, "ZOHO_MEETING_ID", String.valueOf(representation.getLong("session_id")));
                        WorkOrderUtil.getInstance().addWOHistoryDiff(historyID, "E-Mail", request.getParameter("targetEmail"));
                    }
                    respValue.put("status", "success");
                    respValue.put("message", techURL);
                    isSuccess = true;
                    String newline = System.lineSeparator();
                    userComment = "Meeting ID: " + representation.getLong("session_id") + newline
                            + "E-Mail: " + request.getParameter("targetEmail");
                    out.print(respValue);
                    out.close();
                }
                // The remote-session summary is written only when a workstation was given, and it
                // is written after the response is already closed, so its failures are only
                // logged.
                if (wsIdStr != null) {
                    String clientIP = request.getRemoteAddr();
                    Long startTime = System.currentTimeMillis();
                    Long rdsId = WebRemoteUtil.getInstance().getRDSId("Zoho Assist");
                    Properties rdsSummaryProps = new Properties();
                    rdsSummaryProps.put("userId", userId.toString());
                    rdsSummaryProps.put("rdsId", rdsId.toString());
                    rdsSummaryProps.put("STARTTIME", String.valueOf(startTime));
                    rdsSummaryProps.put("wsIdStr", wsIdStr);
                    // error is empty on success and holds the localized creation message on
                    // failure, matching the isSuccess flag passed below.
                    rdsSummaryProps.put("errorStr", error);
                    rdsSummaryProps.put("clientIP", clientIP);
                    rdsSummaryProps.put("userComment", userComment);
                    ScanUtil.getInstance().addRDSSummary(rdsSummaryProps, isSuccess);
                }
                return null;
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
                respValue.put("status", "failure");
                respValue.put("message", bnd.getString("sdp.msp.remote.exception.CreatingSession"));
                out.print(respValue);
                out.close();
                return null;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            respValue.put("status", "failure");
            respValue.put("message", bnd.getString("sdp.msp.remote.exception.Exception"));
            out.print(respValue);
            out.close();
            return null;
        }
    }
}
