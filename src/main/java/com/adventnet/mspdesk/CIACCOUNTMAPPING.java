package com.adventnet.mspdesk;

/**
 * <p> Column names and index positions of the CIAccountMapping table. </p> 
*/

public final class CIACCOUNTMAPPING {

    /**
     * Private constructor, so the class holds only static constants.
     */
    private CIACCOUNTMAPPING(){
    }

    /**
     * The table name is mixed case. Its two columns, CIID and ACCOUNTID, are positions 1 and 2.
     */
    public static final String TABLE = "CIAccountMapping";

    /*
    * The index position of the column CIID in the table.
    */
    public static final int CIID_IDX = 1;

    /**
              * <p> Identifier of the CI. </p> 
              */
    public static final  String CIID = "CIID" ;

    /*
    * The index position of the column ACCOUNTID in the table.
    */
    public static final int ACCOUNTID_IDX = 2;

    /**
              * <p> Identifier of a Account. </p> 
              */
    public static final  String ACCOUNTID = "ACCOUNTID" ;

}
