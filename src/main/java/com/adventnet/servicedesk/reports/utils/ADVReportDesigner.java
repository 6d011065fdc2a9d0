/*
 * Report designer that narrows the filter-value queries for some columns to the user's accounts.
 * getFilterSQL builds the base query through the superclass. For FIRST_NAME in sub-modules 13, 46,
 * 166 or 6, or CATEGORYNAME in sub-module 4, it passes the query to addAdvAccountCriteria. That
 * method adds joins to the account mapping tables and combines account criteria into the query's
 * criteria whenever MSPSQLGenerator.canAppendAccountCriteria allows.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.db.generator.MSPSQLGenerator;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class ADVReportDesigner extends MSPCustomReportDesigner {
    @Override
    protected SelectQueryImpl getFilterSQL(String table, String column_name, String subModId, Criteria cri, Long userId, DataObject dObject)throws Exception {
        SelectQueryImpl sql = super.getFilterSQL(table,column_name,subModId,cri,userId,dObject);
		// Any other column and sub-module pair gets the superclass query back unchanged.
		if(("FIRST_NAME".equals(column_name) && ("13".equals(subModId) || "46".equals(subModId) || "166".equals(subModId) || "6".equals(subModId))) ||
                            ("CATEGORYNAME".equals(column_name) && "4".equals(subModId))) {
					addAdvAccountCriteria(sql,userId,table,column_name,subModId);
				}


        return sql;
    }

    /**
     * Branches on table name and column: the category table is joined to CategoryAccountMapping,
     * only for SDAdmin users, and the FIRST_NAME sub-modules join SDUser to
     * TechnicianAccountMapping.
     */
    protected void addAdvAccountCriteria(SelectQueryImpl sql,Long userId,String tableName,String columnName,String subModuleID) throws Exception{
		if(tableName.equals("CategoryDefinition")){
				if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
					sql.addJoin(new Join("CategoryDefinition","CategoryAccountMapping",new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},Join.LEFT_JOIN));
				}
				if(MSPSQLGenerator.canAppendAccountCriteria()){
					addAccountCriteria(sql,"CategoryAccountMapping","ACCOUNTID",userId);
				}
			}

		else if("FIRST_NAME".equals(columnName) && ("13".equals(subModuleID) || "46".equals(subModuleID) || "6".equals(subModuleID) || "166".equals(subModuleID))){
			// The left join keeps users with no mapping row in the query; only the account
			// criteria added below narrows them.
			sql.addJoin(new Join("SDUser","TechnicianAccountMapping",new String[]{"USERID"},new String[]{"TECHNICIANID"},Join.LEFT_JOIN));
		}
			// Read after addAccountCriteria may already have changed the criteria on the category
			// path, so the OR below wraps that result.
			Criteria mspCriteria = sql.getCriteria();
			if ("FIRST_NAME".equals(columnName) && ("13".equals(subModuleID) || "6".equals(subModuleID) || "46".equals(subModuleID) || "166".equals(subModuleID))) {
				if(MSPSQLGenerator.canAppendAccountCriteria()){
				if(mspCriteria != null){
					// Sub-module 6 ANDs the technician account criteria onto the existing
					// criteria. The others AND it as well. With no existing
					// criteria, the account criteria is used alone.
					if("6".equals(subModuleID)) {
						mspCriteria = mspCriteria.and(getAccountCriteria("TechnicianAccountMapping","ACCOUNTID",userId));
					}
					else
					{
						mspCriteria = mspCriteria.and(getAccountCriteria("TechnicianAccountMapping","ACCOUNTID",userId));
					}
				}
				else{
					mspCriteria =getAccountCriteria("TechnicianAccountMapping","ACCOUNTID",userId);
				}
				}
			}
		else if(tableName.equals("CategoryDefinition") && MSPSQLGenerator.canAppendAccountCriteria()){
			// Adds an OR alternative comparing ALL_ACCOUNTS with null, so a category row can match
			// through either condition.
			mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryDefinition","ALL_ACCOUNTS"),null,QueryConstants.EQUAL));
		}
			// Written back even when no branch changed the criteria.
			sql.setCriteria(mspCriteria);
	}


}
