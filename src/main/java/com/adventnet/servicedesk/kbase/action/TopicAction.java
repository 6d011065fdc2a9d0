/*
 * Handles the knowledge base topic page: an optional move of solutions between topics, then the
 * data for the tree and the chosen topic's sub-topics. The move needs a POST from a technician,
 * else AuthError returns before any change. The one parsed topic id serves as both the move source
 * and the sub-topic parent.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Browsing the knowledge base topics: every topic the user may browse with the tree
 * ("topicDetails") and the sub-topics of the topic "topicID" (0, the default, for the roots:
 * "subTopics"). A technician's "moveButton" (POST) moves the solutions of the topic "topicID" to
 * the topic "parentID".
 */
public class TopicAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		TopicUtil util = TopicUtil.getInstance();
		String topicID = request.getParameter("topicID");
		// A missing or blank topicID means 0; a non-numeric one throws NumberFormatException.
		Long topicId = topicID == null || topicID.trim().isEmpty() ? Long.valueOf(0) : Long.valueOf(topicID.trim());
		if (request.getParameter("moveButton") != null) {
			if (!"POST".equalsIgnoreCase(request.getMethod()) || !ServiceDeskUtil.getInstance().isTechnician()) {
				return mapping.findForward("AuthError");
			}
			// parentID must be given and numeric: when it is missing, trim throws
			// NullPointerException.
			util.changeTopicForSolutions(topicId, Long.valueOf(request.getParameter("parentID").trim()));
			ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.kb.solutions.moved"));
		}
		request.setAttribute("topicDetails", util.getTopicsDetailsAsJSONObj().toString());
		request.setAttribute("subTopics", util.getSubTopicIds(topicId));
		return mapping.findForward("topics");
	}
}
