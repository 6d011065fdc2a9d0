-- Seed data (H2 SQL), run once after schema.sql when the tables are missing. Ids below 1000;
-- generated ids start at 1000 (UVH_SEQ). Give every seeded row an explicit id below 1000 (an INSERT
-- without one would take 1, 2 ... from the column's own counter and clash). Each part adds its rows
-- under its own comment header.

-- ---------------------------------------------------------------------------------------------
-- roles, the administrator and the system user (ServiceDeskUtil)
-- administrator (USER_ID 1): login name 'administrator', a technician holding SDAdmin and the
-- permission roles (not the scoping roles). System user (USER_ID 2, ServiceDeskUtil.getSystemUser):
-- acts for internal calls; it has no login.
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (2, 'SDAccountManager');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (3, 'SDAccountAdmin');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (4, 'SDPointOfContact');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (5, 'SDOrgAdmin');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (6, 'SDSiteAdmin');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (7, 'SDChangeManager');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (8, 'SDGuest');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (9, 'ModifyAccounts');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (10, 'CreateAccounts');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (11, 'DeleteAccounts');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (12, 'ViewAccounts');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (13, 'ViewAccountInfo');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (14, 'ViewWorkLog');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (15, 'ViewTechnician');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (16, 'ViewContract');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (17, 'ViewScopedReq');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (18, 'ViewQueueReq');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (19, 'ViewAssociatedAccountData');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (20, 'ViewAssociatedSiteData');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (21, 'ViewProblems');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (22, 'ViewChanges');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (23, 'ViewInventoryWS');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (24, 'HelpdeskConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (25, 'CreateReports');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (26, 'EnableMaps');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (27, 'WorkLogConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (28, 'UrgencyConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (29, 'TechnicianAutoAssignConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (30, 'TaskConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (31, 'StatusConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (32, 'ServiceRequestConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (33, 'ServiceLevelAgreementConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (34, 'RLCConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (35, 'PriorityMatrixConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (36, 'PriorityConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (37, 'PreventiveMaintenanceTaskConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (38, 'ModeConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (39, 'LevelConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (40, 'IncidentRequestConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (41, 'IncidentBusinessRuleConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (42, 'ImpactConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (43, 'DataArchiveConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (44, 'CommonRequestConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (45, 'CSIConfig');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (46, 'ModifyReports');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (47, 'ViewReports');
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'administrator');
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (2, 'System');
INSERT INTO SDUser (USERID, USERTYPE, STATUS) VALUES (1, 'Technician', 'ACTIVE');
INSERT INTO SDUser (USERID, USERTYPE, STATUS) VALUES (2, 'Technician', 'ACTIVE');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'administrator', '-');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1, 1);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 1);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 9);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 10);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 11);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 12);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 13);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 14);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 15);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 16);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 21);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 22);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 23);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 24);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 25);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 26);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 27);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 28);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 29);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 30);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 31);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 32);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 33);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 34);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 35);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 36);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 37);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 38);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 39);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 40);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 41);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 42);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 43);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 44);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 45);
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (1, 'administrator@localhost');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (1, 1);

-- ---------------------------------------------------------------------------------------------
-- the MSP organisation (ORG_ID 1) and its default site (ORG_ID 2, department 1) (ServiceDeskUtil)
INSERT INTO SDOrganization (ORG_ID, NAME, DESCRIPTION, CREATEDTIME) VALUES (1, 'Service Provider', 'The organisation that runs the help desk', 0);
INSERT INTO SDOrganization (ORG_ID, NAME, DESCRIPTION, CREATEDTIME) VALUES (2, 'Default Site', 'Default site of the organisation', 0);
INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (2, FALSE);
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (1, 'General', 2);
INSERT INTO UserDepartment (USERID, DEPTID) VALUES (1, 1);

-- ---------------------------------------------------------------------------------------------
-- request statuses looked up by name (HdServiceDeskUtil.getStatusID)
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (1, 'Open', TRUE);
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (2, 'On Hold', TRUE);
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (3, 'Resolved', FALSE);
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (4, 'Closed', FALSE);

