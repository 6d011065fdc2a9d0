/*
 * Scopes the inherited mail utilities to the account id held in MSPThreadLocal, so outgoing server
 * lookups, port details, cache keys and trust store module names differ per account. The three
 * outgoing-server query builders left-join an account mapping table and filter on the current
 * account's ACCOUNTID. The public per-account getters save the thread-local map, replace it with
 * one carrying the requested account, call the inherited lookup, and restore the saved map in a
 * finally block. Any code that reads getAccountId while such a getter runs sees the swapped
 * account instead of the caller's own.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * MSP Mail Utilities
 */
public class MSPMailUtilities extends MailUtilities {

    private static Logger logger = Logger.getLogger(MSPMailUtilities.class.getName());
    
    private static MSPMailUtilities util = null;

    /**
     * Lazy holder: the nested class, and so the instance, is built on the first getInstance call,
     * and class initialization runs only once even with several threads. Under an MSP license it
     * first asks ServiceDeskUtil for the class registered under "MAIL_UTIL". If that yields null,
     * or no MSP license is present, it builds a plain instance. If an exception is thrown,
     * including a failed cast, the error is logged and instance can stay null.
     */
    private static class ObjectHolder {
        public static MSPMailUtilities instance;
        static {
            try {
                if (ServiceDeskUtil.isMSPLicense()) {
                    ServiceDeskUtil.getInstance();
                    instance = (MSPMailUtilities) ServiceDeskUtil.getUtilClassInstance("MAIL_UTIL", null);
                }
                if (instance == null) {
                    instance = new MSPMailUtilities();
                }
            } catch (Exception e){
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPMailUtilities:", e);
            }
        }
    }

    /**
     * Returns the single holder instance, which is null if holder initialization failed before
     * assignment.
     */
    public static MSPMailUtilities getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * Reads and writes go through the same account-suffixed key, so each account gets its own
     * cache entry; for example "servers" with account 5 becomes "servers_5".
     */
    @Override
    public Object getFromCache(String cacheName, List<String> tableNames) {
        return super.getFromCache(getAccBasedCacheName(cacheName), tableNames);
    }

    @Override
    public void addToCache(String cacheName, Object toBeCached, List<String> tableNames) throws Exception {
        super.addToCache(getAccBasedCacheName(cacheName), toBeCached, tableNames);
    }

    /**
     * Appends "_" and the account id only when one is present, so with no account or account 0 the
     * name is unchanged and the entry is shared.
     */
    private String getAccBasedCacheName(String cacheName) {
        Long accountId = getAccountId();
        try {
            if(accountId != null) {
                cacheName += "_"+accountId ;
            }
        } catch(Exception e) {
            // NO SONAR
        }
        return cacheName;
    }

