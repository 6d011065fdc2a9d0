// Stand-in for the vendor query framework: arithmetic between two columns (Column.createOperation).
package com.adventnet.ds.query;

public class Operation {

    public enum operationType {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

        private final String symbol;

        operationType(String symbol) {
            this.symbol = symbol;
        }

        public String getSymbol() {
            return symbol;
        }
    }

    private Operation() {
    }
}
