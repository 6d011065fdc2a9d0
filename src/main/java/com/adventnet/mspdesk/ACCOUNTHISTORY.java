package com.adventnet.mspdesk;

/**
 * <p> Column names and index positions of the AccountHistory table. </p> 
*/

public final class ACCOUNTHISTORY {

    /**
     * Private constructor, so the class holds only static constants. This class is in the mspdesk
     * package, apart from the com.adventnet.asset table classes.
     */
    private ACCOUNTHISTORY(){
    }

    /**
     * The table name is mixed case. AccountHistoryDiff has a column with the same name HISTORYID,
     * at position 2 there but 1 here.
     */
    public static final String TABLE = "AccountHistory";

    /*
    * The index position of the column HISTORYID in the table.
    */
    public static final int HISTORYID_IDX = 1;

    /**
              * <p> Unique identifier of the account history. </p> 
              */
    public static final  String HISTORYID = "HISTORYID" ;

    /*
    * The index position of the column ORG_ID in the table.
    */
    public static final int ORG_ID_IDX = 2;

    /**
              * <p> Id of the Organization </p> 
              */
    public static final  String ORG_ID = "ORG_ID" ;

    /*
    * The index position of the column OPERATIONOWNERID in the table.
    */
    public static final int OPERATIONOWNERID_IDX = 3;

    /**
              * <p> The owner of the operation </p> 
              */
    public static final  String OPERATIONOWNERID = "OPERATIONOWNERID" ;

    /*
    * The index position of the column OPERATIONTIME in the table.
    */
    public static final int OPERATIONTIME_IDX = 4;

    /**
              * <p> Time at which operation is performed. </p> 
              */
    public static final  String OPERATIONTIME = "OPERATIONTIME" ;

    /*
    * The index position of the column DESCRIPTION in the table.
    */
    public static final int DESCRIPTION_IDX = 5;

    /**
              * <p> Description of the account history. </p> 
              */
    public static final  String DESCRIPTION = "DESCRIPTION" ;

    /*
    * The index position of the column OPERATION in the table.
    */
    public static final int OPERATION_IDX = 6;

    /**
              * <p> Operation done on an account. </p> 
              */
    public static final  String OPERATION = "OPERATION" ;

}
