/*
 * Uses two fixed lists of mapping metadata in two directions:
 * markAccountActiveFlagsInAccountMappingTables writes the flags when accounts change state, and
 * handleAccountInactiveCriteria adds the matching filter to select queries. Every table and column
 * is first checked against the schema metadata through hasColumn, so a table or column that is not
 * defined is skipped. Each ENTITY_MAPPINGS row is read by position: entity table, its key, mapping
 * table, mapping key column, and a new row must keep that order.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Which entity tables carry an IS_ACCOUNT_ACTIVE flag, and through which account mapping table
 * each of their rows is tied to an account. Also the account mapping tables that carry an
 * INACTIVE flag of their own.
 */
public class AccountMappingProps {

    private static Logger logger = Logger.getLogger(AccountMappingProps.class.getName());

    public static final String IS_ACCOUNT_ACTIVE = "IS_ACCOUNT_ACTIVE";

    /**
     * Entity table, its key column, the mapping table, and the mapping table's column that holds
     * that key. The mapping table holds the ACCOUNTID.
     */
    private static final String[][] ENTITY_MAPPINGS = {
        {"WorkOrder", "WORKORDERID", "WorkOrderAccountMapping", "WORKORDERID"},
        {"CI", "CIID", "CIAccountMapping", "CIID"},
        {"Resources", "RESOURCEID", "ResourceAccountMapping", "RESOURCEID"},
        {"QueueDefinition", "SITEID", "AccountSiteMapping", "SITEID"},
    };

    /** Account mapping tables whose rows carry their own INACTIVE flag. */
    private static final String[] INACTIVE_FLAG_MAPPINGS = {"RuleAccountMapping"};

    /**
     * Any failure while reading the metadata counts as absent, so a lookup error skips the table
     * instead of stopping the caller.
     */
    private static boolean hasColumn(String tableName, String columnName) {
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            return td != null && td.getColumnDefinitionByName(columnName) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sets IS_ACCOUNT_ACTIVE to the given value on the entity rows mapped to the given accounts,
     * and INACTIVE to its opposite on those accounts' rows in the flagged mapping tables. Tables
     * that are not defined in this installation are left out.
     */
    public static void markAccountActiveFlagsInAccountMappingTables(Long[] accountIds, boolean isActive) throws Exception {
        // Null or empty ids do nothing, which also keeps an empty IN list out of the queries
        // below.
        if (accountIds == null || accountIds.length == 0) {
            return;
        }
        for (String[] mapping : ENTITY_MAPPINGS) {
            String entityTable = mapping[0];
            String entityColumn = mapping[1];
            String mappingTable = mapping[2];
            String mappingColumn = mapping[3];
            // Both the entity's flag column and the mapping table's ACCOUNTID must exist, or the
            // pair is skipped.
            if (!hasColumn(entityTable, IS_ACCOUNT_ACTIVE) || !hasColumn(mappingTable, "ACCOUNTID")) {
                continue;
            }
            // Subquery of the entity keys mapped to the accounts: for accounts {5} with
            // WorkOrderAccountMapping rows (WORKORDERID 10, ACCOUNTID 5) and (11, 6), only
            // WorkOrder 10 has its flag set.
            SelectQuery accountRows = new SelectQueryImpl(Table.getTable(mappingTable));
            accountRows.addSelectColumn(Column.getColumn(mappingTable, mappingColumn));
            accountRows.setCriteria(new Criteria(Column.getColumn(mappingTable, "ACCOUNTID"), accountIds, QueryConstants.IN));
            UpdateQueryImpl update = new UpdateQueryImpl(entityTable);
            update.setUpdateColumn(IS_ACCOUNT_ACTIVE, isActive);
            update.setCriteria(new Criteria(Column.getColumn(entityTable, entityColumn), new DerivedColumn(mappingColumn, accountRows), QueryConstants.IN));
            int count = ResourcesUtil.getInstance().update(update);
            logger.log(Level.FINE, "{0} rows of {1} marked with IS_ACCOUNT_ACTIVE={2}", new Object[]{count, entityTable, isActive});
        }
        for (String mappingTable : INACTIVE_FLAG_MAPPINGS) {
            if (!hasColumn(mappingTable, "INACTIVE")) {
                continue;
            }
            UpdateQueryImpl update = new UpdateQueryImpl(mappingTable);
            // The value is inverted: deactivating accounts (isActive false) sets INACTIVE to true
            // on their rows.
            update.setUpdateColumn("INACTIVE", !isActive);
            update.setCriteria(new Criteria(Column.getColumn(mappingTable, "ACCOUNTID"), accountIds, QueryConstants.IN));
            ResourcesUtil.getInstance().update(update);
        }
    }

    /**
     * Narrows a select query to rows of active accounts: every entity table of the query that
     * carries IS_ACCOUNT_ACTIVE must not be marked inactive. A row that is not tied to any account
     * (flag not set) is kept, and so are the empty sides of outer joins.
     */
    public static void handleAccountInactiveCriteria(Query query) {
        // Update, delete and other non-select queries are left unchanged.
        if (!(query instanceof SelectQuery)) {
            return;
        }
        SelectQuery selectQuery = (SelectQuery) query;
        List<Table> tables = selectQuery.getTableList();
        Criteria criteria = selectQuery.getCriteria();
        boolean changed = false;
        for (Table table : tables) {
            String tableName = table.getTableName();
            boolean isEntityTable = false;
            // Only entity tables named in ENTITY_MAPPINGS are filtered; the mapping tables and
            // every other table in the query are left alone.
            for (String[] mapping : ENTITY_MAPPINGS) {
                if (mapping[0].equals(tableName)) {
                    isEntityTable = true;
                }
            }
            if (!isEntityTable || !hasColumn(tableName, IS_ACCOUNT_ACTIVE)) {
                continue;
            }
            // The alias is used when the table is joined under one, so the condition names that
            // occurrence; a table joined twice gets one condition per occurrence.
            String alias = table.getTableAlias() != null ? table.getTableAlias() : tableName;
            Criteria activeCrit = new Criteria(Column.getColumn(alias, IS_ACCOUNT_ACTIVE), Boolean.TRUE, QueryConstants.EQUAL);
            // The null test keeps rows that are not tied to an account and the empty side of an
            // outer join, where the column reads null; only rows flagged false are dropped.
            activeCrit = activeCrit.or(new Criteria(Column.getColumn(alias, IS_ACCOUNT_ACTIVE), null, QueryConstants.EQUAL));
            // Conditions are ANDed onto the existing criteria, so when WorkOrder and CI are
            // joined, a row must pass both flags.
            criteria = criteria == null ? activeCrit : criteria.and(activeCrit);
            changed = true;
        }
        // The query is changed only when a condition was added, so a query with no flagged tables
        // keeps its criteria object as it was.
        if (changed) {
            selectQuery.setCriteria(criteria);
        }
    }
}
