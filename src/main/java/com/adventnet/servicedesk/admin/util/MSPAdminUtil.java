/*
 * Decides, for the current user, which admin configuration modules they may open, and builds the
 * matching left-navigation rows for the admin page. A nested holder class creates one shared
 * instance on first use, looked up from configuration under ADMIN_UTIL. getModules returns ordered
 * module names and also appends site-admin-permitted names to a list the caller passes in.
 * getLeftNavDetails returns ordered label/type/target rows, with section headers placed among the
 * links. Both methods read roles from ServiceDeskUtil, module switches, global config values and
 * multi-helpdesk settings. They repeat most of the same gates in a similar order, so a change to
 * one gate usually needs checking in both methods.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Overrides the two admin-listing methods of AdminUtil. Callers reach the class through
 * getInstance, which returns whatever ADMIN_UTIL resolves to, so a configured subclass replaces
 * both lists at once.
 */
public class MSPAdminUtil extends AdminUtil {

    /**
     * Used only by the holder's static initializer, to log a failed instantiation.
     */
    private static Logger logger = Logger.getLogger(MSPAdminUtil.class.getName());

    // Resolves the configured ADMIN_UTIL implementation, falling back to this class.
    private static class ObjectHolder {

        /**
         * Set once, when the JVM initializes ObjectHolder. It stays null if the lookup or the cast
         * below throws, because the catch only logs.
         */
        public static MSPAdminUtil instance = null;

        static {
            // The JVM runs a class's static initializer at most once and serializes it, so
            // concurrent first callers all see the same instance without any locking here.
            try {
                // Obtains the ServiceDeskUtil singleton before the lookup below; the returned
                // reference is not kept.
                ServiceDeskUtil.getInstance();
                // A non-null result whose type is not MSPAdminUtil fails this cast with
                // ClassCastException. The catch below logs it and leaves instance null.
                instance = (MSPAdminUtil) ServiceDeskUtil.getUtilClassInstance("ADMIN_UTIL", null);
                // A null lookup result means no implementation was supplied, so a plain
                // MSPAdminUtil is used.
                if (instance == null) {
                    instance = new MSPAdminUtil();
                }
            } catch (Exception e) {
                // The exception is swallowed, so class initialization still completes. Every later
                // getInstance call then returns null instead of throwing.
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPAdminUtil:", e);
            }
        }
    }

