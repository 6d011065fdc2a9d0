// Stand-in for the vendor query framework: the comparator constants the code names. The other
// comparator numbers the code passes as literals: 3 NOT LIKE, 4 >=, 5 >, 6 <=, 7 <,
// 10 STARTS WITH, 12 CONTAINS, 14 BETWEEN.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int IN = 8;
    int NOT_IN = 9;
}
