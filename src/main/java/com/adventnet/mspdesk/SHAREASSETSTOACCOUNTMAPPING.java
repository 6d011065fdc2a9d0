package com.adventnet.mspdesk;

/**
 * <p> Column names and index positions of the ShareAssetsToAccountMapping table. </p> 
*/

public final class SHAREASSETSTOACCOUNTMAPPING {

    /**
     * Private constructor, so the class is never instantiated and serves only as a holder of
     * constants.
     */
    private SHAREASSETSTOACCOUNTMAPPING(){
    }

    /**
     * The table name is mixed case. RESOURCEID is position 1 and ACCOUNTID is position 2.
     */
    public static final String TABLE = "ShareAssetsToAccountMapping";

    /*
    * The index position of the column RESOURCEID in the table.
    */
    public static final int RESOURCEID_IDX = 1;

    /**
              * <p> Id of the resource. </p> 
              */
    public static final  String RESOURCEID = "RESOURCEID" ;

    /*
    * The index position of the column ACCOUNTID in the table.
    */
    public static final int ACCOUNTID_IDX = 2;

    /**
              * <p> Identifier of a Account. </p> 
              */
    public static final  String ACCOUNTID = "ACCOUNTID" ;

}