-- ---------------------------------------------------------------------------------------------
-- global settings (GlobalConfig, read by ServiceDeskUtil and GlobalConfigUtil)
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (1, 'Modules', 'Assets', 'true');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (2, 'Modules', 'BillingContract', 'true');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (3, 'Modules', 'CMDBModule', 'true');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (4, 'Modules', 'ChangeModule', 'true');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (5, 'Modules', 'ProblemModule', 'true');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (6, 'Modules', 'Projects', 'true');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (7, 'Modules', 'ServiceCatalog', 'true');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (8, 'WorkLog', 'RoundOffInterval', '15');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (9, 'WorkLog', 'enableTaskWorklogBilling', 'false');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (10, 'jobsheet', 'FileName', 'JobSheet_${WorkOrderID}');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (11, 'AssociateContract', 'ConvertAllWorklogs', 'false');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (12, 'AssociateContract', 'MarkExistingWorklogsNonBillable', 'false');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (13, 'AssociateContract', 'MarkRequestNonBillable', 'false');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (14, 'SiteAdmin', 'PermittedSettings', '1,2,4,6');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (15, 'ServerSettings', 'Scheme', 'http');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (16, 'ServerSettings', 'WebUrl', 'localhost:8080');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (17, 'DC', 'ECMSPBundling', 'false');

-- ---------------------------------------------------------------------------------------------
-- accounts (MSPDeskUtil, AccountUtil): account statuses; the MSP's own account (the organisation,
-- ORG_ID 1) with its default site 2 on the default helpdesk 1; the site's department for users
-- placed in no department (MSPDeskUtil.getUnassignedDepartmentForSite).
INSERT INTO AccountStatus (ID, NAME, IS_ACTIVE) VALUES (1, 'active', TRUE);
INSERT INTO AccountStatus (ID, NAME, IS_ACTIVE) VALUES (2, 'archived', FALSE);
INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, DEFAULTSITEID, HASATTACHMENT, HEAD_LOGO, LOG_LOGO, LASTUPDATEDTIME) VALUES (1, 'Service Provider', 2, FALSE, 'Default', 'Default', 0);
INSERT INTO PortalAccounts (ID, ACCOUNTID, STATUSID, HELPDESKID) VALUES (1, 1, 1, 1);
INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (1, 2);
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (900, 'Unassigned', 2);
-- The billing permissions MSPDeskUtil checks (SDAdmin holds them all): associate a billing
-- contract, change a worklog's billable flag, mark worklogs billed and paid.
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (901, 'AssociateBillingContract');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (902, 'ModifyWorklogBillable');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (903, 'MarkWorklogBilled');

-- ---------------------------------------------------------------------------------------------
-- (C) modules that CIs and additional fields belong to (CustomModuleUtil.getEntityID)
INSERT INTO EntityDefinition (ENTITY_ID, NAME) VALUES (1, 'account');
INSERT INTO EntityDefinition (ENTITY_ID, NAME) VALUES (2, 'technician');
INSERT INTO EntityDefinition (ENTITY_ID, NAME) VALUES (3, 'requester');
INSERT INTO EntityDefinition (ENTITY_ID, NAME) VALUES (4, 'orguser');

