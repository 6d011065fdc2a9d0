/*
 * Narrows list-view queries to one account's sites on top of what the parent preprocessor builds.
 * getModifiedSQL resolves the account id from the "persistentaccountid" cookie if the user is
 * authorized for it, and otherwise from MSPThreadLocal, which it may rewrite along with a session
 * attribute. A non-zero account id adds joins to AccountSiteMapping and an ACCOUNTID filter.
 * Without a positive siteId parameter, getModifiedSQLForOrg left-joins the per-software license
 * totals built by getSoftwareSQL as derived table "temp". It then points the PURCHASED, ALLOCATED
 * and AVAILABLE columns at those totals.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class MSPCommonListPreProcessor extends CommonListPreProcessor {

    @Override
    public SelectQuery getModifiedSQL(SelectQuery query) throws Exception 
    {
        // The parent's query is built first so the account joins and filter are layered onto its
        // tables and criteria.
        SelectQuery sql = super.getModifiedSQL(query);
        String accountId = null;
        HttpServletRequest request = this.getServletRequest();
        accountId = CommonAssetUtil.getInstance().getCookieValue(request, "persistentaccountid");
        // A cookie naming an account the user may not see is discarded, so the thread-local
        // account takes over.
        if(accountId != null && !AccountUtil.getInstance().isUserAuthorizedForAccount(accountId))
        {
            accountId = null;
        }
        if(accountId == null)
        {
            HashMap resources = MSPThreadLocal.get();
            // When the thread-local holds the all-accounts marker, the first key of the user's
            // readable accounts is stored under resource key "1" and in the session. The map must
            // hold at least one account, since next() is called without a hasNext check.
            if(MSPThreadLocal.getAccountId().equals(AccountUtil.ALL_ACCOUNTS_LONG)) {
                Map allAccounts = AccountUtil.getInstance().getAllAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId());
                Long thAccId = (Long) allAccounts.keySet().iterator().next();
                resources.put("1", thAccId + "");
                MSPThreadLocal.set(resources);
                this.getServletRequest().getSession().setAttribute("persistentAccountId", thAccId + "");
            }
            accountId = MSPThreadLocal.getAccountId().toString();
        }
        
        // An account id of "0" skips all account filtering, and the parent's query is returned as
        // built.
        if(accountId != null && !accountId.equals("0"))
        {
            if("workstationList".equals(this.getViewName())) {
                // The match is a substring test on the table list's string form, so the site join
                // is added only when Resources is already part of the query.
                if(sql.getTableList().toString().contains("Resources")) {
                    Join join_acc = new Join("Resources","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN);
                    sql.addJoin(join_acc);                    
                }
            } else {
                // Other views reach AccountSiteMapping through SWComplianceBySite, which is joined
                // from SoftwareList only if the query lacks it.
                if(!sql.getTableList().toString().contains("SWComplianceBySite")) {
                    Join join_acc = new Join("SoftwareList","SWComplianceBySite",new String[]{"SOFTWAREID"},new String[]{"SOFTWAREID"},Join.INNER_JOIN);
                    sql.addJoin(join_acc);
                }
                Join join_acc = new Join("SWComplianceBySite","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN);
                sql.addJoin(join_acc);
            }
            Criteria accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),accountId, QueryConstants.EQUAL);
            Criteria old_criteria = sql.getCriteria();
            // ANDing onto the existing criteria keeps the parent's filters in force; replacing
            // them would widen the result.
            if(old_criteria != null){
                accountCriteria = old_criteria.and(accountCriteria);
            }
            sql.setCriteria(accountCriteria);

            Long siteId = null;
            // A missing siteId counts as 0, and a non-numeric value makes Long.valueOf throw. For
            // example, no parameter gives 0, so organization totals are used, while siteId=5 keeps
            // the per-site figures.
            if(this.getServletRequest().getParameter("siteId") != null){
                siteId = Long.valueOf(this.getServletRequest().getParameter("siteId").toString());
            }else{
                siteId = 0L;
            }
            if(siteId < 1)
            {
                sql = getModifiedSQLForOrg(sql);
            }
        }
        return sql;
    }
 
     /**
      * Mutates and returns the query it is given; the derived table is joined only when
      * SWComplianceBySite is present.
      */
     private SelectQuery getModifiedSQLForOrg(SelectQuery query) throws Exception 
        {
        SelectQuery sql = getSoftwareSQL();
                if(query.getTableList().contains(Table.getTable("SWComplianceBySite"))) {
                    // The LEFT join keeps software rows that have no matching license totals;
                    // their temp values come back null.
                    Join join = new Join(Table.getTable("SWComplianceBySite"), new DerivedTable("temp", sql),new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"},Join.LEFT_JOIN);
                    query.addJoin(join);
                }
            
            List colsList = query.getSelectColumns();
            java.util.Iterator itr = colsList.iterator();
            int index = 0;
            // Each of the three aliased columns is removed and its replacement is inserted at the
            // same index, so the column order of the list stays the same.
            while(itr.hasNext())
            {
                Column column = (Column) itr.next();
                if(column.getColumnAlias().equals("PURCHASED")) {
                    query.removeSelectColumn(column);
                    // temp holds one row per SOFTWAREID, so MAX returns that row's PURCHASED value
                    // for the software.
                    Column tempC_purchased = Column.getColumn("temp","PURCHASED").maximum();
                    tempC_purchased.setColumnAlias("PURCHASED");
                    query.addSelectColumn(tempC_purchased,index);
                }
                if(column.getColumnAlias().equals("ALLOCATED")) {
                    query.removeSelectColumn(column);
                    Column tempC_allocated = Column.getColumn("temp","ALLOCATED").maximum();
                    tempC_allocated.setColumnAlias("ALLOCATED");
                    query.addSelectColumn(tempC_allocated,index);
                }
                if(column.getColumnAlias().equals("AVAILABLE")) {
                    query.removeSelectColumn(column);
                    Column tempC_available = Column.getColumn("temp","AVAILABLE").maximum();
                    tempC_available.setColumnAlias("AVAILABLE");
                    query.addSelectColumn(tempC_available,index);
                }
                index++;
            }
            return query;		

    }
     
     /**
      * Builds a grouped query that gives one row per SOFTWAREID with license totals. For example,
      * two licenses of 10 installs with 4 allocated and 5 installs with 5 allocated give PURCHASED
      * 15, ALLOCATED 9 and AVAILABLE 6.
      */
     private SelectQuery getSoftwareSQL() throws Exception {
         
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
            String[] componentId = {"COMPONENTID"};
            Join resources = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, Join.LEFT_JOIN);
            sql.addJoin(resources);
            String[] resourceId = {"RESOURCEID"};
            Join softwareLicenses = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, Join.LEFT_JOIN);
            sql.addJoin(softwareLicenses);
            String[] licenseTypeId = {"LICENSETYPEID"};
            Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, Join.LEFT_JOIN);
            sql.addJoin(licenseType);
            String[] trackById = {"TRACKBYID"};
            Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, Join.LEFT_JOIN);
            sql.addJoin(trackBy);
            // This INNER join drops licenses that have no account mapping, so only account-mapped
            // licenses are counted.
            sql.addJoin(new Join("SoftwareLicenses", "SWLicenseAccountMapping", resourceId, resourceId, Join.INNER_JOIN));
            
            Column tempC = Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID").maximum();
            tempC.setColumnAlias("SOFTWAREID");
            sql.addSelectColumn(tempC);
            
            tempC = Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT").summation();
            tempC.setColumnAlias("PURCHASED");
            sql.addSelectColumn(tempC);

            tempC = Column.getColumn("SoftwareLicenses", "ALLOCATED").summation();
            tempC.setColumnAlias("ALLOCATED");
            sql.addSelectColumn(tempC);

            Column c1 = Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT");
            Column c2 = Column.getColumn("SoftwareLicenses", "ALLOCATED");

            // The difference is taken per license row and then summed, so AVAILABLE equals
            // PURCHASED minus ALLOCATED for each group. BIGINT is set on both the operation and
            // the SUM.
            Column c = Column.createOperation(Operation.operationType.SUBTRACT, c1, c2);
            c.setDataType("BIGINT");

            c = Column.createFunction("SUM", new Object[]{c});
            c.setDataType("BIGINT");
            c.setColumnAlias("AVAILABLE");
            sql.addSelectColumn(c);

            // Only licenses tracked by Workstation or User count, and STATUSID is also compared
            // against the Disposed status id.
            Criteria cri = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), new String[]{"Workstation", "User"}, QueryConstants.IN);
            cri = cri.and(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
            // The two branches differ only in the ISUPGRADELICENSE value, and both place the same
            // condition on ISDOWNGRADELICENSE.
            Criteria cri1 = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.TRUE, QueryConstants.EQUAL);
            cri1 = cri1.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
            Criteria cri2 = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.FALSE, QueryConstants.EQUAL);
            cri2 = cri2.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
            cri1 = cri1.or(cri2);
            cri = cri.and(cri1);
            // Uses the thread-local account id, which getModifiedSQL may have just replaced with
            // the user's first account.
            cri = cri.and(Column.getColumn("SWLicenseAccountMapping", "ACCOUNTID"), MSPThreadLocal.getAccountId().toString(), 0);
            sql.setCriteria(cri);

            ArrayList list = new ArrayList(1);
            list.add(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
            GroupByClause gbc = new GroupByClause(list);
            sql.setGroupByClause(gbc);
        return sql;
        }
        
    
}
