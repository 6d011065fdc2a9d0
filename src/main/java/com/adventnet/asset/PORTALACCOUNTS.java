package com.adventnet.asset;

/**
 * <p> Column names and index positions of the PortalAccounts table. </p> 
*/

public final class PORTALACCOUNTS {

    /**
     * Private constructor, so the class holds only static constants and never has instances.
     */
    private PORTALACCOUNTS(){
    }

    /**
     * The table name is mixed case, unlike the class name. Use this exact string wherever the
     * table is named.
     */
    public static final String TABLE = "PortalAccounts";

    /*
    * The index position of the column ID in the table.
    */
    public static final int ID_IDX = 1;

    /**
     * ID is position 1 of six, numbered 1 to 6 in column order.
     */
    public static final  String ID = "ID" ;

    /*
    * The index position of the column ACCOUNTID in the table.
    */
    public static final int ACCOUNTID_IDX = 2;

    /**
              * <p> Unique identifier of a Account. </p> 
              */
    public static final  String ACCOUNTID = "ACCOUNTID" ;

    /*
    * The index position of the column STATUSID in the table.
    */
    public static final int STATUSID_IDX = 3;

    public static final  String STATUSID = "STATUSID" ;

    /*
    * The index position of the column ARCHIVEDTIME in the table.
    */
    public static final int ARCHIVEDTIME_IDX = 4;

    public static final  String ARCHIVEDTIME = "ARCHIVEDTIME" ;

    /*
    * The index position of the column SALESREP_ID in the table.
    */
    public static final int SALESREP_ID_IDX = 5;

    public static final  String SALESREP_ID = "SALESREP_ID" ;

    /*
    * The index position of the column HELPDESKID in the table.
    */
    public static final int HELPDESKID_IDX = 6;

    public static final  String HELPDESKID = "HELPDESKID" ;

}
