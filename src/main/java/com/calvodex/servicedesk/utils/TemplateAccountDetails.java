/*
 * Builds, in one constructor call, the account lists that an item's account mapping needs. The id
 * text becomes a Long when it parses, and all accounts are read once in name order. The mapped
 * account ids are gathered from the mapping table, and each account then goes to either the
 * selected pair of arrays or the available pair, so the id and name arrays stay index-aligned. The
 * global flag is set after the mapped ids are known because, without an all-accounts column, it
 * depends on them. The getters return the arrays themselves, so a caller's changes show in later
 * reads.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The accounts an item (a template, a rule and the like) is offered to: whether it is global (for
 * all accounts), the accounts it is mapped to in its account mapping table, and the other
 * accounts it could be mapped to.
 *
 * Where the item table has an all-accounts column, that column says whether it is global; without
 * one, an item with no mapped account is global. An item whose kind does not support global
 * items is never global.
 */
public class TemplateAccountDetails {

    /**
     * Stays false unless isGlobalSupported is true.
     */
    private boolean isGlobal = false;
    private JSONArray availableAccountIds = new JSONArray();
    private JSONArray availableAccountNames = new JSONArray();
    private JSONArray selectedAccountIds = new JSONArray();
    private JSONArray selectedAccountNames = new JSONArray();

    public TemplateAccountDetails(String itemTable, String itemIdCol, String allAccountsColumn, String module, String id,
            boolean isGlobalSupported, String mappingTable, String mappingIdCol, String accountColumn) throws Exception {
        // "12" becomes 12L and non-numeric text is kept trimmed; blank or null gives null, which
        // skips both item lookups.
        Object itemId = toId(id);

        Map<Long, String> accounts = getAccounts();

        List<Long> selected = new ArrayList<Long>();
        // Without an item id or a mapping table nothing is selected, so every account lands in the
        // available arrays.
        if (itemId != null && mappingTable != null) {
            DataObject mappingDO = DataAccessUtil.getInstance().get(mappingTable, new Criteria(Column.getColumn(mappingTable, mappingIdCol), itemId, QueryConstants.EQUAL));
            Iterator rows = mappingDO.getRows(mappingTable);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object accountId = row.get(accountColumn);
                // Ids go through toString before Long.valueOf, so Integer, Long and text values
                // compare equal; each id is kept once.
                if (accountId != null && !selected.contains(Long.valueOf(accountId.toString()))) {
                    selected.add(Long.valueOf(accountId.toString()));
                }
            }
        }

        if (isGlobalSupported) {
            // All four values must be given for the column to decide; if any is missing, the
            // empty-selection rule below applies instead.
            if (itemTable != null && itemIdCol != null && allAccountsColumn != null && itemId != null) {
                DataObject itemDO = DataAccessUtil.getInstance().get(itemTable, new Criteria(Column.getColumn(itemTable, itemIdCol), itemId, QueryConstants.EQUAL));
                // An item row that is not found gives null, so a missing item is not global.
                Object allAccounts = itemDO.containsTable(itemTable) ? itemDO.getFirstValue(itemTable, allAccountsColumn) : null;
                // Only text reading true, in any case, counts; "1" or "yes" give false.
                isGlobal = allAccounts != null && Boolean.parseBoolean(allAccounts.toString());
            } else {
                // Example: a new item (id null) is global, as is an existing item with no mapped
                // rows.
                isGlobal = selected.isEmpty();
            }
        }

        // Runs over the accounts in name order, so both pairs keep that order; a mapped id missing
        // from AccountDefinition appears in neither pair.
        for (Map.Entry<Long, String> account : accounts.entrySet()) {
            if (selected.contains(account.getKey())) {
                selectedAccountIds.put(account.getKey());
                selectedAccountNames.put(account.getValue());
            } else {
                availableAccountIds.put(account.getKey());
                availableAccountNames.put(account.getValue());
            }
        }
    }

    /**
     * Gives a Long when the trimmed text parses, otherwise the trimmed text, and null for null or
     * blank.
     */
    private static Object toId(String id) {
        if (id == null || id.trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(id.trim());
        } catch (NumberFormatException ex) {
            return id.trim();
        }
    }

    /** All accounts, id to name, in name order. */
    private static Map<Long, String> getAccounts() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
        sq.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));
        DataObject accountDO = DataAccessUtil.getInstance().get(sq);
        Map<Long, String> accounts = new LinkedHashMap<Long, String>();
        Iterator rows = accountDO.getRows("AccountDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // The LinkedHashMap keeps the query's name order for the split above.
            accounts.put((Long) row.get("ORG_ID"), (String) row.get("ORG_NAME"));
        }
        return accounts;
    }

    public boolean getIsGlobal() {
        return isGlobal;
    }

    public JSONArray getAvailableAccountIds() {
        return availableAccountIds;
    }

    public JSONArray getAvailableAccountNames() {
        return availableAccountNames;
    }

    public JSONArray getSelectedAccountIds() {
        return selectedAccountIds;
    }

    public JSONArray getSelectedAccountNames() {
        return selectedAccountNames;
    }
}
