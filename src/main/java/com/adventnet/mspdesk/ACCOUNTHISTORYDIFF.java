package com.adventnet.mspdesk;

/**
 * <p> Column names and index positions of the AccountHistoryDiff table. </p> 
*/

public final class ACCOUNTHISTORYDIFF {

    /**
     * Private constructor, so the class is never instantiated and serves only as a holder of
     * constants.
     */
    private ACCOUNTHISTORYDIFF(){
    }

    /**
     * The table name is mixed case. HISTORYID here uses the same name as AccountHistory's
     * HISTORYID column but sits at a different position.
     */
    public static final String TABLE = "AccountHistoryDiff";

    /*
    * The index position of the column HISTORYDIFFID in the table.
    */
    public static final int HISTORYDIFFID_IDX = 1;

    /**
              * <p> Unique identifier of the account diff. </p> 
              */
    public static final  String HISTORYDIFFID = "HISTORYDIFFID" ;

    /*
    * The index position of the column HISTORYID in the table.
    */
    public static final int HISTORYID_IDX = 2;

    /**
              * <p> Identifier of the account history. </p> 
              */
    public static final  String HISTORYID = "HISTORYID" ;

    /*
    * The index position of the column COLUMNNAME in the table.
    */
    public static final int COLUMNNAME_IDX = 3;

    /**
              * <p> Name of the column (Field). </p> 
              */
    public static final  String COLUMNNAME = "COLUMNNAME" ;

    /*
    * The index position of the column PREV_VALUE in the table.
    */
    public static final int PREV_VALUE_IDX = 4;

    /**
              * <p> Previous value. </p> 
              */
    public static final  String PREV_VALUE = "PREV_VALUE" ;

    /*
    * The index position of the column CURRENT_VALUE in the table.
    */
    public static final int CURRENT_VALUE_IDX = 5;

    /**
              * <p> Changed value. </p> 
              */
    public static final  String CURRENT_VALUE = "CURRENT_VALUE" ;

}
