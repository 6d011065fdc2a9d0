// Stand-in for the vendor query framework: common supertype of the query objects.
package com.adventnet.ds.query;

public interface Query extends Cloneable, java.io.Serializable {
}