    /**
     * The first access to ObjectHolder here triggers its initialization. The configuration lookup
     * is therefore deferred until the first call, rather than running when MSPAdminUtil itself is
     * loaded.
     */
    public static MSPAdminUtil getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * Returns, in display order, the module names the current user may open. It also appends to
     * siteAdminPermitted each permission-gated name whose check passed, whether it passed through
     * SDAdmin or through a site-admin permission id. Every entry comes from an independent
     * if-check on roles, module switches or multi-helpdesk settings, and nothing is removed
     * afterwards. When wizardName is "reqFromCustom", each block wrapped in the wizard test is
     * skipped. A null wizardName counts as not being in that wizard.
     */
    @Override
    public Vector getModules(String wizardName, final ArrayList siteAdminPermitted) throws Exception {
        // The insertion order into the Vector is the order callers receive.
        Vector moduleVec = new Vector();
        // Role names come from getRole on the ServiceDeskUtil singleton. Each flag below is a
        // plain contains test, so a role name that is absent from the list simply reads false.
        List roles = ServiceDeskUtil.getInstance().getRole();
        boolean isNotSDSiteAdmin = !roles.contains("SDSiteAdmin");
        boolean isSDAdmin = roles.contains("SDAdmin");
        boolean isSDAccountAdmin = roles.contains("SDAccountAdmin");
        boolean isSDSiteAdmin = roles.contains("SDSiteAdmin");
        boolean isHelpdeskConfig = roles.contains("HelpdeskConfig");
        boolean isCSIConfig = roles.contains("CSIConfig");
        boolean isStatusConfig = roles.contains("StatusConfig");
        boolean isLevelConfig = roles.contains("LevelConfig");
        boolean isModeConfig = roles.contains("ModeConfig");
        boolean isImpactConfig = roles.contains("ImpactConfig");
        boolean isUrgencyConfig = roles.contains("UrgencyConfig");
        boolean isPriorityConfig = roles.contains("PriorityConfig");
        boolean isPriorityMatrixConfig = roles.contains("PriorityMatrixConfig");
        boolean isCommonRequestConfig = roles.contains("CommonRequestConfig");
        boolean isWorkLogConfig = roles.contains("WorkLogConfig");
        boolean isIncidentRequestConfig = roles.contains("IncidentRequestConfig");
        boolean isTaskConfig = roles.contains("TaskConfig");
        boolean isIncidentBusinessRuleConfig = roles.contains("IncidentBusinessRuleConfig");
        boolean isSLAConfig = roles.contains("ServiceLevelAgreementConfig");
        boolean isPreventiveMaintenanceConfig = roles.contains("PreventiveMaintenanceTaskConfig");
        boolean isTechnicianAutoAssignConfig = roles.contains("TechnicianAutoAssignConfig");
        boolean isDataArchiveConfig = roles.contains("DataArchiveConfig");
        boolean isServiceRequestConfig = roles.contains("ServiceRequestConfig");
        boolean isRLCConfig = roles.contains("RLCConfig");
        // Holds the ids of site-level settings granted to site admins. Below, id 4 gates queues,
        // id 1 gates ophours, id 2 gates holidays and id 6 gates the site-admin sla entry.
        HashSet permittedConfigs = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
        // Counts as a multi-helpdesk setup when isMDHSetup is true or more than one portal is
        // accessible. For example, isMDHSetup false with two accessible portals still yields true,
        // which hides currencyConfig, ProxySettings, PerformanceSettings, two-factor-auth and
        // backupschedule further down.
        boolean is_mdh_setup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;
        // Read once here and used for the OS-specific entry and the integration entries. The
        // Assets block below queries MDHSettings again directly instead of using this flag.
        boolean isITHelpDesk = MDHSettings.getInstance().isITHelpdesk();
        MDHSettings.getInstance().isMDHSetup();
        boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
        // Organization-level entries. This whole block is skipped in the reqFromCustom wizard.
        if (wizardName == null || !wizardName.equals("reqFromCustom")) {
            if (isSDAdmin) {
                moduleVec.add("orgdetails");
                moduleVec.add("email");
                moduleVec.add("sms_configurations");
                // The telephony entry needs CTI to be enabled as well as the SDAdmin role.
                if(HdServiceDeskUtil.getInstance().isCTIEnabled()) {
                    moduleVec.add("telephony");
                }
                moduleVec.add("role");
            }
            // A site admin gets this entry only when the ForHeader site lookup returns at least
            // one site; SDAdmin needs no sites. The same test later gates department and
            // requester.
            if (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long)null, "ForHeader").isEmpty())) {
                moduleVec.add("technician");
            }
            // Whenever this check passes, queues is also recorded in siteAdminPermitted, whether
            // the user is SDAdmin or a site admin holding id 4. The same pattern applies later to
            // ophours, holidays and sla.
            if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(4)))) {
                moduleVec.add("queues");
                siteAdminPermitted.add("queues");
            }
            if (isSDAdmin) {
                moduleVec.add("leaveType");
                moduleVec.add("ZohoAssist");
            }
            // Needs only TechnicianAutoAssignConfig; no admin role is checked.
            if (isTechnicianAutoAssignConfig) {
                moduleVec.add("technicianautoassign");
            }
            // Entries that only SDAdmin sees. The timesheet entry also needs the static
            // IS_TIMESHEET_ENABLED switch.
            if (isSDAdmin) {
                   moduleVec.add("mspsite");
                   moduleVec.add("mspophours");
                   moduleVec.add("mspholidays");
                   moduleVec.add("mspdepartment");
                   moduleVec.add("msprule");
                   moduleVec.add("mspsla");
                   moduleVec.add("mspscheduleReq");
                   moduleVec.add("msprequester");
                 if(ServiceDeskUtil.IS_TIMESHEET_ENABLED) {
                    moduleVec.add("TimesheetConfig");
                 }
            }
        }
        // From here up to the next wizard test, entries depend only on roles and module switches,
        // so they are offered inside the reqFromCustom wizard as well.
        if (isCSIConfig) {
            moduleVec.add("category");
        }
        if (isStatusConfig) {
            moduleVec.add("status");
        }
        if (isLevelConfig) {
            moduleVec.add("level");
        }
        if (isModeConfig) {
            moduleVec.add("mode");
        }
        // Impact and urgency need either the problem module or the change module. For example,
        // with only ChangeModule enabled and ImpactConfig held, impact is still added.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            if (isImpactConfig) {
                moduleVec.add("impact");
            }
            if (isUrgencyConfig) {
                moduleVec.add("urgency");
            }
        }
        if (isPriorityConfig) {
            moduleVec.add("priority");
        }
        // The priority matrix needs ProblemModule specifically; ChangeModule alone does not add
        // it.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && isPriorityMatrixConfig) {
            moduleVec.add("priorityMatrix");
        }
        if (isCommonRequestConfig) {
            moduleVec.add("requestType");
        }
        if (isWorkLogConfig) {
            moduleVec.add("worklogType");
        }
        // One task role adds three entries together.
        if (isTaskConfig) {
            moduleVec.add("tasktypes");
            moduleVec.add("task-templates");
            moduleVec.add("TaskClosingRules");
        }
        if (isSDAdmin) {
            moduleVec.add("account-templates");
        }
        if (isWorkLogConfig) {
            moduleVec.add("workLogUDF");
        }
        if (isSDAdmin) {
            moduleVec.add("worklogAdditionalCostItems");
        }
        // notDefconfig is the one customizer entry in this stretch that is still withheld inside
        // the reqFromCustom wizard.
        if ((wizardName == null || !wizardName.equals("reqFromCustom")) && (isSDAdmin || isHelpdeskConfig)) {
            moduleVec.add("notDefconfig");
        }
        if (isSDAdmin || isHelpdeskConfig) {
            moduleVec.add("checklists");
            moduleVec.add("announcement-types");
        }
        if (isSDAdmin || isHelpdeskConfig) {
            moduleVec.add("requesterUDF");
            moduleVec.add("configureReqAccTab");
        }
        // Account, user and directory entries, skipped inside the reqFromCustom wizard.
        if (wizardName == null || !wizardName.equals("reqFromCustom")) {
            if (isSDAdmin) {
                moduleVec.add("location");
            }
            // The site entry needs either admin role, with no permission id and no site count.
            if (isSDAdmin || isSDSiteAdmin) {
                moduleVec.add("site");
            }
            if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(1)))) {
                moduleVec.add("ophours");
                siteAdminPermitted.add("ophours");
            }
            if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(2)))) {
                moduleVec.add("holidays");
                siteAdminPermitted.add("holidays");
            }
            if (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long)null, "ForHeader").isEmpty())) {
                moduleVec.add("department");
            }
            // Site-admin route to sla: it needs id 6 and the SLA role, and it is skipped when
            // HelpdeskConfig is also held. The later check for SDAdmin or HelpdeskConfig with the
            // SLA role covers the other holders.
            if (!isHelpdeskConfig && isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(6)) && isSLAConfig) {
                moduleVec.add("sla");
                siteAdminPermitted.add("sla");
            }
            if (isSDAdmin) {
                moduleVec.add("orgroles");
            }
            // Here domain is added only while Assets is disabled. With Assets enabled it is added
            // in the IT helpdesk discovery block instead, so the two placements never both fire.
            if (isSDAdmin || isSDAccountAdmin) {
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    moduleVec.add("domain");
                }
                moduleVec.add("activeDirectory");
                moduleVec.add("LDAP");
                moduleVec.add("Saml");
            }
            if (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long)null, "ForHeader").isEmpty())) {
                moduleVec.add("requester");
            }
            if (isSDAdmin || isSDAccountAdmin) {
                moduleVec.add("userGroupsDef");
            }
            // accountUDF needs SDAdmin plus either the account-portal feature switch or an MSP
            // license.
            if (FeatureConfigurator.IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED || ServiceDeskUtil.isMSPLicense()) {
                if (isSDAdmin) {
                    moduleVec.add("accountUDF");
                }
            }
            // Gated by its own feature switch in addition to SDAdmin.
            if (FeatureConfigurator.IS_ACCOUNT_CI_ADDITIONAL_ENABLED) {
                if (isSDAdmin) {
                    moduleVec.add("accountCIAddFields");
                }
            }
            // Billing and account-group entries are all-or-nothing for SDAdmin.
            if (isSDAdmin) {
                moduleVec.add("billRule");
                moduleVec.add("servicePlan");
                moduleVec.add("topUpPlan");
                moduleVec.add("accountContract");
                moduleVec.add("jobSheet");
                moduleVec.add("account-group");
                moduleVec.add("account-group-template");
                moduleVec.add("account-group-udf");
            }
        }
        // These request entries sit outside every wizard test, so they appear in reqFromCustom
        // too.
        if (isIncidentRequestConfig) {
            moduleVec.add("incident-templates");
            moduleVec.add("fafr-incident-templates");
            moduleVec.add("reqUDF");
        }
        if (isCommonRequestConfig) {
            moduleVec.add("requestclosurecode");
            moduleVec.add("closerequestfilter");
        }
        if (isCommonRequestConfig) {
            moduleVec.add("resolution-template");
            moduleVec.add("ReplyTemplate");
        }
        // The plain service-category entry is offered only while ServiceCatalog is disabled. When
        // that module is enabled, the catalog entries in the later wizard block are offered
        // instead, and those are hidden in reqFromCustom.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && isServiceRequestConfig) {
            moduleVec.add("service");
        }
        if (isCommonRequestConfig) {
            moduleVec.add("externalMenuAction");
            moduleVec.add("externalAutoAction");
        }
        if (isHelpdeskConfig) {
            moduleVec.add("rcf");
        }
        if (isSDAdmin) {
            moduleVec.add("chats/settings");
        }
        // Needs only RLCConfig.
        if(isRLCConfig) {
            moduleVec.add("rlc");
        }
        if (wizardName == null || !wizardName.equals("reqFromCustom")) {

            // Preventive maintenance needs only its own role, but is still hidden in the
            // reqFromCustom wizard.
            if (isPreventiveMaintenanceConfig) {
                moduleVec.add("scheduleReq");
            }
            // Second route to sla, for SDAdmin or HelpdeskConfig holders who also have the SLA
            // role. For example, an SDAdmin without ServiceLevelAgreementConfig gets no sla entry
            // from either route.
            if ((isSDAdmin || isHelpdeskConfig) && isSLAConfig) {
                moduleVec.add("sla");
                siteAdminPermitted.add("sla");
            }
        }
        if (wizardName == null || !wizardName.equals("reqFromCustom")) {
            if (isSDAdmin) {
                // Problem entries need ProblemModule and change entries need ChangeModule, both
                // only for SDAdmin. Either set can appear without the other.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                    moduleVec.add("problemudf");
                    moduleVec.add("problemmanclose");
                }
                if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                    moduleVec.add("changetype");
                    moduleVec.add("risk");
                    moduleVec.add("reasonforchange");
                    moduleVec.add("cab");
                    moduleVec.add("changeroles");
                    moduleVec.add("changestage");
                    moduleVec.add("stageandstatus");
                    moduleVec.add("changeworkflow");
                    moduleVec.add("changeudf");
                    moduleVec.add("changetemplate");
                    moduleVec.add("changeclosurecode");
                    moduleVec.add("changemanclose");
                    moduleVec.add("changeslalistview");
                    moduleVec.add("changeautoaction");
                    moduleVec.add("ccf");
                }
            }

            // The catalog entries need ServiceRequestConfig and the ServiceCatalog module; no
            // admin role is checked.
            if (isServiceRequestConfig && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                moduleVec.add("servicecategorylist");
                moduleVec.add("servicecatalog");
                moduleVec.add("fafr-service-templates");
                moduleVec.add("servicecatalogudf");
                moduleVec.add("servicecatalogsla");
                moduleVec.add("servicecatalogbrules");
            }

            if (isSDAdmin && ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
                moduleVec.add("projecttypes");
                moduleVec.add("projectroles");
                moduleVec.add("projectstatus");
                moduleVec.add("projectudf");
                moduleVec.add("project-templates");
            }

            // Asset entries. IT helpdesk portals first get the discovery and scanning entries.
            // Then SDAdmin gets the product, purchase and contract entries on any helpdesk type,
            // with the workstation, software and license entries limited to IT helpdesk again.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                if (MDHSettings.getInstance().isITHelpdesk()) {
                    if (isSDAdmin) {
                        moduleVec.add("agentsettings");
                    }
                    if (isSDAdmin || isSDAccountAdmin) {
                        moduleVec.add("credentials");
                        moduleVec.add("domain");
                        moduleVec.add("network");
                    }
                    if (isSDAdmin) {
                        moduleVec.add("netDefconfig");
                    }
                    if (isSDAdmin || isSDAccountAdmin) {
                        moduleVec.add("ExportImport");
                    }
                    if (isSDAdmin) {
                        moduleVec.add("rcSettings");
                        moduleVec.add("aesettings");
                        moduleVec.add("sccmsettings");
                        moduleVec.add("snmpConfigurations");
                    }
                }
                if (isSDAdmin) {
                    moduleVec.add("productType");
                    moduleVec.add("product");
                    moduleVec.add("vendor");
                    if (MDHSettings.getInstance().isITHelpdesk()) {
                        moduleVec.add("wsUDF");
                    }
                    moduleVec.add("assetUDF");
                    moduleVec.add("resourceStateView");
                    // The CI type entries need a non-remote asset installation, as reported by the
                    // inherited checkIfAssetInstallationIsRemote, and CMDB enabled for the user's
                    // roles.
                    if(!checkIfAssetInstallationIsRemote() && ServiceDeskUtil.getInstance().isCMDBEnabled(roles)) {
                    	moduleVec.add("ciType");
                    	moduleVec.add("relationshipType");
                    }
                    if (MDHSettings.getInstance().isITHelpdesk()) {
                        moduleVec.add("softwareTypeView");
                        moduleVec.add("softwareCategoryView");
                        moduleVec.add("licenseudf");
                        moduleVec.add("licenseTypes");
                        moduleVec.add("agreementudf");
                        moduleVec.add("importswlicenses");
                    }
                    moduleVec.add("purchaseudf");
                    // Purchase-request entries are added only when purchase requests are enabled.
                    if (ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                        moduleVec.add("prsettings");
                        moduleVec.add("purchaserequestudf");
                    }
                    moduleVec.add("purDefconfig");
                    moduleVec.add("show_cost_center");
                    moduleVec.add("show_gl_codes");
                    // The currency entry appears only outside a multi-helpdesk setup.
                    if (!is_mdh_setup) {
                        moduleVec.add("currencyConfig");
                    }
                    moduleVec.add("vendorServices");
                    moduleVec.add("contractTypeView");
                    moduleVec.add("contractsUDF");
                }
            }
            // General settings, seen only by SDAdmin.
            if (isSDAdmin) {
                moduleVec.add("surveyconfig");
                moduleVec.add("surveyglobalrules");
                moduleVec.add("emailsettings");
                moduleVec.add("surveyreports");
                moduleVec.add("settings");
                moduleVec.add("securitysettings");
                if (!is_mdh_setup) {
                    // The global config value must be exactly the string "true". A null value or
                    // "TRUE" both leave importssl out, because equals is called on the literal and
                    // is case-sensitive.
                    if ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "importssl"))) {
                        moduleVec.add("importssl");
                    }
                }
                moduleVec.add("themes");
                if (!is_mdh_setup) {
                    moduleVec.add("two-factor-auth");
                    moduleVec.add("backupschedule");
                }


            }
            // Archiving needs only DataArchiveConfig, not SDAdmin.
            if (isDataArchiveConfig) {
                moduleVec.add("archive");
            }
            if (isSDAdmin) {
                moduleVec.add("custom-schedules");
                moduleVec.add("api");
                // Like importssl, this entry needs the exact string "true" from the global config.
                if ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "OPtoODMigration"))) {
                    moduleVec.add("optood");
                }
                if (!is_mdh_setup) {
                    moduleVec.add("ProxySettings");
                }
                moduleVec.add("PrivacySettings");
                if (!is_mdh_setup) {
                    moduleVec.add("PerformanceSettings");
                }
                // Checks the JVM's os.name property, so this entry appears only when the server
                // runs on Windows and the portal is an IT helpdesk.
                if (System.getProperty("os.name").startsWith("Windows") && isITHelpDesk) {
                    moduleVec.add("s247settings");
                }
                moduleVec.add("translations");
                moduleVec.add("pagescripts");
                moduleVec.add("mobileapp");
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {   //no ziaconfiguration in asset build
                    moduleVec.add("ziaconfiguration");
                }
                // In a multi-helpdesk setup the integration entries are kept for IT helpdesk
                // portals only; otherwise every SDAdmin gets them. The same split repeats after
                // custom-link.
                if (is_mdh_setup) {
                    if (isITHelpDesk) {

                        moduleVec.add("admanagerplus");
                        moduleVec.add("adselfserviceplus");
                        moduleVec.add("zrconfig");
                        moduleVec.add("desktopcentral");
                        moduleVec.add("mobiledevicemanagerplus");
                        moduleVec.add("opmanager");
                        moduleVec.add("passwordmanagerpro");
                    }
                } else {
                    moduleVec.add("admanagerplus");
                    moduleVec.add("adselfserviceplus");
                    moduleVec.add("zrconfig");
                    moduleVec.add("desktopcentral");
                    moduleVec.add("mobiledevicemanagerplus");
                    moduleVec.add("opmanager");
                    moduleVec.add("passwordmanagerpro");
                }
                moduleVec.add("custom-link");
                if (is_mdh_setup) {
                    if (isITHelpDesk) {
                        moduleVec.add("jira");
                        moduleVec.add("microsoftteams");
                        moduleVec.add("outlookoffice");
                        moduleVec.add("mscalendar");
                        moduleVec.add("maps");
                        moduleVec.add("integrationsHomePage");
                        moduleVec.add("Zoom");
                    }
                } else {
                    moduleVec.add("jira");
                    moduleVec.add("microsoftteams");
                    moduleVec.add("outlookoffice");
                    moduleVec.add("mscalendar");
                    moduleVec.add("maps");
                    moduleVec.add("integrationsHomePage");
                    moduleVec.add("Zoom");
                }

            }
        }
        // A user holding none of the checked roles gets an empty vector, since every add above is
        // behind at least one role test.
        return moduleVec;
    }
    /**
     * Builds the admin left-navigation rows as String arrays of label, type and target, with a
     * type of Header, Link, EmberLink or DirectLink. Most labels are resource keys. The service
     * catalog rows and the custom-link row carry text that is already resolved. DirectLink rows
     * hold a URL as the third element and the module name as a fourth. Rows are appended in
     * display order, with headers placed among the links. The wizard name comes from the session,
     * and the roles from getRolesForUser.
     */
    @Override
    public ArrayList getLeftNavDetails(HttpServletRequest request) throws Exception {
        // getSession() creates a session when none exists. On a fresh session the later wizardName
        // read then finds null, which counts as not being in the wizard.
        HttpSession session = request.getSession();
        // The locale comes from the current user's id. The bundle is used only for rows whose
        // label is resolved here instead of being passed on as a key.
        Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
        SDResourceBundle bnd = new SDResourceBundle(locale);
        // Same derivation as in getModules: true when isMDHSetup holds or more than one portal is
        // accessible.
        boolean is_mdh_setup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;
        // Roles come from getRolesForUser here, not from getRole as in getModules. Each flag is a
        // plain contains test.
        List roles = ServiceDeskUtil.getInstance().getRolesForUser();
        boolean isSDAdmin = roles.contains("SDAdmin");
        boolean isSDSiteAdmin = roles.contains("SDSiteAdmin");
        boolean isHelpdeskConfig = roles.contains("HelpdeskConfig");
        boolean isCSIConfig = roles.contains("CSIConfig");
        boolean isStatusConfig = roles.contains("StatusConfig");
        boolean isLevelConfig = roles.contains("LevelConfig");
        boolean isModeConfig = roles.contains("ModeConfig");
        boolean isImpactConfig = roles.contains("ImpactConfig");
        boolean isUrgencyConfig = roles.contains("UrgencyConfig");
        boolean isPriorityConfig = roles.contains("PriorityConfig");
        boolean isPriorityMatrixConfig = roles.contains("PriorityMatrixConfig");
        boolean isCommonRequestConfig = roles.contains("CommonRequestConfig");
        boolean isWorkLogConfig = roles.contains("WorkLogConfig");
        boolean isIncidentRequestConfig = roles.contains("IncidentRequestConfig");
        boolean isTaskConfig = roles.contains("TaskConfig");
        boolean isIncidentBusinessRuleConfig = roles.contains("IncidentBusinessRuleConfig");
        boolean isSLAConfig = roles.contains("ServiceLevelAgreementConfig");
        boolean isPreventiveMaintenanceConfig = roles.contains("PreventiveMaintenanceTaskConfig");
        boolean isTechnicianAutoAssignConfig = roles.contains("TechnicianAutoAssignConfig");
        boolean isDataArchiveConfig = roles.contains("DataArchiveConfig");
        boolean isServiceRequestConfig = roles.contains("ServiceRequestConfig");
        boolean isRLCConfig = roles.contains("RLCConfig");
        // Site-admin setting ids. Below, id 4 gates queues, id 1 gates ophours, id 2 gates
        // holidays and id 6 gates the site-admin route to sla.
        HashSet permittedConfigs = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
        String startHeader = null;
        ArrayList confDet = new ArrayList();
        String wizName = null;
        // The IT helpdesk flag, read once and reused for the discovery, asset, software,
        // OS-specific and integration rows.
        boolean ithelp = MDHSettings.getInstance().isITHelpdesk();
        boolean isSDAccountAdmin = roles.contains("SDAccountAdmin");
            startHeader = "sdp.msp.admin.mspDetails";
            // The details header is always the first row, whatever the user's roles.
            confDet.add(new String[]{"sdp.msp.admin.mspDetails", "Header", ""});
            // The wizard name is read from the session attribute and cast to String. A missing
            // attribute yields null, which counts as not being in the wizard.
            wizName = (String) session.getAttribute("wizardName");
            // Only this first block and the block from the problem and change headers onward
            // honour reqFromCustom. The customizer, account, billing and incident sections between
            // them are built regardless of the wizard.
            if (wizName == null || !"reqFromCustom".equals(wizName)) {

                if (isSDAdmin) {
                    confDet.add(new String[]{"sdp.msp.admin.mspDetails", "Link", "orgdetails"});

                    confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.mailsettings", "Link", "email"});
                    confDet.add(new String[]{"admin.sms_conf", "Link", "sms_configurations"});
                    if (HdServiceDeskUtil.getInstance().isCTIEnabled()) {
                        confDet.add(new String[]{"com.me.admin.telephony.server.settings", "Link", "telephony"});
                    }
                    confDet.add(new String[]{"sdp.admin.leftpanel.users.role", "Link", "role"});
                }
                // A site admin gets the technician row only when the ForHeader site lookup returns
                // at least one site; SDAdmin needs none.
                if (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long)null, "ForHeader").isEmpty())) {
                    confDet.add(new String[]{"sdp.admin.leftpanel.users.technician", "Link", "technician"});
                }
                // The queues row needs SDAdmin, or a site admin holding setting id 4.
                if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(4)))) {
                    confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.queues", "Link", "queues"});
                }
                if (isSDAdmin) {
                    confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.leavetype", "Link", "leaveType"});
                    confDet.add(new String[]{"sdp.msp.admin.leftpanel.assetmgmt.remote", "Link", "ZohoAssist"});
                }
                // Needs only TechnicianAutoAssignConfig.
                if (isTechnicianAutoAssignConfig) {
                    confDet.add(new String[]{"sdp.admin.techautoassign", "Link", "TechAutoAssign"});
                }
                if (isSDAdmin) {
                    confDet.add(new String[]{"sdp.msp.admin.leftpanel.helpdesk.site", "Link", "mspsite"});
                    confDet.add(new String[]{"sdp.msp.admin.leftpanel.helpdesk.operatinghours", "Link", "mspophours"});
                    confDet.add(new String[]{"sdp.msp.admin.leftpanel.helpdesk.holidays", "Link", "mspholidays"});
                    confDet.add(new String[]{"sdp.msp.admin.leftpanel.helpdesk.department", "Link", "mspdepartment"});
                    confDet.add(new String[]{"sdp.msp.admin.leftpanel.helpdesk.rule", "Link", "msprule"});
                    confDet.add(new String[]{"sdp.msp.admin.leftpanel.helpdesk.sla", "Link", "mspsla"});
                    confDet.add(new String[]{"sdp.msp.admin.leftpanel.helpdesk.srequest", "Link", "mspscheduleReq"});
                    confDet.add(new String[]{"sdp.msp.admin.leftpanel.users.requester", "Link", "msprequester"});
                  // The timesheet row here also needs the static IS_TIMESHEET_ENABLED switch.
                  if(ServiceDeskUtil.IS_TIMESHEET_ENABLED) {
                     confDet.add(new String[]{"sdp.admin.timesheet.settings", "Link", "TimesheetConfig"});
                  }
                }
            }
            // The customizer header needs SDAdmin or HelpdeskConfig, but several rows after it are
            // gated by finer config roles. For example, a user with only CSIConfig gets the
            // category row directly after the details header, with no customizer header.
            if (isSDAdmin || isHelpdeskConfig) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdeskcustomizer", "Header", ""});
            }
            if (isCSIConfig) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.category", "Link", "category"});
            }
            if (isStatusConfig) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.status", "Link", "status"});
            }
            if (isLevelConfig) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.level", "Link", "level"});
            }
            if (isModeConfig) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.mode", "Link", "mode"});
            }
            // Impact and urgency rows need either the problem module or the change module, plus
            // their own roles.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                if (isImpactConfig) {
                    confDet.add(new String[]{"sdp.problem.impact", "Link", "impact"});
                }
                if (isUrgencyConfig) {
                    confDet.add(new String[]{"sdp.itil.common.urgency", "Link", "urgency"});
                }
            }
            if (isPriorityConfig) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.priority", "Link", "priority"});
            }
            // The priority matrix row needs ProblemModule specifically.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && isPriorityMatrixConfig) {
                confDet.add(new String[]{"sdp.admin.prioritymatrix.prioritymatrix", "Link", "priorityMatrix"});
            }
            if (isCommonRequestConfig) {
                confDet.add(new String[]{"sdp.requests.common.requesttype", "Link", "requestType"});
            }
            if (isWorkLogConfig) {
                confDet.add(new String[]{"sdp.requests.common.worklogtype", "Link", "worklogType"});
            }
            // TaskConfig adds three rows together.
            if (isTaskConfig) {
                confDet.add(new String[]{"sdp.admin.leftpanel.task.tasktypes", "Link", "tasktypes"});
                confDet.add(new String[]{"sdp.admin.tasktemplate", "EmberLink", "task-templates"});
                confDet.add(new String[]{"sdp.admin.taskclosingrules", "Link", "TaskClosingRules"});
            }
            if (isSDAdmin) {
                confDet.add(new String[]{"sdp.admin.leftpanel.account.fields", "Link", "account-templates"});
            }
            if (isWorkLogConfig) {
                confDet.add(new String[]{"sdp.admin.leftnav.WorkLogAdditionalFields", "Link", "workLogUDF"});
            }
            if (isSDAdmin) {
                confDet.add(new String[]{"sdp.admin.leftpanel.worklog.additionalcostitems", "Link", "worklogAdditionalCostItems"});
            }
            // notDefconfig here is not wrapped in a wizard test.
            if (isSDAdmin || isHelpdeskConfig) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.notificationrules", "Link", "notDefconfig"});
            }
            if (isSDAdmin || isHelpdeskConfig) {
                confDet.add(new String[]{"sdp.header.checklist", "EmberLink", "checklists"});
                confDet.add(new String[]{"announcement.types", "EmberLink", "announcement-types"});
            }
            // The requester additional-fields row needs SDAdmin alone.
            if (isSDAdmin) {
                confDet.add(new String[]{"sdp.admin.additionalfields.user.leftnavtext", "Link", "requesterUDF"});
            }
            if (isSDAdmin || isHelpdeskConfig) {
                confDet.add(new String[]{"msp.request.accounttab", "Link", "configureReqAccTab"});
            }
            // Unconditional header. A user holding no roles, outside the wizard, gets exactly two
            // rows: the details header and this one.
            confDet.add(new String[]{"sdp.msp.admin.requester.accountDetails", "Header", ""});
            if (isSDAdmin) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.location", "Link", "location"});
            }
            // Site and department rows need only one of the two admin roles, with no permission id
            // and no site count.
            if (isSDAdmin || isSDSiteAdmin) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.site", "Link", "site"});
            }
            // Operating hours need SDAdmin, or a site admin holding id 1; holidays use id 2 in the
            // same way.
            if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(1)))) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.operatinghours", "Link", "ophours"});
            }
            if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(2)))) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.holidays", "Link", "holidays"});
            }
            if (isSDAdmin || isSDSiteAdmin) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.department", "Link", "department"});
            }
            if (isSDAdmin) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.orgroles", "Link", "orgroles"});
            }
            // Here domain is added only while Assets is disabled. The directory rows are skipped
            // when isIT360() is true, and the SAML row further needs SDAdmin, so an account admin
            // gets the directory rows but no SAML row.
            if (isSDAdmin || isSDAccountAdmin) {
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    confDet.add(new String[]{"sdp.admin.leftpanel.assetmgmt.windowsscan", "Link", "domain"});
                }
                if (!ServiceDeskUtil.isIT360()) {
                    confDet.add(new String[]{"sdp.admin.leftpanel.users.activedirectory", "Link", "activeDirectory"});
                    confDet.add(new String[]{"sdp.admin.leftpanel.users.LDAP", "Link", "LDAP"});
                    if (isSDAdmin) {
                        confDet.add(new String[]{"saml.title", "Link", "Saml"});
                    }
                }
            }
            // The requester row uses the same site-count test as the technician row.
            if (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long)null, "ForHeader").isEmpty())) {
                confDet.add(new String[]{"sdp.admin.leftpanel.users.requester", "Link", "requester"});
            }
            if (isSDAdmin || isSDAccountAdmin) {
                confDet.add(new String[]{"sdp.admin.group.user", "Link", "userGroupsDef"});
            }
            // Needs SDAdmin plus either the account-portal feature switch or an MSP license.
            if (isSDAdmin) {
                if (FeatureConfigurator.IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED || ServiceDeskUtil.isMSPLicense()) {
                    confDet.add(new String[]{"sdp.admin.leftpanel.account.fields", "Link", "accountUDF"});
                }
            }
            // The billing header and its links are added together, only for SDAdmin.
            if (isSDAdmin) {
                confDet.add(new String[]{"sdp.msp.header.billing", "Header", ""});
                confDet.add(new String[]{"sdp.msp.admin.leftpanel.billing.billrule", "Link", "billRule"});
                confDet.add(new String[]{"sdp.msp.admin.leftpanel.billing.serviceplan", "Link", "servicePlan"});
                confDet.add(new String[]{"msp.admin.topup.plan", "Link", "topUpPlan"});
                confDet.add(new String[]{"sdp.msp.admin.leftpanel.billing.contract", "Link", "accountContract"});
                confDet.add(new String[]{"sdp.msp.jobsheet.admin.link", "Link", "jobSheet"});
                confDet.add(new String[]{"msp.account.group", "Link", "account-group"});
                confDet.add(new String[]{"msp.account.group", "Link", "account-group-template"});
                confDet.add(new String[]{"msp.account.group", "Link", "account-group-udf"});
                
            }
            // The incident header needs SDAdmin or HelpdeskConfig, while the rows under it are
            // gated by the incident and common request roles.
            if (isSDAdmin || isHelpdeskConfig) {
                confDet.add(new String[]{"sdp.admin.leftpanel.incidentmanagement", "Header", ""});
            }
            if (isIncidentRequestConfig) {
                confDet.add(new String[]{"common.incident.template", "EmberLink", "incident-templates"});
                confDet.add(new String[]{"sdp.overview.requestMgmt.fieldAndFormRules.title", "EmberLink", "fafr-incident-templates"});
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.requestcustomfields", "Link", "reqUDF"});
            }
            // CommonRequestConfig adds the closure, close-rule and template rows.
            if (isCommonRequestConfig) {
                confDet.add(new String[]{"sdp.request.closurecode", "Link", "requestclosurecode"});
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.closerequestrule", "Link", "closerequestfilter"});
                confDet.add(new String[]{"sdp.admin.resolutiontemplate", "Link", "ResolutionTemplate"});
                confDet.add(new String[]{"sdp.admin.replytemplate", "Link", "ReplyTemplate"});
            }
            // The plain service-category row is added only while the service catalog module is
            // disabled, as reported by ServiceCatalogUtil.
            if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && isServiceRequestConfig) {
                confDet.add(new String[]{"sdp.itil.common.service.categories.it", "Link", "service"});
            }
            // The external action rows and the rcf row all hang on CommonRequestConfig here.
            if (isCommonRequestConfig) {
                confDet.add(new String[]{"sdp.request.externalaction", "Link", "externalMenuAction"});
                confDet.add(new String[]{"sdp.request.externalaction.autoaction", "Link", "externalAutoAction"});
                confDet.add(new String[]{"dre.request.title", "EmberLink", "rcf"});
            }
            // Chat settings and the timesheet row are added for every SDAdmin.
            if (isSDAdmin) {
                confDet.add(new String[]{"chat.settings", "EmberLink", "chats/settings"});
                confDet.add(new String[]{"sdp.admin.timesheet.settings", "Link", "TimesheetConfig"});
            }
            // Needs only RLCConfig.
            if (isRLCConfig) {
                confDet.add(new String[]{"admin.rlc", "EmberLink", "rlc"});
            }
            // Needs only PreventiveMaintenanceTaskConfig, and is not wrapped in a wizard test.
            if (isPreventiveMaintenanceConfig) {
                confDet.add(new String[]{"sdp.admin.srequest.title", "Link", "scheduleReq"});
            }
            // A site admin also needs setting id 6, while SDAdmin or HelpdeskConfig alone is
            // enough; all routes need the SLA role.
            if ((isSDAdmin || isHelpdeskConfig || (isSDSiteAdmin && permittedConfigs.contains(Integer.valueOf(6)))) && isSLAConfig) {
                confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.sla", "Link", "sla"});
            }
            // Everything from here to the end is hidden inside the reqFromCustom wizard.
            if (wizName == null || !"reqFromCustom".equals(wizName)) {
                if (isSDAdmin) {
                    // Chooses at most one section header. With both problem and change enabled the
                    // combined header is used; with one of them, that module's header; with
                    // neither, no header. The module rows below then follow their own checks.
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                        confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.problem&change", "Header", ""});
                    }else if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                        confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.problem", "Header", ""});
                    } else if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                        confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.change", "Header", ""});
                    }
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                        confDet.add(new String[]{"sdp.admin.problemcustomfields.title", "Link", "problemudf"});
                        confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.probclosefield", "Link", "problemmanclose"});
                    }
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                        confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.changetype", "Link", "changetype"});
                        confDet.add(new String[]{"sdp.admin.change.risk", "Link", "risk"});
                        confDet.add(new String[]{"sdp.admin.change.reasonforchange", "Link", "reasonforchange"});
                        confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.cab", "Link", "cab"});
                        confDet.add(new String[]{"sdp.admin.change.changeroles", "Link", "changeroles"});
                        confDet.add(new String[]{"sdp.admin.change.changestage", "Link", "changestage"});
                        confDet.add(new String[]{"sdp.admin.change.stageandstatus", "Link", "stageandstatus"});
                        confDet.add(new String[]{"sdp.admin.changeworkflow", "Link", "changeworkflow"});
                        confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.changeudf", "Link", "changeudf"});
                        confDet.add(new String[]{"sdp.admin.changetemplate", "Link", "changetemplate"});
                        confDet.add(new String[]{"sdp.admin.change.changeclosurecode", "Link", "changeclosurecode"});
                        confDet.add(new String[]{"sdp.admin.leftpanel.helpdesk.changeclosefield", "Link", "changemanclose"});
                        confDet.add(new String[]{"sdp.change.sla.admin.lbl", "Link", "changeslalistview"});
                        confDet.add(new String[]{"sdp.admin.change.customtrigger", "Link", "changeautoaction"});
                        confDet.add(new String[]{"dre.change.title", "EmberLink", "ccf"});
                    }
                }
                // Catalog section. Its labels are resolved through the bundle rather than left as
                // keys, except the form-rules row, which keeps its key.
                if (isServiceRequestConfig && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                    confDet.add(new String[]{"sdp.itil.common.service.catalog", "Header", ""});
                    confDet.add(new String[]{bnd.getString("sdp.itil.common.service.categories.it"), "DirectLink", "/SetUpWizard.do?forwardTo=servicecategorylist", "servicecategorylist"});
                    confDet.add(new String[]{bnd.getString("sdp.itil.common.service.catalog"), "EmberLink", "servicecatalog"});
                    confDet.add(new String[]{"sdp.overview.serviceCatalog.fieldAndFormRules.title", "EmberLink", "fafr-service-templates"});
                    confDet.add(new String[]{bnd.getString("sdp.admin.servicemanagement.customfields.title"), "DirectLink", "/SetUpWizard.do?forwardTo=servicecatalogudf", "servicecatalogudf"});
                    confDet.add(new String[]{bnd.getString("sdp.admin.leftpanel.helpdesk.sla"), "DirectLink", "/app#/admin/service-SLA", "servicecatalogsla"});
                    // The label joins two resolved strings with " - ", for example the catalog
                    // text, then " - ", then the rule text.
                    confDet.add(new String[]{bnd.getString("sdp.itil.common.service.catalog") + " - " + bnd.getString("sdp.admin.leftpanel.helpdesk.rule"), "DirectLink", "/SetUpWizard.do?forwardTo=servicecatalogbrules", "servicecatalogbrules"});
                }
                // Project rows need SDAdmin and the Projects module.
                if (isSDAdmin && ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
                    confDet.add(new String[]{"sdp.admin.leftpanel.projectmanagement", "Header", ""});
                    confDet.add(new String[]{"sdp.admin.leftpanel.project.projecttypes", "Link", "projecttypes"});
                    confDet.add(new String[]{"sdp.admin.leftpanel.project.projectroles", "Link", "projectroles"});
                    confDet.add(new String[]{"sdp.admin.leftpanel.project.projectstatus", "Link", "projectstatus"});
                    confDet.add(new String[]{"sdp.admin.project.customfields.title", "Link", "projectudf"});
                    confDet.add(new String[]{"project.templates", "EmberLink", "project-templates"});
                }
                // Discovery rows need the IT helpdesk flag. The discovery header and agentsettings
                // also need Assets, but the credentials, domain, network and later rows in this
                // block are added whether or not Assets is enabled.
                if (ithelp) {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        if (isSDAdmin || isSDAccountAdmin) {
                            confDet.add(new String[]{"sdp.admin.leftnav.discoveryHead", "Header", ""});
                        }
                        if (isSDAdmin) {
                            confDet.add(new String[]{"sdp.admin.leftpanel.assetmgmt.windowsscan.scansetting", "Link", "agentsettings"});
                        }
                    }
                    if (isSDAdmin || isSDAccountAdmin) {
                        confDet.add(new String[]{"sdp.admin.credentialslibrary.title", "Link", "credentials"});
                        confDet.add(new String[]{"sdp.admin.leftpanel.assetmgmt.windowsscan", "Link", "domain"});
                        confDet.add(new String[]{"sdp.admin.leftpanel.assetmgmt.networkscan", "Link", "network"});

                    }
                    if (isSDAdmin) {
                        confDet.add(new String[]{"sdp.admin.discovery.schedulescan", "Link", "netDefconfig"});
                    }
                    if (isSDAdmin || isSDAccountAdmin) {
                        confDet.add(new String[]{"sdp.common.admin.DistributedAssetScan", "Link", "ExportImport"});
                    }
                    if (isSDAdmin) {
                        confDet.add(new String[]{"ae.admin.discovery.rcsetting", "Link", "rcSettings"});
                        confDet.add(new String[]{"sdp.admin.discovery.scansettings", "Link", "aesettings"});
                        confDet.add(new String[]{"sdp.discovery.sccm.sccmadminoption", "Link", "sccmsettings"});
                        confDet.add(new String[]{"sdp.admin.snmp.snmpconfiguration", "Link", "snmpConfigurations"});
                    }
                }
                // Asset section for SDAdmin. The CI type rows need the CMDBModule switch, and the
                // workstation row needs the IT helpdesk flag.
                if (isSDAdmin) {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        confDet.add(new String[]{"sdp.admin.leftpanel.assetmgmt", "Header", ""});
                        confDet.add(new String[]{"sdp.admin.leftpanel.assetmgmt.producttype", "Link", "productType"});
                        confDet.add(new String[]{"sdp.admin.leftpanel.assetmgmt.product", "Link", "product"});
                        confDet.add(new String[]{"sdp.admin.leftpanel.assetmgmt.vendor", "Link", "vendor"});
                        if (ithelp) {
                            confDet.add(new String[]{"sdp.admin.leftpanel.assetmgmt.workstationcustomfields", "Link", "wsUDF"});
                        }
                        confDet.add(new String[]{"sdp.admin.leftpanel.assetmgmt.assetcustomfields", "Link", "assetUDF"});
                        confDet.add(new String[]{"sdp.admin.assetmgt.resourcestate", "Link", "resourceStateView"});
                         if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")){
                             confDet.add(new String[]{"ae.cmdb.citypes", "Link", "ciType"});
                             confDet.add(new String[]{"ae.cmdb.relationshiptypes", "Link", "relationshipType"});
                         }
                    }
                    // The software section needs both the IT helpdesk flag and Assets.
                    if (ithelp && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        confDet.add(new String[]{"sdp.header.software", "Header", ""});
                        confDet.add(new String[]{"sdp.admin.assetmgt.swtype", "Link", "softwareTypeView"});
                        confDet.add(new String[]{"sdp.admin.assetmgt.swcategory", "Link", "softwareCategoryView"});
                        confDet.add(new String[]{"sdp.admin.adminhome.licenseudf", "Link", "licenseudf"});
                        confDet.add(new String[]{"sdp.admin.software.license.types", "Link", "licenseTypes"});
                        confDet.add(new String[]{"sdp.admin.software.agreement.additionalfields", "Link", "agreementudf"});
                        confDet.add(new String[]{"sdp.admin.software.license.import", "Link", "importswlicenses"});
                    }
                    // Purchase and contract rows need Assets. The currency row is also hidden in a
                    // multi-helpdesk setup.
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        confDet.add(new String[]{"sdp.common.admin.general.purchase&contract", "Header", ""});
                        confDet.add(new String[]{"sdp.common.admin.general.PurchaseAdditionalFields", "Link", "purchaseudf"});

                        if (ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                            confDet.add(new String[]{"sdp.purchase.request.admin.settings", "Link", "prsettings"});
                            confDet.add(new String[]{"sdp.purchase.request.additionalfields", "Link", "purchaserequestudf"});
                        }
                        confDet.add(new String[]{"sdp.admin.leftpanel.assetmgmt.purchasedefault", "Link", "purDefconfig"});
                        confDet.add(new String[]{"sdp.admin.addnew.costcenterlabel", "Link", "show_cost_center"});
                        confDet.add(new String[]{"sdp.admin.addnew.glcodelabel", "Link", "show_gl_codes"});
                            if (!is_mdh_setup) {
                                confDet.add(new String[]{"ae.currency", "Link", "currencyConfig"});
                            }
                        confDet.add(new String[]{"ae.admin.vendorServices", "Link", "vendorServices"});
                        confDet.add(new String[]{"ae.admin.leftpanel.contractType", "Link", "contractTypeView"});
                        confDet.add(new String[]{"sdp.common.admin.general.contractadditionalfields", "Link", "contractsUDF"});
                    }
                    // The survey header and its four rows are added for every SDAdmin, whatever
                    // modules are enabled.
                    confDet.add(new String[]{"sdp.admin.leftpanel.survey", "Header", ""});
                    confDet.add(new String[]{"sdp.admin.leftpanel.survey.configuration", "Link", "surveyconfig"});
                    confDet.add(new String[]{"sdp.admin.leftpanel.survey.excluderules", "Link", "surveyglobalrules"});
                    confDet.add(new String[]{"sdp.admin.leftpanel.survey.emailsettings", "Link", "emailsettings"});
                    confDet.add(new String[]{"sdp.admin.leftpanel.survey.reports", "Link", "surveyreports"});

                }
                // The General header needs SDAdmin or HelpdeskConfig, yet only the archive row
                // below is open to non-SDAdmin users, and that one needs DataArchiveConfig.
                if (isSDAdmin || isHelpdeskConfig) {
                    confDet.add(new String[]{"sdp.admin.leftpanel.general", "Header", ""});
                }
                if (isSDAdmin) {
                    confDet.add(new String[]{"sdp.admin.leftpanel.general.settings", "Link", "settings"});
                    confDet.add(new String[]{"sdp.admin.security.settings.key", "Link", "securitysettings"});
                    if (!is_mdh_setup) {
                        // Needs the exact string "true" from the global config; equals is
                        // case-sensitive and null-safe on the literal.
                        if ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "importssl"))) {
                            confDet.add(new String[]{"sslimport.importsslcer", "Link", "importssl"});
                        }
                    }
                    // The themes row is hidden when the static isIT360 flag is set.
                    if(!ServiceDeskUtil.isIT360) {
                    	confDet.add(new String[]{"sdp.admin.css.title", "EmberLink", "themes"});
                    }
                    if (!is_mdh_setup) {
                         confDet.add(new String[]{"sdp.admin.leftpanel.general.backupschedule", "Link", "backupschedule"});
                    }
                }
                if (isDataArchiveConfig) {
                    confDet.add(new String[]{"sdp.archive.adminSetup.dataArchivingTitle", "Link", "archive"});
                }
                // Everything from here to the end of the wizard block, including the whole
                // integrations section, sits inside this SDAdmin check.
                if (isSDAdmin) {
                    confDet.add(new String[]{"admin.custom.schedules", "EmberLink", "custom-schedules"});
                    confDet.add(new String[]{"sdp.admin.leftpanel.general.api", "Link", "api"});
                if ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "OPtoODMigration"))) {
                    confDet.add(new String[]{"admin.optood", "Link", "optood"});
                }
                if (!is_mdh_setup) {
                    confDet.add(new String[]{"sdp.admin.leftpanel.general.proxysettings", "Link", "ProxySettings"});
                }
                    confDet.add(new String[]{"admin.privacysettings", "Link", "PrivacySettings"});
                if (!is_mdh_setup) {
                    confDet.add(new String[]{"admin.performancesettings", "Link", "PerformanceSettings"});
                }
                // Uses the JVM's os.name property: the row appears only on a Windows server with
                // an IT helpdesk portal.
                if (System.getProperty("os.name").startsWith("Windows") && ithelp) {
                    confDet.add(new String[]{"sdp.admin.s247.title", "Link", "s247settings"});
                }
                if (!is_mdh_setup) {
                    confDet.add(new String[]{"sdp.admin.translation.title", "Link", "translations"});
                }
                    confDet.add(new String[]{"admin.pagescripts", "EmberLink", "pagescripts"});
                  
                      confDet.add(new String[]{"sdp.msp.admin.leftpanel.general.mobileapps", "Link", "mobileapp"});
                    confDet.add(new String[]{"admin.zia", "Header", "Zia"});
                    confDet.add(new String[]{"admin.ziaconfiguration", "Link", "ziaconfiguration"});

                // Equivalent to not being a multi-helpdesk setup, or being an organization admin.
                // For example, in a multi-helpdesk setup a non-organization admin gets no
                // integrations header and no integration rows.
                if (!is_mdh_setup || (is_mdh_setup && MDHSettings.getInstance().isOrganizationAdmin())) {
                    confDet.add(new String[]{"admin.integrations", "Header", ""});
                    // In a multi-helpdesk setup, integration rows are added only for IT helpdesk
                    // portals; otherwise they are always added.
                    if (is_mdh_setup) {
                        if (ithelp) {
                            confDet.add(new String[]{"common.admp", "EmberLink", "admanagerplus"});
                            confDet.add(new String[]{"meintegration.adselfservice.title", "EmberLink", "adselfserviceplus"});
                            // The reports configuration row needs the helpdesk held in the
                            // thread-local context to be the default helpdesk.
                            if (MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
                                confDet.add(new String[]{"sdp.admin.zreports.zrconfiguration", "Link", "zrconfig"});
                            }
                            confDet.add(new String[]{"meintegration.desktopcentral.title", "EmberLink", "desktopcentral"});
                            // A case-insensitive match on Enterprise or Professional adds the
                            // device-management row. A null license type matches neither, since
                            // equalsIgnoreCase returns false for null.
                            String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
                            if ("Enterprise".equalsIgnoreCase(licenseType) || "Professional".equalsIgnoreCase(licenseType)) {
                                confDet.add(new String[]{"meintegration.mdmp.title", "EmberLink", "mobiledevicemanagerplus"});
                            }
                            confDet.add(new String[]{"meintegration.opmanager.title", "EmberLink", "opmanager"});
                            confDet.add(new String[]{"pmp.title", "EmberLink", "passwordmanagerpro"});
                            confDet.add(new String[]{"common.site24x7", "EmberLink", "site24x7"});
                        }
                    } else {
                        confDet.add(new String[]{"common.admp", "EmberLink", "admanagerplus"});
                        confDet.add(new String[]{"meintegration.adselfservice.title", "EmberLink", "adselfserviceplus"});
                        if (MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
                            confDet.add(new String[]{"sdp.admin.zreports.zrconfiguration", "Link", "zrconfig"});
                        }
                        confDet.add(new String[]{"meintegration.desktopcentral.title", "EmberLink", "desktopcentral"});
                        String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
                        if ("Enterprise".equalsIgnoreCase(licenseType) || "Professional".equalsIgnoreCase(licenseType)) {
                            confDet.add(new String[]{"meintegration.mdmp.title", "EmberLink", "mobiledevicemanagerplus"});
                        }
                        confDet.add(new String[]{"meintegration.opmanager.title", "EmberLink", "opmanager"});
                        confDet.add(new String[]{"pmp.title", "EmberLink", "passwordmanagerpro"});
                        confDet.add(new String[]{"common.site24x7", "EmberLink", "site24x7"});
                    }
                    // The label here is display text taken from the global config rather than a
                    // resource key, so it is HTML-encoded before being stored in the row.
                    String creatorLinksName = XSSEncoder.getInstance().encodeHTML(GlobalConfigUtil.getInstance().getGlobalConfigValue("display_name", "CreatorLinks"));
                    confDet.add(new String[]{creatorLinksName, "EmberLink", "custom-link"});
                    if (is_mdh_setup) {
                        if (ithelp) {
                            confDet.add(new String[]{"jira.title", "EmberLink", "jira"});
                            confDet.add(new String[]{"msteams.title", "EmberLink", "microsoftteams"});
                            confDet.add(new String[]{"sdp.header.maps.integration", "Link", "maps"});
                            confDet.add(new String[]{"sdp.msp.admin.integrations.other", "Link", "integrationsHomePage"});
                            // This last row needs its feature switch and isMDHSetup to be false.
                            // Inside this branch that can only happen when the multi-helpdesk flag
                            // came from having more than one accessible portal.
                            if(FeatureConfigurator.IS_ZOOM_VISIBLE_IN_UI && !MDHSettings.getInstance().isMDHSetup()) {
            	        confDet.add(new String[]{"sdp.msp.admin.leftpanel.zoom.integration", "Link", "Zoom"});
                            }
                        }

                    } else {
                        confDet.add(new String[]{"jira.title", "EmberLink", "jira"});
                        confDet.add(new String[]{"msteams.title", "EmberLink", "microsoftteams"});
                        confDet.add(new String[]{"sdp.header.maps.integration", "Link", "maps"});
                        confDet.add(new String[]{"sdp.msp.admin.integrations.other", "Link", "integrationsHomePage"});
                        // Outside a multi-helpdesk setup isMDHSetup is already false, so only the
                        // feature switch decides this row.
                        if(FeatureConfigurator.IS_ZOOM_VISIBLE_IN_UI && !MDHSettings.getInstance().isMDHSetup()) {
        	            confDet.add(new String[]{"sdp.msp.admin.leftpanel.zoom.integration", "Link", "Zoom"});
                        }
                    }
                }
             }
            }
        // Rows are returned in the order they were appended; callers receive no grouping beyond
        // the Header rows.
        return confDet;
    }  
}
