// Stand-in for the vendor query framework: a row window, start is 1-based, count is the number of rows.
package com.adventnet.ds.query;

public class Range implements java.io.Serializable {

    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numOfObjects;
    }

    @Override
    public String toString() {
        return "Range[" + startIndex + "," + numOfObjects + "]";
    }
}
