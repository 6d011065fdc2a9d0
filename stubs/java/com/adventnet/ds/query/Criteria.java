// Stand-in for the vendor query framework: a condition tree. A leaf compares a column with a value
// (comparator numbers as in QueryConstants); and()/or() return a new node (this, other) and leave
// both operands unchanged.
package com.adventnet.ds.query;

public class Criteria implements java.io.Serializable, Cloneable {

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;

    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;
    private boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    /** The boolean is the case-sensitivity flag: false compares strings ignoring case. */
    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this(column, value, comparator);
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.leftCriteria = left;
        this.operator = operator;
        this.rightCriteria = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    /** A copy of this condition that holds where this one does not. */
    public Criteria negate() {
        Criteria copy = (Criteria) clone();
        copy.negated = !negated;
        return copy;
    }

    /** Whether this condition is the negation of its comparison or node. */
    public boolean isNegated() {
        return negated;
    }

    /** True for a leaf (column comparison), false for an AND/OR node. */
    public boolean isLeaf() {
        return leftCriteria == null && rightCriteria == null;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** "AND" or "OR" for a node, null for a leaf. */
    public String getOperator() {
        return operator;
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
        if (negated) {
            Criteria plain = (Criteria) clone();
            plain.negated = false;
            return "(NOT " + plain + ")";
        }
        if (!isLeaf()) {
            return "(" + leftCriteria + " " + operator + " " + rightCriteria + ")";
        }
        Object v = value;
        String vs;
        if (v != null && v.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                sb.append(i > 0 ? "," : "").append(java.lang.reflect.Array.get(v, i));
            }
            vs = sb.append(')').toString();
        } else {
            vs = String.valueOf(v);
        }
        return "(" + column + " " + comparatorName(comparator) + " " + vs + (caseSensitive ? "" : " [ci]") + ")";
    }

    static String comparatorName(int c) {
        switch (c) {
            case 0: return "=";
            case 1: return "!=";
            case 2: return "LIKE";
            case 3: return "NOT LIKE";
            case 4: return ">=";
            case 5: return ">";
            case 6: return "<=";
            case 7: return "<";
            case 8: return "IN";
            case 9: return "NOT IN";
            case 10: return "STARTS WITH";
            case 12: return "CONTAINS";
            case 14: return "BETWEEN";
            default: return "?" + c;
        }
    }
}