-- ---------------------------------------------------------------------------------------------
-- (B) the default request template (WOTemplateUtil.getDefaultTemplateID) and the default texts of
-- the contract notices (NotificationStringParser; owner NULL: no account). The texts name the
-- contract's data as ${Table.COLUMN}.
INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, ISDEFAULT) VALUES (1, 'Default Request', TRUE);
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT, ISENABLED, MODULE, DISPLAYNAME) VALUES (1, 'Acc_Cont_Pre_Notify', 'Contract ${AccountContract.CONTRACTNAME} of ${AccountDefinition.ORG_NAME} expires on ${AccountContract.EXPIRYDATE}', 'The contract ${AccountContract.CONTRACTNAME} of ${AccountDefinition.ORG_NAME} (service plan ${ServicePlan.SERVICEPLANNAME}) expires on ${AccountContract.EXPIRYDATE}.', TRUE, 'Contract', 'Contract expiry notice');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT, ISENABLED, MODULE, DISPLAYNAME) VALUES (2, 'Acc_Cont_Post_Notify', 'Contract ${AccountContract.CONTRACTNAME} of ${AccountDefinition.ORG_NAME} expired on ${AccountContract.EXPIRYDATE}', 'The contract ${AccountContract.CONTRACTNAME} of ${AccountDefinition.ORG_NAME} (service plan ${ServicePlan.SERVICEPLANNAME}) expired on ${AccountContract.EXPIRYDATE}.', TRUE, 'Contract', 'Contract expired notice');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT, ISENABLED, MODULE, DISPLAYNAME) VALUES (3, 'Usage_Limit_Notify', 'Contract ${AccountContract.CONTRACTNAME} of ${AccountDefinition.ORG_NAME} has reached its usage limit', 'The contract ${AccountContract.CONTRACTNAME} of ${AccountDefinition.ORG_NAME} (service plan ${ServicePlan.SERVICEPLANNAME}) has used ${AccountContract.USAGENOTIFYLIMIT}% of its allowance.', TRUE, 'Contract', 'Contract usage limit notice');
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID, ACCOUNTID) VALUES (1, NULL);
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID, ACCOUNTID) VALUES (2, NULL);
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID, ACCOUNTID) VALUES (3, NULL);
-- The global requester notices (MSPDefaultConfigAction.NOTIFYLIST) that each new account gets a copy of.
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT, ISENABLED, MODULE, DISPLAYNAME) VALUES (4, 'Req_New_WO_E-Mail', 'Your request has been received', 'We have received your request and will get back to you soon.', TRUE, 'Request', 'New request');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT, ISENABLED, MODULE, DISPLAYNAME) VALUES (5, 'Req_Ack_WO_E-Mail', 'Your request has been acknowledged', 'Your request has been acknowledged and is being worked on.', TRUE, 'Request', 'Request acknowledged');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT, ISENABLED, MODULE, DISPLAYNAME) VALUES (6, 'Req_Reply_WO_E-Mail', 'Reply to your request', 'A technician has replied to your request.', TRUE, 'Request', 'Reply to request');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT, ISENABLED, MODULE, DISPLAYNAME) VALUES (7, 'Req_Resolved_WO_E-Mail', 'Your request has been resolved', 'Your request has been resolved.', TRUE, 'Request', 'Request resolved');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT, ISENABLED, MODULE, DISPLAYNAME) VALUES (8, 'Req_Close_WO_E-Mail', 'Your request has been closed', 'Your request has been closed.', TRUE, 'Request', 'Request closed');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT, ISENABLED, MODULE, DISPLAYNAME) VALUES (9, 'Req_Reject_WO_E-Mail', 'Your request has been rejected', 'Your request has been rejected.', TRUE, 'Request', 'Request rejected');
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID, ACCOUNTID) VALUES (4, NULL);
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID, ACCOUNTID) VALUES (5, NULL);
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID, ACCOUNTID) VALUES (6, NULL);
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID, ACCOUNTID) VALUES (7, NULL);
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID, ACCOUNTID) VALUES (8, NULL);
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID, ACCOUNTID) VALUES (9, NULL);

-- ---------------------------------------------------------------------------------------------
-- assets and remote assistance
-- The workstation product type; the remote tool "Zoho Assist" (WebRemoteUtil.getRDSId). The
-- remote-assistance settings start unconfigured: empty credentials (PasswordInfo 901-904), an
-- expiry of 0 and the region key "com".
INSERT INTO ResourceType (RESOURCETYPEID, TYPE) VALUES (1, 'Asset');
INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, RESOURCETYPEID) VALUES (1, 'Workstation', 1);
INSERT INTO RDSDetails (RDSID, RDSNAME) VALUES (1, 'Zoho Assist');
INSERT INTO PasswordInfo (PASSWORDID, DOMAINPASSWORD) VALUES (901, '');
INSERT INTO PasswordInfo (PASSWORDID, DOMAINPASSWORD) VALUES (902, '');
INSERT INTO PasswordInfo (PASSWORDID, DOMAINPASSWORD) VALUES (903, '');
INSERT INTO PasswordInfo (PASSWORDID, DOMAINPASSWORD) VALUES (904, '');
INSERT INTO ZohoAssist (PARAMETER, PARAMVALUE) VALUES ('access_token', '901');
INSERT INTO ZohoAssist (PARAMETER, PARAMVALUE) VALUES ('refresh_token', '902');
INSERT INTO ZohoAssist (PARAMETER, PARAMVALUE) VALUES ('client_id', '903');
INSERT INTO ZohoAssist (PARAMETER, PARAMVALUE) VALUES ('client_secret', '904');
INSERT INTO ZohoAssist (PARAMETER, PARAMVALUE) VALUES ('expires_at', '0');
INSERT INTO ZohoAssist (PARAMETER, PARAMVALUE) VALUES ('domain', 'com');

