// Stand-in for the vendor query framework: a column of a query, plain (table alias + name),
// an aggregate over another column, a function call or an arithmetic operation.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

public class Column implements java.io.Serializable, Cloneable {

    /** Kinds of column expression. */
    static final int PLAIN = 0;
    static final int AGGREGATE = 1;
    static final int FUNCTION = 2;
    static final int OPERATION = 3;
    static final int CASE = 4;

    String tableAlias;
    String columnName;
    String columnAlias;
    String dataType;
    transient ColumnDefinition definition;

    int kind = PLAIN;
    /** Aggregate name (MAX, SUM, DISTINCT) or function name. */
    String function;
    /** Operand of an aggregate. */
    Column inner;
    /** Arguments of a function (Columns or literal values). */
    Object[] args;
    Operation.operationType operationType;
    Column left;
    Column right;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    /** Column.getColumn(t, "*") stands for all columns of t; a null t means all tables of the query. */
    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public static Column createFunction(String functionName, Object[] args) {
        Column c = new Column(null, functionName);
        c.kind = FUNCTION;
        c.function = functionName;
        c.args = args == null ? new Object[0] : args.clone();
        for (Object a : c.args) {
            if (a instanceof Column) {
                c.tableAlias = ((Column) a).tableAlias;
                break;
            }
        }
        return c;
    }

    public static Column createOperation(Operation.operationType type, Column c1, Column c2) {
        Column c = new Column(c1 == null ? null : c1.tableAlias, c1 == null ? null : c1.columnName);
        c.kind = OPERATION;
        c.operationType = type;
        c.left = c1;
        c.right = c2;
        return c;
    }

    private Column aggregate(String fn) {
        Column c = new Column(tableAlias, columnName, columnAlias);
        c.kind = AGGREGATE;
        c.function = fn;
        c.inner = this;
        c.dataType = dataType;
        return c;
    }

    public Column maximum() {
        return aggregate("MAX");
    }

    public Column summation() {
        return aggregate("SUM");
    }

    public Column distinct() {
        return aggregate("DISTINCT");
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /** The alias, or the column name when no alias was set. */
    public String getColumnAlias() {
        return columnAlias != null ? columnAlias : columnName;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** True when setColumnAlias / the alias constructor gave an alias. */
    public boolean hasColumnAlias() {
        return columnAlias != null;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public ColumnDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ColumnDefinition definition) {
        this.definition = definition;
    }

    /** True for a plain "*" column. */
    public boolean isAllColumns() {
        return kind == PLAIN && "*".equals(columnName);
    }

    /** True for a plain table-alias + column-name reference. */
    public boolean isPlain() {
        return kind == PLAIN;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        String s;
        switch (kind) {
            case AGGREGATE:
                s = function + "(" + inner + ")";
                break;
            case FUNCTION:
                StringBuilder sb = new StringBuilder(function).append('(');
                for (int i = 0; i < args.length; i++) {
                    sb.append(i > 0 ? "," : "").append(args[i]);
                }
                s = sb.append(')').toString();
                break;
            case OPERATION:
                s = "(" + left + " " + operationType.getSymbol() + " " + right + ")";
                break;
            default:
                s = (tableAlias == null ? "" : tableAlias + ".") + columnName;
        }
        return columnAlias == null ? s : s + " AS " + columnAlias;
    }
}
