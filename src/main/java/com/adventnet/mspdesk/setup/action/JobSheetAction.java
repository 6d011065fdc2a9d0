/*
 * Runs the admin screens for job sheets: listing them, opening the add or edit form, enabling,
 * disabling, deleting, marking one as default, and saving the form. execute reads the "action"
 * parameter and writes a user audit entry first. It then runs one branch, which fills request
 * attributes and returns a named forward. The enable, disable, delete and set-default branches
 * accept only POST, change the JobSheet table, reload the list into the DETAILSARRAY attribute
 * through getJobSheets and write a system log line. When no action matches and the form's add
 * button is set, saveJobSheet checks for a duplicate name and then inserts or updates a row.
 */
package com.adventnet.mspdesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.setup.form.JobSheetForm;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.notification.request.MSPRequestNotificationAPIUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobSheetAction {

    private static Boolean temp = true;
    private static Boolean isTableCreated = false;

    Logger logger = Logger.getLogger(JobSheetAction.class.getName());

    /**
     * The form is cast to JobSheetForm before any branch runs, so a form of another type ends the
     * request with a ClassCastException. The audit entry records EntityOperation.ADD whenever the
     * add button is set, and otherwise the raw action parameter, which is null when the parameter
     * is absent.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String action = request.getParameter("action");
        JobSheetForm f = (JobSheetForm) form;
        // tabName and task are set for every branch, including the AuthError and duplicate-name
        // paths, so the shared admin layout always has them.
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("task","jobSheet");
        JSONObject userAuditObject = new JSONObject();
        userAuditObject.put("module","jobsheet");
        userAuditObject.put("action",f.getAddButton() != null ? EntityOperation.ADD : action);
        userAuditObject.put("mode","application");
        UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject,  null);

        if ("showJobSheetList".equals(action)) {
            getJobSheets(request);
            return mapping.findForward("jobSheetListView");
        } else if ("addNewJobSheet".equals(action)) {
            // The id is cleared on both the form and the request so that a later save sees an
            // empty id and takes the insert path in saveJobSheet. The description starts from the
            // HTML template that getDefaultDescription reads.
            setArrayListValues(request);
            f.setDesc(getDefaultDescription(request));
            f.setJobSheetId(null);
            request.setAttribute("jobSheetId", null);
            return mapping.findForward("jobSheetPage");
        } else if ("editJobSheet".equals(action)) {
            setArrayListValues(request);
            String jobSheetId = request.getParameter("id");
            request.setAttribute("jobSheetId", jobSheetId);
            // getJobSheetDetails returns an empty JSONObject when no row has this id, and
            // org.json's get throws JSONException for a missing key. An unknown id therefore ends
            // the request here instead of opening an empty form.
            JSONObject jobSheetDetails = getJobSheetDetails(jobSheetId);
            String jobSheetName = (String) jobSheetDetails.get("JOBSHEET_NAME");
            String jobSheetDesc = (String) jobSheetDetails.get("JOBSHEETDESCRIPTION");

            f.setJobSheetName(jobSheetName);
            f.setDesc(jobSheetDesc);
            f.setJobSheetId(jobSheetId);

            logger.info("desc : " + jobSheetDesc);

            return mapping.findForward("jobSheetPage");
        } else if ("disableJobSheet".equals(action)) {
            // A request that is not POST goes to AuthError before the id is parsed or the table is
            // touched.
            if (!"POST".equals(request.getMethod())) { //No I18N
                return mapping.findForward("AuthError");
            }

            String jobSheetId = request.getParameter("id");
            // new Long throws NumberFormatException when the id parameter is absent or not
            // numeric, so nothing is updated in that case.
            Criteria criteria = new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), new Long(jobSheetId), QueryConstants.EQUAL);
            DBUtilities.getInstance().updateColumnStatus("JobSheet", "ISENABLED", Boolean.FALSE, criteria);

            // Disabling keeps the row, so the name can still be read after the update and used in
            // the log text.
            String jobSheetName = getJobSheetName(jobSheetId);

            getJobSheets(request);
            
             ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.disable.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.general.jobsheet")));
            request.setAttribute("errorType","Success");

            String errLogMsg = "Job sheet: <strong>" + jobSheetName + "</strong> disabled";
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Job sheet", errLogMsg, "Not Defined", 2, 2);
            return mapping.findForward("jobSheetListView");
        } else if ("enableJobSheet".equals(action)) {
            if (!"POST".equals(request.getMethod())) { //No I18N
                return mapping.findForward("AuthError");
            }

            String jobSheetId = request.getParameter("id");
            Criteria criteria = new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), new Long(jobSheetId), QueryConstants.EQUAL);
            DBUtilities.getInstance().updateColumnStatus("JobSheet", "ISENABLED", Boolean.TRUE, criteria);

            getJobSheets(request);
            
             String jobSheetName = getJobSheetName(jobSheetId);
             
             ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.enable.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.general.jobsheet")));
            request.setAttribute("errorType","Success");
            
              String errLogMsg = "Job sheet: <strong>" + jobSheetName + "</strong> enabled";
             ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Job sheet", errLogMsg, "Not Defined", 2, 2);
              
            return mapping.findForward("jobSheetListView");
        } else if ("deleteJobSheet".equals(action)) {
            if (!"POST".equals(request.getMethod())) { //No I18N
                return mapping.findForward("AuthError");
            }

            String jobSheetId = request.getParameter("id");
            String cause = "Not Defined";
            // The name is read before the delete, because the row no longer exists afterwards and
            // the log line still needs it.
            String jobSheetName = getJobSheetName(jobSheetId);

            // A failed delete is caught here and cause keeps the exception text. The list refresh
            // runs either way; the success message only after a completed delete.
            boolean isDeleted = false;
            try {
                Criteria criteria = new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), new Long(jobSheetId), QueryConstants.EQUAL);
                ResourcesUtil.getInstance().delete(criteria);
                isDeleted = true;
            } catch (Exception e) {
                e.printStackTrace();
                cause = e.toString();
            }

            getJobSheets(request);
            
            if (isDeleted) {
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.general.jobsheet")));
                request.setAttribute("errorType","Success");
            }

            // The system log is written after both a completed and a failed delete. The log text
            // is the same in both cases, and the last argument 3 marks a delete, where the other
            // actions pass 2.
            String errLogMsg = "Job sheet: <strong>" + jobSheetName + "</strong> deleted";
            HashMap<String, Object> errMsgMap = new HashMap<>();
            errMsgMap.put("id", jobSheetId);
            errMsgMap.put("name", jobSheetName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Job sheet");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 3);	//To define which type of operation has happened
            errMsgMap.put("typeOfInfo", 2);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Job sheet", errLogMsg, cause, 2, 3);
            return mapping.findForward("jobSheetListView");
        } else if("setDefaultJobSheet".equals(action)){
        	  if (!"POST".equals(request.getMethod())) { //No I18N
                  return mapping.findForward("AuthError");
              }

              String jobSheetId = request.getParameter("id");           
              // All rows flagged ISDEFAULT are cleared first and then the chosen row is set.
              // Reversing the two updates would clear the new default as well. If the id matches
              // no row, no job sheet is left as default.
              Criteria criteria = new Criteria(Column.getColumn("JobSheet", "ISDEFAULT"), true, QueryConstants.EQUAL);
              DBUtilities.getInstance().updateColumnStatus("JobSheet", "ISDEFAULT", Boolean.FALSE, criteria);
              
              Criteria newCrit = new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), new Long(jobSheetId), QueryConstants.EQUAL);
              DBUtilities.getInstance().updateColumnStatus("JobSheet", "ISDEFAULT", Boolean.TRUE, newCrit);
              
              getJobSheets(request);
              String jobSheetName = getJobSheetName(jobSheetId);
              String errLogMsg = "Job sheet: <strong>" + jobSheetName + "</strong> set as Default";
              ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Job sheet", errLogMsg, "Not Defined", 2, 2);
              
              // This success message is formatted with the job sheet's own name, not with the
              // generic module label that the other actions use.
              ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.jobsheet.setdefault.msg"),jobSheetName));           
              request.setAttribute("errorType","Success");
              return mapping.findForward("jobSheetListView");
        }
        else {
            // A request that matches no action and has no add button falls through to JobSheetView
            // without reloading the list.
            if (f.getAddButton() != null) {
                //Save JobSheet details.
                try {
                    // A false result means only that the name is already taken. The field lists
                    // are rebuilt and the form is shown again with the values the user entered. If
                    // saveJobSheet throws, the exception is printed here, the list is reloaded and
                    // JobSheetView is returned without a success message.
                    Boolean isJobSheetSaved = saveJobSheet(request, f);
                    if (isJobSheetSaved == false) {
                        setArrayListValues(request);
                        f.setDesc(f.getDesc());
                        f.setJobSheetName(f.getJobSheetName());
                        f.setJobSheetId(f.getJobSheetId());
                        ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.groupemail.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.name")), false);
                        request.setAttribute("errorType","Exception");
                        return mapping.findForward("jobSheetPage");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                getJobSheets(request);
                return mapping.findForward("JobSheetView");
            }
        }

        return mapping.findForward("JobSheetView");
    }

    /**
     * An id of null, the text "null" or an empty string all count as no id and lead to
     * getDefaultJobSheetDetails. Otherwise the row with that id is loaded. The id is copied back
     * to the form and the request in both cases.
     */
    private void setJobSheetDetailsInForm(JobSheetForm form, HttpServletRequest request) throws Exception {

        String jobSheetId = form.getJobSheetId();
        JSONObject jobSheetDetails = null;

        if (jobSheetId == null || jobSheetId.equals("null") || jobSheetId.equals("")) {
            jobSheetDetails = getDefaultJobSheetDetails();
        } else {
            jobSheetDetails = getJobSheetDetails(jobSheetId);
        }

        form.setJobSheetName((String) jobSheetDetails.get("JOBSHEET_NAME"));
        form.setDesc((String) jobSheetDetails.get("JOBSHEETDESCRIPTION"));
        form.setJobSheetId(jobSheetId);

        request.setAttribute("jobSheetId", jobSheetId);
    }

    /**
     * Selects every column of the rows whose JOBSHEETID equals the parsed id and copies the name,
     * the description and the ISDEFAULT flag of the first JobSheet row into a JSONObject. When
     * nothing matches, the object stays empty.
     */
    private JSONObject getJobSheetDetails(String jobSheetId) throws Exception {

        JSONObject jobSheetDetailsObject = new JSONObject();
        Table tb = new Table("JobSheet");
        SelectQueryImpl sql = new SelectQueryImpl(tb);
        sql.addSelectColumn(new Column("JobSheet", "*"));
        Criteria crit = new Criteria(new Column("JobSheet", "JOBSHEETID"), new Long(jobSheetId), QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject dobj = ResourcesUtil.getInstance().get(sql);

        if (!dobj.isEmpty() && dobj.containsTable("JobSheet")) {
            Row jobSheetRow = dobj.getRow("JobSheet");
            String jobSheetName = (String) jobSheetRow.get("JOBSHEET_NAME");
            String jobSheetDesc = (String) jobSheetRow.get("JOBSHEETDESCRIPTION");
            Boolean isDefault  = (Boolean) jobSheetRow.get("ISDEFAULT");

            jobSheetDetailsObject.put("JOBSHEET_NAME", jobSheetName);
            jobSheetDetailsObject.put("JOBSHEETDESCRIPTION", jobSheetDesc);
            jobSheetDetailsObject.put("ISDEFAULT", isDefault);

        }

        return jobSheetDetailsObject;
    }

    private JSONObject getDefaultJobSheetDetails() throws Exception {
        return getJobSheetDetails(null);
    }

    /**
     * With no id (null, "null" or empty), the row flagged ISDEFAULT is edited. Otherwise the row
     * with the parsed id is edited. The name and description are written through
     * DataAccess.update, and the JOBSHEETID of the updated object is returned.
     */
    private Long editJobSheet(JobSheetForm form) throws Exception {
        Criteria crit = null;
        if (form.getJobSheetId() == null || form.getJobSheetId().equals("null") || form.getJobSheetId().equals("")) {
            crit = new Criteria(Column.getColumn("JobSheet", "ISDEFAULT"), true, QueryConstants.EQUAL);
        } else {
            crit = new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), Long.parseLong(form.getJobSheetId()), QueryConstants.EQUAL);
        }

        DataObject dObj = ResourcesUtil.getInstance().get("JobSheet", crit);
        Row row = dObj.getFirstRow("JobSheet");
        row.set("JOBSHEETDESCRIPTION", form.getDesc());
        row.set("JOBSHEET_NAME", form.getJobSheetName());
        dObj.updateRow(row);
        dObj = DataAccess.update(dObj);
        return (Long) dObj.getValue("JobSheet", "JOBSHEETID", (Criteria) null);
    }

    /**
     * Puts the lists of placeholder fields offered by the job sheet editor into the request
     * attributes columnNames1 to columnNames9. If the resource bundle lookup fails, the failure is
     * logged and a null bundle is passed on to the first list.
     */
    private void setArrayListValues(HttpServletRequest request) throws Exception {
        ResourceBundle bnd = null;
        try {
            bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getResourceBundle:", ex);
        }
        // The request fields come from the request notification helper, which uses the bundle. The
        // account, requester, organization, technician, plan and product fields come from
        // NotificationStringParser, which uses the request.
        ArrayList list1 = MSPRequestNotificationAPIUtil.getInstance().getSupportedDollarVariablesBasedOnNotifyType("JobSheetRequestFields", bnd, false);
        ArrayList list2 = NotificationStringParser.getInstance().getOptionsForType(request, "JobSheetAccountFields", false); //No i18n
        ArrayList list3 = NotificationStringParser.getInstance().getOptionsForType(request, "JobSheetRequesterFields", false); //No i18n
        ArrayList list4 = NotificationStringParser.getInstance().getOptionsForType(request, "OrganizationFields", false); //No i18n
        ArrayList list5;
        // columnNames5 is set only when sites are enabled, so the page must cope without that
        // attribute.
        if(ServiceDeskUtil.getInstance().isSiteEnabled()){
			list5 = NotificationStringParser.getInstance().getOptionsForType(request, "JobSheetSiteFields", false);
			request.setAttribute("columnNames5", list5);
		}
        ArrayList list6 = NotificationStringParser.getInstance().getOptionsForType(request, "JobSheetTechnicianFields", false); //No i18n
        ArrayList list7 = NotificationStringParser.getInstance().getOptionsForType(request, "JobSheetPlanFields", false); //No i18n
        ArrayList list8 = NotificationStringParser.getInstance().getOptionsForType(request, "JobSheetProductFields", false); //No i18n

        request.setAttribute("columnNames1", list1);
        request.setAttribute("columnNames2", list2);
        request.setAttribute("columnNames3", list3);
        request.setAttribute("columnNames4", list4);
        request.setAttribute("columnNames6", list6);
        request.setAttribute("columnNames7", list7);
        request.setAttribute("columnNames8", list8);

        ServiceDeskUtil.getInstance();
		// columnNames9 (sub-account fields) is set only under an SCP license.
		if(ServiceDeskUtil.isSCPLicense()) {
            ArrayList list9 = NotificationStringParser.getInstance().getOptionsForType(request, "JobSheetSubAccountFields", false); //No i18n
            request.setAttribute("columnNames9", list9);
        }
    }

    /**
     * Builds DETAILSARRAY with the id, name, default flag and enabled flag of each job sheet, in
     * ascending id order. Any exception while querying or reading rows is printed, and the array
     * built so far is still set. A failed query therefore leaves an empty list instead of breaking
     * the page.
     */
    private void getJobSheets(HttpServletRequest request) throws Exception {
        JSONArray detailsArray = new JSONArray();
        try {
            DataObject dobj = getJobSheetListDataObject();
            if (!dobj.isEmpty() && dobj.containsTable("JobSheet")) {

                Iterator iter = dobj.getRows("JobSheet");
                while (iter.hasNext()) {
                    JSONObject jobSheetDetails = new JSONObject();
                    Row jobSheetRow = (Row) iter.next();
                    Long jobSheetId = (Long) jobSheetRow.get("JOBSHEETID");
                    String jobSheetName = (String) jobSheetRow.get("JOBSHEET_NAME");
                    Boolean isDefault  = (Boolean) jobSheetRow.get("ISDEFAULT");
                    Boolean isEnabled  = (Boolean) jobSheetRow.get("ISENABLED");

                    // The Long id is stored as text, so an id of 301 reaches the page as "301".
                    jobSheetDetails.put("JOBSHEETID", jobSheetId.toString());
                    jobSheetDetails.put("JOBSHEET_NAME", jobSheetName);
                    jobSheetDetails.put("ISDEFAULT", isDefault);
                    jobSheetDetails.put("ISENABLED", isEnabled);
                    detailsArray.put(jobSheetDetails);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        request.setAttribute("DETAILSARRAY", detailsArray);
    }

    /**
     * Selects all columns of JobSheet with no criteria. The list query and the count query both
     * start from it.
     */
    private SelectQueryImpl getSelectQueryImpl() throws Exception {
        Table tb = new Table("JobSheet");
        SelectQueryImpl sql = new SelectQueryImpl(tb);
        sql.addSelectColumn(new Column("JobSheet","*"));
        return sql;
    }

    private DataObject getJobSheetListDataObject() throws Exception {

        SelectQueryImpl sql = getSelectQueryImpl();
        // The true argument requests ascending order, so the oldest ids come first.
        SortColumn sc = new SortColumn(Column.getColumn("JobSheet", "JOBSHEETID"), true);
        sql.addSortColumn(sc);

        DataObject dobj = ResourcesUtil.getInstance().get(sql);
        return dobj;
    }

    /**
     * Reads only the JOBSHEET_NAME column for the given id. A missing or non-numeric id fails with
     * NumberFormatException when the id is parsed.
     */
    private String getJobSheetName(String jobSheetId) throws Exception {
        Criteria crit = new Criteria(new Column("JobSheet", "JOBSHEETID"), new Long(jobSheetId), QueryConstants.EQUAL);
        String jobSheetName = (String) DBUtilities.getInstance().getResultObject("JobSheet", crit, "JOBSHEET_NAME");
        return jobSheetName;
    }

    /**
     * Reads the whole file html/JobSheetDescription.html under the web application's real path and
     * returns it as the default description for a new job sheet. If the file is missing,
     * FileInputStream throws FileNotFoundException, which propagates after the finally block,
     * where f is still null.
     */
    public String getDefaultDescription(HttpServletRequest request) throws Exception {
        String path = request.getRealPath("/");
        String filePath = path + File.separator + "html" + File.separator + "JobSheetDescription.html";
        // The buffer is sized from File.length, cast to int, and that length is 0 for a missing
        // file.
        byte buffer[] = new byte[(int) (new File(filePath).length())];
        BufferedInputStream f = null;
        try {
            f = new BufferedInputStream(new FileInputStream(filePath));
            f.read(buffer);
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The bytes are decoded with the platform default charset.
        return new String(buffer);
    }

    /**
     * Returns false only when another job sheet already has the name. Any other failure is caught
     * and its text goes into cause for the system log. In that case the exception is rethrown
     * after logging and no success message is added. action is 1 for an add and 2 for an update, and it is passed
     * as the last system log argument.
     */
    private Boolean saveJobSheet(HttpServletRequest request, ActionForm form) throws Exception {
        Long job_SheetId = null;
        // cause stays "Not Defined" unless an exception is caught. errLogMsg keeps its generic
        // error text until a branch replaces it.
        String cause = "Not Defined";
        int action = 1;
        String errLogMsg = "Error while saving jobsheet";
        Exception saveError = null;
        try {
            JobSheetForm f = (JobSheetForm) form;

            String jobSheetId = f.getJobSheetId();
            String jobSheetName = f.getJobSheetName();
            String desc = f.getDesc();
            //check for duplicate JobSheetName
            Boolean isJobSheetNameExits = checkDuplitaceJobSheetName(jobSheetName,jobSheetId);
            // A duplicate returns before the system log call below, so rejected names leave no log
            // entry.
            if(isJobSheetNameExits){
                return false;
            }
            // The same three empty forms of the id (null, "null", empty) that the other methods
            // use select the insert branch. Any other value is parsed as the id of an existing
            // row.
            if (!"".equals(jobSheetId) && jobSheetId != null && !"null".equals(jobSheetId)) {
                Criteria crit = new Criteria(new Column("JobSheet", "JOBSHEETID"), new Long(jobSheetId), QueryConstants.EQUAL);

                DataObject dobj1 = ResourcesUtil.getInstance().get("JobSheet", crit);
                Row r = dobj1.getFirstRow("JobSheet");
                r.set("JOBSHEETDESCRIPTION", desc);
                r.set("JOBSHEET_NAME", jobSheetName);
                 // The log text and action 2 are set before the write. If the update throws, the
                 // log line carries this text and action 2 together with the exception in cause.
                 errLogMsg = "Jobsheet <strong>" + jobSheetName + "</strong> updated successfully";
                 action = 2;
                dobj1.updateRow(r);

                ResourcesUtil.getInstance().update(dobj1);
                job_SheetId = new Long(jobSheetId);
                
                Row jobSheetDescRow = dobj1.getRow("JobSheet");
                jobSheetDescRow.set("JOBSHEETDESCRIPTION", desc);
                dobj1.updateRow(jobSheetDescRow);
               ResourcesUtil.getInstance().update(dobj1);
                 
            } else {
                DataObject dobj2 = ResourcesUtil.getInstance().constructDataObject();
                // The count is taken before the insert, so it is zero only when the table is still
                // empty. That is the case in which the new row becomes the default.
                int jobSheetSize = getNumberOfJobSheets();
                  Row r_jobsheet = new Row("JobSheet");
                    r_jobsheet.set("JOBSHEET_NAME", jobSheetName);
                    r_jobsheet.set("JOBSHEETDESCRIPTION", desc);
                    // the first job sheet becomes the default one
                    if(jobSheetSize == 0){
                        r_jobsheet.set("ISDEFAULT", Boolean.TRUE);
                    }
                    dobj2.addRow(r_jobsheet);

                ResourcesUtil.getInstance().add(dobj2);
                job_SheetId = (Long) dobj2.getFirstValue("JobSheet", "JOBSHEETID");
                Row jobSheetDescRow = dobj2.getRow("JobSheet");
                jobSheetDescRow.set("JOBSHEETDESCRIPTION", desc);
                dobj2.updateRow(jobSheetDescRow);
                ResourcesUtil.getInstance().update(dobj2);
                // This text is set only after the writes have finished. A failure while adding
                // therefore logs the generic error text with action 1.
                errLogMsg = "Jobsheet <strong>" + jobSheetName + "</strong> added successfully";
            }
        } catch (Exception e) {
            cause = e.toString();
            e.printStackTrace();
            saveError = e;
        }
        // The system log is written for both success and failure, and any saved exception is
        // rethrown only after that.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Job Sheet", errLogMsg, cause, 2, action);
        if (saveError != null) {
            throw saveError;
        }
        request.setAttribute("errorType","Success");
        // The message uses the "add" success key for both inserts and updates.
        ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.general.jobsheet")));
        return true;
    }

    /**
     * Range(1,1) limits the fetch to one row, so the result is 0 for an empty table and 1
     * otherwise. The only caller compares it with zero.
     */
    private int getNumberOfJobSheets() throws Exception {
        int size = 0;
        SelectQueryImpl sql = getSelectQueryImpl();
        Range range = new Range(1,1);
        sql.setRange(range);
        DataObject dobj = ResourcesUtil.getInstance().get(sql);
         if (!dobj.isEmpty() && dobj.containsTable("JobSheet")) {
             size = dobj.size("JobSheet");
         }
        return size;
    }

    /**
     * The name is trimmed before the comparison, so " Alpha " finds a stored "Alpha". A null name
     * fails on trim. When a real id is given, that row is excluded. For example, editing id 7
     * named "Alpha" matches only rows where the name is "Alpha" and JOBSHEETID is not 7, so saving
     * an unchanged name is not treated as a duplicate.
     */
    private Boolean checkDuplitaceJobSheetName(String name,String id) throws Exception {
        Criteria nameCheckCrit = new Criteria(Column.getColumn("JobSheet","JOBSHEET_NAME"), name.trim(), QueryConstants.EQUAL);
        if(id!=null && !("null").equals(id) && !"".equals(id)){
            Criteria idCheckCrit = new Criteria(Column.getColumn("JobSheet","JOBSHEETID"), new Long(id), QueryConstants.NOT_EQUAL);
            nameCheckCrit = nameCheckCrit.and(idCheckCrit);
        }
        DataObject nameCheckObj= DataAccessUtil.getInstance().get("JobSheet", nameCheckCrit);
        // A null or empty result means the name is free.
        if((nameCheckObj!=null) && (!nameCheckObj.isEmpty())){
            return true;
        }
        return false;
    }
}