-- ---------------------------------------------------------------------------------------------
-- software and operational hours (CommonAssetUtil, BillingTimerUtil)
-- What licenses are tracked by, the license statuses and types, and the default operational hours:
-- Monday to Friday 09:00-18:00 (Saturday and Sunday are weekend days).
INSERT INTO SoftwareComplianceTracking (TRACKBYID, TRACKBY) VALUES (1, 'Workstation');
INSERT INTO SoftwareComplianceTracking (TRACKBYID, TRACKBY) VALUES (2, 'User');
INSERT INTO SoftwareLicenseStatus (STATUSID, STATUSNAME) VALUES (1, 'In Use');
INSERT INTO SoftwareLicenseStatus (STATUSID, STATUSNAME) VALUES (2, 'In Store');
INSERT INTO SoftwareLicenseStatus (STATUSID, STATUSNAME) VALUES (3, 'Disposed');
INSERT INTO SoftwareLicenseTypes (LICENSETYPEID, LICENSETYPE, TRACKBYID) VALUES (1, 'Per Workstation', 1);
INSERT INTO SoftwareLicenseTypes (LICENSETYPEID, LICENSETYPE, TRACKBYID) VALUES (2, 'Per User', 2);
INSERT INTO OperationHours (OPERATIONHOURSID, SITEID, DAYOFWEEK, BEGINTIME, ENDTIME) VALUES (1, NULL, 1, 540, 1080);
INSERT INTO OperationHours (OPERATIONHOURSID, SITEID, DAYOFWEEK, BEGINTIME, ENDTIME) VALUES (2, NULL, 2, 540, 1080);
INSERT INTO OperationHours (OPERATIONHOURSID, SITEID, DAYOFWEEK, BEGINTIME, ENDTIME) VALUES (3, NULL, 3, 540, 1080);
INSERT INTO OperationHours (OPERATIONHOURSID, SITEID, DAYOFWEEK, BEGINTIME, ENDTIME) VALUES (4, NULL, 4, 540, 1080);
INSERT INTO OperationHours (OPERATIONHOURSID, SITEID, DAYOFWEEK, BEGINTIME, ENDTIME) VALUES (5, NULL, 5, 540, 1080);

-- ---------------------------------------------------------------------------------------------
-- billing, requests and worklogs: the lookups the billing code reads by name (MSPBillingUtil:
-- BillingStatus "Billed"/"Not Billed", WorklogBillingMode "Contract"/"Job Sheet", the default
-- worklog billing mode; BillingMode 1 postpaid, 2 prepaid), the default contract currency
-- (AccountContractAction) and the bill report date formats (MSPBillingUtil.getReportDateFormat /
-- getReportTimeFormat fallback).
INSERT INTO BillingStatus (BILLINGSTATUSID, BILLINGSTATUSNAME) VALUES (1, 'Not Billed');
INSERT INTO BillingStatus (BILLINGSTATUSID, BILLINGSTATUSNAME) VALUES (2, 'Billed');
INSERT INTO WorklogBillingMode (BILLINGMODEID, BILLINGMODENAME, ISDEFAULT) VALUES (1, 'Contract', TRUE);
INSERT INTO WorklogBillingMode (BILLINGMODEID, BILLINGMODENAME, ISDEFAULT) VALUES (2, 'Job Sheet', FALSE);
INSERT INTO BillingMode (MODEID, MODENAME) VALUES (1, 'Postpaid');
INSERT INTO BillingMode (MODEID, MODENAME) VALUES (2, 'Prepaid');
INSERT INTO DefaultConfigValue (ID, CURRENCY) VALUES (1, '$');
INSERT INTO CustomReportSettings (ID, GROUPDATEFORMAT, DATEFORMAT) VALUES (1, 'dd-MM-yyyy', 'dd-MM-yyyy hh:mm a');