    /**
     * Method to get account from thread local
     * 
     * @return AccountId
     */
    private Long getAccountId() {
        // An id of 0 is treated the same as no account and becomes null. Lookup failures are
        // logged and also give null, so callers fall back to the unscoped path.
        Long accountId = null;
        try {
        	accountId = MSPThreadLocal.getAccountId();
        	if(accountId != null && accountId.equals(0L)){
        		accountId=null; 
        	}
        }catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        }
        return accountId;

    }

    /**
     * The LEFT_JOIN keeps mail aliases rows even without a mapping row; the ACCOUNTID equality
     * then limits results to the current thread-local account and is ANDed with any criteria the
     * parent query already had.
     */
    @Override
    protected SelectQuery getOutgoingJavaMailServerQuery() throws Exception {
        SelectQuery sq = super.getOutgoingJavaMailServerQuery();
        Join accountMappingJoin = new Join("OutgoingMailAliases", "OutgoingMailAccountMapping",
                new String[] { "SERVERID" }, new String[] { "SERVERID" }, Join.LEFT_JOIN);

        sq.addJoin(accountMappingJoin);
        sq.addSelectColumn(Column.getColumn("OutgoingMailAccountMapping", "*"));

    	Criteria cri = new Criteria(new Column("OutgoingMailAccountMapping","ACCOUNTID"), getAccountId(), QueryConstants.EQUAL);
        Criteria oldCriteria = sq.getCriteria();
        if(oldCriteria!=null){
            cri = oldCriteria.and(cri);
        }
        sq.setCriteria(cri);

        return sq;
    }

    @Override
    protected SelectQuery getOutgoingEWSMailServerQuery() throws Exception {
        // Same scoping as the Java mail query, here for EWS servers joined on ID to EWS_SERVER_ID.
        SelectQuery sql = super.getOutgoingEWSMailServerQuery();
        Join accountMappingJoin = new Join("OutgoingEWSServer", "OutgoingEWSAccountMapping", new String[] { "ID" },
                new String[] { "EWS_SERVER_ID" }, Join.LEFT_JOIN);

        sql.addJoin(accountMappingJoin);
        sql.addSelectColumn(Column.getColumn("OutgoingEWSAccountMapping", "*"));

        Criteria cri = new Criteria(new Column("OutgoingEWSAccountMapping","ACCOUNTID"), getAccountId(), QueryConstants.EQUAL);
        Criteria oldCriteria = sql.getCriteria();
        if(oldCriteria!=null){
            cri = cri.and(oldCriteria);
        }
        sql.setCriteria(cri);

        return sql;
    }

    @Override
    protected SelectQuery getOutgoingGraphMailServerQuery() throws Exception {
        // Same scoping for Graph mail servers, joined on ID to GRAPH_MAIL_SERVER_ID.
        SelectQuery sql = super.getOutgoingGraphMailServerQuery();
        Join accountMappingJoin = new Join("GraphMailServer", "GraphMailServerAccountMapping", new String[] { "ID" },
                new String[] { "GRAPH_MAIL_SERVER_ID" }, Join.LEFT_JOIN);

        sql.addJoin(accountMappingJoin);
        sql.addSelectColumn(Column.getColumn("GraphMailServerAccountMapping", "*"));

        Criteria cri = new Criteria(new Column("GraphMailServerAccountMapping","ACCOUNTID"), getAccountId(), QueryConstants.EQUAL);
        Criteria oldCriteria = sql.getCriteria();
        if(oldCriteria!=null){
            cri = cri.and(oldCriteria);
        }
        sql.setCriteria(cri);

        return sql;
    }

    /**
     * Uses the account's own server only when accId is non-null and account-based outgoing mail is
     * configured for it; otherwise it looks up with a null account, which is stored as "0".
     */
    public String getAccBasedSelectedOutgoingServer(Long accId) throws Exception {
        if(accId != null && MSPDeskUtil.getInstance().isAccountBasedOugoingConfigured(accId)) {
            return getSelectedOutgoingServer(accId);
        }
        return getSelectedOutgoingServer(null);
    }

    /**
     * Exceptions from the inherited lookup are logged and swallowed, so this returns null on
     * failure despite declaring throws. The finally block restores the caller's thread-local map,
     * so the temporary account never leaks past this call.
     */
    public String getSelectedOutgoingServer(Long accId) throws Exception {

        final HashMap mspThreadLocal = MSPThreadLocal.get();
        String mailServer = null;
        try {
            setAccIdInThreadLocal(accId);
            mailServer = super.getSelectedOutgoingServer();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        } finally {
            MSPThreadLocal.set(mspThreadLocal);
        }

        return mailServer;
    }

    /**
     * Same save, swap and restore pattern as getSelectedOutgoingServer; it returns null when the
     * lookup throws.
     */
    public DataObject getEnabledOutgoingJavaMailServer(Long accId) throws Exception {

        final HashMap mspThreadLocal = MSPThreadLocal.get();
        DataObject dob = null;
        try {
            setAccIdInThreadLocal(accId);
            dob = super.getEnabledOutgoingJavaMailServer();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        } finally {
            MSPThreadLocal.set(mspThreadLocal);
        }

        return dob;
    }

    /**
     * EWS variant of the same pattern; it returns null on failure.
     */
    public DataObject getEnabledOutgoingEWSMailServer(Long accId) throws Exception {

        final HashMap mspThreadLocal = MSPThreadLocal.get();
        DataObject dob = null;
        try {
            setAccIdInThreadLocal(accId);
            dob = super.getEnabledOutgoingEWSMailServer();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        } finally {
            MSPThreadLocal.set(mspThreadLocal);
        }

        return dob;
    }

    /**
     * Graph variant of the same pattern; it returns null on failure.
     */
    public DataObject getEnabledOutgoingGraphMailServer(Long accId) throws Exception {

        final HashMap mspThreadLocal = MSPThreadLocal.get();
        DataObject dob = null;
        try {
            setAccIdInThreadLocal(accId);
            dob = super.getEnabledOutgoingGraphMailServer();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        } finally {
            MSPThreadLocal.set(mspThreadLocal);
        }

        return dob;
    }

    /**
     * Replaces the whole thread-local map with a fresh one holding only key "1". A null id is
     * stored as the string "0", which getAccountId turns back into null.
     */
    private void setAccIdInThreadLocal(Long accId) throws Exception {
        HashMap accMap = new HashMap();
        accMap.put("1", accId != null ? accId.toString() : "0");
        MSPThreadLocal.set(accMap);
    }


    /**
     * Checks against the account currently in the thread local; null means the default
     * configuration.
     */
    public boolean isOutgoingMailConfigured() throws Exception {
        return isOutgoingMailConfigured(getAccountId());
    }

    /**
     * Configured means a server name was found. Because lookup errors are swallowed and give null,
     * a failed lookup also reports false.
     */
    public boolean isOutgoingMailConfigured(Long accId) throws Exception {
        String selectedServer = this.getAccBasedSelectedOutgoingServer(accId);
        return(selectedServer != null);
    }
    
    /**
     * Adds the account filter only for plain SMTP or SMTPS under the default mail option. EWS and
     * Graph options, and other protocols, keep the inherited criteria unchanged.
     */
    @Override
    protected Criteria getCriteiraForPortDetails(final String protocol, final MailAuthType authType, final String mailOption) throws Exception {
    	final Criteria baseCri = super.getCriteiraForPortDetails(protocol, authType, mailOption);
    	if(!"ews".equals(mailOption) && !"graph".equals(mailOption)) {
    		if("smtps".equals(protocol) || "smtp".equals(protocol)) {
    			final Criteria accontCriteria = new Criteria(new Column("MailPortDetails","ACCOUNTID"), getAccountId(), QueryConstants.EQUAL);
    			return baseCri.and(accontCriteria);
    		}
    	}
    	return baseCri;
    }
    /**
     * Merges the port details per protocol: it starts from the default set and, for the basic and
     * oauth auth types, takes the account's smtp and smtps entries where present. For example, if
     * the account defines only basic.smtps, the result has the default basic.smtp and the
     * account's basic.smtps. With org.json, getJSONObject throws if the default set lacks an auth
     * type that the account has.
     */
    @Override
	public JSONObject getMailPortDetailsJson(final Long accId) {
		JSONObject defaultObj = super.getMailPortDetailsJson(null);
		JSONObject accountBasedObj = super.getMailPortDetailsJson(accId != null ? accId : getAccountId());
		// The copy through toString lets the puts below change finalObj without touching
		// defaultObj.
		JSONObject finalObj = new JSONObject(defaultObj.toString());	
		
		String[] authTypeToCheck = new String[] {"basic", "oauth"};
		
		for (int i = 0; i < authTypeToCheck.length; i++) {
			if(accountBasedObj.has(authTypeToCheck[i])) {
				JSONObject basicObjForAcc = accountBasedObj.getJSONObject(authTypeToCheck[i]);
				JSONObject basicObjForDefault = finalObj.getJSONObject(authTypeToCheck[i]);
				if(basicObjForAcc.has("smtp")) {
					basicObjForDefault.put("smtp", basicObjForAcc.getJSONObject("smtp"));
				}
				if(basicObjForAcc.has("smtps")) {
					basicObjForDefault.put("smtps", basicObjForAcc.getJSONObject("smtps"));
				}
			}
		}
        return finalObj;
    }
    
    /**
     * If the current account has no account-based outgoing setup, the default address is read with
     * the thread local forced to account "0", and the caller's map is restored afterwards. Errors
     * on this path are logged and give null.
     */
    @Override
    public JSONObject getOutgoingEmailAddress() throws Exception {
        Long accountId = getAccountId();
        if(!MSPDeskUtil.getInstance().isAccountBasedOugoingConfigured(accountId)) {
        	accountId = null;
        }
        JSONObject obj = null;
        if(accountId == null) {
    		HashMap mspThreadLocal = MSPThreadLocal.get();
            try {
	            HashMap accMap = new HashMap();
	            accMap.put("1", "0");
	            MSPThreadLocal.set(accMap);	      	        
	            obj = super.getOutgoingEmailAddress();
	        }catch (Exception ex) {
	                logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
	                logger.log(Level.FINE, "Stack Trace: ", ex);
	        }finally {
	        	MSPThreadLocal.set(mspThreadLocal);	        	
	        }
        }else {
        	obj = super.getOutgoingEmailAddress();
        }
        return obj;
    } 
    
    /**
     * For a real account and SMTP or SMTPS, adds an account-specific MailPortDetails row when none
     * exists yet for that protocol and auth type. An existing row, another protocol, or no account
     * all fall through to the inherited behaviour.
     */
    @Override
    public Long applyPortDetails(final String protocol,final Long port,final String tlsEnabled,final MailAuthType authType) throws Exception {
    	final Long accountId =  getAccountId(); 
    	if(accountId != null && !accountId.equals(0L)) {
        	if("smtps".equals(protocol) || "smtp".equals(protocol)) {
    	    	final DataObject dob = getMailPortDetails();
    	    	Criteria cri = new Criteria(new Column("MailPortDetails","ACCOUNTID"), accountId, QueryConstants.EQUAL);
    	    	cri = cri.and(new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), protocol, QueryConstants.EQUAL));
    	    	cri = cri.and(new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"), MailAuthType.getId(authType), QueryConstants.EQUAL));
    	    	final Iterator iter = dob.getRows("MailPortDetails", cri);
    	    	if(!iter.hasNext()) {
    	    		final DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
    	    		final Row row = new Row("MailPortDetails");
    		        row.set("PORT",port);
    		        row.set("EMAILTYPE",protocol);
    		        row.set("AUTHTYPEID",MailAuthType.getId(authType));
    		        row.set("TLSENABLED",Boolean.valueOf(tlsEnabled));
    		        row.set("ACCOUNTID",accountId);
    		        dataObject.addRow(row);
    		        ResourcesUtil.getInstance().add(dataObject);
    		        // PORTID is never set on the new row; it is read back from the data object
    		        // after the add.
    		        return (Long)dataObject.getFirstValue("MailPortDetails","PORTID");
    	    	}
    		}
    		
    	}
    	return super.applyPortDetails(protocol, port, tlsEnabled, authType);
    }
    
    /**
     * Sets SENDERNAME on one server row: in OutgoingEWSServer matched by ID when forEWS is true,
     * otherwise in OutgoingMailAliases matched by SERVERID. Nothing checks whether any row
     * matched.
     */
    public void updateSenderNameInOutgoingMailServer(Long serverId, String senderName, boolean forEWS) throws Exception {
    	final String tableName = forEWS? "OutgoingEWSServer" : "OutgoingMailAliases";
    	final String criteriaColumn = forEWS? "ID" : "SERVERID";
    	final String columnToBeUpdated = forEWS ? "SENDERNAME" : "SENDERNAME";
    	final UpdateQueryImpl uql = new UpdateQueryImpl(tableName);
		 Criteria crit = new Criteria(Column.getColumn(tableName, criteriaColumn), serverId, QueryConstants.EQUAL);
		 uql.setCriteria(crit);
		 uql.setUpdateColumn(columnToBeUpdated, senderName);
		 ResourcesUtil.getInstance().update(uql);
    }
    
