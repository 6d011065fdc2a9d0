/*
 * Builds nested-query criteria that limit categories, subcategories and items to those a user's
 * accounts may use. Apart from looking up the user's accounts, nothing is read here; the queries
 * run only when the caller uses the returned Criteria. getCategoryQuery makes the shared inner
 * query, which the three public methods wrap at one, one and two levels. Each method ANDs its
 * condition onto the caller's criteria when one is given.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.MSPFactory;

import java.util.ArrayList;

/**
 * Categories, subcategories and items (CSI) a user may pick, by account. A category open to every
 * account has CategoryDefinition.ALL_ACCOUNTS true; any other category is limited to the accounts
 * listed in CategoryAccountMapping. Subcategories and items follow their category.
 */
public class MSPCSIUtil {

	private static final MSPCSIUtil INSTANCE = new MSPCSIUtil();

	private MSPCSIUtil() {
	}

	public static MSPCSIUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Criteria on CategoryDefinition.CATEGORYID: the categories of the account (accountId above 0),
	 * else of every account of the user, ANDed to crit when crit is given.
	 */
	public Criteria getUsersAssociatedCategory(Criteria crit, Long userId, long accountId) throws Exception {
		// With accountId 7, the result keeps categories open to all accounts or mapped to account
		// 7. With accountId 0 and user 12, it uses every account of user 12.
		Criteria catCrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), new DerivedColumn("userCategories", getCategoryQuery(userId, accountId)), QueryConstants.IN); //No I18N
		return crit == null ? catCrit : crit.and(catCrit);
	}

	/** Criteria on SubCategoryDefinition.CATEGORYID: subcategories of the user's categories. */
	public Criteria getUsersAssociatedSubCategory(Criteria crit, Long userId, long accountId) throws Exception {
		// Applies the same inner query to the subcategory's own CATEGORYID, so no join to
		// CategoryDefinition is needed.
		Criteria subCrit = new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), new DerivedColumn("userCategories", getCategoryQuery(userId, accountId)), QueryConstants.IN); //No I18N
		return crit == null ? subCrit : crit.and(subCrit);
	}

	/** Criteria on ItemDefinition.SUBCATEGORYID: items of the subcategories of the user's categories. */
	public Criteria getUsersAssociatedItems(Criteria crit, Long userId, long accountId) throws Exception {
		// Works in two levels: this subquery picks the subcategories of the allowed categories,
		// and items are then matched on their SUBCATEGORYID against it.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("SubCategoryDefinition")); //No I18N
		subQuery.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID")); //No I18N
		subQuery.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), new DerivedColumn("userCategories", getCategoryQuery(userId, accountId)), QueryConstants.IN)); //No I18N
		Criteria itemCrit = new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), new DerivedColumn("userSubCategories", subQuery), QueryConstants.IN); //No I18N
		return crit == null ? itemCrit : crit.and(itemCrit);
	}

	/** The ids of the categories open to every account or mapped to one of the accounts. */
	private SelectQuery getCategoryQuery(Long userId, long accountId) throws Exception {
		ArrayList accounts = new ArrayList();
		// A positive accountId wins over the user's accounts; 0 or a negative value means all of
		// the user's accounts.
		if (accountId > 0) {
			accounts.add(Long.valueOf(accountId));
		} else if (userId != null) {
			// With no account and no user given, the list stays empty.
			accounts.addAll(MSPFactory.getAccountUtil().getUserAccounts(userId));
		}
		SelectQuery mapped = new SelectQueryImpl(Table.getTable("CategoryAccountMapping")); //No I18N
		mapped.addSelectColumn(Column.getColumn("CategoryAccountMapping", "CATEGORYID")); //No I18N
		// An empty account list is replaced by -1, so the IN clause always has at least one value.
		mapped.setCriteria(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accounts.isEmpty() ? new Long[] {-1L} : accounts.toArray(), QueryConstants.IN)); //No I18N
		SelectQuery categories = new SelectQueryImpl(Table.getTable("CategoryDefinition")); //No I18N
		categories.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID")); //No I18N
		Criteria open = new Criteria(Column.getColumn("CategoryDefinition", "ALL_ACCOUNTS"), Boolean.TRUE, QueryConstants.EQUAL); //No I18N
		// A category passes if it is open to every account or mapped to one of the accounts, so an
		// open category needs no mapping rows.
		categories.setCriteria(open.or(new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), new DerivedColumn("mappedCategories", mapped), QueryConstants.IN))); //No I18N
		return categories;
	}
}