-- ---------------------------------------------------------------------------------------------
-- kbase and change: the solution status looked up by name (SolutionDetailsUtil.getSolutionStatusId)
-- and the MSP change settings (MSPChangeManagementUtil), both off.
INSERT INTO Sol_StatusDefinition (STATUSID, STATUSNAME) VALUES (801, 'Approved');
INSERT INTO ChangeConfigurations (CONFIG_ID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (801, 'Change', 'ENABLE_DEFAULT_CAB_FEATURE', 'false');
INSERT INTO ChangeConfigurations (CONFIG_ID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (802, 'Change', 'ALLOW_MSP_REQUESTS', 'false');
-- archive: the exception rule archives only the requests of inactive accounts when true (MSPArchiveUtil)
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (803, 'Archive', 'inactive_entities_archiving', 'false');

-- ---------------------------------------------------------------------------------------------
-- reports (CustomReportUtil, MSPCustomReportUtil, BillSummaryReport, MSPSummaryReportHandler)
-- Report modules: requests (and its archived requests), assets, and the billing reports. The
-- billing module has one summary report (the bill) with three sub reports: bill details, request
-- charges and additional charges. Column 313 (SERVICEPLANNID) is the bill's date filter column.
-- The v3 names of the account, contract and billing status columns (API_NAME NULL) are the MSP's
-- (MSPReportDataUtil.modifyAPINamesForMSP).
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_MODULE_ID, API_NAME) VALUES (1, 'sdp.home.summary.allRequestsTitle', NULL, 'requests');
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_MODULE_ID, API_NAME) VALUES (2, 'sdp.archive.arcRequests', 1, NULL);
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_MODULE_ID, API_NAME) VALUES (3, 'sdp.header.assets', NULL, 'assets');
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_MODULE_ID, API_NAME) VALUES (4, 'sdp.reports.customReport.billingreports', NULL, NULL);
INSERT INTO ReportSubModules (SUBMODULE_ID, MODULE_ID, SUBMODULE_NAME, TABLE_NAME) VALUES (101, 1, 'Request details', 'WorkOrder');
INSERT INTO ReportSubModules (SUBMODULE_ID, MODULE_ID, SUBMODULE_NAME, TABLE_NAME) VALUES (102, 1, 'Account Additional Field details', 'AccountAdditionalFields');
INSERT INTO ReportSubModules (SUBMODULE_ID, MODULE_ID, SUBMODULE_NAME, TABLE_NAME) VALUES (103, 3, 'Asset details', 'Resources');
INSERT INTO ReportSubModules (SUBMODULE_ID, MODULE_ID, SUBMODULE_NAME, TABLE_NAME) VALUES (104, 4, 'Billing details', 'AccountContract');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE, API_NAME) VALUES (201, 101, 'WorkOrder', 'WORKORDERID', 'request.id', 'java.lang.Long', 'id');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE, API_NAME) VALUES (202, 101, 'WorkOrder', 'TITLE', 'request.subject', 'java.lang.String', 'subject');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE, API_NAME) VALUES (203, 101, 'AccountDefinition', 'ORG_NAME', 'sdp.msp.admin.leftpanel.helpdesk.account', 'java.lang.String', NULL);
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE, API_NAME) VALUES (204, 101, 'AccountContract', 'CONTRACTNAME', 'msp.contract.name', 'java.lang.String', NULL);
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE, API_NAME) VALUES (205, 101, 'BillingStatus', 'STATUSNAME', 'msp.billing.status', 'java.lang.String', NULL);
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE, API_NAME) VALUES (210, 103, 'Resources', 'RESOURCENAME', 'sdp.inventory.assets.name', 'java.lang.String', 'name');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (301, 104, 'AccountContract', 'FIXEDMONTHLYCHARGES', 'sdp.msp.bill.fixedmonthlycharges', 'java.lang.Double');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (302, 104, 'AccountContract', 'USAGECHARGES', 'sdp.msp.bill.usagecharges', 'java.lang.Double');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (303, 104, 'AccountContract', 'DISCOUNTRATE', 'sdp.msp.bill.discount', 'java.lang.Double');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (304, 104, 'AccountContract', 'REQUESTCHARGEID', 'sdp.msp.bill.subtotal', 'java.lang.Double');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (305, 104, 'AccountContract', 'ADDREQUESTCHARGEID', 'sdp.msp.bill.tax', 'java.lang.String');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (306, 104, 'AccountContract', 'PRICE', 'sdp.msp.bill.netamount', 'java.lang.Double');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (307, 104, 'ServicePlan', 'SERVICEPLANNAME', 'sdp.msp.bill.serviceplan', 'java.lang.String');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (308, 104, 'ServicePlan', 'FIXEDMONTHLYUNITS', 'sdp.msp.bill.allowance', 'java.lang.String');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (309, 104, 'BillCycle', 'TOPUPUNITS', 'sdp.msp.bill.topupunits', 'java.lang.Long');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (310, 104, 'BillCycle', 'CARRIEDFORWARD', 'sdp.msp.bill.carriedforward', 'java.lang.Long');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (311, 104, 'BillCycle', 'AMOUNT', 'sdp.msp.bill.chargeableunits', 'java.lang.String');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (312, 104, 'WorkOrder', 'WOSUBJECT', 'sdp.msp.bill.subject', 'java.lang.String');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (313, 104, 'AccountContract', 'SERVICEPLANNID', 'sdp.msp.bill.billdate', 'java.util.Date');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (321, 104, 'AccountContract', 'CONTRACTNAME', 'msp.contract.name', 'java.lang.String');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (322, 104, 'SDOrganization', 'ACCOUNTNAME', 'sdp.msp.common.account', 'java.lang.String');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (323, 104, 'BillHistory', 'BILLAMOUNT', 'sdp.msp.bill.billamount', 'java.lang.Double');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (324, 104, 'BillHistory', 'STARTDATE', 'sdp.msp.bill.startdate', 'java.util.Date');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (325, 104, 'BillHistory', 'ENDDATE', 'sdp.msp.bill.enddate', 'java.util.Date');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (326, 104, 'BillHistory', 'PAYBEFORE', 'sdp.msp.bill.paybefore', 'java.util.Date');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (331, 104, 'WorkOrder', 'DESCRIPTION', 'sdp.msp.bill.description', 'java.lang.String');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (332, 104, 'ChargesTable', 'WORKLOGCOST', 'sdp.msp.bill.worklogcost', 'java.lang.Double');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (333, 104, 'ChargesTable', 'ADDITIONALCOST', 'sdp.msp.bill.additionalcost', 'java.lang.Double');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (334, 104, 'ChargesTable', 'TOTALCOST', 'sdp.msp.bill.totalcost', 'java.lang.Double');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (335, 104, 'WorkOrder', 'COMPLETEDTIME', 'sdp.msp.bill.completedtime', 'java.util.Date');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (341, 104, 'WorkOrder', 'WORKORDERID', 'request.id', 'java.lang.Long');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (342, 104, 'WorkOrder', 'DESCRIPTION', 'sdp.msp.bill.description', 'java.lang.String');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE) VALUES (343, 104, 'DiffRequestCharges', 'QUANTITY*PRICE', 'sdp.msp.bill.amount', 'java.lang.Double');
INSERT INTO SummaryMainReportDetails (REPORTID, REPORT_TITLE, MODULE_ID) VALUES (401, 'sdp.reports.customReport.billingreports', 4);
INSERT INTO SubReportMapping (SUBREPORT_ID, REPORT_ID, REPORT_TITLE, ICON_FILE) VALUES (411, 401, 'sdp.msp.billreport.details', '');
INSERT INTO SubReportMapping (SUBREPORT_ID, REPORT_ID, REPORT_TITLE, ICON_FILE) VALUES (412, 401, 'sdp.msp.bill.request.charges', '');
INSERT INTO SubReportMapping (SUBREPORT_ID, REPORT_ID, REPORT_TITLE, ICON_FILE) VALUES (413, 401, 'sdp.msp.bill.additional.charges', '');
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (411, 321, 1);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (411, 322, 2);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (411, 323, 3);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (411, 324, 4);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (411, 325, 5);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (411, 326, 6);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (412, 331, 1);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (412, 332, 2);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (412, 333, 3);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (412, 334, 4);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (412, 335, 5);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (413, 341, 1);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (413, 342, 2);
INSERT INTO SubReportColumns (SUBREPORT_ID, COLUMN_ID, COLUMN_ORDER) VALUES (413, 343, 3);
-- Custom reports (CustomReportAction): the modules some roles may not report on (the account module,
-- request worklogs, time spent, tasks); the technician of a request (sub module 13, whose value list
-- ADVReportDesigner narrows by account); folders and reports of every user (OWNERID -1).
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_MODULE_ID, API_NAME) VALUES (5, 'common.account', NULL, NULL);
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_MODULE_ID, API_NAME) VALUES (6, 'sdp.requests.common.worklog', 1, NULL);
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_MODULE_ID, API_NAME) VALUES (7, 'sdp.header.timespent', NULL, NULL);
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_MODULE_ID, API_NAME) VALUES (8, 'sdp.reports.tasks', NULL, NULL);
INSERT INTO ReportSubModules (SUBMODULE_ID, MODULE_ID, SUBMODULE_NAME, TABLE_NAME) VALUES (13, 1, 'Technician details', 'AaaUser');
-- The requests summary report: its technicians and their cost (a sub report only technicians see).
INSERT INTO SummaryMainReportDetails (REPORTID, REPORT_TITLE, MODULE_ID) VALUES (402, 'sdp.home.summary.allRequestsTitle', 1);
INSERT INTO SubReportMapping (SUBREPORT_ID, REPORT_ID, REPORT_TITLE, ICON_FILE) VALUES (414, 402, 'sdp.reports.request.technician', '');
INSERT INTO SubReportMapping (SUBREPORT_ID, REPORT_ID, REPORT_TITLE, ICON_FILE) VALUES (415, 402, 'sdp.admin.technician.addtechnician.costinfo', '');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE, API_NAME) VALUES (206, 13, 'AaaUser', 'FIRST_NAME', 'sdp.reports.request.technician', 'java.lang.String', 'technician.name');
INSERT INTO CustomReport_Folder (FOLDERID, FOLDER_NAME) VALUES (1, 'sdp.folder.allrequests');
INSERT INTO CustomReport_Folder (FOLDERID, FOLDER_NAME) VALUES (2, 'sdp.folder.timespentreports');
INSERT INTO CustomReport_Folder (FOLDERID, FOLDER_NAME) VALUES (3, 'sdp.folder.cihistoryreport');
INSERT INTO CustomReport_Folder (FOLDERID, FOLDER_NAME) VALUES (4, 'sdp.report.folder.sgt');
INSERT INTO CustomReport_Details (REPORTID, REPORT_NAME, FOLDERID, REPORTTYPE_ID, MODULE_ID, OWNERID) VALUES (1, 'sdp.reports.reportHome.allRequestsByAccount', 1, 1, 1, -1);
INSERT INTO CustomReport_Details (REPORTID, REPORT_NAME, FOLDERID, REPORTTYPE_ID, MODULE_ID, OWNERID) VALUES (2, 'sdp.reports.timespent.byTechnician', 2, 1, 7, -1);
INSERT INTO CustomReport_Details (REPORTID, REPORT_NAME, FOLDERID, REPORTTYPE_ID, MODULE_ID, OWNERID) VALUES (3, 'sdp.reports.cihistory.all', 3, 1, 3, -1);
INSERT INTO CustomReport_Details (REPORTID, REPORT_NAME, FOLDERID, REPORTTYPE_ID, MODULE_ID, OWNERID) VALUES (4, 'sdp.reports.login7', 4, 1, 1, -1);