/**
 * Gives each account its own trust store module; for example, base name "SMTP" with account 7
 * becomes "SMTP_ACC_7", and with no account the base name is kept.
 */
@Override
	public String getCustomTrustStoreModuleName(final String mailConfig,final String mailType, final MailAuthType auth) throws Exception{
	
		final Long accId = getAccountId();
		String moduleName = super.getCustomTrustStoreModuleName(mailConfig, mailType, auth);
		if(accId != null) {
			moduleName += "_ACC_"+accId;
		}
		return moduleName;
	}

	/**
	 * Replaces the sample with a license-specific template; without an MSP or SCP license the
	 * input is returned unchanged. The MSP text adds ACCOUNT and SITE lines and separates lines
	 * with the two characters backslash and n, while the SCP text uses real newline characters.
	 */
	protected String getModifiedSampleContent(String sampleContent) {
	     if(ServiceDeskUtil.isMSPLicense()) {
	        	sampleContent = "##ACCOUNT=Sample Account##\\n" +
	        					  "##SITE=Sample Site##\\n"+
	        					  "##OPERATION=AddRequest##\\n"+
				                  "##CATEGORY=Printer##\\n"+
				                  "##SUBCATEGORY=Tray1##\\n"+ 
				                  "##ITEM=Paper Jam##\\n"+
				                  "##LEVEL=Tier 1##\\n"+
				                  "##MODE=Web Form##\\n"+
				                  "##PRIORITY=High##\\n"+
				                  "##URGENCY=High##\\n"+
				                  "##IMPACT=Affects Group##\\n"+
				                  "##GROUP=Printer##\\n"+
				                  "##REQUESTER=Guest##\\n"+
				                  "##REQUESTTYPE=Incident##\\n"+
				                  "##ASSET=Printer1##\\n"+
				                  "##TECHNICIAN=administrator##\\n"+
				                  "##REQUESTTEMPLATE=Printer Problem##";      
	        }else if(ServiceDeskUtil.isSCPLicense()) {
	        	sampleContent = "##OPERATION=AddRequest##\n" +
								"##CATEGORY=General##\n"+
								"##SUBCATEGORY=License##\n"+
								"##ITEM=Issues##\n"+
								"##LEVEL=Tier 4##\n"+
								"##MODE=Web Form##\n"+
								"##PRIORITY=High##\n"+
								"##GROUP=Defective Item Group##\n"+
								"##SUPPORTREP=administrator##\n"+
								"##PRODUCT=Deskjet P100##\n"+
								"##REQUESTTEMPLATE=Printer Problem##";      
	        }
	     return sampleContent;
	}
}
