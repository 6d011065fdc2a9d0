/*
 * Adds MSP account scoping and MSP-specific configuration flags to change management.
 * getSiteAndGroupRestrictionCriteriaForChange appends a rule to the inherited site and group rule
 * that limits changes to sites of the requester's account, unless that account is the MSP
 * organization itself. getRequesterAccountScopingCriteria builds that rule as a subquery, and
 * getSiteCriteria reuses it for non-technicians. handleChangeMSPConfigurations runs two flag
 * handlers on a shared ChangeConfigurations DataObject, and each handler may write the form's
 * value back and record the row's CONFIG_ID. A single instance is created lazily on the first
 * getInstance call.
 */
package com.adventnet.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.form.ChangeConfigurationForm;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class MSPChangeManagementUtil extends ChangeManagementUtil {
    
    private static MSPChangeManagementUtil mspCmUtil = null;
    
    public static MSPChangeManagementUtil getInstance() {
        if (mspCmUtil == null) {
            mspCmUtil = new MSPChangeManagementUtil();
        }
        return mspCmUtil;
    }
    
    @Override
    public HashMap getChangeDetails(DataObject dataObject, HttpServletRequest request) throws Exception {
 		// Starts from the inherited details and replaces INITIATOR with a display name that
 		// carries the VIP marker when ISVIPUSER is set.
 		HashMap details = super.getChangeDetails(dataObject, request);
 		String reqstrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon((String)details.get("INITIATOR"),(Boolean)details.get("ISVIPUSER")); 
		details.put("INITIATOR", reqstrName); 
 		return details;
 	}
    
    @Override
   public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String tableAlias, Boolean toIncludeSharedChanges, Long userID) throws Exception {
    	// Under an SCP license no restriction applies, and callers receive null.
    	if(ServiceDeskUtil.isSCPLicense()){
        	return null;
	}
    	if (tableAlias == null) {
            tableAlias = "ChangeDetails";   
            }
    	if (userID == null) {
            userID = ServiceDeskUtil.getInstance().getUserId();
         }
        Criteria sgtCrit = super.getSiteAndGroupRestrictionCriteriaForChange(siteId, tableAlias, toIncludeSharedChanges, userID);
        Long requesterAccountID = AccountUtil.getInstance().getRequesterAccount(userID);
        Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
        // Users in the MSP organization's own account get only the inherited restriction. Everyone
        // else is further limited to the sites of their account.
        if(!mspAccountId.equals(requesterAccountID))
        {
        	Criteria mspCri = getRequesterAccountScopingCriteria(tableAlias, "SITEID", requesterAccountID);
        	// If the inherited rule is null, the account rule becomes the whole restriction.
        	if (sgtCrit == null) {                    
        		sgtCrit = mspCri;
        	}
        	else {
        		sgtCrit = sgtCrit.and(mspCri);
        	}
        }
        return sgtCrit;
    }

   public Criteria getSiteCriteria(String tableAlias, Long userID)throws Exception{
   	Criteria siteCrit = null;
   	// Technicians are limited by their site mapping, and requesters by the sites of their account.
   	if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {       
           siteCrit = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userID, tableAlias, "SITEID");
   	}
   	else{
   		Long requesterAccountID = AccountUtil.getInstance().getRequesterAccount(userID);
   		siteCrit=getRequesterAccountScopingCriteria(tableAlias, "SITEID", requesterAccountID);
   	}
   	return siteCrit;
   }
   
    /**
     * Builds a subquery that selects SITEID from AccountSiteMapping for the given account and
     * matches the caller's column against it, so the database resolves the site list.
     */
    public Criteria getRequesterAccountScopingCriteria(String tableAlias, String columnAlias, Long requesterAccountID) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
        sql.addSelectColumn(Column.getColumn("AccountSiteMapping", "SITEID"));
        sql.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), requesterAccountID, QueryConstants.EQUAL));
        DerivedColumn derivedCol=new DerivedColumn("SITEID", sql);
        // 8 = IN: sites belonging to the requester's account
        return new Criteria(Column.getColumn(tableAlias, columnAlias), derivedCol, QueryConstants.IN);
    }
    
    public void handleDefaultCABStatus(boolean saveParam, ChangeConfigurationForm configForm, DataObject configDO, List<Long> updatedIds) throws Exception{
        
        Criteria cri = new Criteria(Column.getColumn("ChangeConfigurations", "CATEGORY"), "Change", QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("ChangeConfigurations", "PARAMETER"), "ENABLE_DEFAULT_CAB_FEATURE", QueryConstants.EQUAL));

        Row defaultCabRow = configDO.getRow("ChangeConfigurations", cri);
        // Any PARAMVALUE other than the exact string "true", including null, reads as false.
        boolean value = "true".equals(defaultCabRow.get("PARAMVALUE"));
        // The row is updated and its CONFIG_ID added only when saving and the value actually
        // differs. For example, a stored "true" with the form at false updates the row, adds the
        // id, and leaves value false.
        if(saveParam) {
        	boolean allowMSPCabs = configForm.getAllowMSPCabs();
        	if(value != allowMSPCabs) {
        		defaultCabRow.set("PARAMVALUE", allowMSPCabs);
        		configDO.updateRow(defaultCabRow);
        		value = allowMSPCabs;
            	updatedIds.add(defaultCabRow.getLong("CONFIG_ID"));
        	}
        }
        // The form always ends up showing the effective value, whether or not anything was saved.
        configForm.setAllowMSPCabs(value);
	}
    
    public void handleChangeIncidentAssociation(boolean saveParam, ChangeConfigurationForm configForm, DataObject configDO, List<Long> updatedIds) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("ChangeConfigurations", "CATEGORY"), "Change", QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("ChangeConfigurations", "PARAMETER"), "ALLOW_MSP_REQUESTS", QueryConstants.EQUAL));

        Row changeIncidentRow = configDO.getRow("ChangeConfigurations", cri);
        // Same read, compare and write pattern as the CAB flag, here applied to the
        // ALLOW_MSP_REQUESTS parameter.
        boolean value = "true".equals(changeIncidentRow.get("PARAMVALUE"));
        if(saveParam) {
        	boolean allowMSPRequestsforChange = configForm.getAllowMSPRequestsForChangeAssociation();
        	if(value != allowMSPRequestsforChange) {
        		changeIncidentRow.set("PARAMVALUE", allowMSPRequestsforChange);
        		configDO.updateRow(changeIncidentRow);
        		value = allowMSPRequestsforChange;
            	updatedIds.add(changeIncidentRow.getLong("CONFIG_ID"));
        	}
        }
        configForm.setAllowMSPRequestsForChangeAssociation(value);
	}
    

    public void getallowedValuesForSiteInChange(FieldDetail fd,Long userId,boolean isOverWrite,Object siteval) throws Exception{
        if(isOverWrite){
            Object siteObj = fd.getDefaultValue();
            // A field default of 0, as either Integer or Long, is treated as unset, so the passed
            // siteval is kept. Any other default replaces siteval.
            if(!siteObj.equals(Integer.valueOf(0)) && !siteObj.equals(Long.valueOf(0))){
            	siteval = siteObj;
            }
            fd.setValue(siteval);
        }
        //One can change the Site_Rule which is not belongs to the techs site
        Long siteId = (Long)siteval;
        Map siteMap = MSPDeskUtil.getInstance().getUserSites(userId);
        // Change managers also get the current site as a choice when it is missing from their own
        // sites, but only if that site's name resolves.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager")){
                if(!siteMap.containsKey(siteId)){
                String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                if(siteName != null) {
                    siteMap.put(siteId,siteName);
                }
            }
        }
        // The allowed values are built from the site map, with 0 passed as the default entry.
        fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListWithDefault(siteMap, Long.valueOf(0)));
    }
    
    /**
     * The CAB flag is handled before the incident-association flag, and both add to the same
     * updatedIds list.
     */
    public void handleChangeMSPConfigurations(boolean saveParam, ChangeConfigurationForm configForm, DataObject configDO, List<Long> updatedIds)throws Exception {
    	handleDefaultCABStatus(saveParam, configForm, configDO, updatedIds);
    	handleChangeIncidentAssociation(saveParam, configForm, configDO, updatedIds);
    }
}