-- ---------------------------------------------------------------------------------------------
-- the default outgoing mail ports (MailUtilities.getMailPortDetailsJson, applyPortDetails; ACCOUNTID
-- NULL: not an account's own): smtp 25 and smtps 465 with basic sign-in.
INSERT INTO MailPortDetails (PORTID, PORT, EMAILTYPE, AUTHTYPEID, TLSENABLED, ACCOUNTID) VALUES (901, 25, 'smtp', 1, FALSE, NULL);
INSERT INTO MailPortDetails (PORTID, PORT, EMAILTYPE, AUTHTYPEID, TLSENABLED, ACCOUNTID) VALUES (902, 465, 'smtps', 1, FALSE, NULL);

-- ---------------------------------------------------------------------------------------------
-- the default job sheet template of ${TimeEntries} (JOBSHEETID NULL: JobSheetUtil copies it into
-- a job sheet's own template when its fields are first chosen); FIELDNAME: the worklog's field
INSERT INTO JobSheetTemplate (JOBSHEETTEMPLATEID, JOBSHEETID, VARIABLENAME, DISPLAYNAME, TABLENAME, COLUMNNAME, ISDATECOLUMN) VALUES (1, NULL, 'TimeEntries', 'sdp.jobsheet.timeentries', 'ChargesTable', 'CHARGEID', FALSE);
INSERT INTO JobSheetTemplateFields (JOBSHEETTEMPLATEFIELDID, JOBSHEETTEMPLATEID, FIELDNAME, DISPLAYNAME, TABLENAME, COLUMNNAME, ISSELECTED, ISDATECOLUMN, ORDER_BY) VALUES (1, 1, 'owner', 'sdp.jobsheet.timeentries.technician', 'AaaUser', 'FIRST_NAME', TRUE, FALSE, 1);
INSERT INTO JobSheetTemplateFields (JOBSHEETTEMPLATEFIELDID, JOBSHEETTEMPLATEID, FIELDNAME, DISPLAYNAME, TABLENAME, COLUMNNAME, ISSELECTED, ISDATECOLUMN, ORDER_BY) VALUES (2, 1, 'description', 'sdp.jobsheet.timeentries.description', 'ChargesTable', 'DESCRIPTION', TRUE, FALSE, 2);
INSERT INTO JobSheetTemplateFields (JOBSHEETTEMPLATEFIELDID, JOBSHEETTEMPLATEID, FIELDNAME, DISPLAYNAME, TABLENAME, COLUMNNAME, ISSELECTED, ISDATECOLUMN, ORDER_BY) VALUES (3, 1, 'time_spent', 'sdp.jobsheet.timeentries.timespent', 'ChargesTable', 'TIMESPENT', TRUE, FALSE, 3);
INSERT INTO JobSheetTemplateFields (JOBSHEETTEMPLATEFIELDID, JOBSHEETTEMPLATEID, FIELDNAME, DISPLAYNAME, TABLENAME, COLUMNNAME, ISSELECTED, ISDATECOLUMN, ORDER_BY) VALUES (4, 1, 'created_time', 'sdp.jobsheet.timeentries.date', 'ChargesTable', 'CREATEDTIME', TRUE, TRUE, 4);
INSERT INTO JobSheetTemplateFields (JOBSHEETTEMPLATEFIELDID, JOBSHEETTEMPLATEID, FIELDNAME, DISPLAYNAME, TABLENAME, COLUMNNAME, ISSELECTED, ISDATECOLUMN, ORDER_BY) VALUES (5, 1, 'worklog_type', 'sdp.jobsheet.timeentries.type', 'WorkLogTypeDefinition', 'NAME', FALSE, FALSE, 5);

-- ---------------------------------------------------------------------------------------------
-- SLAs: a new request takes the SLA of the service plan of its contract (MSPWorkOrderUtil.getSLADO)
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (18, 'SLA', 'SLAByServicePlan', 'true');
