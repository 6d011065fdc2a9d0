/*
 * Handles account screen requests, dispatching on the "mode" parameter once the caller holds the
 * ViewAccounts role. Several modes only forward to named views. Two POST-only modes update
 * solution and topic group assignments for the selected accounts, write "Success" or "Failure" to
 * the response and return no forward. Topic group assignment runs inside one user transaction, and
 * under the SCP license the ids -3, -2 and -1 in the selection switch between replacing, clearing
 * and defaulting the account's topic groups. Any other request fills the request with account CI
 * info and forwards to the account view.
 */
package com.adventnet.servicedesk.account.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.MSPTopicUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccountViewAction {

	private static Logger logger = Logger.getLogger(AccountViewAction.class.getName());

	@SuppressWarnings("rawtypes")
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Inside AccountViewAction ......... ");
		request.setAttribute("tabName",
				ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.account"));
		// The account CI type id and an empty account id are passed to setCIInfoPropsInRequest in
		// the default branch.
		Long ciTypeIdL = AccountUtil.getInstance().getAccountCITypeID();
		String ciTypeId = ciTypeIdL.toString();
		String accountID = "";
		// The role check comes before anything touches the response, so callers without
		// ViewAccounts get the AuthError forward and nothing else.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")) {
			return mapping.findForward("AuthError");
		}
		// The JSON content type, encoding and writer are set up before mode dispatch, so they are
		// in place for forwarding modes too.
		response.setContentType("text/x-json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		String mode = request.getParameter("mode");

		if ((mode != null) && mode.equals("detailsview")) {
			return mapping.findForward("viewaccountdetails");
		}
		if ((mode != null) && mode.equals("assignsolution")) {
			return mapping.findForward("assignsolution");
		}
		if ((mode != null) && mode.equals("newsite")) {
			return mapping.findForward("newsitepopup");
		}
		if ((mode != null) && mode.equals("accountcred")) {
			return mapping.findForward("addcredpopup");
		}
		if ((mode != null) && mode.equals("assignnotif")) {
			return mapping.findForward("assignnotif");
		}
		// On a non-POST request this mode falls through to the default account view. The "accid"
		// values are CI ids, which getAccsforciids maps to account ids.
		if ((mode != null) && mode.equals("assignSolutionsToAccount") && "post".equalsIgnoreCase(request.getMethod())) {
			try {
				String selCiid[] = request.getParameterValues("accid");
				List<Long> selectedaccs = AccountUtil.getInstance().getAccsforciids(selCiid);
				String[] selsols = request.getParameterValues("itemId");
				// If "itemId" is absent, getParameterValues returns null and Arrays.asList throws
				// NullPointerException, which the catch turns into a "Failure" reply.
				List selectedsols = Arrays.asList(selsols);

				// convert string to Long
				List<Long> fselsols = new ArrayList<>(selectedsols.size());
				for (int k = 0; k < selectedsols.size(); k++) {
					// Each item id string is parsed, e.g. "12" becomes 12L; a non-numeric value
					// throws NumberFormatException and the reply is "Failure".
					fselsols.add(new Long(selectedsols.get(k).toString()));
				}
				MSPUserGroupUtil.getInstance().updateSolutionUGS(selectedaccs, fselsols);

				out.println("Success");
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				out.println("Failure");
				out.close();
			}
			// The reply has already been written, so no forward is returned.
			return null;
		} else if ((mode != null) && mode.equals("assignTopicGroupsToAccount") && "post".equalsIgnoreCase(request.getMethod())) {
			try {
				// The transaction starts before any delete, so deletes, inserts and the solution
				// update commit together or are rolled back together in the catch.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				List<Long> solids = new ArrayList<Long>();
				String seltgs[] = request.getParameterValues("itemId");
				List selectedtgs = Arrays.asList(seltgs);
				String selCiid[] = request.getParameterValues("accid");
				List selectedaccs = AccountUtil.getInstance().getAccsforciids(selCiid);
				// Boolean.valueOf yields true only for "true" in any case; a missing parameter
				// gives false.
				Boolean fromAccTab = Boolean.valueOf(request.getParameter("fromAccTab"));
				// Without the SCP license no id is treated as special and every selected id is
				// parsed as a real topic group id.
				if (ServiceDeskUtil.getInstance().isSCPLicense()) {
					// -3 means the real selection is in "tgIds". From the account tab, the first
					// account's existing groups that are no longer selected are unmapped and their
					// solutions removed from the account's super group.
					if (selectedtgs.contains("-3")) {
						String newSelTgs[] = request.getParameterValues("tgIds");
						selectedtgs = Arrays.asList(newSelTgs);
						if (fromAccTab) {
							// Only the first selected account is used; an empty selection throws
							// IndexOutOfBoundsException and the transaction is rolled back.
							Long accountId = (Long) selectedaccs.get(0);
							HashMap topicGroups = MSPTopicUtil.getInstance().getTopicGroupsForAccount(accountId);
							if (!topicGroups.isEmpty()) {
								// keySet is a live view of the map, so the loop leaves only groups
								// missing from the new selection; e.g. old {1,2,3} with new {2}
								// leaves {1,3}.
								Set oldTopicGroups = topicGroups.keySet();
								for (int i = 0; i < selectedtgs.size(); i++) {
									Long tgId = new Long(selectedtgs.get(i).toString());
									if (oldTopicGroups.contains(tgId)) {
										oldTopicGroups.remove(tgId);
									}
								}
								Long superGroup = MSPUserGroupUtil.getInstance().getSuperGroup(accountId);
								// Solutions of the dropped groups are unmapped from the super
								// group first, then the dropped groups' account mappings are
								// deleted.
								ArrayList oldSols = MSPTopicUtil.getInstance().getSolutionsForTopicGroup(oldTopicGroups.toArray());
								Criteria delcrit = new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), superGroup, QueryConstants.EQUAL);
								delcrit = delcrit.and(new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), oldSols.toArray(), QueryConstants.IN));
								ResourcesUtil.getInstance().delete(delcrit);
								delcrit = new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), oldTopicGroups.toArray(), QueryConstants.IN);
								delcrit = delcrit.and(new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
								ResourcesUtil.getInstance().delete(delcrit);
							}
						}
					} else if (selectedtgs.contains("-2")) {
						// -2 clears topic group mappings for every selected account, but only the
						// first account's super group loses its solution mappings. The empty
						// selection then makes the loop add nothing, and updateSolutionUGS gets an
						// empty solution list.
						Criteria delcrit = new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), selectedaccs.toArray(), QueryConstants.IN);
						ResourcesUtil.getInstance().delete(delcrit);
						Long accountId = (Long) selectedaccs.get(0);
						Long superGroup = MSPUserGroupUtil.getInstance().getSuperGroup(accountId);
						delcrit = new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), superGroup, QueryConstants.EQUAL);
						ResourcesUtil.getInstance().delete(delcrit);
						selectedtgs = new ArrayList();
					} else if (selectedtgs.contains("-1")) {
						// -1 removes existing mappings and replaces the selection with the single
						// id -1, so the loop maps the accounts to that group.
						Criteria delcrit = new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), selectedaccs.toArray(), QueryConstants.IN);
						ResourcesUtil.getInstance().delete(delcrit);
						Long defTopicGroupId = -1L;
						String[] defTopicGroup = {defTopicGroupId.toString()};
						selectedtgs = Arrays.asList(defTopicGroup);
					}
				}
				// For each group, solutions of all its topics are gathered. removeAll before
				// addAll keeps the list free of repeats, e.g. [5,6] plus [6,7] gives [5,6,7].
				for (int i = 0; i < selectedtgs.size(); i++) {
					Long tgId = new Long(selectedtgs.get(i).toString());
					ArrayList topicList = MSPTopicUtil.getInstance().getTopicsFromGroup(tgId);
					for (int j = 0; j < topicList.size(); j++) {
						ArrayList topicsols = MSPTopicUtil.getInstance().getSolutionsForTopic((Long) topicList.get(j));
						if (solids != null) {
							topicsols.removeAll(solids);
						}
						solids.addAll(topicsols);
					}
					// Only selected accounts not already mapped to this group get new rows, so
					// existing mappings are not inserted twice.
					List tempaccs = new ArrayList();
					tempaccs.addAll(selectedaccs);
					ArrayList tgaccs = MSPTopicUtil.getInstance().getAccountsForTopicGroup(tgId);
					if (tgaccs != null) {
						tempaccs.removeAll(tgaccs);
					}
					if (!tempaccs.isEmpty()) {
						// All new mapping rows for one group go into a single DataObject and a
						// single add call.
						DataObject topicGroupMappingDO = ResourcesUtil.getInstance().constructDataObject();
						Row accMappingRow = null;
						for (Object acc : tempaccs) {
							accMappingRow = new Row("TopicGroupAccountMapping");
							accMappingRow.set("TOPICGROUPID", tgId);
							accMappingRow.set("ACCOUNTID", Long.parseLong(acc.toString()));
							topicGroupMappingDO.addRow(accMappingRow);
						}
						ResourcesUtil.getInstance().add(topicGroupMappingDO);
					}
				}
				// The gathered solution ids are applied to all selected accounts before the
				// commit.
				MSPUserGroupUtil.getInstance().updateSolutionUGS(selectedaccs, solids);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				out.println("Success");
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				out.println("Failure");
				out.close();
			}
			return null;
		}
		// Reached when no mode matched, or when a POST-only mode arrived with another HTTP method.
		AccountUtil.getInstance().setCIInfoPropsInRequest(request, ciTypeId, accountID, null);
		return mapping.findForward("accountview");
	}
}
