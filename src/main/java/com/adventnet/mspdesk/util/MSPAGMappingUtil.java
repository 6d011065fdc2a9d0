/*
 * Decides which accounts may use an item and builds query criteria that restrict item lists to
 * those accounts. getInstance creates one cached instance per entity name and reads
 * ENTITY_MAPPINGS once for it; the instance then keeps the four table and column names. Every
 * query method branches on whether mappingTable and allAccountsColumn are set.
 * getAccountsForTemplate and isTemplateValidForAccount check a single item against its mapping
 * rows, while getAGCriteria and mergeTemplateScopeCriteria express the same rule as subqueries for
 * list queries.
 */
package com.adventnet.mspdesk.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Which accounts an item (request template, category, change template) is open to, one instance
 * per API entity name. An item is limited to the accounts of its rows in the entity's mapping
 * table; a request or change template without rows is open to every account, a category is open
 * to every account when its ALL_ACCOUNTS flag is set. In account lists -1 stands for "every
 * account".
 */
public class MSPAGMappingUtil {

    /** Entity name -> {item table, item id column, mapping table, all-accounts column or null}. */
    private static final Map<String, String[]> ENTITY_MAPPINGS = new ConcurrentHashMap<>();

    static {
        // The fourth slot is null for templates. A null there makes getAccountsForTemplate and
        // getAGCriteria use the rule that an item with no mapping rows is open to every account,
        // instead of reading a flag column.
        ENTITY_MAPPINGS.put("request_template", new String[] {"RequestTemplate_List", "TEMPLATEID", "ReqtempAccountMapping", null}); //No I18N
        ENTITY_MAPPINGS.put("category", new String[] {"CategoryDefinition", "CATEGORYID", "CategoryAccountMapping", "ALL_ACCOUNTS"}); //No I18N
        ENTITY_MAPPINGS.put("change_template", new String[] {"ChangeTemplate", "TEMPLATEID", "ChangeTempAccMapping", null}); //No I18N
    }

    /**
     * Lives for the whole run, so each entity name is looked up in ENTITY_MAPPINGS only once.
     */
    private static final Map<String, MSPAGMappingUtil> INSTANCES = new ConcurrentHashMap<>();

    private final String itemTable;
    private final String itemColumn;
    private final String mappingTable;
    private final String allAccountsColumn;

    private MSPAGMappingUtil(String entityName) {
        String[] mapping = entityName == null ? null : ENTITY_MAPPINGS.get(entityName);
        this.itemTable = mapping == null ? null : mapping[0];
        this.itemColumn = mapping == null ? null : mapping[1];
        this.mappingTable = mapping == null ? null : mapping[2];
        this.allAccountsColumn = mapping == null ? null : mapping[3];
    }

    /** The instance for the entity; an entity without an account mapping gets one that limits nothing. */
    public static MSPAGMappingUtil getInstance(String entityName) {
        // A ConcurrentHashMap rejects null keys, so a null name is cached under a separate key.
        // That key has no entry in ENTITY_MAPPINGS, so the instance built for it leaves every
        // field null and limits nothing.
        String key = entityName == null ? "" : entityName;
        // computeIfAbsent builds at most one instance per key. Unknown names are cached too, as
        // instances whose four fields are all null.
        return INSTANCES.computeIfAbsent(key, MSPAGMappingUtil::new);
    }

    public static MSPAGMappingUtil getInstance(Entity entity) {
        return getInstance(entity == null ? null : entity.getName());
    }

