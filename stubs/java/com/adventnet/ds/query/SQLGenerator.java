// Stand-in for the vendor query framework: turns query objects into H2 SQL. Identifiers are
// written double-quoted in upper case, which H2 treats exactly like unquoted names (it upper-cases
// those) while also allowing reserved words as names. Values become JDBC parameters, or quoted
// literals when inline SQL text is asked for (RelationalAPI.getSelectSQL).
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class SQLGenerator {

    private static final Pattern PLAIN_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** One column of a generated SELECT: where its value belongs and the label it is read by. */
    public static final class SelectItem {
        /** Table alias the value belongs to (null for a computed column without table). */
        public final String tableAlias;
        /** Real table of that alias, null for a derived table or an unknown alias. */
        public final String tableName;
        public final String columnName;
        /** The name callers read it by: column alias, else column name. */
        public final String label;
        public final Column column;

        SelectItem(String tableAlias, String tableName, String columnName, String label, Column column) {
            this.tableAlias = tableAlias;
            this.tableName = tableName;
            this.columnName = columnName;
            this.label = label;
            this.column = column;
        }

        @Override
        public String toString() {
            return tableAlias + "." + columnName + " (" + label + ")";
        }
    }

    /** A generated statement: SQL text, parameter values in order, and for a SELECT its items. */
    public static final class Statement {
        public final String sql;
        public final List<Object> params;
        public final List<SelectItem> items;
        /** Joins as emitted: {base alias, referenced alias}, upper case. */
        public final List<String[]> joinLinks;

        Statement(String sql, List<Object> params, List<SelectItem> items, List<String[]> joinLinks) {
            this.sql = sql;
            this.params = params;
            this.items = items;
            this.joinLinks = joinLinks;
        }

        @Override
        public String toString() {
            return sql + (params == null || params.isEmpty() ? "" : " " + params);
        }
    }

    /** Null when values are written inline. */
    private final List<Object> params;

    private SQLGenerator(boolean inline) {
        this.params = inline ? null : new ArrayList<>();
    }

    private SQLGenerator(List<Object> params) {
        this.params = params;
    }

    public static Statement select(SelectQuery query, boolean inline) throws QueryConstructionException {
        SQLGenerator g = new SQLGenerator(inline);
        List<SelectItem> items = new ArrayList<>();
        List<String[]> links = new ArrayList<>();
        String sql = g.selectSQL(query, items, links);
        return new Statement(sql, g.params, items, links);
    }

    public static Statement update(UpdateQuery query, boolean inline) throws QueryConstructionException {
        SQLGenerator g = new SQLGenerator(inline);
        StringBuilder sb = new StringBuilder("UPDATE ").append(quote(query.getTableName())).append(" SET ");
        Map<String, Object> cols = query.getUpdateColumns();
        if (cols.isEmpty()) {
            throw new QueryConstructionException("No update columns set for " + query.getTableName());
        }
        boolean first = true;
        for (Map.Entry<String, Object> e : cols.entrySet()) {
            sb.append(first ? "" : ", ").append(quote(e.getKey())).append(" = ");
            if (e.getValue() instanceof Column) {
                sb.append(g.expr((Column) e.getValue()));
            } else {
                sb.append(g.value(e.getValue()));
            }
            first = false;
        }
        if (query.getCriteria() != null) {
            sb.append(" WHERE ").append(g.criteria(query.getCriteria()));
        }
        return new Statement(sb.toString(), g.params, null, null);
    }

    public static Statement delete(String tableName, Criteria criteria, boolean inline) throws QueryConstructionException {
        SQLGenerator g = new SQLGenerator(inline);
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(quote(tableName));
        if (criteria != null) {
            sb.append(" WHERE ").append(g.criteria(criteria));
        }
        return new Statement(sb.toString(), g.params, null, null);
    }

    /** An identifier as H2 stores an unquoted name: upper case, double-quoted. */
    public static String quote(String identifier) {
        return "\"" + identifier.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
    }

    /** A column alias: plain names like identifiers, others (spaces...) kept as written. */
    static String quoteAlias(String alias) {
        if (PLAIN_IDENTIFIER.matcher(alias).matches()) {
            return quote(alias);
        }
        return "\"" + alias.replace("\"", "\"\"") + "\"";
    }

    /** The value as it is bound: builders become strings, id placeholders their ids. */
    public static Object normalize(Object v) {
        if (v instanceof UniqueValueHolder) {
            return ((UniqueValueHolder) v).getValue();
        }
        if (v instanceof CharSequence && !(v instanceof String)) {
            return v.toString();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        return v;
    }

    /** An SQL literal for the value. */
    public static String literal(Object v) {
        v = normalize(v);
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "TRUE" : "FALSE";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof java.sql.Timestamp) {
            return "TIMESTAMP '" + v + "'";
        }
        if (v instanceof java.sql.Date) {
            return "DATE '" + v + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    private String value(Object v) {
        if (params == null) {
            return literal(v);
        }
        params.add(normalize(v));
        return "?";
    }

    // ---------------------------------------------------------------- SELECT

    /** Upper-case alias to real table name (null for a derived table) of the query being written. */
    private Map<String, String> aliasTables;
    private Map<String, DerivedTable> derivedTables;

    private String selectSQL(SelectQuery query, List<SelectItem> items, List<String[]> links) throws QueryConstructionException {
        Map<String, String> savedAliases = aliasTables;
        Map<String, DerivedTable> savedDerived = derivedTables;
        aliasTables = new LinkedHashMap<>();
        derivedTables = new LinkedHashMap<>();
        try {
            List<Table> tables = query.getTableList();
            Table base = tables.get(0);
            registerTable(base);
            List<Join> joins = orderJoins(base, query.getJoins());
            for (Join j : joins) {
                registerTable(j.getReferencedTable());
            }

            // select list
            List<Column> cols = query.getSelectColumns();
            if (cols.isEmpty()) {
                cols = new ArrayList<>();
                cols.add(Column.getColumn(null, "*"));
            }
            boolean distinct = false;
            List<String> selectExprs = new ArrayList<>();
            for (Column c : cols) {
                if (c.isAllColumns()) {
                    List<String> aliases = new ArrayList<>();
                    if (c.getTableAlias() == null) {
                        aliases.addAll(aliasTables.keySet());
                    } else {
                        aliases.add(c.getTableAlias());
                    }
                    for (String alias : aliases) {
                        String callerAlias = callerAlias(alias, tables);
                        for (String colName : columnsOf(alias)) {
                            selectExprs.add(quote(alias) + "." + quote(colName));
                            items.add(new SelectItem(callerAlias, aliasTables.get(up(alias)), colName, colName, Column.getColumn(callerAlias, colName)));
                        }
                    }
                    continue;
                }
                Column target = c;
                if (c.kind == Column.AGGREGATE && "DISTINCT".equals(c.function)) {
                    distinct = true;
                    target = c.inner;
                }
                String e = expr(target);
                if (c.hasColumnAlias()) {
                    e = e + " AS " + quoteAlias(c.getColumnAlias());
                }
                selectExprs.add(e);
                String tAlias = c.getTableAlias();
                items.add(new SelectItem(tAlias, tAlias == null ? null : aliasTables.get(up(tAlias)), c.getColumnName(), c.getColumnAlias(), c));
            }

            StringBuilder sb = new StringBuilder("SELECT ");
            if (distinct) {
                sb.append("DISTINCT ");
            }
            sb.append(String.join(", ", selectExprs));
            sb.append(" FROM ").append(tableRef(base));
            for (Join j : joins) {
                sb.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ");
                sb.append(tableRef(j.getReferencedTable())).append(" ON ");
                if (j.getCriteria() != null) {
                    sb.append(criteria(j.getCriteria()));
                } else {
                    String[] bc = j.getBaseColumns();
                    String[] rc = j.getReferencedColumns();
                    if (bc.length == 0 || bc.length != rc.length) {
                        throw new QueryConstructionException("Join columns do not pair up: " + j);
                    }
                    for (int i = 0; i < bc.length; i++) {
                        sb.append(i > 0 ? " AND " : "").append(quote(j.getBaseTableAlias())).append('.').append(quote(bc[i]))
                                .append(" = ").append(quote(j.getReferencedTableAlias())).append('.').append(quote(rc[i]));
                    }
                }
                if (links != null) {
                    links.add(new String[]{up(j.getBaseTableAlias()), up(j.getReferencedTableAlias())});
                }
            }
            if (query.getCriteria() != null) {
                sb.append(" WHERE ").append(criteria(query.getCriteria()));
            }
            List<Column> groupBy = query.getGroupByColumns();
            if (!groupBy.isEmpty()) {
                sb.append(" GROUP BY ");
                for (int i = 0; i < groupBy.size(); i++) {
                    sb.append(i > 0 ? ", " : "").append(expr(groupBy.get(i)));
                }
            }
            List<SortColumn> sorts = query.getSortColumns();
            if (!sorts.isEmpty()) {
                sb.append(" ORDER BY ");
                for (int i = 0; i < sorts.size(); i++) {
                    SortColumn s = sorts.get(i);
                    Column sc = s.getColumn();
                    if (sc.kind == Column.AGGREGATE && "DISTINCT".equals(sc.function)) {
                        sc = sc.inner;
                    }
                    sb.append(i > 0 ? ", " : "").append(expr(sc)).append(s.isAscending() ? " ASC" : " DESC");
                }
            }
            Range range = query.getRange();
            if (range != null) {
                int start = Math.max(range.getStartIndex(), 1);
                if (start > 1) {
                    sb.append(" OFFSET ").append(start - 1).append(" ROWS");
                }
                if (range.getNumberOfObjects() >= 0) {
                    sb.append(" FETCH NEXT ").append(range.getNumberOfObjects()).append(" ROWS ONLY");
                }
            }
            return sb.toString();
        } finally {
            aliasTables = savedAliases;
            derivedTables = savedDerived;
        }
    }

    /** The alias as the caller spelled it in the table list (keeps Row/DataObject names as given). */
    private static String callerAlias(String alias, List<Table> tables) {
        for (Table t : tables) {
            if (t.getTableAlias().equalsIgnoreCase(alias)) {
                return t.getTableAlias();
            }
        }
        return alias;
    }

    private void registerTable(Table t) {
        if (t instanceof DerivedTable) {
            aliasTables.put(up(t.getTableAlias()), null);
            derivedTables.put(up(t.getTableAlias()), (DerivedTable) t);
        } else {
            aliasTables.put(up(t.getTableAlias()), t.getTableName());
        }
    }

    private String tableRef(Table t) throws QueryConstructionException {
        if (t instanceof DerivedTable) {
            SQLGenerator sub = new SQLGenerator(params);
            return "(" + sub.selectSQL(((DerivedTable) t).getSubQuery(), new ArrayList<>(), null) + ") " + quote(t.getTableAlias());
        }
        if (t.getTableAlias().equalsIgnoreCase(t.getTableName())) {
            return quote(t.getTableName());
        }
        return quote(t.getTableName()) + " " + quote(t.getTableAlias());
    }

    /** Joins in an order where each join's base alias is already present. */
    private static List<Join> orderJoins(Table base, List<Join> joins) {
        List<Join> ordered = new ArrayList<>();
        List<Join> pending = new ArrayList<>(joins);
        java.util.Set<String> present = new java.util.HashSet<>();
        present.add(up(base.getTableAlias()));
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (java.util.Iterator<Join> it = pending.iterator(); it.hasNext();) {
                Join j = it.next();
                if (j.getCriteria() != null || present.contains(up(j.getBaseTableAlias()))) {
                    ordered.add(j);
                    present.add(up(j.getReferencedTableAlias()));
                    it.remove();
                    progress = true;
                }
            }
        }
        ordered.addAll(pending);
        return ordered;
    }

    /** Column names of a table alias of the current query (real table metadata or sub-query labels). */
    private List<String> columnsOf(String alias) throws QueryConstructionException {
        String key = up(alias);
        if (!aliasTables.containsKey(key)) {
            throw new QueryConstructionException("Table " + alias + " is not in the query");
        }
        DerivedTable dt = derivedTables.get(key);
        if (dt != null) {
            List<String> names = new ArrayList<>();
            for (Column c : dt.getSubQuery().getSelectColumns()) {
                names.add(c.getColumnAlias());
            }
            return names;
        }
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(aliasTables.get(key));
            if (td == null) {
                throw new QueryConstructionException("Unknown table " + aliasTables.get(key));
            }
            return td.getColumnNames();
        } catch (MetaDataException e) {
            throw new QueryConstructionException(e.getMessage(), e);
        }
    }

    private static String up(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- expressions

    String expr(Column c) throws QueryConstructionException {
        String e;
        switch (c.kind) {
            case Column.AGGREGATE:
                if ("DISTINCT".equals(c.function)) {
                    e = "DISTINCT " + expr(c.inner);
                } else {
                    e = c.function + "(" + expr(c.inner) + ")";
                }
                break;
            case Column.FUNCTION:
                StringBuilder sb = new StringBuilder(c.function).append('(');
                for (int i = 0; i < c.args.length; i++) {
                    Object a = c.args[i];
                    sb.append(i > 0 ? ", " : "").append(a instanceof Column ? expr((Column) a) : value(a));
                }
                e = sb.append(')').toString();
                break;
            case Column.OPERATION:
                e = "(" + expr(c.left) + " " + c.operationType.getSymbol() + " " + expr(c.right) + ")";
                break;
            case Column.CASE:
                CaseExpression ce = (CaseExpression) c;
                StringBuilder cb = new StringBuilder("CASE");
                for (int i = 0; i < ce.whenCriteria.size(); i++) {
                    Object then = ce.thenValues.get(i);
                    cb.append(" WHEN ").append(criteria(ce.whenCriteria.get(i))).append(" THEN ")
                            .append(then instanceof Column ? expr((Column) then) : value(then));
                }
                e = cb.append(" END").toString();
                break;
            default:
                if (c.columnName == null || "*".equals(c.columnName)) {
                    throw new QueryConstructionException("A * column is only allowed in the select list");
                }
                return c.tableAlias == null ? quote(c.columnName) : quote(c.tableAlias) + "." + quote(c.columnName);
        }
        if (c.dataType != null) {
            e = "CAST(" + e + " AS " + c.dataType + ")";
        }
        return e;
    }

    // ---------------------------------------------------------------- criteria

    String criteria(Criteria c) throws QueryConstructionException {
        if (c.isNegated()) {
            return "(NOT " + criteria(c.negate()) + ")";
        }
        if (!c.isLeaf()) {
            return "(" + criteria(c.getLeftCriteria()) + " " + c.getOperator() + " " + criteria(c.getRightCriteria()) + ")";
        }
        String lhs = expr(c.getColumn());
        Object v = c.getValue();
        int cmp = c.getComparator();
        if (v instanceof UniqueValueHolder) {
            v = ((UniqueValueHolder) v).getValue();
        }
        if (v instanceof Column) {
            String rhs = expr((Column) v);
            switch (cmp) {
                case 0: case 8: return "(" + lhs + " = " + rhs + ")";
                case 1: case 9: return "(" + lhs + " <> " + rhs + ")";
                case 4: return "(" + lhs + " >= " + rhs + ")";
                case 5: return "(" + lhs + " > " + rhs + ")";
                case 6: return "(" + lhs + " <= " + rhs + ")";
                case 7: return "(" + lhs + " < " + rhs + ")";
                default: throw new QueryConstructionException("Comparator " + cmp + " is not supported between columns: " + c);
            }
        }
        if (v instanceof DerivedColumn) {
            SQLGenerator sub = new SQLGenerator(params);
            String subSql = sub.selectSQL(((DerivedColumn) v).getSubQuery(), new ArrayList<>(), null);
            if (cmp == 0 || cmp == 8) {
                return "(" + lhs + " IN (" + subSql + "))";
            }
            if (cmp == 1 || cmp == 9) {
                return "(" + lhs + " NOT IN (" + subSql + "))";
            }
            throw new QueryConstructionException("Comparator " + cmp + " is not supported with a sub-query: " + c);
        }
        boolean ci = !c.isCaseSensitive() && holdsString(v);
        if (ci) {
            lhs = "UPPER(" + lhs + ")";
        }
        List<Object> list = asList(v);
        if (list != null && cmp != 14) {
            if (cmp == 0) {
                cmp = 8;
            } else if (cmp == 1) {
                cmp = 9;
            }
        }
        switch (cmp) {
            case 0:
                return v == null ? "(" + lhs + " IS NULL)" : "(" + lhs + " = " + value(ci ? upper(v) : v) + ")";
            case 1:
                return v == null ? "(" + lhs + " IS NOT NULL)" : "(" + lhs + " <> " + value(ci ? upper(v) : v) + ")";
            case 8:
            case 9: {
                boolean in = cmp == 8;
                if (list == null) {
                    list = new ArrayList<>();
                    list.add(v);
                }
                boolean hasNull = false;
                List<String> parts = new ArrayList<>();
                for (Object o : list) {
                    if (o == null) {
                        hasNull = true;
                    } else {
                        parts.add(value(ci ? upper(o) : o));
                    }
                }
                String s;
                if (parts.isEmpty()) {
                    s = in ? "1 = 0" : "1 = 1";
                } else {
                    s = lhs + (in ? " IN (" : " NOT IN (") + String.join(", ", parts) + ")";
                }
                if (hasNull) {
                    s = in ? s + " OR " + lhs + " IS NULL" : s + " AND " + lhs + " IS NOT NULL";
                }
                return "(" + s + ")";
            }
            case 2:
            case 3:
            case 10:
            case 12: {
                if (v == null) {
                    return cmp == 3 ? "(" + lhs + " IS NOT NULL)" : "(" + lhs + " IS NULL)";
                }
                String s = String.valueOf(normalize(v));
                String pattern;
                if (cmp == 10) {
                    pattern = escapeLike(s) + "%";
                } else if (cmp == 12) {
                    pattern = "%" + escapeLike(s) + "%";
                } else {
                    pattern = wildcardToLike(s);
                }
                if (ci) {
                    pattern = pattern.toUpperCase(Locale.ROOT);
                }
                return "(" + lhs + (cmp == 3 ? " NOT LIKE " : " LIKE ") + value(pattern) + " ESCAPE '\\')";
            }
            case 4: return "(" + lhs + " >= " + value(ci ? upper(v) : v) + ")";
            case 5: return "(" + lhs + " > " + value(ci ? upper(v) : v) + ")";
            case 6: return "(" + lhs + " <= " + value(ci ? upper(v) : v) + ")";
            case 7: return "(" + lhs + " < " + value(ci ? upper(v) : v) + ")";
            case 14: {
                if (list == null || list.size() != 2) {
                    throw new QueryConstructionException("BETWEEN needs a two-element array: " + c);
                }
                return "(" + lhs + " BETWEEN " + value(list.get(0)) + " AND " + value(list.get(1)) + ")";
            }
            default:
                throw new QueryConstructionException("Unsupported comparator " + cmp + ": " + c);
        }
    }

    /** The elements of an array or collection value, else null. */
    public static List<Object> asList(Object v) {
        if (v == null) {
            return null;
        }
        if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            List<Object> l = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                l.add(Array.get(v, i));
            }
            return l;
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        return null;
    }

    private static boolean holdsString(Object v) {
        List<Object> l = asList(v);
        if (l == null) {
            return v instanceof CharSequence;
        }
        for (Object o : l) {
            if (o instanceof CharSequence) {
                return true;
            }
        }
        return false;
    }

    private static Object upper(Object v) {
        return v instanceof CharSequence ? v.toString().toUpperCase(Locale.ROOT) : v;
    }

    /** Escapes the SQL LIKE wildcards and the escape character itself. */
    static String escapeLike(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '%' || ch == '_' || ch == '\\') {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /** The layer's pattern (* any run, ? one character, \ escapes the next one) as an SQL LIKE pattern. */
    static String wildcardToLike(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                if (next == '%' || next == '_' || next == '\\') {
                    sb.append('\\');
                }
                sb.append(next);
            } else if (ch == '*') {
                sb.append('%');
            } else if (ch == '?') {
                sb.append('_');
            } else if (ch == '%' || ch == '_' || ch == '\\') {
                sb.append('\\').append(ch);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** The layer's pattern as a Java regular expression (for in-memory matching). */
    public static Pattern wildcardToRegex(String s, int comparator, boolean caseSensitive) {
        StringBuilder sb = new StringBuilder();
        if (comparator == 10) {
            sb.append(Pattern.quote(s)).append(".*");
        } else if (comparator == 12) {
            sb.append(".*").append(Pattern.quote(s)).append(".*");
        } else {
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '\\' && i + 1 < s.length()) {
                    sb.append(Pattern.quote(String.valueOf(s.charAt(++i))));
                } else if (ch == '*') {
                    sb.append(".*");
                } else if (ch == '?') {
                    sb.append('.');
                } else {
                    sb.append(Pattern.quote(String.valueOf(ch)));
                }
            }
        }
        int flags = Pattern.DOTALL;
        if (!caseSensitive) {
            flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        }
        return Pattern.compile(sb.toString(), flags);
    }
}
