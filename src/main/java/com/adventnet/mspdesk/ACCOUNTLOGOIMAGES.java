package com.adventnet.mspdesk;

/**
 * <p> Column names and index positions of the AccountLogoImages table. </p> 
*/

public final class ACCOUNTLOGOIMAGES {

    /**
     * Private constructor, so the class holds only static constants.
     */
    private ACCOUNTLOGOIMAGES(){
    }

    /**
     * The table name is mixed case.
     */
    public static final String TABLE = "AccountLogoImages";

    /*
    * The index position of the column ACCOUNTID in the table.
    */
    public static final int ACCOUNTID_IDX = 1;

    /**
              * <p> Unique identifier of a Account. </p> 
              */
    public static final  String ACCOUNTID = "ACCOUNTID" ;

    /*
    * The index position of the column HEADERID in the table.
    */
    public static final int HEADERID_IDX = 2;

    /**
     * HEADERID is position 2.
     */
    public static final  String HEADERID = "HEADERID" ;

    /*
    * The index position of the column LOGINID in the table.
    */
    public static final int LOGINID_IDX = 3;

    /**
     * LOGINID is position 3, the last column.
     */
    public static final  String LOGINID = "LOGINID" ;

}
