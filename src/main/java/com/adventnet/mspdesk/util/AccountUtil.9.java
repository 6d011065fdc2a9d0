package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.MSPAttachmentUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.devlib.schmidt.imageinfo.ImageInfo;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUtil implements AccountUtilStub{

    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());

    // audit log message, flushed by populateSystemLogsForAccount
    private StringBuffer logMessage = new StringBuffer();

    
    /**
     * Updates the UDF fields of the account (or sub account) through the update API
     * @param itemID ID of the Account which is updated
     * @param udfMap map of UDF api names to their values
     * @throws Exception
     */
    public void addOrUpdateUDFFieldsData(Long itemID,HashMap udfMap) throws Exception{
  	
		JSONObject accountData = new JSONObject();
		JSONObject accountUDFData = new JSONObject();
		Iterator udfIter = udfMap.entrySet().iterator();
		if (!udfMap.isEmpty()){
			logMessage.append("\n--Account UDF Fields-- \n");
			while (udfIter.hasNext()) {
			    Map.Entry<String, String> entry = (Map.Entry<String, String>) udfIter.next();
			    String api_name = entry.getKey();
			    Object addFieldValue = (Object) entry.getValue();
	            if(addFieldValue != null) {
	                accountData.put(api_name,addFieldValue);
	            }
	            else if(api_name.startsWith("udf_date_")) {
	                accountData.put(api_name, JSONObject.NULL);
	            }
			    logMessage.append(api_name + " : " + addFieldValue + "\n");
			}
	
			accountUDFData.put("accountudf_fields",accountData);
			
			
			String urlPath = "/accounts/"+itemID;
			String api_module = "account";
			// Sub accounts are updated through the nested path under their parent, with the
			// subaccount module.
			if (isSubAccount(itemID)) {
				urlPath = "/accounts/"+ getParentAccountID(itemID) +"/subaccounts/"+itemID;
				api_module = "subaccount";
			}
			HashMap<String, Boolean> resources = (HashMap<String, Boolean>) MSPThreadLocal
					.get();
			boolean skipAuthorization = false;

			// The FromInteg flag in the thread-local map decides whether authorization is skipped.
			// It defaults to false when absent.
			if (resources.containsKey("FromInteg")) {
				skipAuthorization = resources.get("FromInteg");
			}
			SDPAPIUtil.invokeUpdateAPI(api_module,itemID,urlPath, accountUDFData,
							ServiceDeskUtil.getInstance().getUserId(), skipAuthorization,
							false, false, false, null, false, false);
		}
	}
    
    
    /**
     * Gets the list of UDF fields which are available for account
     * @return  JSONArray of UDF fields 
     * @throws Exception
     */
    public JSONArray getAccountUDFFieldsInJsonArray() throws Exception{
		JSONObject inputData = new JSONObject();
		JSONObject list_info = new JSONObject();
		// Only the first 100 UDF definitions are requested, so fields beyond that are never read
		// or validated.
		list_info.put("row_count", 100);
		inputData.put("list_info", list_info);
		JSONObject category = new JSONObject();
		category.put("name", "account");
		inputData.put("module", category);
		APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("udf_field", inputData, null, 
				"/udf_fields", null, MDHThreadLocal.getUserId(), true, false,
				null, null, null, true);
		JSONArray apiCFResultJSONArray = (JSONArray) apiCFGetResponse.result.getResultJSON(EntityOperation.GET).get("udf_fields");
		return apiCFResultJSONArray;
	}
    
    /**
     * Constructs UDF map from the UDF values in the request or the form's integration properties
     * @param request HTTP servlet request
     * @param form Form holding the integration properties
     * @return map of UDF api names to their values
     * @throws Exception
     */
    private HashMap getUDFMap(HttpServletRequest request,AccountDefForm form) throws Exception{
		JSONArray apiCFResultJSONArray = getAccountUDFFieldsInJsonArray();
		HashMap udfMap = new HashMap();
		Properties integProps = form.getAddFieldsProps();
		for (int i = 0; i < apiCFResultJSONArray.length(); i++) {
			JSONObject customField = (JSONObject) apiCFResultJSONArray.getJSONObject(i);
			String api_name = (String) customField.get("name");
			String addFieldValue = "";
			if(request !=null) {
				addFieldValue = request.getParameter(api_name);
			}

			// When integration properties are present, they replace the request value for every
			// field. A field missing from the properties then yields null, not an empty string.
			if (integProps != null && !integProps.isEmpty()) {
				addFieldValue = (String) integProps.get(api_name);
			}
			// In a bulk update, blank values are left out of the map, so fields the user left
			// blank are not sent.
			if((form.getBulkUpdateButton() != null)  && ("".equals(addFieldValue)))
			{
				continue;
			}
			if(customField.getString("field_type").equals("Date/Time")) {

				// A non-blank date goes out wrapped as {"value": ...}. A blank one is stored as
				// null, which addOrUpdateUDFFieldsData turns into JSON null for udf_date_ names.
				if (!"".equals(addFieldValue.trim())) {
					JSONObject dateObj = new JSONObject();
					dateObj.put("value", addFieldValue);
					udfMap.put(api_name, dateObj);
				}
				else {
					udfMap.put(api_name, null);
				}

			}
			else if(isValidAccountUDFFieldValue(addFieldValue, customField))
			{
				udfMap.put(api_name, addFieldValue);
			}
		}	
		return udfMap;
	}
    
	public boolean isValidAccountUDFFieldValue(String addFieldValue, JSONObject customField) throws Exception {
		boolean isValid = true;

		String fieldType = customField.getString("field_type");
		boolean only_numeric = customField.getBoolean("only_numeric");
		int fixed_length = customField.getInt("fixed_length");

		if (fieldType.equals("Pick List")) {
			String fieldId = customField.getString("id");

			if (!isAllowedValueForPickList(fieldId, addFieldValue)) {
				return false;
			}
		}
		// Long.parseLong rejects blanks, decimals and values beyond the long range. For example,
		// "12.5" and "" both make the value invalid.
		if (only_numeric) {
			try {
				Long.parseLong(addFieldValue);
			} catch (Exception e) {
				return false;
			}
		}
		// A fixed_length of -1 means no fixed length. With 5, "1234" is rejected and "12345"
		// passes, and an empty value is rejected too.
		if (fixed_length != -1 && addFieldValue.length() != fixed_length) {
			return false;
		}

		// The min/max length and numeric range checks apply only to non-blank values with
		// non-empty additional_attributes.
		if (!"".equals(addFieldValue.trim()) && customField.has("additional_attributes")
				&& !customField.isNull("additional_attributes")
				&& !customField.getJSONObject("additional_attributes").isEmpty()) {
			JSONObject addAttrObj = customField.getJSONObject("additional_attributes");
			if ("Single Line".equals(fieldType)) {
				if (addAttrObj.has("min-len") && !addAttrObj.isNull("min-len")) {
					int min_len = addAttrObj.getInt("min-len");
					if (addFieldValue.length() < min_len) {
						return false;
					}
				}
				if (addAttrObj.has("max-len") && !addAttrObj.isNull("max-len")) {
					int max_len = addAttrObj.getInt("max-len");
					if (addFieldValue.length() > max_len) {
						return false;
					}
				}
			} else if ("Numeric".equals(fieldType)) {
				if (addAttrObj.has("num_range") && !addAttrObj.isNull("num_range")) {
					// The range has the form "min:max" and either side may be empty. Java's split
					// drops trailing empty strings, so "10:" gives one element and only the
					// minimum is checked, while ":100" gives ["", "100"] and only the maximum is
					// checked. With "5:20", a value of 25 is rejected.
					String[] numRange = addAttrObj.getString("num_range").split(":");
					Long longVal = Long.parseLong(addFieldValue);
					if (!"".equals(numRange[0])) {
						Long minVal = Long.parseLong(numRange[0]);
						if (longVal < minVal)
							return false;
					}
					if (numRange.length == 2 && !"".equals(numRange[1])) {
						Long maxVal = Long.parseLong(numRange[1]);
						if (longVal > maxVal)
							return false;
					}
				}
			}
		}

		return isValid;
	}
	
    public boolean isAllowedValueForPickList(String fieldId,String fieldValue) throws Exception{
    	SelectQuery query = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
    	query.addSelectColumn(new com.adventnet.ds.query.Column("UDF_PickListValues", "*"));
    	Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"),fieldId, QueryConstants.EQUAL);
    	crit = crit.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"),fieldValue, QueryConstants.EQUAL));
    	query.setCriteria(crit);
    	DataObject dataObject = DataAccessUtil.getInstance().get(query);
    	// The value is allowed when at least one pick list row matches both the field id and the
    	// exact value.
    	if(dataObject !=null && dataObject.containsTable("UDF_PickListValues")){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Updates the account details in the DB
     * 
     * @param form AccountDefForm
     * @param accountID Account ID of the Account which is to be updated
     * @param ciTypeId
     * @param request
     * @param hasAttachments
     * @throws Exception
     */
    public DataObject updateAccount(AccountDefForm form, Long accountID, String ciTypeId, HttpServletRequest request,Boolean hasAttachments) throws Exception
    {
        addOrUpdatePortalAccountMapping(form, accountID, request, ciTypeId, "update");
        DataObject depDO = getAccountDetails(new Long(accountID.longValue()), true);

        logger.log(Level.FINE, "going to invoke AdminOperationalUtil to update the account..");

        DataObject dep_saved = updateAccountInfo(form, depDO, request);
        DataObject updtDO = DataAccessUtil.getInstance().constructDataObject();
        Long accountId = (Long) dep_saved.getRow("SDOrganization").get("ORG_ID");
        String table1 = "PortalAccounts";
        Column accID = Column.getColumn(table1, "ACCOUNTID");
        Criteria crit1 = new Criteria(accID, accountId, QueryConstants.EQUAL);
        DataObject portalDO = DataAccessUtil.getInstance().get(table1, crit1);
        logger.log(Level.INFO, "portalDO:" + portalDO);
        return handleAccount(form, accountId, request, updtDO, hasAttachments, "update");
    }

	private boolean isUserPermittedToAddAccount( HttpServletRequest request) throws Exception
	{
		// Either the SDAdmin or the SDAccountAdmin role is enough.
		return ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"SDAdmin") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"SDAccountAdmin");	
	}
	public DataObject addAccount(final String accountName, HttpServletRequest request) throws Exception {
		// This requires SDAdmin or SDAccountAdmin and a non-empty name, and returns null
		// otherwise. The new account gets the default site "Common Site".
		if (isUserPermittedToAddAccount(request) && accountName != null && !"".equals(accountName)) {
			AccountDefForm accountForm = getAccountDefForm();
			accountForm.setAccountName(accountName);
			accountForm.setDefaultSiteName("Common Site");
			Long ciTypeId = getAccountCITypeID();
			return addAccount(accountForm, ServiceDeskUtil.getInstance().getUserId(), ciTypeId.toString(), request, false);
		}
		return null;
	}
    
    /**
     * 
     * @param form
     * @param userID
     * @param ciTypeId
     * @param request
     * @param hasAttachments
     */
    public DataObject addAccount(AccountDefForm form, Long userID, String ciTypeId, HttpServletRequest request, Boolean hasAttachments) throws Exception {
        // CI details are taken only when there is a request to read them from.
        if (request != null) {
            setCIDetails(request, form, null, ciTypeId);
        }
        HashMap<String, Boolean> resources = (HashMap<String, Boolean>) MSPThreadLocal.get();
		boolean fromInteg = false;
		if (resources.containsKey("FromInteg")) {
			fromInteg = resources.get("FromInteg");
		}
        // The account row must be added first, because its generated ORG_ID keys the portal
        // mapping and everything handleAccount saves.
        DataObject addedCatg = addAccountInfo(form, userID);
        Long accountId = (Long) addedCatg.getRow("SDOrganization").get("ORG_ID");
        DataObject addDO = addOrUpdatePortalAccountMapping(form, accountId, request, ciTypeId,"add");
        addDO = handleAccount(form, accountId, request, addDO, hasAttachments, "add");
        
        // Topic group mappings are created only under an SCP license.
        if(ServiceDeskUtil.getInstance().isSCPLicense()) {
            DataObject tgDo = getTopicGroupsAccountMappingDO(accountId);
            ResourcesUtil.getInstance().add(tgDo);
        }
        return addDO;
    }
    
    
    
    
    /**
     * 
     * Returns the customerId for the given accountId
     * 
     * @param accountId
     * @return
     */
	public Long getCustomerIdForRequiredAccount(Long accountId) {
	    try {
	    	JSONObject dcAssocJson=  getDcAssocJsonFromAccountId(accountId);
            return dcAssocJson == null ? null : dcAssocJson.getLong("customer_id");
	    } catch(Exception e) {
            logger.log(Level.INFO, "Exception getCustomerIdForRequiredAccount : {0}", e);
        }
	    // The sentinels differ by path. No association returns null, while an exception returns 0,
	    // so callers can tell the two apart.
	    return 0l;
	}
	
	 /**
    * 
    * Returns the customer name for the given accountId
    * 
    * @param accountId
    * @return
    */
	public String getCustomerNameForGivenAccount(Long accountId) {
	    try {
	    	JSONObject dcAssocJson=  getDcAssocJsonFromAccountId(accountId);
            return dcAssocJson == null ? null : (String) dcAssocJson.getString("customer_name");
	    } catch(Exception e) {
            logger.log(Level.INFO, "Exception getCustomerNameForGivenAccount : {0}", e);
        }
	    return null;
	}
	
	
     /**
     * 
     * Returns the ScopeId for the given accountId
     * 
     * @param accountId
     * @return
     */
    public Long getScopeForRequiredAccount(Long accountId) {
        try {
        	JSONObject dcAssocJson=  getDcAssocJsonFromAccountId(accountId);
            return dcAssocJson == null ? null : dcAssocJson.getLong("service_type");
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception getScopeForRequiredAccount : {0}", e);
        }
        // A failed lookup falls back to scope 1, while a missing association gives null.
        return 1l;
    }
    
    
	public Long getDefaultRoIdForCustomer(Long customerId) {
	    try {
	    	JSONObject dcAssocJson = getDcAssocJsonUsingAPI(customerId);
            return dcAssocJson == null ? null : dcAssocJson.getLong("default_roid");
	    } catch(Exception e) {
            logger.log(Level.INFO, "Exception getDefaultRoIdForCustomer : {0}", e);
        }
	    // A failed lookup falls back to role id 1, while a missing association gives null.
	    return 1l;
	}
    



    protected DataObject handleAccount(AccountDefForm f, Long accountID, HttpServletRequest request, DataObject updDO, Boolean hasAttachments, String mode) throws Exception {
 
        //get the accountName
        String accountName = getAccountNameFromForm(f);
        updDO = saveChangesToDB(f, accountID, hasAttachments, updDO);
        HashMap<String, Boolean> resources = (HashMap<String, Boolean>) MSPThreadLocal.get();
		boolean fromInteg = false;
		if (resources.containsKey("FromInteg")) {
			fromInteg = resources.get("FromInteg");
		}
        // Only for requests that are not bulk updates
        if (request != null && f.getBulkUpdateButton() == null) {
            // load Images
            loadImages(accountID, request, updDO);

            handleAccAttachments(accountID, request);

            // Set Domain Name
            setDomainNames(request, accountID, accountName);
        }
        // UDFs are applied for form requests, and for integration calls that arrive without a
        // request.
        if (request != null || fromInteg) {
            addUpdateUDFFieldsData(accountID, request, f);
        }
        //audit log
        logMessage.append("\nAccount ID: "+accountID+"\n");
        populateSystemLogsForAccount(f);
        return updDO;
    }   

    private void handleAccAttachments(Long accountID, HttpServletRequest request) throws Exception {

        HashMap transientObj = new HashMap();
        // Global attachment ids are used only with an SCP license and MDH set up. A non-numeric id
        // makes Long.valueOf throw and stops the save.
        if(ServiceDeskUtil.isSCPLicense() && MSPMDHSettings.getInstance().isMDHSetup() && request.getParameterValues("globalAttIds") != null){
            String[] globalAttIds = request.getParameterValues("globalAttIds");
            if(globalAttIds.length > 0){
                ArrayList<Long> globalAttIdList = new ArrayList<Long>();
                for (String globalAttId : globalAttIds) {
                    globalAttIdList.add(Long.valueOf(globalAttId));
                }
                transientObj.put("globalAttIdList",globalAttIdList);                
            }
        }
        // Sub account attachments are stored under their parent's path.
        MSPAttachmentUtil.getInstance().saveAttachments(isSubAccount(accountID) ? "accounts/"+ getParentAccountID(accountID) +"/subaccounts" : "accounts", accountID, request,null,transientObj);
   }
    
    public void populateSystemLogsForAccount(AccountDefForm f) throws Exception{
	    	
	    	// Action 0 remains when no button is set. If both add and update buttons are set,
	    	// update (2) wins because it is checked last.
	    	int action = 0;
	        if (f.getAddButton() != null || f.getAddAndAddNew() != null) {// ADD form
	            action = 1; // add
	        }
	        if (f.getUpdateButton() != null || f.getUpdateAndAddNew() != null || f.getBulkUpdateButton() != null) {// update form
	            action = 2; // modify
	        }
	        
	        String message = logMessage.toString();
	        // UDFs logged with a null value show as "-" in the system log.
	        message = message.replaceAll(": null","-");
	        ServiceDeskUtil.getInstance().populateSystemLog("Account", "Account", message, "", 2, action);
	        
	        //clean up
	        logMessage.delete(0, logMessage.length());
	    }
    
   /**
    * This method set the domain name to corresponding account ID. If any
    * duplicate mail domain is found, a DataAccessException is thrown. When this
     * exception is thrown, the mail domain attribute assigned back to the request
    * for the jsp to show it to users
    *
    * @param request <code>HttpServletRequest </code> object to get the mail domain
    * @param accountId <code>Long </code> account ID to which the mail domain
    * should be added
    * @exception Exception
    */
   public String setDomainNames(HttpServletRequest request, Long accountId)  throws Exception{
        return setDomainNames(request, accountId, null);
    }

    protected String setDomainNames(HttpServletRequest request, Long accountId, String accountName)  throws Exception{

		ArrayList domainsList = new ArrayList();

        Enumeration parameters = request.getParameterNames();
        if(accountName == null) {
            // The name is looked up only when the caller passes none. It is used only to refill
            // the request attributes on failure.
            accountName = getInstance().getAccountName(new Long(accountId.longValue()));
        }
        while (parameters.hasMoreElements()) {
            String paramName = (String) parameters.nextElement();
            // Every parameter whose name starts with mailDomain, such as mailDomain1 or
            // mailDomain2, contributes one domain.
            if (paramName.startsWith("mailDomain")) {
                domainsList.add(request.getParameter(paramName));
            }
        }
        try {
            updateMailDomains(accountId, domainsList);
        } catch (DataAccessException dae) {
            request.removeAttribute("operation_success");
            request.setAttribute("mailDomains", domainsList);
            request.setAttribute("accountID", ""+accountId);
            request.setAttribute("accountName", accountName);
            throw dae;
        } catch (Exception e) {
            request.setAttribute("accountID", ""+accountId);
            request.setAttribute("accountName", accountName);
            request.setAttribute("mailDomains", domainsList);
            request.setAttribute("accountID", ""+accountId);
            throw e;
        }
		
	// This always returns null. Failures are reported only by exception.
	return null;
    }

	   /**
	    * This method loads the uploaded head and login logo images of the request.
	    * Valid png, jpeg or gif images are stored as Custom_HeadLogo_accountID.gif for
	    * the head logo and Custom_LoginLogo_accountID.gif for the login logo; for
	    * invalid images the logo of the account is reset to "Default".
	    *
	    * @param itemID <code>Long</code> object giving the accountID
	    * @param request <code>HttpServletRequest</code> object which will be used to
	    * retrieve the file
	    * @param updDO <code>DataObject</code> holding the AccountDefinition row
	    * @throws Exception
	    */
	   public void loadImages(Long itemID, HttpServletRequest request, DataObject updDO) throws Exception {
	       // Logos are read only from multipart requests.
	       if ((request.getAttribute("MULTIPART_FORM_REQUEST") != null)) {
	           Iterator fileItems = ((ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST")).iterator();
	           while (fileItems.hasNext()) {
	               com.adventnet.iam.security.UploadedFileItem fileItem = (com.adventnet.iam.security.UploadedFileItem) fileItems.next();
	               String fieldName = fileItem.getFieldName();
	               boolean invalidImage = false;
	               if (fieldName != null) {
	                   File file = fileItem.getUploadedFile();
	                   ImageInfo imageInfo = new ImageInfo();
	                   InputStream stream = fileItem.getDiskFileItem().getInputStream();
	                   imageInfo.setInput(stream);
	                   if (imageInfo.check()) {
	                       String format = imageInfo.getFormatName();
	                       if (format.equalsIgnoreCase("png") || format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("gif")) {
	                           // The headBrowse field sets the head logo, and any other named file
	                           // field sets the login logo. The stored name always ends in .gif,
	                           // whatever the real format.
	                           getInstance().loadImage(file, ((fieldName).equals("headBrowse") ? "Custom_HeadLogo_" : "Custom_LoginLogo_") + itemID + ".gif", request);
	                       } else {
	                           invalidImage = true;
	                       }
	                   } else {
	                       invalidImage = true;
	                   }
	                   stream.close();
	                   // An unreadable or unsupported image resets the matching logo column to
	                   // "Default" instead of failing the save.
	                   if (invalidImage) {                        
	                        Row r = updDO.getRow("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), itemID, QueryConstants.EQUAL));
                            if ("headBrowse".equals(fieldName)) {
                                r.set("HEAD_LOGO", "Default");
                            } else {
                                r.set("LOG_LOGO", "Default");
                            }
                            updDO.updateRow(r);                    
	                   }
	               }
	           }
	           // The database is written only when a logo reset was queued.
	           if (!updDO.getOperations().isEmpty()) {
	               DataAccessUtil.getInstance().update(updDO);
	           }
	       }
	   }
	    

	   /**
	    * This method updates the mail domains of the specified account. The domains
	    * no longer in the list are deleted and the new ones are added to the
	    * EMailDomainAccountMapping table for the corresponding accountID
	    *
	    * @param accountId <code> Long </code> object giving the accountID
	    * @param domainNames <code> ArrayList </code> list of mail domains to set for the
	    * given accID
	    * @throws Exception
	    */
	   public void updateMailDomains(Long accountId, ArrayList domainNames) throws Exception {
		ArrayList oldDomainNames = getMailDomains(accountId);
	        
	      //if mail domains are same duplication must not happen in DB
	        ArrayList addedDomainNames = getArrayMinus(domainNames, oldDomainNames);
	        // Domains that were present before but are missing now get deleted, and new ones get
	        // added. Unchanged domains are neither deleted nor re-added, which avoids duplicate
	        // rows.
	        ArrayList deletedDomainNames = getArrayMinus(oldDomainNames, domainNames);
	                
	        if (deletedDomainNames.size() > 0) {
	            DataAccessUtil.getInstance().delete(new Criteria(new Column("EMailDomainAccountMapping", "MAILDOMAIN"), deletedDomainNames.toArray(), QueryConstants.IN));
	        }
	        addMailDomains(accountId, addedDomainNames);
	        
	    }

	   /**
	    * Fetches the mail domains of the given account, sorted by domain name
	    *
	    * @param accountId <code>Long </code> to which the mail domains have to be
	    * fetched
	    * @return <code>ArrayList</code> of list of mail domains corresponding to the
	    * given account
	    * @exception Exception
	    */
	   public ArrayList getMailDomains(Long accountId) throws Exception {
	       ArrayList list = new ArrayList();
	       SelectQuery query =  new SelectQueryImpl(Table.getTable("EMailDomainAccountMapping"));
           query.addSelectColumn(new Column("EMailDomainAccountMapping", "*"));
           // Domains come back sorted ascending, and an account with none gives an empty list.
           query.addSortColumn(new SortColumn(new Column("EMailDomainAccountMapping", "MAILDOMAIN"), true));
           query.setCriteria(new Criteria(Column.getColumn("EMailDomainAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
	       DataObject dataObject = DataAccessUtil.getInstance().get(query);
	       if (!dataObject.isEmpty()) {
	           Iterator iterator = dataObject.get("EMailDomainAccountMapping", "MAILDOMAIN");
	           while (iterator.hasNext()) {
	               list.add(iterator.next());
	           }
	       }
	       return list;
	   }

	   /**
	    * To get the difference between the two arrays i.e A - B. Both the input arrays
	    * are not modified during this process
	    * 
	    * @param aList <code>ArrayList</code> from which bList is subtracted
	    * @param bList <code>ArrayList</code> which is subtracted from aList
	    * @return ArrayList
	    */
	   private ArrayList getArrayMinus(ArrayList aList, ArrayList bList) {
	       ArrayList minusList = (ArrayList)aList.clone();        
	       
	       for (int i = 0; i < bList.size(); i++) {
	           // ArrayList.remove(Object) drops only the first equal element. So [a, a, b] minus
	           // [a] gives [a, b]. Removal works on a shallow clone, so neither input list
	           // changes.
	           minusList.remove(bList.get(i));
	       }
	       
	       return minusList;
	   }

	   /**
	    * This method adds the non-empty mail domains to the specified account in the
	    * EMailDomainAccountMapping table and updates the last updated time of the account
	    *
	    * @param accountId <code>Long</code> AccountID to which the domain names has
	    * to be added
	    * @param domainNames <code>ArrayList</code> list of domain list
	    * @throws DataAccessException
	    * @throws Exception
	    */
	   private void addMailDomains(Long accountId, ArrayList domainNames) throws Exception {
	       
	        DataObject accountDO = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL));
            if(accountDO.containsTable("AccountDefinition")){
                Row accountRow = accountDO.getRow("AccountDefinition");
                // LASTUPDATEDTIME is bumped on every call, even when no domain was added or
                // removed.
                accountRow.set("LASTUPDATEDTIME",System.currentTimeMillis());
                accountDO.updateRow(accountRow);                
            }            
	       boolean flag = false;
	       DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
	       for (int i = 0; i < domainNames.size(); i++) {
	           
	           // Empty domain strings, such as blank mailDomain fields, are skipped.
	           if (!domainNames.get(i).toString().isEmpty()) {
	               Row domainNameRow = new Row("EMailDomainAccountMapping");
	               domainNameRow.set("ACCOUNTID", accountId);
	               domainNameRow.set("MAILDOMAIN", (String)domainNames.get(i));
	               dataObject.addRow(domainNameRow);
	               flag = true;
	           }
	       }
	       // The add runs only when at least one non-empty domain produced a row.
	       if(flag){
	           ResourcesUtil.getInstance().add(dataObject);
	       }
	       ResourcesUtil.getInstance().update(accountDO);
	       // The logged list includes any empty entries that were skipped above.
	       logMessage.append("Domain Names: " + domainNames + "\n");
	   }
	   
		public void setCIDetails(HttpServletRequest request, ActionForm f, Long ciId, String ciTypeId) throws Exception {
		}
		public void createSuperGroupForAccount(Long accountId,String accName) throws Exception {
			// Without the flag, the super group is created with false as the third argument.
			createSuperGroupForAccount(accountId, accName, false);
		}
		
}
