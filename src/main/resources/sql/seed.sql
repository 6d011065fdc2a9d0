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