    /** The accounts the item is open to; [-1] when it is open to every account. */
    public ArrayList<Long> getAccountsForTemplate(Long itemId) throws Exception {
        ArrayList<Long> accounts = new ArrayList<>();
        // With no mapping table there is no restriction, so the -1 marker is returned without
        // touching the database.
        if (mappingTable == null) {
            accounts.add(-1L);
            return accounts;
        }
        // Categories check their flag first, so a flagged category returns [-1] even when it also
        // has mapping rows.
        if (allAccountsColumn != null) {
            Criteria itemCrit = new Criteria(Column.getColumn(itemTable, itemColumn), itemId, QueryConstants.EQUAL);
            DataObject itemDO = DataAccessUtil.getInstance().get(itemTable, itemCrit);
            Row itemRow = itemDO.getRow(itemTable);
            // Boolean.TRUE.equals treats a null flag, a false flag and a missing item row alike:
            // in each case the method falls through to the mapping rows.
            if (itemRow != null && Boolean.TRUE.equals(itemRow.get(allAccountsColumn))) {
                accounts.add(-1L);
                return accounts;
            }
        }
        Criteria crit = new Criteria(Column.getColumn(mappingTable, itemColumn), itemId, QueryConstants.EQUAL);
        DataObject mappingDO = DataAccessUtil.getInstance().get(mappingTable, crit);
        Iterator rows = mappingDO.getRows(mappingTable);
        while (rows.hasNext()) {
            Long accountId = (Long) ((Row) rows.next()).get("ACCOUNTID"); //No I18N
            // Repeated mapping rows for the same account are collapsed. For example, rows for
            // accounts 5, 7 and 5 give [5, 7].
            if (!accounts.contains(accountId)) {
                accounts.add(accountId);
            }
        }
        // Only templates treat "no rows" as open to every account. A category without the flag and
        // without rows returns an empty list, which isTemplateValidForAccount rejects for every
        // account.
        if (accounts.isEmpty() && allAccountsColumn == null) {
            accounts.add(-1L);
        }
        return accounts;
    }

    /** Whether the account may use the item. */
    public boolean isTemplateValidForAccount(Long itemId, Long accountId) throws Exception {
        ArrayList<Long> accounts = getAccountsForTemplate(itemId);
        // True for any account when the list holds -1; otherwise true only for an account that
        // appears in the mapping rows.
        return accounts.contains(-1L) || accounts.contains(accountId);
    }

    /**
     * Criteria on the item table's id column: items open to every account, or mapped to one of
     * the accounts. Null for an entity without an account mapping.
     */
    public Criteria getAGCriteria(Object[] accountIds) {
        if (mappingTable == null) {
            return null;
        }
        Column idColumn = Column.getColumn(itemTable, itemColumn);
        Criteria scope;
        // The base scope is the set of items open to everyone. For categories that is the flag
        // column being TRUE; for templates it is the ids that are NOT IN a subquery over all
        // mapping rows.
        if (allAccountsColumn != null) {
            scope = new Criteria(Column.getColumn(itemTable, allAccountsColumn), Boolean.TRUE, QueryConstants.EQUAL);
        } else {
            SelectQuery anyMapped = new SelectQueryImpl(Table.getTable(mappingTable));
            anyMapped.addSelectColumn(Column.getColumn(mappingTable, itemColumn));
            scope = new Criteria(idColumn, new DerivedColumn("mappedItems", anyMapped), QueryConstants.NOT_IN); //No I18N
        }
        // Without account ids the OR branch is skipped, so only the open-to-everyone scope
        // remains. With ids, the items mapped to any of those accounts are added through an IN
        // subquery.
        if (accountIds != null && accountIds.length > 0) {
            SelectQuery accountMapped = new SelectQueryImpl(Table.getTable(mappingTable));
            accountMapped.addSelectColumn(Column.getColumn(mappingTable, itemColumn));
            accountMapped.setCriteria(new Criteria(Column.getColumn(mappingTable, "ACCOUNTID"), accountIds, QueryConstants.IN)); //No I18N
            scope = scope.or(new Criteria(idColumn, new DerivedColumn("accountItems", accountMapped), QueryConstants.IN)); //No I18N
        }
        return scope;
    }

    /**
     * Adds the account scope of getAGCriteria to the criteria. With no accounts only the items
     * open to every account remain.
     */
    public Criteria mergeTemplateScopeCriteria(Criteria criteria, Object[] accountIds) throws Exception {
        Criteria scope = getAGCriteria(accountIds);
        if (scope == null) {
            return criteria;
        }
        // A null criteria from the caller is replaced by the scope rather than combined with AND,
        // since there is nothing to combine it with.
        return criteria == null ? scope : criteria.and(scope);
    }

    /**
     * Account groups named in an API input would be replaced here by their accounts. This program
     * keeps no account groups, so the input is left as it is.
     */
    public void loadAccIdsOfAccGroupsInInputData(APIRequest request) throws Exception {
    }
}
