package com.adventnet.mspdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * Account-level cleanup: removes an account, its sites, and the records that hang off them.
 */
public class AccountUtil implements AccountUtilStub {

    private static Logger logger = Logger.getLogger(AccountUtil.class.getName());

    /*
     * To delete the dependencies of the account. Runs inside one transaction
     * unless called from the API.
     */
   public void deleteAccountDependencies (Long accId,Boolean fromAPI) throws Exception{
        try{
        // This flag lets the deletes below touch an account that may already be inactive. It is
        // removed in the finally block on every path, so it does not stay on this thread after the
        // call.
        MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true); 
        // The site list is the account's current sites plus any recorded against it in the
        // deleted-account site map. For example, current sites 11 and 12 plus a map entry of [13]
        // gives [11, 12, 13].
        ArrayList siteList = new ArrayList(getSitesForAccount(accId).keySet());
        HashMap deletedAccSiteMap = getDeletedAccountSiteMap();
        if(deletedAccSiteMap != null && deletedAccSiteMap.containsKey(accId)){
            siteList.addAll(((ArrayList)deletedAccSiteMap.get(accId)));
        }
        
        // This snapshot of the site ids feeds every SITEID criterion below, including the final
        // site delete. It is taken once, before any row is removed.
        Object[] sites = siteList.toArray();
        // Departments and their users are read before the transaction starts and before anything
        // is deleted. The later user and department deletes work from these lists, not from rows
        // that may already be gone.
        Vector deptIds = getDepartmentsForSitesForAccountDeletion(siteList);
        Criteria crit = new Criteria(Column.getColumn("UserDepartment","DEPTID"), deptIds.toArray(), 8);  
        Vector userIds = DBUtilities.getInstance().getResultVector("UserDepartment", crit, "USERID");  
       
           // When called from the API no transaction is begun here, so every delete below joins
           // whatever transaction the caller has open.
           if(!fromAPI)
           {
                ResourcesUtil.getInstance().getUserTransaction().begin();
            } 
            // The integrated-API cleanup runs only when the account has a customer id, and it runs
            // before any local row is deleted.
            Long customerId=getCustomerIdForRequiredAccount(accId);
            if(customerId!=null)
            {
               MSPDCCommonUtil.getMSPInstance().deleteAccountIntegratedApi(Collections.singletonList(customerId));
            }
        // The subquery is evaluated when the delete runs, not when it is built. It therefore sees
        // only the WorkOrderAccountMapping rows that still exist at that point. The same holds for
        // every DerivedColumn criterion below, which is why the site and account rows are removed
        // last.
        SelectQuery woSubquery = new SelectQueryImpl(Table.getTable("WorkOrderAccountMapping"));
        woSubquery.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"));
        Criteria woSubCriteria = new Criteria(Column.getColumn("WorkOrderAccountMapping","ACCOUNTID"), accId, 0);
        woSubquery.setCriteria(woSubCriteria);
        // The helpdesk id is read once and used for the portal-account delete and the attachment
        // delete near the end.
        Long helpdeskID = MDHThreadLocal.getHelpdesk();

        DerivedColumn column = new DerivedColumn("WORKORDERID",woSubquery);
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), column, 8); 
        logger.log(Level.INFO,"Deleting workorder c1->"+woCrit);
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(woCrit);

        SelectQuery subquery1 = new SelectQueryImpl(Table.getTable("Arc_WorkOrderAccountMapping"));
        subquery1.addSelectColumn(Column.getColumn("Arc_WorkOrderAccountMapping", "WORKORDERID"));
        Criteria subCriteria = new Criteria(Column.getColumn("Arc_WorkOrderAccountMapping","ACCOUNTID"), accId, 0);
        subquery1.setCriteria(subCriteria);
        DerivedColumn column1 = new DerivedColumn("WORKORDERID",subquery1);
        Criteria crit1 = new Criteria(Column.getColumn("Arc_WorkOrder","WORKORDERID"), column1, 8); 
        logger.log(Level.INFO,"Deleting arc_workorder");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(crit1);


        crit = new Criteria(Column.getColumn("WorkLogMetaData","ACCOUNTID"), accId, 0);
        logger.log(Level.INFO,"Deleting WorkLogs");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(crit);

        SelectQuery reqAccMapping = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
        reqAccMapping.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
        Criteria reqAccCrit = new Criteria(Column.getColumn("RequesterAccountMapping","ACCOUNTID"), accId, 0);
        reqAccMapping.setCriteria(reqAccCrit);
        // This criterion selects the account's requesters. It is reused for both notifications and
        // archived approvals, matching them as either party: sender or recipient, approver or
        // approved-by.
        DerivedColumn column2 = new DerivedColumn("USERID",reqAccMapping);
        Criteria reqNotifyCrit = new Criteria(Column.getColumn("RequestNotification","SENDERID"), column2, 8); 
        reqNotifyCrit = reqNotifyCrit.or(new Criteria(Column.getColumn("RequestNotification","RECIPIENTID"), column2, 8)); 
        logger.log(Level.INFO,"Deleting REQUESTNOTIFICATION");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(reqNotifyCrit);
        
        Criteria arcApprovalCrit = new Criteria(Column.getColumn("Arc_ApprovalDetails","APPROVERID"), column2, 8); 
        arcApprovalCrit = arcApprovalCrit.or(new Criteria(Column.getColumn("Arc_ApprovalDetails","APPROVEDBY"), column2, 8)); 
        logger.log(Level.INFO,"Deleting ARC_APPROVALDETAILS");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(arcApprovalCrit);
        
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("TaskAccountMapping"));
        subquery.addSelectColumn(Column.getColumn("TaskAccountMapping", "TASKID"));
        Criteria subCrit = new Criteria(Column.getColumn("TaskAccountMapping","ACCOUNTID"), accId, 0);
        subquery.setCriteria(subCrit);
        
        DerivedColumn column3 = new DerivedColumn("TASKID",subquery);
        Criteria c2 = new Criteria(Column.getColumn("TaskDetails","TASKID"), column3, 8); 
        logger.log(Level.INFO,"Deleting task details ");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c2);
        
       crit = new Criteria(Column.getColumn("Problem","SITEID"), sites, 8);
        logger.log(Level.INFO,"Deleting problem");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(crit);

        crit = new Criteria(Column.getColumn("ChangeDetails","SITEID"), sites, 8);
        logger.log(Level.INFO,"Deleting changedetails");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(crit);

        crit = new Criteria(Column.getColumn("ReleaseDetails","SITEID"), sites, 8);
        logger.log(Level.INFO,"Deleting releasedetails");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(crit);

        // Here the ids are fetched first and the delete is skipped when the list is empty. The
        // same pattern is used for purchase orders, agreements, licenses, CABs, domains, networks,
        // LDAP and contracts.
        crit = new Criteria(Column.getColumn("ResourceAccountMapping","ACCOUNTID"), accId, 0);
        Vector resIds = DBUtilities.getInstance().getResultVector("ResourceAccountMapping", crit, "RESOURCEID");  
        if(!resIds.isEmpty()){
            Criteria c3 = new Criteria(Column.getColumn("Resources","RESOURCEID"), resIds.toArray(), 8);
            logger.log(Level.INFO,"Deleting resources");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c3);
        }

        crit = new Criteria(Column.getColumn("ProjectDetails","SITEID"), sites, 8);
        logger.log(Level.INFO,"Deleting projectdetails");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(crit);
        
        crit = new Criteria(Column.getColumn("POAccMapping","ACCOUNTID"), accId, 0);
        Vector purchaseIds = DBUtilities.getInstance().getResultVector("POAccMapping", crit, "PURCHASEORDERID");  
        if(!purchaseIds.isEmpty()){
            Criteria c13 = new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"), purchaseIds.toArray(), 8);
            logger.log(Level.INFO,"Deleting purchaseorder");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c13);
        }

        Criteria c14 = new Criteria(Column.getColumn("PurchaseRequest","SITEID"), sites, 8);
        logger.log(Level.INFO,"Deleting PURCHASEREQUEST");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c14);

        Criteria c20 = new Criteria(Column.getColumn("SWComplianceBySite","SITEID"), sites, 8);
        logger.log(Level.INFO,"Deleting swcompliancebysite");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c20);
        
        crit = new Criteria(Column.getColumn("AgreementAccountMapping","ACCOUNTID"), accId, 0);
        Vector lagreeid  = DBUtilities.getInstance().getResultVector("AgreementAccountMapping", crit, "AGREEMENTID");  

        if(!lagreeid.isEmpty()){
            Criteria licAg = new Criteria(Column.getColumn("LicenseAgreement","AGREEMENTID"), lagreeid.toArray(), 8);
            logger.log(Level.INFO,"Deleting LICENSEAGREEMENT");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(licAg);
        }

        crit = new Criteria(Column.getColumn("SWLicenseAccountMapping","ACCOUNTID"), accId, 0);
        Vector swresIds  = DBUtilities.getInstance().getResultVector("SWLicenseAccountMapping", crit, "RESOURCEID");
        if(!swresIds.isEmpty()){

            // Installation ids are looked up by license before the license Resources rows are
            // deleted, because the lookup keys on those license ids. The installations are then
            // removed through handleRemoveLicense with the request taken from the thread-local
            // map.
            Vector installationIds = DBUtilities.getInstance().getResultVector("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo","LICENSEID"), swresIds.toArray(), 8),"SOFTWAREINFOID");
            HttpServletRequest mspReq = (HttpServletRequest) MSPThreadLocal.get().get("15");
            logger.log(Level.INFO,"Deleting swlicense");
            SoftwareUtil.getInstance().handleRemoveLicense((Long[])installationIds.toArray(new Long[0]),mspReq);
            Criteria c12 = new Criteria(Column.getColumn("Resources","RESOURCEID"), swresIds.toArray(), 8);
            logger.log(Level.INFO,"Deleting resources for swlicense");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c12);
        }

        crit = new Criteria(Column.getColumn("CABAccountMapping","ORGID"), accId, 0);
        Vector cabIds = DBUtilities.getInstance().getResultVector("CABAccountMapping", crit, "CABID");  
        if(!cabIds.isEmpty()){
            Criteria c4 = new Criteria(Column.getColumn("CABDefinition","CABID"), cabIds.toArray(), 8);
            logger.log(Level.INFO,"Deleting cabdefinition");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c4);
        }

        crit = new Criteria(Column.getColumn("DomainAccountMapping","ACCOUNTID"), accId, 0);
        Vector domainIds = DBUtilities.getInstance().getResultVector("DomainAccountMapping", crit, "DOMAINID");  
        if(!domainIds.isEmpty()){
            // Authentication info for the domains is deleted before the DomainInfo rows it is
            // keyed by.
            Criteria authInfo = new Criteria(Column.getColumn("ADAuthenticationInfo","DOMAIN_ID"), domainIds.toArray(), 8);
            logger.log(Level.INFO,"Deleting ADAUTHENTICATIONINFO");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(authInfo);
            Criteria c5 = new Criteria(Column.getColumn("DomainInfo","DOMAINID"), domainIds.toArray(), 8);
            logger.log(Level.INFO,"Deleting domaininfo");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c5);
        }

        crit = new Criteria(Column.getColumn("DiscoveryConfigMapping","ACCOUNTID"), accId, 0);
        Vector networkIds = DBUtilities.getInstance().getResultVector("DiscoveryConfigMapping", crit, "NETWORKID");  
        if(!networkIds.isEmpty()){
            Criteria c6 = new Criteria(Column.getColumn("DiscoveryConfiguration","NETWORKID"), networkIds.toArray(), 8);
            logger.log(Level.INFO,"Deleting discoveryconfiguration");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c6);
        }
        
        crit = new Criteria(Column.getColumn("LDAPAccountMapping","ACCOUNTID"), accId, 0);
        Vector ldapIds = DBUtilities.getInstance().getResultVector("LDAPAccountMapping", crit, "LDAPID");  
        if(!ldapIds.isEmpty()){
            Criteria c7 = new Criteria(Column.getColumn("LDAPAdapter","LDAP_ID"), ldapIds.toArray(), 8);
            logger.log(Level.INFO,"Deleting LDAPAdapter");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c7);
        }

        crit = new Criteria(Column.getColumn("ContractAccountMapping","ACCOUNTID"), accId, 0);
        Vector contractIds = DBUtilities.getInstance().getResultVector("ContractAccountMapping", crit, "CONTRACTID");  
        if(!contractIds.isEmpty()){

            Criteria c8 = new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"), contractIds.toArray(), 8);
            logger.log(Level.INFO,"Deleting MaintenanceContract");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c8);
        }

        // This maps the account's site schedules to scheduler ids. ScheduleSiteMapping joins to
        // ReportScheduleTask on TASKID, and then to Task_Input where INSTANCE_ID equals that
        // TASKID. Each Schedule row whose SCHEDULE_ID appears in the result is deleted.
        SelectQueryImpl reportSQL = new SelectQueryImpl(Table.getTable("ScheduleSiteMapping"));
        reportSQL.addJoin(new Join("ScheduleSiteMapping", "ReportScheduleTask", new String[]{"TASKID"}, new String[]{"TASKID"}, 2));
        reportSQL.addJoin(new Join("ReportScheduleTask", "Task_Input", new String[]{"TASKID"}, new String[]{"INSTANCE_ID"}, 2));
        reportSQL.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
        reportSQL.setCriteria(new Criteria(Column.getColumn("ScheduleSiteMapping", "ACCOUNTID"), accId, 0));
        DerivedColumn reportDerivedCol = new DerivedColumn("SCHEDULE_ID",reportSQL);
        Criteria c9 = new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"), reportDerivedCol, 8);
        logger.log(Level.INFO,"Deleting Scheduled Reports");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c9);
        
        // The user-scoped deletes run only when the account's departments have users. AaaUser is
        // deleted last in this block, after the approver, owner, notification, announcement and
        // property rows that name those users.
        if(!userIds.isEmpty()){
            Criteria c21 = new Criteria(Column.getColumn("POApproverDetails","APPROVER"), userIds.toArray(), 8);
            logger.log(Level.INFO,"Deleting POAPPROVERDETAILS");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c21);

            Criteria c22 = new Criteria(Column.getColumn("PurchaseCostCenter","OWNERID"), userIds.toArray(), 8);
            logger.log(Level.INFO,"Deleting PURCHASECOSTCENTER");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c22);

            Criteria c23 = new Criteria(Column.getColumn("SRApproverDetails","APPROVER"), userIds.toArray(), 8);
            logger.log(Level.INFO,"Deleting SRAPPROVERDETAILS");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c23);

            Criteria c24 = new Criteria(Column.getColumn("Notification","RECIPIENTID"), userIds.toArray(), 8);
            c24 = c24.or(new Criteria(Column.getColumn("Notification","SENDERID"), userIds.toArray(), 8));
            logger.log(Level.INFO,"Deleting NOTIFICATION");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c24);

            Criteria c25 = new Criteria(Column.getColumn("Arc_Notification","RECIPIENTID"), userIds.toArray(), 8);
            c25 = c25.or(new Criteria(Column.getColumn("Arc_Notification","SENDERID"), userIds.toArray(), 8));
            logger.log(Level.INFO,"Deleting arc_notification");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c25);

            Criteria c31 = new Criteria(Column.getColumn("ApprovalStage","USERID"),userIds.toArray(),8);
            logger.log(Level.INFO,"Deleting APPROVALSTAGE");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c31);

            Criteria c32 = new Criteria(Column.getColumn("Announcement","USERID"),userIds.toArray(),8);
            logger.log(Level.INFO,"Deleting ANNOUNCEMENT");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c32);
            
            Criteria c33 = new Criteria(Column.getColumn("AccountAdvisory","USERID"),userIds.toArray(),8);
            logger.log(Level.INFO,"Deleting AccountAdvisory");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c33);

            Criteria c26 = new Criteria(Column.getColumn("ADUserProps","USERID"),userIds.toArray(),8);
            logger.log(Level.INFO,"Deleting ADUSERPROPS");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c26);
            
            Criteria c27 = new Criteria(Column.getColumn("URLEncryptionDetails","CREATEDBY"),userIds.toArray(),8);
            logger.log(Level.INFO,"Deleting URLENCRYPTIONDETAILS");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c27);
            
            Criteria c16 = new Criteria(Column.getColumn("AaaUser","USER_ID"),userIds.toArray(),8);
            logger.log(Level.INFO,"Deleting aaauser");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c16);
        }

        if(!deptIds.isEmpty()){
            Criteria c17 = new Criteria(Column.getColumn("PurchaseCCDepartment","DEPTID"),deptIds.toArray(),8);
            logger.log(Level.INFO,"Deleting PurchaseCCDepartment");
            MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c17);
        }

        Criteria c28 = new Criteria(Column.getColumn("BillHistory","ACCOUNTID"), accId, 0);
        logger.log(Level.INFO,"Deleting BILLHISTORY");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c28);
        
        
        Criteria accContract = new Criteria(Column.getColumn("AccountContract","ACCOUNTID"), accId, 0);
        logger.log(Level.INFO,"Deleting ACCOUNTCONTRACT");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(accContract);
        
        SelectQuery notifContentSubquery = new SelectQueryImpl(Table.getTable("NotifyRulesAccountMapping"));
        notifContentSubquery.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "NOTIFICATIONID"));
        Criteria notifContentSubCriteria = new Criteria(Column.getColumn("NotifyRulesAccountMapping","ACCOUNTID"), accId, 0);
        notifContentSubquery.setCriteria(notifContentSubCriteria);
        DerivedColumn notifContentDervCol = new DerivedColumn("NOTIFICATIONID",notifContentSubquery);
        Criteria notifContentCrit = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONCONTENTID"), notifContentDervCol, 8); 
        logger.log(Level.INFO,"Deleting NOTIFICATIONCONTENT");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(notifContentCrit);
        
        
        SelectQuery ciSql = new SelectQueryImpl(Table.getTable("CIAccountMapping"));
        ciSql.addSelectColumn(Column.getColumn("CIAccountMapping", "CIID"));
        ciSql.setCriteria(new Criteria(Column.getColumn("CIAccountMapping", "ACCOUNTID"), accId, 0));
        DerivedColumn ciDerCol = new DerivedColumn("CIID",ciSql);
        Criteria ciDelCrit = new Criteria(Column.getColumn("CI","CIID"), ciDerCol, 8); 
        logger.log(Level.INFO,"Deleting CI");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(ciDelCrit);

        logger.log(Level.INFO,"updating default site as null");
        // The account's default site is cleared before the site rows are deleted at the end, so
        // the account no longer points at one of them.
        MSPDeskUtil.getInstance().changeColumn("AccountDefinition","DEFAULTSITEID", Column.getColumn("AccountDefinition","ORG_ID"), null, accId);
        
        // Any site configuration that refers to one of the sites being deleted has that reference
        // set to null. This covers sites outside this account too, and it happens before the
        // SDOrganization site rows are removed.
        UpdateQueryImpl query = new UpdateQueryImpl("SiteConfigSettings");
        Criteria referSiteCrit = new Criteria(Column.getColumn("SiteConfigSettings","REFER_TO_SITE_ID"),sites,8);
        query.setCriteria(referSiteCrit);
        query.setUpdateColumn("REFER_TO_SITE_ID", null);
        logger.log(Level.INFO,"updating site configureations");
        ResourcesUtil.getInstance().update(query);

        // Sites and the account itself both live in SDOrganization keyed by ORG_ID. Sites go first
        // and the account row last, after every lookup that joins through the account id.
        Criteria c18 = new Criteria(Column.getColumn("SDOrganization","ORG_ID"), sites, 8);
        logger.log(Level.INFO,"Deleting sites");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c18);

        // The portal entry is matched on both the account and the helpdesk read from
        // MDHThreadLocal earlier in this call.
        Criteria c19= new Criteria(Column.getColumn("PortalAccounts","ACCOUNTID"), accId, 0);
        c19 = c19.and(new Criteria(Column.getColumn("PortalAccounts","HELPDESKID"), helpdeskID, 0));
        logger.log(Level.INFO,"Deleting account in portalaccounts");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c19);


        c19= new Criteria(Column.getColumn("SDOrganization","ORG_ID"), accId, 0);
        logger.log(Level.INFO,"Deleting account in sdorganization");
        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c19);
        
        logger.log(Level.INFO,"Deleting account attachments");
        // Attachments are removed after all table deletes but before the commit. If this step
        // throws, the catch block rolls back the table deletes when this method owns the
        // transaction.
        deleteAccountAttachments(accId, helpdeskID);
         
            // Commit happens only when this method began the transaction. With fromAPI the caller
            // owns the transaction and must commit it, so nothing here is final until then.
            if(!fromAPI)
            {
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }
        }
      catch(Exception e){
            e.printStackTrace();
            // Rollback mirrors the begin above and is skipped for API calls. The exception is
            // rethrown either way, so an API caller sees the failure and decides whether to roll
            // back.
            if(!fromAPI)
            {
               ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
            throw e;
      }
      finally{
        MDHThreadLocal.removeAdditionalInfo("BypassAccInactive");
      }
    }
}
