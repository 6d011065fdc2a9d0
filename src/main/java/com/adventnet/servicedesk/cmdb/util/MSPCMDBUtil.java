/*
 * Holds the MSP-specific CMDB helpers, built on CMDBUtil. They link accounts to CIs and back, work
 * out sites during import, move users' CIs to a new site, and list asset CIs by site or by
 * account. They also turn import rows into column data and normalise dates, block and unblock
 * requesters, and adjust the inherited access check and history recording before handing off to
 * the parent. One shared instance comes from getInstance. Static state is that instance and a
 * cached technician entity ID. The current helpdesk is read from MDHThreadLocal.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.util.MSPCMDBUtilStub;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MSPCMDBUtil extends CMDBUtil implements MSPCMDBUtilStub
{
    private static Logger logger = Logger.getLogger("com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil");
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static MSPCMDBUtil util =null;
    
    /**
     * Private, so the synchronized getInstance is the only way to get an instance.
     */
    private MSPCMDBUtil() throws Exception
    {

    }

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one instance.
     */
    public static synchronized MSPCMDBUtil getInstance() throws Exception
    {
        if(util == null)
        {
            util = new MSPCMDBUtil();
        }
        return util;
    }

    /**
     * Returns the CI linked to an account in the current helpdesk, or null when accId is null, the
     * thread has no helpdesk, or no link row exists. It left-joins PortalAccounts to
     * EntityInstanceAssociation and reads the CI from INSTANCE_ID of a single association row.
     */
    public Long getCIIDForAccount(Long accId) throws Exception
    {
        Long ciID = null;
        Long helpdeskId = MDHThreadLocal.getHelpdesk();

        if (accId != null && helpdeskId != null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalAccounts"));
            sql.addSelectColumn(Column.getColumn("PortalAccounts", "ID"));
            sql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
            sql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
            sql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"));

            // The entity-type condition sits in the join rather than the WHERE clause, so the
            // account row still comes back when it has no association with the account entity; the
            // containsTable check below then handles that case.
            Criteria joinCriteria = new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), CustomModuleUtil.getEntityID("account"), QueryConstants.EQUAL));
            sql.addJoin(new Join("PortalAccounts", "EntityInstanceAssociation", joinCriteria, Join.LEFT_JOIN));

            Criteria cri = new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), accId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
            sql.setCriteria(cri);

            DataObject dObj = ResourcesUtil.getInstance().get(sql);
            // When the left join matched nothing, the DataObject holds no
            // EntityInstanceAssociation table and ciID stays null.
            if (dObj.containsTable("EntityInstanceAssociation"))
            {
                Row portRow = dObj.getRow("EntityInstanceAssociation");
                ciID = (Long) portRow.get("INSTANCE_ID");
            }
        }
        return ciID;
    }

    /**
     * Goes from a CI to its account: it resolves the CI's entity type, then reads the
     * "linked_instance" value from the data-sync link data. It returns null when the type or the
     * link data is missing.
     */
    public Long getAccountForCI(Long ciId) throws Exception
    {
    	Long ciTypeID = CMDBApiUtil.getInstance().getEntityIDForCIID(ciId);
    	if(ciId != null && ciTypeID != null) {
    		JSONObject linkedInstanceData = DataSyncUtil.getInstance().getLinkedInstanceData(ciId, ciTypeID);
    		if(linkedInstanceData != null) {
    			return linkedInstanceData.getLong("linked_instance");
    		}
    	}
    	return null;
    }

    /**
     *
     * @param data
     * @param siteName
     * @param req
     * @return
     * @throws Exception
     */
    public Long getSiteIdForImport(Vector data, String siteName, HttpServletRequest req) throws Exception
    {
        String accountName=null;
  
        if(req.getParameter("siteSelect")!=null)
        {
            if(!req.getParameter("siteSelect").equals("1"))
            {
                accountName = getSiteName(data,req, req.getParameter("accountId") );
            }
            else
            {
                accountName = AccountUtil.getInstance().getAccountName(new Long(req.getParameter("accountName"))) ;
            }
        }
        Long siteId=null;
        if (siteName != null && !"".equals(siteName.trim()))
        {
            siteId = AccountUtil.getInstance().getOrCreateSite(siteName, accountName);
        }
        return siteId;
    }
    
    /**
     *
     * @param data
     * @param req
     * @param index
     * @return
     * @throws Exception
     */
    private String getSiteName(Vector data, HttpServletRequest req,String index) throws Exception
    {
        String siteName ="";
        if(index != null && !"-1".equals(index))
        {
            // Integer.parseInt throws on a non-numeric index, and data.get throws if the index is
            // past the end of the row.
            siteName = (String)data.get(Integer.parseInt(index));
        }
        
        String siteId=req.getParameter("siteId");
        if("".equals(siteName.trim())&&!"null".equals(siteId) && siteId!= null)
        {           
            siteName=ServiceDeskUtil.getInstance().getSiteName(new Long(siteId));
        }
        return siteName;
    }


    /**
     * Reads the CI's SITEID and maps that site to its account. When no CI row matches, a null site
     * is passed on to getAccountForSite.
     */
    public Long getCIAccountId(Long ciId) throws Exception
    {
        Long siteId = null;

        DataObject siteDO = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));

        if(!siteDO.isEmpty())
        {
            Row siteRow = siteDO.getFirstRow("CI");
            siteId = (Long)siteRow.get("SITEID");
        }
        return AccountUtil.getInstance().getAccountForSite(siteId);
    }
    /**
     * @param userIds
     * @param deptId
     * @throws Exception
     * 
     * In this method,  new site Id of CI is obtained from DepartmentDefinition table using deptId
     * and this value is passed to updateCITablesSiteIdForUsers method
     *
     */
    public void updateCITablesSiteIdForUserDeptChange(Object[] userIds, String deptId)throws Exception
    {
        Long siteId = null;
        
        // A null deptId leaves siteId null, so the update below writes null into SITEID for the
        // users' CIs.
        if(deptId != null)
        {
            Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptId,QueryConstants.EQUAL);
            
            siteId = (Long)DBUtilities.getInstance().getResultObject("DepartmentDefinition",crit,"SITEID");
        }
        updateCITablesSiteIdForUsers(userIds, siteId);
    }
    
    /**
     * @param userIds
     * @param siteId
     * @throws Exception
     * 
     * In this method, the given site Id is used to update the site Id of the CIs of the given users.
     *
     */
    public void updateCITablesSiteIdForUsers(Object[] userIds, Long siteId) throws Exception
    {
        logger.log(Level.INFO,"updateCITablesSiteIdForUsers - siteId is {0}",siteId);
        
        Criteria crit = new Criteria(Column.getColumn("SDUser","USERID"),userIds,QueryConstants.IN);
        
        // The users' CIs are found through the CIID column of their SDUser rows.
        Vector ciIds = DBUtilities.getInstance().getResultVector("SDUser",crit,"CIID");
        
        UpdateQueryImpl uquery = new UpdateQueryImpl("CI");
        Criteria c = new Criteria(Column.getColumn("CI", "CIID"),ciIds.toArray(), QueryConstants.IN);
        uquery.setCriteria(c);
        uquery.setUpdateColumn("SITEID", siteId);
        
        ResourcesUtil.getInstance().update(uquery);
    }

    /**
     * Cached once it resolves to a non-null value; while the lookup returns null it is retried on
     * every call.
     */
    private static Long techCITypeID = null;

    /**
     * Technician CIs are always allowed; otherwise the check runs with the MSP thread-local cleared.
     * @param userId
     * @param ciId
     * @return
     * @throws Exception
     */
    @Override
    public boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception
    {
        if(techCITypeID == null)
        {
            techCITypeID = CustomModuleUtil.getEntityID("technician");
        }
        if(techCITypeID != null && techCITypeID.equals(CMDBUtil.getInstance().getCITypeId(ciId)))
        {
            return true;
        }

        // The caller's MSP thread-local map is kept so that the finally block can put it back even
        // when the parent check throws. Without that, later code on this thread would run with the
        // map cleared.
        HashMap threadLocalMap = MSPThreadLocal.get();

        try {
            MSPThreadLocal.set(null);
            return super.isUserAllowedForCI(userId, ciId);
        }
        finally {
            MSPThreadLocal.set(threadLocalMap);
        }
    }

    /**
     * Returns CIID to CINAME for the asset CIs of one site, using the shared asset-CI query plus a
     * site filter. The map is filled inside the transformer. Any exception, whether while building
     * or running the query, is caught, and the rows collected so far are returned.
     */
    public Hashtable<Long,String> getAllCIs(Long siteid){
    	final Hashtable<Long,String> ciList = new Hashtable<Long,String>();
    	try
        {
            SelectQuery ciQry = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
            ciQry.addSelectColumn(Column.getColumn("CI", "CIID"));
            ciQry.addSelectColumn(Column.getColumn("CI", "CINAME"));
            ciQry.addSelectColumn(Column.getColumn("CI", "SITEID"));
            Criteria finalCriteria = ciQry.getCriteria();
            // Adds to the base query's own criteria rather than replacing them, so the asset-CI
            // restriction stays in force.
            finalCriteria = finalCriteria.and(new Criteria(new Column("CI", "SITEID"), siteid, QueryConstants.EQUAL));

            ciQry.setCriteria(finalCriteria);
            logger.log(Level.FINE,"CI Fetch Query is {0}",(RelationalAPI.getInstance()).getSelectSQL(ciQry));
            
            logger.log(Level.INFO,"Database connection Is Requested : getAllCIs");
            
            return (Hashtable) SDQueryExecutor.execQuery(ciQry, new SDQueryExecutor.SDDataSetTransformer<Hashtable<Long,String>>()
       		{
				@Override
				public Hashtable<Long,String> transform(DataSet data) {
						// Hashtable refuses null keys and values, and a null CINAME fails at
						// toString. Either failure ends the loop, and the rows already added are
						// kept.
						try {
							 while(data.next()) {
								 ciList.put((Long)data.getValue("CIID"),data.getValue("CINAME").toString());
		                        }
						}
						catch (Exception ex) {
							logger.log(Level.FINE, "Exception while processing ciQry : {0}", ex.getMessage());
						}
	                     
	                    
	                    return ciList;
	                }

	            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return ciList;
        }
    }	

    /** This method returns the CIID and CINAME as Hshtable <CIID,CINAME> for
     *   the specified Account List
     * @param Long[] accountIds
     * @return assetMap
     */
    public Map getAssetCIsForAccounts(Long[] accountIds)
    {
        Map assetMap = null;
        try
        {
            SelectQuery ciQry = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
            ciQry.addJoin(new Join("CI", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
            ciQry.addSelectColumn(Column.getColumn("CI", "CIID"));
            ciQry.addSelectColumn(Column.getColumn("CI", "CINAME"));

            Criteria finalCriteria = ciQry.getCriteria();
            finalCriteria = finalCriteria.and(new Criteria(new Column("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));

            ciQry.setCriteria(finalCriteria);
            logger.log(Level.FINE,"Asset CI Query is {0}",(RelationalAPI.getInstance()).getSelectSQL(ciQry));

            DataObject assetDO = DataAccessUtil.getInstance().get(ciQry);
            assetMap = ServiceDeskUtil.getInstance().getAsHashtable(assetDO, "CI", "CIID", "CINAME");

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return assetMap;
    }

    /**
     * Returns an empty map here, so getAttributeDataMap adds only the CI type unless this method
     * is overridden.
     */
    public Map getAttributeMap(Long ciTypeId) throws Exception
    {
        return new HashMap();
    }

    public Long getParentCIType(long ciTypeID) throws Exception
    {
        return null;
    }

    /**
     * attributeMap maps an attribute label to its column name, and that column name to a default
     * value. Values are read from props under the lower-cased label. For example, for label
     * "Location", props "location" is used, or attributeMap.get(attributeMap.get("Location")) if
     * that is blank. Only non-blank values are stored under the column name.
     */
    public Map getAttributeDataMap(Properties props, Long ciTypeId) throws Exception
    {
        Map attributeMap = this.getAttributeMap(ciTypeId);
        Map dataMap = new HashMap();

        // The CI type ID is always set, even when no attributes are mapped.
        dataMap.put("CI_CI_CITYPEID",ciTypeId);
        if(attributeMap != null && !attributeMap.isEmpty())
        {
            String key;
            for(Iterator e = attributeMap.keySet().iterator(); e.hasNext(); )
            {

                // add pair <key, value> to the table
                 key = (String)e.next();
                 // "Business Impact" is never copied, whatever props holds.
                 if(key.equals("Business Impact"))
                 {
                     continue;
                 }

                 String colValue = props.getProperty(key.toLowerCase());
                 if(colValue == null || colValue.isEmpty())
                 {
                     String defaultValueColName = (String)attributeMap.get(key);
                     colValue = (String)attributeMap.get(defaultValueColName);
                 }
                 String colName = (String)attributeMap.get(key);

                 if(colValue != null && !"".equals(colValue))
                 {
                     dataMap.put(colName, colValue);
                 }
             }
        }
        return dataMap;
    }

    public boolean isDateField(String att, String module)
    {
        return false;
    }

    /**
     * Tries format1, then format2, then yyyy-MM-dd, and always outputs yyyy-MM-dd. For example,
     * format1 "dd/MM/yyyy" with input "05/03/2021" gives "2021-03-05". DateFormat.parse(String)
     * can succeed on a leading part of the text, so the first format that parses a prefix wins.
     */
    public String getFormattedDate(String format1,String format2, String date) throws Exception
    {
        logger.log(Level.FINE,"format1 {0}, format2 {1}, Input Date {2}",new Object[] {format1,format2,date});
        SimpleDateFormat inputParser1 = new SimpleDateFormat(format1);
        SimpleDateFormat inputParser2 = new SimpleDateFormat(format2);
        SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd");

        Date inputDate = null;
        try
        {
           inputDate = inputParser1.parse(date);
        }
        catch(Exception e)
        {
            logger.log(Level.FINE,"Unable to parse the date with format1");
            try
            {
               inputDate = inputParser2.parse(date);
            }
            catch(Exception e1)
            {
                logger.log(Level.FINE,"Unable to parse the date with format2:");
                try
                {
                    inputDate = outputFormatter.parse(date);
                }
                catch(Exception e2)
                {
                    logger.log(Level.INFO,"Input data date format does not match the provided datetime/date format or the default yyyy-MM-dd format",e2);
                }

            }
        }
        // The output formatter doubles as the last parsing attempt above, so the yyyy-MM-dd
        // pattern is used both to read and to write.
        String outputDate = outputFormatter.format(inputDate);
        logger.log(Level.INFO,"Output Date"+outputDate);
        return outputDate;
    }
    
    /**
     * This method is Invoked to block requesters list
     * @param blockUserList
     * @throws Exception
     */
    public void blockRequesterList(String[] blockUserList) throws Exception
    {
    	logger.log(Level.FINE,"Block Requester List invoked--->");
    	
    	// The conversion below works on a copy, so the caller's array is only read.
    	String[] delUserList=blockUserList.clone();
    	
    	Long userID=ServiceDeskUtil.getInstance().getUserId();
    	
    	int length=delUserList.length;
        Long[] ReqIDList = new Long[length];
        
        if (delUserList != null) { 
            for(int i = 0; i < delUserList.length; ++i) {
            	ReqIDList[i] = Long.valueOf(delUserList[i]);
            }    
        }
        logger.log(Level.INFO, "{0} is blocking these requesters, list of requester ids : {1}", new Object[]{userID,delUserList});
        MSPUserAdminUtil.getInstance().blockUserDetails(ReqIDList, "SDUser");
       
    }
 
    /**
     * This method is Invoked to unblock requesters list
     * @param unBlockReqIds
     * @throws Exception
     */
    public void unBlockRequesterList(String[] unBlockReqIds) throws Exception  
    {
    	logger.log(Level.FINE, "UnBlock Requester List invoked");
    	
    	Long userID=ServiceDeskUtil.getInstance().getUserId();
    	
    	int length=unBlockReqIds.length;
        Long[] ReqIDList = new Long[length];
        
        if (unBlockReqIds != null) { 
            for(int i = 0; i < unBlockReqIds.length; ++i) {
            	ReqIDList[i] = Long.valueOf(unBlockReqIds[i]);
            }    
        }
        logger.log(Level.INFO, "{0} is unblocking these requesters, list of requester ids : {1}", new Object[]{userID,unBlockReqIds});
        MSPUserAdminUtil.getInstance().unBlockRequesters(ReqIDList);

    }
    
    /**
     * Under an MSP license, for a user or department CI, it handles a plain API update of a "user"
     * that names no convenience operation. When the user is a requester and oldDO has no account
     * data, the requester's current AccountDefinition row is merged into oldDO. The parent then
     * records history with that account present in the old data.
     */
    @Override
    public void insertCIHistoryInfo(DataObject dObj,AddCIForm form,DataObject oldDO, Boolean isUserOrDept) throws Exception{

		// isUserOrDept is unboxed here, so it must not be null when the license check passes.
		if(ServiceDeskUtil.isMSPLicense() && isUserOrDept && dObj.containsTable("AaaUser")){
			APIRequest apiRequest = APIContext.getAPIRequest();
			if(apiRequest !=null){
				Long userID = (Long)dObj.getFirstRow("AaaUser").get("USER_ID");
				if(ServiceDeskUtil.isMSPLicense() && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userID)) && !oldDO.containsTable("AccountDefinition") && apiRequest.operation == EntityOperation.UPDATE && "user".equals(apiRequest.entity.getName()) && (apiRequest.convenienceOperationName == null || apiRequest.convenienceOperationName.trim().isEmpty())){
					Long accId = AccountUtil.getInstance().getRequesterAccount(userID);
					if(accId != null){
						Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accId, QueryConstants.EQUAL);
						// Fully qualified because a different DataAccessUtil is imported for the
						// rest of this class.
						DataObject accDob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("AccountDefinition", criteria);
						// The merge happens only when the account row exists, so oldDO is
						// unchanged for an unknown account.
						if(accDob.containsTable("AccountDefinition")){
							oldDO.merge(accDob);
						}
					}
				}
			}
		}

		// Always reached, whether or not account data was merged above.
		super.insertCIHistoryInfo(dObj, form, oldDO, isUserOrDept);
	}
}
